/*
 * Checks the chat tab of the main screen, whose rows come from messages stored in the local
 * database. There is one row per conversation partner, newest first, showing the partner's name
 * and either the time of a message from today or a short date for an older one. Tapping a row
 * starts that partner's chat. A user chosen in the compose picker also opens a chat with them.
 */
package it.calsavan.calsavan;

import static it.calsavan.calsavan.QuizActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import it.calsavan.calsavan.data.Message;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.HelperClass;

public class ChatFragmentTest extends AppCase {

    /**
     * Starts the main activity and switches to the chat tab; idle lets the fragment change and its
     * list load finish before rows are read.
     */
    private MainActivity chatTab() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.Chat).performClick();
        idle();
        return main;
    }

    /**
     * Stores a message tied to the user's id; the row's time or date is taken from the date given
     * here.
     */
    private void message(User with, Date date) {
        Message message = new Message();
        message.setUserId(with.getId());
        message.setDate(date);
        message.setText("Ciao");
        new MyDBHandler(app).AddMessage(message);
    }

    /**
     * A row's child 1 is a header layout whose first TextView is the name, and child 2 is the time
     * or date. They are joined with a space so one assertion checks both.
     */
    private static String row(LinearLayout rows, int index) {
        LinearLayout row = (LinearLayout) rows.getChildAt(index);
        LinearLayout header = (LinearLayout) row.getChildAt(1);
        return ((TextView) header.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(2)).getText();
    }

    @Test
    public void rowsShowTodaysTimeOrAnOlderDateAndOpenTheirChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        User luca = signIn("luca.verdi@example.it", "tutor789");
        User marco = signIn("marco.rossi@example.it", "tutor123");
        Date now = new Date();
        // Seven days back in milliseconds, far enough that the row must show a date instead of a
        // time.
        Date lastWeek = new Date(now.getTime() - 7L * 24 * 60 * 60 * 1000);
        // Inserted oldest first, so the expected order below can't come from insertion order.
        message(marco, lastWeek);
        message(luca, now);

        MainActivity main = chatTab();
        LinearLayout rows = main.findViewById(R.id.Content);
        assertEquals(2, rows.getChildCount());
        // Expected strings are built with the HelperClass formatters at test time, so the check
        // holds whatever the clock and locale.
        assertEquals("Luca Verdi " + HelperClass.GetTime(now), row(rows, 0));
        assertEquals("Marco Rossi " + HelperClass.GetShortDate(lastWeek), row(rows, 1));

        rows.getChildAt(1).performClick();
        assertEquals("Marco Rossi", text(next(main, ChatActivity.class), R.id.CompleteName));
    }

    @Test
    public void composeOpensThePickerWhoseChoiceOpensTheChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        MainActivity main = chatTab();
        main.findViewById(R.id.ComposeMessage).performClick();
        ChooseUserActivity picker = next(main, ChooseUserActivity.class);
        picker.findViewById(R.id.ShowTutor).performClick();
        idle();
        ((LinearLayout) picker.findViewById(R.id.ResultList)).getChildAt(0).performClick();
        idle();

        // back hands the picker's result to the main activity, which then starts the chat with the
        // chosen tutor.
        back(picker, main);
        assertEquals("Luca Verdi", text(next(main, ChatActivity.class), R.id.CompleteName));
    }
}
