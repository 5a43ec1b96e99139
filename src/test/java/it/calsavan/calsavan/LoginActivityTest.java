/*
 * Tests the log in screen. Valid credentials store the user and both logo files, then show a
 * welcome dialog; once it is confirmed, the licence choice starts. A wrong password shows the
 * server's message and stores no user. Offline, only a toast appears and no dialog opens.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.utils.HelperClass;

public class LoginActivityTest extends AppCase {

    /**
     * Fills mail and password, taps the button and runs idle so the request and its callback
     * complete before the checks.
     */
    private LoginActivity logIn(String mail, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.LoginMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.LoginPassword)).setText(password);
        activity.findViewById(R.id.LoginButton).performClick();
        idle();
        return activity;
    }

    @Test
    public void theUserIsStoredWithBothLogosAndChoosesTheLicence() {
        LoginActivity activity = logIn("sara.esposito@example.it", "allieva1");
        // The welcome text uses a CR LF line break.
        assertEquals("Complimenti!!!\r\nSei entrato in CalsaVan", dialogText());
        confirm();

        assertEquals("Sara Esposito", new MyDBHandler(app).GetCurrentUser().getCompleteName());
        assertTrue(HelperClass.ExistsFile("sara_esposito.png"));
        assertTrue(HelperClass.ExistsFile("autoscuola_arcobaleno.png"));
        next(activity, ChooseLicenceActivity.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        logIn("sara.esposito@example.it", "sbagliata");
        assertEquals("Utente o password non validi", dialogText());
        // A refused log in leaves no current user in the database.
        assertNull(new MyDBHandler(app).GetCurrentUser());
    }

    @Test
    public void offlineOnlyAToastIsShown() {
        goOffline();
        logIn("sara.esposito@example.it", "allieva1");
        assertEquals("Nessuna connessione a internet. Connttersi e riprovare.", ShadowToast.getTextOfLatestToast());
        // Offline, the toast is shown and no dialog follows it.
        assertNull(dialog());
    }
}
