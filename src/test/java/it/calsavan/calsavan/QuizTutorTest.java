/*
 * Tests sending the question shown in the quiz to a tutor. askTutor downloads the bank, opens a
 * quiz and presses Tutor; the student's list of tutors then decides the path. Several tutors give
 * a choice dialog, one tutor means a direct send, and none gives a warning. questionReceived
 * checks delivery from the tutor's side by fetching the tutor's messages from the server and
 * mapping the related question id back to local text.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import it.calsavan.calsavan.data.MyDBHandler;

public class QuizTutorTest extends AppCase {

    private QuizActivity askTutor() {
        // The bank must be stored first so that the quiz has questions and the received question
        // id can be looked up locally.
        downloadBank();
        QuizActivity quiz = Robolectric.setupActivity(QuizActivity.class);
        quiz.findViewById(R.id.Tutor).performClick();
        // Lets the tutor lookup finish before the caller inspects the dialog or toast.
        idle();
        return quiz;
    }

    /** The question that the tutor received from the student, as the tutor's messages show it. */
    private String questionReceived(String tutor, String student) throws Exception {
        // Calls the server as the tutor, filtered to messages from this student; exactly one
        // message is expected.
        JSONArray messages = new JSONArray(call("GetMyMessages?toMail=" + student, tutor, null));
        assertEquals(1, messages.length());
        JSONObject message = messages.getJSONObject(0);
        assertEquals(student, message.getJSONObject("FromUser").getString("Mail"));
        return new MyDBHandler(app).GetQuestionById(message.getLong("RelatedQuestionId")).getText();
    }

    private static String shownQuestion(QuizActivity quiz) {
        return ((TextView) quiz.findViewById(R.id.QuestionText)).getText().toString();
    }

    @Test
    public void withSeveralTutorsTheStudentPicksOneAndTheQuestionIsSent() throws Exception {
        register("anna.neri@example.it");
        QuizActivity quiz = askTutor();
        assertArrayEquals(new CharSequence[] {"Marco Rossi", "Giulia Bianchi"}, shadowOf(dialog()).getItems());

        // Index 1 picks the second listed tutor, whose inbox is checked afterwards.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("Messaggio inviato", ShadowToast.getTextOfLatestToast());
        assertEquals(shownQuestion(quiz), questionReceived("giulia.bianchi@example.it", "anna.neri@example.it"));
    }

    @Test
    public void theOnlyTutorGetsTheQuestionStraightAway() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        QuizActivity quiz = askTutor();
        assertEquals("Messaggio inviato", ShadowToast.getTextOfLatestToast());
        assertEquals(shownQuestion(quiz), questionReceived("luca.verdi@example.it", "sara.esposito@example.it"));
    }

    @Test
    public void withNoTutorAWarningIsShown() throws Exception {
        // For this account the lookup returns no tutors, so only the warning dialog appears.
        signIn("luca.verdi@example.it", "tutor789");
        askTutor();
        assertEquals(app.getString(R.string.no_tutors_found), dialogText());
    }
}
