/*
 * Shows the stored answers of one quiz run as cards with a result banner above them, lets the user
 * confirm to complete the quiz, and completes it on its own when the category's time limit is
 * reached. onCreate loads the QuizExecution named in the intent, starts the chronometer from the
 * elapsed time passed in, and calls refreshView, which runs a LoadView task to rebuild both
 * containers. Completing (stopExecution) switches the shared readOnly flag before redrawing, so
 * the same task then shows corrections and no confirm buttons. On back, the caller gets RESULT_OK
 * only if the quiz was completed on this screen.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.utils.HelperClass;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class QuizSummaryActivity extends Activity implements View.OnClickListener, Chronometer.OnChronometerTickListener {
    private int category;
    private long quizExecutionId;
    private QuizExecution quizExecution;
    private Chronometer chronometer;
    /**
     * When true there is no time check, no confirm button, and wrong answers show their
     * explanation; it comes from the intent and is set to true by stopExecution.
     */
    private boolean readOnly;
    /**
     * Set only by stopExecution; onBackPressed uses it to pick the result code.
     */
    private boolean closedQuiz;
    /**
     * Milliseconds since the chronometer base at the last tick under the limit; it is written only
     * while not readOnly.
     */
    private long elapsedTime;

    /**
     * A new pair is created on each refresh that is not readOnly, and onClick matches against
     * whichever pair is current.
     */
    private Button confirmButton, topConfirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quiz_summary);

        closedQuiz = false;
        // Missing extras fall back to false, category 0, id 0 and, below, an elapsed time of 0.
        readOnly = getIntent().getBooleanExtra("readOnly", false);
        category = getIntent().getIntExtra("category", 0);
        quizExecutionId = getIntent().getLongExtra("quizExecutionId", 0);
        MyDBHandler db = new MyDBHandler(this);
        // This copy feeds the banner until stopExecution replaces it with the completed execution.
        quizExecution = db.GetQuizExecution(quizExecutionId);
        chronometer = (Chronometer) findViewById(R.id.Chrono);
        chronometer.setOnChronometerTickListener(this);
        // Moving the base back by the elapsed time lets the timer resume, e.g. an extra of 90000
        // ms shows 01:30, and the tick check already counts 1 minute.
        chronometer.setBase(SystemClock.elapsedRealtime() - getIntent().getLongExtra("elapsedTime", 0));
        // In readOnly mode the chronometer is never started, so no ticks arrive and no timeout can
        // occur.
        if(!readOnly)
            chronometer.start();
        refreshView();
    }

    /**
     * An AsyncTask instance can be executed only once, so each redraw needs a new LoadView.
     */
    private void refreshView(){
        LoadView task = new LoadView(this);
        task.execute();
    }

    /**
     * The chronometer is stopped and readOnly is set before the redraw so that no further tick
     * calls this again and the rebuilt view has corrections and no confirm buttons.
     */
    private void stopExecution(boolean isExpired){
        chronometer.stop();
        readOnly = true;
        // The returned execution replaces the field so the banner reads the completed state and
        // the error count.
        quizExecution = HelperClass.CompleteQuiz(this, quizExecution.getId());
        closedQuiz = true;
        refreshView();
        // Only the tick path passes true; a confirm click completes the quiz without the warning.
        if(isExpired)
            HelperClass.ShowWarningMessage(this, "Tempo scaduto!");
    }

    @Override
    public void onClick(View v) {
        // View does not override equals, so this is an identity check against the two current
        // confirm buttons.
        if(v.equals(confirmButton) || v.equals(topConfirmButton)){
            stopExecution(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The empty intent carries no data; the caller learns only whether the quiz was completed
        // here.
        Intent returnIntent = new Intent();
        if(closedQuiz) {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    /**
     * onPreExecute runs on the UI thread and draws the banner. doInBackground builds one card per
     * stored answer and posts each attach to the UI thread. onPostExecute adds nothing.
     */
    private class LoadView extends AsyncTask<String, Void, String> {
        private QuizSummaryActivity activity;

        public LoadView(QuizSummaryActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both containers are cleared first so that repeated refreshes do not stack old
            // banners and cards.
            GetContent().removeAllViews();
            GetResultContent().removeAllViews();
            // A completed run gets a green or red banner with its error count; otherwise a blue
            // banner tells the user how to confirm.
            if(GetQuizExecution().isCompleted()) {
                final LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                if(GetQuizExecution().isSuccess())
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.bg_green));
                else
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.bg_red));
                linearLayout.setPadding(15, 15, 15, 15);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(0, 0, 0, 40);
                linearLayout.setLayoutParams(linearLayoutParams);

                final TextView resultTextView = new TextView(activity);
                LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lLayoutParams.gravity = Gravity.CENTER;
                resultTextView.setTextColor(getResources().getColor(R.color.fg_white));
                resultTextView.setLayoutParams(lLayoutParams);
                resultTextView.setTextAppearance(activity.getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Large);

                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageLayout.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageLayout);

                // This reads the field directly, which is the same object GetQuizExecution
                // returns.
                if(quizExecution.isSuccess()){
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.happy));
                    resultTextView.setText("Promosso.\nErrori commessi: " + String.valueOf(quizExecution.getErrorCount()));
                }else{
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.sad));
                    resultTextView.setText("Bocciato.\nErrori commessi: " + String.valueOf(quizExecution.getErrorCount()));
                }

                linearLayout.addView(imageView);
                linearLayout.addView(resultTextView);
                activity.GetResultContent().addView(linearLayout);
            }
            else {
                final LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(getResources().getColor(R.color.bg_blue));
                linearLayout.setPadding(15, 15, 15, 15);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(0, 0, 0, 40);
                linearLayout.setLayoutParams(linearLayoutParams);

                final TextView resultTextView = new TextView(activity);
                LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lLayoutParams.gravity = Gravity.CENTER;
                resultTextView.setTextColor(getResources().getColor(R.color.fg_white));
                resultTextView.setLayoutParams(lLayoutParams);
                resultTextView.setTextAppearance(activity.getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Large);
                resultTextView.setText("Per confermare ricontrolla prima tutte le domande. Quando sei sicuro clicca sul tasto 'VISUALIZZA RISULTATO' oppure usa il tasto BACK per le correzioni");
                linearLayout.addView(resultTextView);
                activity.GetResultContent().addView(linearLayout);
            }
        }

        @Override
        protected String doInBackground(String... quizNumber) {
            // This calls the task's own refreshView, which hides the activity method of the same
            // name.
            refreshView();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        /**
         * The top button, the cards in the order the database returns them, and the bottom button
         * are each posted with runOnUiThread, so they appear in that order.
         */
        private void refreshView() {
            final LinearLayout content = activity.GetContent();

            MyDBHandler db = new MyDBHandler(activity);

            if(!readOnly){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        topConfirmButton = new Button(activity);
                        topConfirmButton.setText("VISUALIZZA RISULTATO");
                        topConfirmButton.setOnClickListener(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 15);
                        topConfirmButton.setLayoutParams(params);
                        content.addView(topConfirmButton);
                    }
                });
            }

            // One card is built per row for the activity's quizExecutionId; an empty list leaves
            // only the confirm buttons.
            List<QuizQuestionAnswer> quizQuestionAnswers = db.GetQuizQuestionAnswers(quizExecutionId);
            for (int i = 0; i < quizQuestionAnswers.size(); i++) {
                final QuizQuestionAnswer quizQuestionAnswer = quizQuestionAnswers.get(i);
                final LinearLayout linearLayout = new LinearLayout(activity);

                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(getResources().getColor(R.color.bg_white));
                linearLayout.setPadding(15, 15, 15, 15);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(0, 0, 0, 40);
                linearLayout.setLayoutParams(linearLayoutParams);

                final TextView titleTextView = new TextView(activity);
                LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lLayoutParams.setMargins(0, 0, 0, 15);
                titleTextView.setLayoutParams(lLayoutParams);
                // The number is the 1-based list position, not a question id.
                titleTextView.setText("Domanda n° " + String.valueOf(i + 1));
                linearLayout.addView(titleTextView);
                Question question = db.GetQuestionById(quizQuestionAnswer.getQuestionId());

                // image
                if (question.getPictureFileId() != null) {
                    ImageView imageView = new ImageView(activity);
                    ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(imageParams);
                    // The drawable name is the first four characters lower-cased, e.g. "AB12x"
                    // gives "ab12"; a value shorter than four characters throws here, outside the
                    // try below.
                    String pictureFile = question.getPictureFileId().substring(0, 4).toLowerCase();

                    Context context = activity.getApplicationContext();
                    // getIdentifier returns 0 when no such drawable exists, and getDrawable(0)
                    // then throws; the catch logs it and the card has no image.
                    int id = context.getResources().getIdentifier(pictureFile, "drawable", getPackageName());
                    try {
                        imageView.setImageDrawable(getResources().getDrawable(id));
                        linearLayout.addView(imageView);
                    }
                    catch (Exception ex){
                        Log.d("debug", "Immagine non trovata:" + pictureFile + " ." + ex.getMessage());
                    }
                }

                //question text
                final TextView textView = new TextView(activity);
                textView.setText(question.getText());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.setMargins(0, 20, 0, 20);
                textView.setLayoutParams(textParams);
                linearLayout.addView(textView);

                if (readOnly) {
                    // An answer of 1 means true and 2 means false, so any other value counts as
                    // wrong either way, e.g. a false question with answer 0 fails the check 0 != 2
                    // and shows its explanation.
                    if ((question.getIsTrue() && quizQuestionAnswer.getAnswerSelected() != 1) || (!question.getIsTrue() && quizQuestionAnswer.getAnswerSelected() != 2)) {
                        final TextView descriptionTextView = new TextView(activity);
                        descriptionTextView.setTextColor(getResources().getColor(R.color.fg_red));
                        // An empty explanation is replaced by the generic error label.
                        if("".equals(question.getAnswer()))
                            descriptionTextView.setText(getResources().getString(R.string.label_question_error));
                         else
                            descriptionTextView.setText(question.getAnswer());

                        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        descriptionParams.setMargins(0, 20, 0, 20);
                        descriptionTextView.setLayoutParams(descriptionParams);
                        linearLayout.addView(descriptionTextView);
                    }
                }


                LinearLayout linearLayoutButton = new LinearLayout(activity);
                linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);

                Button trueButton = new Button(activity);
                // Only the chosen answer gets the flagged drawable, and neither is flagged when
                // the value is not 1 or 2. The buttons have no listener, so the answers cannot be
                // changed on this screen.
                if (quizQuestionAnswer.getAnswerSelected() == 1) {
                    // setBackground exists only from API 16 (JELLY_BEAN); older devices use
                    // setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                        trueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.true_flag));
                    else
                        trueButton.setBackground(getResources().getDrawable(R.drawable.true_flag));
                }
                else {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                        trueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.true_unflag));
                    else
                        trueButton.setBackground(getResources().getDrawable(R.drawable.true_unflag));
                }
                // Both answer buttons are added at a fixed 100 by 100 pixels.
                linearLayoutButton.addView(trueButton, 100, 100);

                Button falseButton = new Button(activity);
                if (quizQuestionAnswer.getAnswerSelected() == 2) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                        falseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.false_flag));
                    else
                        falseButton.setBackground(getResources().getDrawable(R.drawable.false_flag));
                }
                else {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                        falseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.false_unflag));
                    else
                        falseButton.setBackground(getResources().getDrawable(R.drawable.false_unflag));
                }
                linearLayoutButton.addView(falseButton, 100, 100);

                linearLayout.addView(linearLayoutButton);

                // The finished card is attached on the UI thread, after any earlier posted
                // additions.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        content.addView(linearLayout);
                    }
                });
            }
            // A second confirm button goes below the last card, so the user can confirm without
            // scrolling back up.
            if(!readOnly) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        confirmButton = new Button(activity);
                        confirmButton.setText("VISUALIZZA RISULTATO");
                        confirmButton.setOnClickListener(activity);
                        content.addView(confirmButton);
                    }
                });
            }
        }

    }

    /**
     * The container is looked up on every call, not cached.
     */
    public LinearLayout GetContent(){
        return (LinearLayout)findViewById(R.id.SummaryContent);
    }

    public LinearLayout GetResultContent(){
        return (LinearLayout)findViewById(R.id.ResultContent);
    }

    /**
     * LoadView.onPreExecute reads the execution through this getter.
     */
    public QuizExecution GetQuizExecution(){ return quizExecution; }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // After completion readOnly is true, so any tick that still arrives cannot trigger a
        // second stop.
        if(!readOnly) {
            long time = SystemClock.elapsedRealtime() - chronometer.getBase();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            long maxMinutes = HelperClass.GetCategoryTime(category);
            // toMinutes truncates, so with a limit of 30, 29:59 still counts as 29 and the stop
            // happens at 30:00 (1,800,000 ms).
            if(minutes >= maxMinutes)
                stopExecution(true);
            else
                elapsedTime = time;
        }
    }
}
