/*
 * Shows the user's quiz statistics from the local database and offers three actions: start a full
 * quiz, start a topic quiz, or upload unsent results. Both quiz screens are opened for a result,
 * so returning from them triggers refreshView. refreshView rereads every counter and recomputes
 * the success percentage and the advice message. Upload passes a connectivity check and a
 * confirmation dialog, then runs the inner UploadQuiz task. That task posts each unsent quiz
 * execution, then all unsent topic answers in one batch, shows progress in a modal dialog, and
 * reloads the statistics when it finishes.
 */
package it.calsavan.calsavan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.data.TopicAnswer;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.HelperClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class GeneralFragment extends Fragment  implements View.OnClickListener
{
    /**
     * Statistic labels and action buttons are looked up once in onCreateView; refreshView writes
     * into the labels, so it must not run before they are assigned.
     */
    private TextView questions;
    private TextView errors;
    private TextView quizs;
    private TextView successQuizs;
    private TextView percentual;
    private TextView uploadedQuizs;
    private TextView uploadedTopicAnswers;
    private TextView result;
    private Button startQuiz;
    private Button startTopicQuiz;
    private Button uploadQuiz;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.general_fragment_layout,container,false);
        startQuiz = (Button)v.findViewById(R.id.StartQuiz);
        startTopicQuiz = (Button)v.findViewById(R.id.StartTopicQuiz);
        uploadQuiz = (Button)v.findViewById(R.id.Upload);
        successQuizs = (TextView)v.findViewById(R.id.SuccessQuizs);
        quizs = (TextView)v.findViewById(R.id.Quizs);
        errors = (TextView)v.findViewById(R.id.Errors);
        questions = (TextView)v.findViewById(R.id.Questions);
        percentual = (TextView)v.findViewById(R.id.Percentual);
        uploadedQuizs = (TextView)v.findViewById(R.id.UploadedQuizs);
        uploadedTopicAnswers = (TextView)v.findViewById(R.id.UploadedTopicAnswers);
        result = (TextView)v.findViewById(R.id.Result);
        // Called only after every label has been found, since it sets text on all of them.
        refreshView();
        startQuiz.setOnClickListener(this);
        startTopicQuiz.setOnClickListener(this);
        uploadQuiz.setOnClickListener(this);
        HelperClass.SetPressedEffect(startQuiz);
        HelperClass.SetPressedEffect(startTopicQuiz);
        HelperClass.SetPressedEffect(uploadQuiz);
        return v;
    }

    /**
     * Opens a new database handler on each call and rebuilds every label from its counts, so it
     * can safely be called again after any change; the percentage stays 0 when no quiz has been
     * executed, which avoids a division by zero.
     */
    private void refreshView()
    {
        MyDBHandler dbHandler = new MyDBHandler(getActivity(),null,null,1);
        // Multiplying by 1.0 makes both counts doubles so the division below is not integer
        // division; for example 7 successes out of 12 executions gives 58.33, rounded to 58.
        double success = (1.0 * dbHandler.GetSuccessQuizs());
        double executed = (1.0 * dbHandler.GetExecutedQuizs());
        long perc = 0;
        if(executed > 0)
            perc = Math.round((success / executed)*100);

        // Thresholds are tested from the lowest up, so each branch only sees percentages at or
        // above the previous limit; the executed > 50 test only splits the 40 to 59 band, e.g. 30
        // of 60 (50%) gets the "almost there" text while 5 of 10 (50%) gets the "going well" text.
        if(perc < 10)
            result.setText("Devi studiare ancora tanto. Esercitati tutti i giorni");
        else  if(perc < 40)
            result.setText("Inizi ad avere dei progressi. Continua così");
        else  if(perc < 60 && executed > 50)
            result.setText("Manca poco. Un ultimo sforzo");
            else if(perc < 60)
            result.setText("Stai andando bene. Continua così.");
            else
            result.setText("Sei pronto per l'esame!");

        // Shows executed quizzes over the total number of quizzes, e.g. "12 / 40"; the cast drops
        // the ".0" a double would print.
        quizs.setText(String.valueOf((int)executed) + " / " + String.valueOf(dbHandler.GetCountQuizs()));
        successQuizs.setText(String.valueOf((int)success));
        errors.setText(String.valueOf(dbHandler.GetCountErrors()));
        // Topic answers given over the total question count.
        questions.setText(String.valueOf(dbHandler.GetTopicAnswerCount()) + "/" + String.valueOf(dbHandler.GetCountQuestions()));
        percentual.setText(String.valueOf(perc) + " %");
        uploadedQuizs.setText(String.valueOf(dbHandler.GetCountQuizUploaded()));
        uploadedTopicAnswers.setText(String.valueOf(dbHandler.GetUploadedTopicAnswerCount()));
    }

    /**
     * A new task is built on every call because an AsyncTask instance can only be executed once.
     */
    private void executeUpload()
    {
        UploadQuiz operation = new UploadQuiz(this);
        operation.execute();
    }

    @Override
    public void onClick(View v)
    {
        // Both quiz screens are started with GENERIC_REQUEST so that onActivityResult refreshes
        // the statistics when they return.
        if(v.getId() == R.id.StartQuiz)
        {
            Intent intent = new Intent("android.intent.action.Quiz");
            startActivityForResult(intent, HelperClass.GENERIC_REQUEST);
        }
        else  if(v.getId() == R.id.StartTopicQuiz)
        {
            Intent intent = new Intent("android.intent.action.ChooseTopic");
            startActivityForResult(intent, HelperClass.GENERIC_REQUEST);
        }
        else if(v.getId() == R.id.Upload)
        {
            // Connectivity is checked before the confirmation dialog, so without a network the
            // user only sees a toast and no upload starts.
            if(!HelperClass.IsConnected(getActivity()))
                Toast.makeText(getActivity(), "Nessuna connessione a internet. Connttersi e riprovare.", Toast.LENGTH_LONG).show();
            else
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.label_upload));
                alert.setMessage("Avviare l'upload dei quiz ?");
                alert.setPositiveButton(getString(R.string.label_proceed), new AlertDialog.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        executeUpload();
                    }
                });
                // Cancel has an empty handler: the dialog just closes and nothing is uploaded.
                alert.setNegativeButton(R.string.label_undo, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
                alert.create().show();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only GENERIC_REQUEST triggers a refresh; the result code is ignored, so a quiz left
        // early still rereads the counts.
        if(requestCode == HelperClass.GENERIC_REQUEST)
            refreshView();
    }

    /**
     * Public entry point to refreshView, used by UploadQuiz once an upload finishes.
     */
    public void Reload()
    {
        refreshView();
    }
    
    /**
     * Runs the upload off the main thread: onPreExecute shows a modal progress dialog,
     * doInBackground sends the data and records any failure in errorMessage instead of throwing,
     * and onPostExecute reports the outcome and reloads the fragment.
     */
    private class UploadQuiz extends AsyncTask<String, Void, String>
    {
        private ProgressDialog pDialog;
        /**
         * Null means success; set only by the catch in doInBackground and read in onPostExecute,
         * which AsyncTask runs on the main thread after doInBackground returns.
         */
        private String errorMessage;
        private final Activity activity;
        private final GeneralFragment fragment;
        public UploadQuiz(GeneralFragment fragment)
        {
            super();
            this.fragment = fragment;
            // The activity is captured on the main thread at construction, so the worker thread
            // and its runnables never call getActivity themselves.
            activity = fragment.getActivity();
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Upload dei quiz in corso.\nVerificare che la connessione sia attiva e funzionante. L'operazione potrebbe richiedere qualche minuto.");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it and start a second upload while this
            // one runs; only onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            MyDBHandler dbHandler = new MyDBHandler(activity);
            User user = dbHandler.GetCurrentUser();
            // Both pending lists are read once up front, before any quiz execution is sent.
            final List<QuizExecution> quizExecutions = dbHandler.GetNotUploadedExecution();
            final List<TopicAnswer> topicAnswers = dbHandler.GetNotUploadedTopicAnswers();
            try
            {
                // Each execution is posted in its own request and marked uploaded right after it;
                // if a request throws, the loop stops, executions already marked stay marked, and
                // the topic answer batch is not sent.
                for (int i = 0; i < quizExecutions.size(); i++)
                {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // final variables.
                    final int index = i;
                    // Dialog text may only be changed on the main thread, hence runOnUiThread.
                    activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        pDialog.setMessage("Upload quiz " + String.valueOf(index + 1) + "/" + String.valueOf(quizExecutions.size() + " in corso..."));
                                    }
                                });

                    QuizExecution quizExecution = quizExecutions.get(i);
                    // Builds "questionId|answerSelected|correct" entries joined by ";", with
                    // correct as 1 or 0; for answers (12, 3, right) and (15, 1, wrong) the result
                    // is "12|3|1;15|1|0".
                    String answerText = "";
                    List<QuizQuestionAnswer> answers = dbHandler.GetQuizQuestionAnswers(quizExecution.getId());
                    for (int j = 0; j < answers.size(); j++)
                    {
                        QuizQuestionAnswer answer = answers.get(j);
                        answerText += String.valueOf(answer.getQuestionId()) + "|" + String.valueOf(answer.getAnswerSelected()) + "|" + String.valueOf(answer.isCorrect() ? 1 : 0) + ";";
                    }
                    // Drops the trailing ";"; the length check keeps an execution with no answers
                    // as an empty string instead of calling substring with a negative end.
                    if (answerText.length() > 0)
                        answerText = answerText.substring(0, answerText.length() - 1);

                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    parameters.add(new BasicNameValuePair("QuizId", String.valueOf(quizExecution.getQuizId())));
                    parameters.add(new BasicNameValuePair("Typology", "0"));
                    parameters.add(new BasicNameValuePair("Success", quizExecution.isSuccess() ? "true" : "false"));
                    parameters.add(new BasicNameValuePair("StartDate", HelperClass.GetDateForWebApi(quizExecution.getStartDate())));
                    parameters.add(new BasicNameValuePair("CompletedDate", HelperClass.GetDateForWebApi(quizExecution.getEndDate())));
                    parameters.add(new BasicNameValuePair("AnswersArray", answerText));
                    parameters.add(new BasicNameValuePair("Category", String.valueOf(user.getCategory())));

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(HelperClass.WebSiteApi + "UploadQuizExecutionSimplified");
                    httppost.setHeader(new BasicHeader("Authorization", "authorization:" + user.getMail()));
                    httppost.setEntity(new UrlEncodedFormEntity(parameters));
                    // The response is handled before the execution is marked, so any exception
                    // raised by the request or by ManageHttpResponse leaves this execution
                    // unmarked for a later upload.
                    HelperClass.ManageHttpResponse(httpclient.execute(httppost));

                    quizExecution.setUploaded(true);
                    dbHandler.UpdateQuizExecution(quizExecution);
                }
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        pDialog.setMessage("Upload domande argomento in corso. Conteggio: " + String.valueOf(topicAnswers.size()));
                    }
                });

                // Unlike quiz executions, all pending topic answers go in a single request, with
                // entries "topicId|questionId|answerSelected|correct" joined by ";".
                List<NameValuePair> parameters;
                String answerText;

                parameters = new ArrayList<NameValuePair>();
                answerText = "";
                for(int i=0;i<topicAnswers.size();i++)
                {
                    TopicAnswer answer = topicAnswers.get(i);
                                answerText += String.valueOf(answer.getTopicId()) + "|" + String.valueOf(answer.getQuestionId()) + "|" + String.valueOf(answer.getAnswerSelected()) + "|" + String.valueOf(answer.isCorrect() ? "1" : "0") + ";";
                }
                // With no pending topic answers no request is made and nothing is marked.
                if (answerText.length() > 0)
                {
                    answerText = answerText.substring(0, answerText.length() - 1);

                    parameters.add(new BasicNameValuePair("AnswersArray", answerText));
                    parameters.add(new BasicNameValuePair("Category", String.valueOf(user.getCategory())));

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(HelperClass.WebSiteApi + "UploadTopicAnswersSimplified");
                    httppost.setHeader(new BasicHeader("Authorization", "authorization:" + user.getMail()));
                    httppost.setEntity(new UrlEncodedFormEntity(parameters));
                    HelperClass.ManageHttpResponse(httpclient.execute(httppost));
                    // Reached only after the request returned without an exception.
                    dbHandler.SetUploadedTopicAnswers();
                }
            }
            catch (Exception e)
            {
                // Any exception from the database or the network ends the whole upload; its
                // message is kept for onPostExecute rather than shown here, since the dialog
                // cannot be shown from the worker thread.
                this.errorMessage = HelperClass.GetErrorMessage(e);
            }

            // The return value is unused; the outcome travels through errorMessage.
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // The progress dialog is dismissed first, on both success and failure.
            pDialog.dismiss();
            if (errorMessage != null) {
                HelperClass.ShowErrorMessage(activity, errorMessage);
            } else {
                HelperClass.ShowSuccessMessage(activity, "Upload quiz completato senza errori.");
            }
            // A fragment that left its activity during the upload has nothing to refresh.
            if (fragment.isAdded())
                fragment.Reload();

        }
    }
}
