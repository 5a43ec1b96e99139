/*
 * Tests the licence choice screen. A category button asks for confirmation, and confirming stores
 * the category index on the local user, sends it to the server and starts the download screen.
 * Without a stored user the choice is refused with a dialog.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.calsavan.calsavan.data.MyDBHandler;

public class ChooseLicenceActivityTest extends AppCase {

    @Test
    public void theConfirmedCategoryIsSentStoredAndItsQuestionsDownloaded() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ChooseLicenceActivity activity = Robolectric.setupActivity(ChooseLicenceActivity.class);
        Button am = activity.findViewById(R.id.Category0);
        assertEquals("AM", am.getText().toString());

        am.performClick();
        assertEquals("Confermi la scelta della patente AM?", dialogText());
        confirm();

        // Button Category0, labelled AM, maps to category 0.
        assertEquals(0, new MyDBHandler(app).GetCurrentUser().getCategory());
        // The server keeps it too: a new log in brings category 0 back.
        new MyDBHandler(app).EmptyDatabase();
        assertEquals(0, signIn("sara.esposito@example.it", "allieva1").getCategory());
        // The confirmation also started the download screen as the next activity.
        next(activity, DownloadDataActivity.class);
    }

    @Test
    public void withNoStoredUserTheChoiceIsRefused() {
        ChooseLicenceActivity activity = Robolectric.setupActivity(ChooseLicenceActivity.class);
        activity.findViewById(R.id.Category1).performClick();
        assertEquals(app.getString(R.string.label_no_user_found), dialogText());
    }
}
