/*
 * Lists the theory topics stored in the local database and, once a topic is picked, the video
 * lessons under it, all as buttons built at runtime inside one LinearLayout. currentState selects
 * which list refreshView draws, and the Back button returns from lessons to topics. Every
 * generated button carries its TheoryTopic or Lesson as its tag and shares the fragment's click
 * handler, which tells them apart by tag type. The Reload button downloads the topic tree from the
 * web API, replaces the stored topics and lessons inside one database transaction, and redraws the
 * list.
 */
package it.calsavan.calsavan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.Lesson;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.TheoryTopic;
import it.calsavan.calsavan.utils.GetHugeData;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataOperation;
import it.calsavan.calsavan.utils.IGetDataResponseValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class TheoryFragment extends Fragment implements View.OnClickListener
{
    private LinearLayout content;
    private Button reload;
    private Button back;
    /**
     * 0 shows the topic list and 1 shows the lessons of currentTopic; refreshView draws nothing
     * new for any other value.
     */
    private int currentState;
    /**
     * Set when a topic button is clicked and cleared whenever the view returns to the topic list.
     */
    private TheoryTopic currentTopic;
    /**
     * Created on the first lesson click and reused for every later one.
     */
    private WebView webView;
    /**
     * Set by loadTopics to true only when no topics are stored; while true, Reload downloads
     * without asking for confirmation since there is nothing to overwrite.
     */
    private boolean firstTime;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.theory_fragment_layout,container,false);
        content = (LinearLayout)v.findViewById(R.id.Content);
        reload = (Button)v.findViewById(R.id.Reload);
        back = (Button)v.findViewById(R.id.Back);
        reload.setOnClickListener(this);
        back.setOnClickListener(this);
        // Each time the view is created, the fragment starts again at the topic list.
        currentTopic = null;
        currentState = 0;
        refreshView();
        return v;
    }

    public void onClick(View v)
    {
        if(v.getId() == R.id.Reload)
        {
            if(!HelperClass.IsConnected(getActivity()))
                Toast.makeText(getActivity().getApplicationContext(), "Nessuna connessione a internet. Attivala e riprova", Toast.LENGTH_LONG).show();
            else
            {
                // When data exists the user confirms first, because a download replaces all stored
                // topics and lessons.
                if(!firstTime)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.label_confirm));
                    alert.setMessage("Vuoi aggiornare i dati di teoria ?");
                    alert.setPositiveButton(getString(R.string.label_proceed), new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Returning to the topic list before downloading means the refresh
                            // after success draws the new topics rather than lessons of a topic
                            // that may have been replaced.
                            currentState = 0;
                            currentTopic = null;
                            downloadTheory();
                        }
                    });
                    alert.setNegativeButton(R.string.label_undo, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });
                    alert.create().show();
                }
                else
                    downloadTheory();
            }
        }
        else  if(v.getId() == R.id.Back)
            goBack();
        else if(v.getTag() instanceof TheoryTopic)
        {
            // Generated buttons are not matched by the id checks above, so a topic button is
            // recognised by its TheoryTopic tag and switches the view to its lessons.
            currentState = 1;
            currentTopic = (TheoryTopic)v.getTag();
            refreshView();
        }
        else if(v.getTag() instanceof Lesson)
        {
            // A lesson button is recognised by its Lesson tag; only the lesson's video id is used
            // from it.
            Lesson currentLesson = (Lesson)v.getTag();
            if(webView == null)
            {
                webView = new WebView(getActivity());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
            // Loads the player page for the lesson's video id with autoplay on; because the
            // WebView is reused, each lesson replaces the previous page.
            webView.loadUrl("http://player.vimeo.com/video/"+currentLesson.getVimeoId()+"?player_id=player&autoplay=1&title=0&byline=0&portrait=0&api=1&maxheight=480&maxwidth=800");
            Toast.makeText(getActivity(),"Avvio della lezione in corso...",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only leaves the lesson list; at the topic list it does nothing, and the Back button is
     * hidden there anyway.
     */
    private void goBack()
    {
        if(currentState > 0)
        {
            currentState = 0;
            currentTopic = null;
            refreshView();
        }
    }

    @SuppressWarnings("deprecation")
    private void refreshView()
    {
        if(currentState == 0)
            loadTopics();
        else if(currentState == 1)
            loadLessons();
    }

    @SuppressWarnings("deprecation")
    private void loadTopics()
    {
        // The container is cleared first, so repeated calls rebuild the list instead of appending
        // to it.
        content.removeAllViews();
        back.setVisibility(View.GONE);
        MyDBHandler dbHandler = new MyDBHandler(getActivity().getApplicationContext());
        List<TheoryTopic> topics = dbHandler.GetTheoryTopics();
        for(int i=0;i<topics.size();i++)
        {
            TheoryTopic topic = topics.get(i);
            Button btn = new Button(getActivity());
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable; this is why these methods suppress deprecation warnings.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_3));
            else
                btn.setBackground(getResources().getDrawable(R.drawable.button_background_3));
            btn.setText(String.valueOf(topic.getNumber()) + " " + topic.getHeader());
            btn.setTextAppearance(getActivity().getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);
            btn.setTextColor(getResources().getColor(R.color.fg_dark));
            // onClick reads this tag to open the topic's lessons.
            btn.setTag(topic);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(0,0,0,15);
            btn.setLayoutParams(lParams);
            btn.setGravity(Gravity.LEFT);
            btn.setOnClickListener(this);
            content.addView(btn);
        }
        // firstTime is reset on every load and set again below only if the database holds no
        // topics, so it always follows the stored data.
        firstTime = false;
        if(topics.size() == 0)
        {
            firstTime = true;
            TextView resultText = new TextView(getActivity());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            resultText.setPadding(15, 15, 15, 15);
            resultText.setBackgroundColor(getResources().getColor(R.color.bg_gray_light));
            resultText.setTextColor(getResources().getColor(R.color.fg_white));
            resultText.setLayoutParams(lParams);
            resultText.setTextAppearance(getActivity().getApplicationContext(),R.style.Base_TextAppearance_AppCompat_Large);

            // The placeholder asks the user to go online and press Reload, which in this state
            // skips the confirmation.
            resultText.setText("Questa è la prima esecuzione della teoria bisogna scaricare le informazioni. Assicurati di avere internet attivo e clicca il tasto in basso");
            content.addView(resultText);
        }
    }

    @SuppressWarnings("deprecation")
    private void loadLessons()
    {
        content.removeAllViews();
        back.setVisibility(View.VISIBLE);
        // Stays null when no topic is selected, which falls through to the empty-list placeholder
        // below.
        List<Lesson> lessons = null;
        if(currentTopic != null)
        {
            TextView resultText = new TextView(getActivity());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(0,0,0,15);
            resultText.setGravity(Gravity.CENTER);
            resultText.setPadding(15, 15, 15, 15);
            resultText.setLayoutParams(lParams);
            resultText.setTextAppearance(getActivity().getApplicationContext(),R.style.Base_TextAppearance_AppCompat_Large);
            resultText.setTextColor(getResources().getColor(R.color.fg_dark));
            // A heading with the topic number and header sits above the lesson buttons.
            resultText.setText(currentTopic.getNumber() + " : " + currentTopic.getHeader());
            content.addView(resultText);

            MyDBHandler dbHandler = new MyDBHandler(getActivity().getApplicationContext());
            lessons = dbHandler.GetLessons(currentTopic.getId());
            for(int i=0;i<lessons.size();i++)
            {
                Lesson lesson = lessons.get(i);
                Button btn = new Button(getActivity());
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_3));
                else
                    btn.setBackground(getResources().getDrawable(R.drawable.button_background_3));
                btn.setText(lesson.getDescription());
                btn.setTextAppearance(getActivity().getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);
                btn.setTextColor(getResources().getColor(R.color.fg_dark));
                btn.setTag(lesson);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(0,0,0,15);
                btn.setLayoutParams(buttonParams);
                btn.setGravity(Gravity.LEFT);
                btn.setOnClickListener(this);
                content.addView(btn);
            }
        }
        // Shown both when the topic has no lessons and when currentTopic is null; in the second
        // case the topic name is left empty.
        if(lessons == null || lessons.size() == 0)
        {
            TextView resultText = new TextView(getActivity());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            resultText.setPadding(15, 15, 15, 15);
            resultText.setBackgroundColor(getResources().getColor(R.color.bg_gray_light));
            resultText.setTextColor(getResources().getColor(R.color.fg_white));
            resultText.setLayoutParams(lParams);
            resultText.setTextAppearance(getActivity().getApplicationContext(),R.style.Base_TextAppearance_AppCompat_Large);
            String name = "";
            if(currentTopic != null)
                name = currentTopic.getHeader();
            resultText.setText("Nessuna lezione per l'argomento: " + name);
            content.addView(resultText);
        }
    }

    private void downloadTheory()
    {
        // The activity and the handler are final so the callbacks and the parse operation can use
        // them after this method returns.
        final Activity activity = getActivity();
        final MyDBHandler dbHandler = new MyDBHandler(activity);
        // The request is sent with no parameters.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        dbHandler.GetCurrentUser();

        // GetHugeData is given the progress message, the GetTheoryTopics endpoint, the parser from
        // GetReadTopicsOperation that writes the response into the database, and the success and
        // error callbacks.
        GetHugeData readTopics = new GetHugeData(activity, "Caricamento dati teoria. L'operazione richiede pochi secondi", HelperClass.WebSiteApi + "GetTheoryTopics", params, GetReadTopicsOperation(dbHandler), new IGetDataResponseValue()
        {
            @Override
            public void Success(int result)
            {
                Toast.makeText(activity, "Dati teoria caricati correttamente", Toast.LENGTH_LONG).show();
                // A fragment that left its activity during the download has no view to refresh.
                if (isAdded())
                    refreshView();
            }

            @Override
            public void Error(String message)
            {
                // On error only the message is shown; the list on screen is not redrawn.
                HelperClass.ShowErrorMessage(activity, message);
            }
        });
        readTopics.execute();
    }

    /**
     * Returns a parser that reads a JSON array of topic objects and writes them and their lessons
     * through a transaction obtained from StartTransaction.
     */
    private IGetDataOperation GetReadTopicsOperation(final MyDBHandler dbHandler)
    {
        return new IGetDataOperation()
        {
            @Override
            public void Execute(JsonReader result) throws IOException
            {
                SQLiteDatabase db = dbHandler.StartTransaction();
                try {
                    // Stored topics are deleted inside the same transaction as the inserts, so the
                    // downloaded list replaces the old one instead of merging with it.
                    dbHandler.DeleteTheoryTopicsInTransaction(db);
                    result.beginArray();
                    while (result.hasNext()) {
                        TheoryTopic t = new TheoryTopic();
                        // Lessons are collected while the topic object is read and inserted only
                        // after it ends, because the "Id" key may come after "Lessons" and each
                        // lesson needs the topic id; e.g. {"Lessons":[...],"Id":7} still links its
                        // lessons to 7.
                        List<Lesson> lessons = new ArrayList<Lesson>();
                        result.beginObject();
                        while (result.hasNext()) {
                            String name = result.nextName();
                            // Null values are skipped for every key, leaving that field as the new
                            // TheoryTopic holds it; a null "Lessons" gives a topic with no
                            // lessons.
                            if (result.peek() == JsonToken.NULL)
                                result.skipValue();
                            else if (name.equals("Id")) {
                                t.setId(result.nextLong());
                            } else if (name.equals("Header")) {
                                t.setHeader(result.nextString());
                            } else if (name.equals("Description")) {
                                t.setDescription(result.nextString());
                            } else if (name.equals("Number")) {
                                t.setNumber(result.nextInt());
                            } else if (name.equals("Custom")) {
                                t.setCustom(result.nextBoolean());
                            } else if (name.equals("Lessons")) {
                                result.beginArray();
                                while (result.hasNext()) {
                                    Lesson lesson = new Lesson();
                                    // The lesson is listed before its fields are read; keys other
                                    // than Description and VimeoId are skipped.
                                    lessons.add(lesson);
                                    result.beginObject();
                                    while (result.hasNext()) {
                                        String n = result.nextName();
                                        if (result.peek() == JsonToken.NULL)
                                            result.skipValue();
                                        else if (n.equals("Description")) {
                                            lesson.setDescription(result.nextString());
                                        } else if (n.equals("VimeoId")) {
                                            lesson.setVimeoId(result.nextString());
                                        } else
                                            result.skipValue();
                                    }
                                    result.endObject();
                                }
                                result.endArray();
                            } else
                                result.skipValue();
                        }
                        result.endObject();
                        // The topic is inserted before its lessons, each of which takes the
                        // topic's parsed id.
                        dbHandler.AddTheoryTopicInTransaction(db, t);
                        for (int i = 0; i < lessons.size(); i++) {
                            Lesson lesson = lessons.get(i);
                            lesson.setTheoryTopicId(t.getId());
                            dbHandler.AddLessonInTransaction(db, lesson);
                        }
                    }
                    result.endArray();
                    // Reached only after the whole array has been parsed; an exception from the
                    // reader or the database skips it and propagates to the caller, while finally
                    // still calls CloseTransaction.
                    dbHandler.SetTransactionSuccessful(db);
                }
                finally
                {
                    dbHandler.CloseTransaction(db);
                }
            }
        };
    }
}
