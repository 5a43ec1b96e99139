/*
 * Drives the chat screen under Robolectric against the local test API server. A question sent to a
 * tutor appears as the first bubble with the question text under it. A typed reply is posted,
 * reaches the server and clears the field. The conversation is kept on the device, so it is drawn
 * again after the server stops. Paging in the database returns older messages on later pages, and
 * an empty text or a missing user id is refused.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;

import it.calsavan.calsavan.data.Message;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

public class ChatActivityTest extends AppCase {

    /**
     * Opens the chat for the given user by passing its id as the "userId" extra and running the
     * activity through its whole setup. The last test shows what happens when that extra is
     * absent.
     */
    private ChatActivity chatWith(User user) {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("userId", user.getId())).setup().get();
    }

    private static String bubble(LinearLayout messages, int index, int line) {
        return ((TextView) ((LinearLayout) messages.getChildAt(index)).getChildAt(line)).getText().toString();
    }

    @Test
    public void theConversationIsFetchedStoredAndAnsweredWithQuestionsShown() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        User luca = signIn("luca.verdi@example.it", "tutor789");
        downloadBank();
        // As the student, sends question 202 to the tutor, so the chat opens with one message
        // already on the server.
        call("SendQuestionToTutor?tutorMail=luca.verdi%40example.it&questionId=202", "sara.esposito@example.it", null);

        ChatActivity chat = chatWith(luca);
        LinearLayout messages = chat.findViewById(R.id.MessageContent);
        assertEquals(1, messages.getChildCount());
        assertEquals("Ho un dubbio su questa domanda", bubble(messages, 0, 0));
        assertEquals(new MyDBHandler(app).GetQuestionById(202).getText(), bubble(messages, 0, 1));

        ((EditText) chat.findViewById(R.id.MessageText)).setText("A domani");
        chat.findViewById(R.id.SendMessage).performClick();
        // Sending is asynchronous: idle lets the request and its callback finish before the view
        // is checked.
        idle();
        assertEquals(2, messages.getChildCount());
        assertEquals("A domani", bubble(messages, 1, 0));
        assertEquals("", ((EditText) chat.findViewById(R.id.MessageText)).getText().toString());
        // Asked by the tutor for messages to the student, the server now returns two: the question
        // message and the reply. So the reply reached the server, not only the screen.
        assertEquals(2, new JSONArray(call("GetMyMessages?toMail=sara.esposito%40example.it", "luca.verdi@example.it", null)).length());

        // Stored on the device, the conversation is drawn again before the server answers.
        server.stop();
        assertEquals(2, ((LinearLayout) chatWith(luca).findViewById(R.id.MessageContent)).getChildCount());
    }

    @Test
    public void aLaterPageHoldsOlderMessages() {
        MyDBHandler db = new MyDBHandler(app);
        // Three messages for user 7, one per day after the epoch (day * 86400000 ms), so their
        // dates are strictly ordered.
        for (int day = 1; day <= 3; day++) {
            Message message = new Message();
            message.setUserId(7);
            message.setText("giorno " + day);
            message.setDate(new Date(day * 86400000L));
            db.AddMessage(message);
        }
        // Read as page 1 of two-message pages, this returns only the oldest message, "giorno 1".
        // So pages count from zero and run from newest to oldest.
        List<Message> page = db.GetMessages(7, 1, 2);
        assertEquals(1, page.size());
        assertEquals("giorno 1", page.get(0).getText());
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ChatActivity chat = chatWith(signIn("luca.verdi@example.it", "tutor789"));
        // The text field is left empty, so the click must neither open a dialog nor add a bubble.
        chat.findViewById(R.id.SendMessage).performClick();
        idle();
        assertNull(dialog());
        assertEquals(0, ((LinearLayout) chat.findViewById(R.id.MessageContent)).getChildCount());
    }

    @Test
    public void withoutAUserIdTheChatIsRefused() {
        // Started with no extras, so no user id reaches the activity; it shows a single TextView
        // with the refusal instead of message bubbles.
        ChatActivity chat = Robolectric.setupActivity(ChatActivity.class);
        LinearLayout messages = chat.findViewById(R.id.MessageContent);
        assertEquals("Utente non valido", ((TextView) messages.getChildAt(0)).getText().toString());
    }
}
