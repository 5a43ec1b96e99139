/*
 * Exercises the user picker. A name search of at least three letters, or the show-tutors button,
 * fills a result list of name and school rows from the server. Tapping a row stores that user
 * locally and fetches the person's and the school's logo files. The picker then finishes with
 * RESULT_OK and the stored user's id.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.utils.HelperClass;

public class ChooseUserActivityTest extends AppCase {

    /**
     * Each result row holds the name in its first TextView and the school in the second, joined
     * with " - " for one comparison.
     */
    private static String row(LinearLayout results, int index) {
        LinearLayout row = (LinearLayout) results.getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + " - " + ((TextView) row.getChildAt(1)).getText();
    }

    @Test
    public void aFoundUserIsStoredWithTheLogosAndReturned() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ChooseUserActivity activity = Robolectric.setupActivity(ChooseUserActivity.class);
        ((EditText) activity.findViewById(R.id.SearchText)).setText("ross");
        activity.findViewById(R.id.Search).performClick();
        idle();
        LinearLayout results = activity.findViewById(R.id.ResultList);
        assertEquals(1, results.getChildCount());
        assertEquals("Marco Rossi - Autoscuola Stella", row(results, 0));

        // Tapping a result stores the user and downloads the logos asynchronously, so idle runs
        // before the result is read.
        results.getChildAt(0).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned id is the local database id, looked up below to confirm the stored mail; 0
        // would mean the extra is missing.
        long id = shadowOf(activity).getResultIntent().getLongExtra("userId", 0);
        assertEquals("marco.rossi@example.it", new MyDBHandler(app).GetUserById(id).getMail());
        // The logo files are named after the person and the school, in lower case with
        // underscores.
        assertEquals(true, HelperClass.ExistsFile("marco_rossi.png"));
        assertEquals(true, HelperClass.ExistsFile("autoscuola_stella.png"));
    }

    @Test
    public void showTutorsListsTheTutorsOfTheSchool() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ChooseUserActivity activity = Robolectric.setupActivity(ChooseUserActivity.class);
        // Needs no search text; a single tutor comes back for the student's school.
        activity.findViewById(R.id.ShowTutor).performClick();
        idle();
        LinearLayout results = activity.findViewById(R.id.ResultList);
        assertEquals(1, results.getChildCount());
        assertEquals("Luca Verdi - Autoscuola Arcobaleno", row(results, 0));
    }

    @Test
    public void aSearchOfFewerThanThreeLettersIsRefused() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ChooseUserActivity activity = Robolectric.setupActivity(ChooseUserActivity.class);
        ((EditText) activity.findViewById(R.id.SearchText)).setText("ro");
        activity.findViewById(R.id.Search).performClick();
        assertEquals("Inserire almeno tre lettere per avviare la ricerca", dialogText());
    }
}
