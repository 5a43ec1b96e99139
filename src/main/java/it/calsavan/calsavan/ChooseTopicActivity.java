/*
 * Lists every topic in the local database as a checkbox whose tag holds its Topic. The start
 * button joins the ids of the checked topics with semicolons and opens the Quiz action with them
 * in the "topicIds" extra. Nothing checked gives a warning and no navigation. Back returns
 * RESULT_OK with no data.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Topic;
import it.calsavan.calsavan.utils.HelperClass;

import java.util.List;

public class ChooseTopicActivity extends Activity implements View.OnClickListener {

    private Button startTopicQuiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_choose_topic);

        // onClick casts every child of this layout to CheckBox, so it must contain only the
        // checkboxes added here.
        LinearLayout content = (LinearLayout) findViewById(R.id.Content);

        MyDBHandler controller = new MyDBHandler(this);

        List<Topic> topics = controller.GetTopics();
        for (int i = 0; i < topics.size(); i++) {
            Topic topic = topics.get(i);
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(topic.getCode() + " - " + topic.getHeader());
            // The tag carries the Topic so onClick can read its id without another database
            // lookup.
            checkBox.setTag(topic);
            checkBox.setTextColor(getResources().getColor(R.color.fg_white));
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.bottomMargin = 15;
            checkBox.setLayoutParams(lParams);

            content.addView(checkBox);
        }

        startTopicQuiz = (Button) findViewById(R.id.StartTopicQuiz);
        startTopicQuiz.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.StartTopicQuiz) {

            LinearLayout content = (LinearLayout) findViewById(R.id.Content);

            // Built with a trailing ";" after each checked id; e.g. checked ids 3 and 7 give
            // "3;7;", trimmed later to "3;7".
            String topicIds = "";

            boolean err = false;

            for (int i = 0; i < content.getChildCount(); i++) {
                CheckBox checkBox = (CheckBox) content.getChildAt(i);
                if (checkBox.isChecked()) {
                    Topic topic = (Topic) checkBox.getTag();
                    // A checked box without a Topic tag stops the scan and cancels the whole start
                    // with an error.
                    if (topic == null) {
                        HelperClass.ShowErrorMessage(this, "Errore inatteso nella scelta argomento");
                        err = true;
                        break;
                    }
                    else
                        topicIds += String.valueOf(topic.getId()) + ";";
                }
            }

            if (!err) {
                // An empty string means no box was checked, so the user is warned and no quiz
                // starts.
                if (topicIds.equals("")) {
                    HelperClass.ShowWarningMessage(this, "Selezionare almeno un argomento");
                } else {
                    // Drops the trailing ";" left by the loop; this runs only when at least one id
                    // was appended.
                    topicIds = topicIds.substring(0, topicIds.length() - 1);

                    Intent i = new Intent("android.intent.action.Quiz");
                    i.putExtra("topicIds", topicIds);
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with an empty intent, whatever was checked.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
