/*
 * Tests the upload button on the general tab. After confirmation, completed quiz executions are
 * sent with their answers and the user's category, and topic answers are sent too. Each sent item
 * is marked uploaded, so a second upload sends nothing, and the tab's uploaded counters update.
 * Recreating the activity while the upload ends must still show the result. Offline, only a toast
 * appears.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.data.TopicAnswer;

public class GeneralFragmentUploadTest extends AppCase {

    /**
     * Stores an execution of quiz 3 whose success flag equals completed, so a completed one is
     * also a pass. The returned object carries the id the answers link to.
     */
    private static QuizExecution execution(MyDBHandler db, boolean completed) {
        QuizExecution execution = new QuizExecution();
        execution.setQuizId(3);
        execution.setStartDate(new Date());
        execution.setCompleted(completed);
        execution.setSuccess(completed);
        db.AddQuizExecution(execution);
        return execution;
    }

    /**
     * Links an answer to the execution by its id; the correct flag becomes 1 or 0 in the upload.
     */
    private static void answer(MyDBHandler db, QuizExecution execution, long question, int selected, boolean correct) {
        QuizQuestionAnswer answer = new QuizQuestionAnswer();
        answer.setQuizExecutionId(execution.getId());
        answer.setQuestionId(question);
        answer.setAnswerSelected(selected);
        answer.setCorrect(correct);
        db.AddQuizQuestionAnswer(answer);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void completedExecutionsAndTopicAnswersAreSentOnceAndCounted() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        MyDBHandler db = new MyDBHandler(app);
        QuizExecution done = execution(db, true);
        answer(db, done, 201, 1, true);
        answer(db, done, 202, 2, false);
        // An answer to an unfinished execution; it is left out, so only one quiz reaches the
        // server.
        answer(db, execution(db, false), 203, 1, true);
        TopicAnswer topicAnswer = new TopicAnswer();
        topicAnswer.setTopicId(4);
        topicAnswer.setQuestionId(204);
        topicAnswer.setAnswerSelected(2);
        topicAnswer.setCorrect(true);
        db.AddTopicAnswer(topicAnswer);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.Upload).performClick();
        assertEquals("Avviare l'upload dei quiz ?", dialogText());
        confirm();
        assertEquals("Upload quiz completato senza errori.", dialogText());

        assertEquals(1, server.quizUploads.size());
        Map<String, String> quiz = server.quizUploads.get(0);
        assertEquals("3", quiz.get("QuizId"));
        assertEquals("true", quiz.get("Success"));
        // Answers are joined with ';', each as question|selected|correct, with correct as 1 or 0:
        // 201|1|1 then 202|2|0.
        assertEquals("201|1|1;202|2|0", quiz.get("AnswersArray"));
        // The execution sets no category, so this value comes from the signed-in user.
        assertEquals("1", quiz.get("Category"));
        assertEquals("sara.esposito@example.it", quiz.get("Caller"));
        // StartDate is sent as local date and time to the second, with no zone or milliseconds.
        assertTrue(quiz.get("StartDate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        List<Map<String, String>> topics = server.topicUploads;
        assertEquals(1, topics.size());
        // A topic answer is sent as topic|question|selected|correct: 4|204|2|1.
        assertEquals("4|204|2|1", topics.get(0).get("AnswersArray"));
        assertEquals("1", text(main, R.id.UploadedQuizs));
        assertEquals("1", text(main, R.id.UploadedTopicAnswers));

        // A second upload finds everything flagged uploaded, so each server count stays at one.
        main.findViewById(R.id.Upload).performClick();
        confirm();
        assertEquals(1, server.quizUploads.size());
        assertEquals(1, server.topicUploads.size());
    }

    @Test
    public void turningTheScreenDuringTheUploadKeepsTheAppRunning() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        execution(new MyDBHandler(app), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.Upload).performClick();
        idle();
        // The positive button is clicked directly instead of through confirm(), so the queue can
        // be advanced one task at a time.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click, which uploads; the upload's end waits in the queue until after the turn.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The counter is then read from the rebuilt activity, so the upload's result must reach
        // the new screen.
        controller.recreate();
        idle();
        assertEquals(1, server.quizUploads.size());
        assertEquals("1", text(controller.get(), R.id.UploadedQuizs));
    }

    @Test
    public void offlineOnlyAToastIsShown() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        goOffline();
        // No confirmation dialog comes first; the toast is already showing after the click.
        main.findViewById(R.id.Upload).performClick();
        assertEquals("Nessuna connessione a internet. Connttersi e riprovare.", ShadowToast.getTextOfLatestToast());
    }
}
