/*
 * Tests the outcomes of the registration form against the server: a new account, an undeliverable
 * mail, invalid input and a mail already in use. The register helper fills in mail, province and
 * password, presses Register and lets the request finish. Each test then reads the dialog, the
 * field errors or the local database.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.HelperClass;

public class RegisterActivityTest extends AppCase {

    /**
     * The province is the same in every test, so only the mail and password vary.
     */
    private RegisterActivity register(String mail, String password) {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) activity.findViewById(R.id.Mail)).setText(mail);
        ((EditText) activity.findViewById(R.id.Province)).setText("Milano");
        ((EditText) activity.findViewById(R.id.Password)).setText(password);
        activity.findViewById(R.id.Register).performClick();
        idle();
        return activity;
    }

    @Test
    public void aNewUserIsStoredWithTheSchoolLogoAndChoosesTheLicence() {
        RegisterActivity activity = register("anna.neri@example.it", "segreta1");
        // The \r\n is part of the expected text, so the line break must match exactly.
        assertEquals("Complimenti!!!\r\nSei entrato in CalsaVan", dialogText());
        // Confirming the dialog is what moves on to the next screen.
        confirm();

        User user = new MyDBHandler(app).GetCurrentUser();
        assertEquals("anna.neri@example.it", user.getMail());
        // The stored user carries a school, and that school's logo is saved as a local file.
        assertEquals("Autoscuola Stella", user.getSchoolName());
        assertTrue(HelperClass.ExistsFile("autoscuola_stella.png"));
        Intent intent = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        // NEW_TASK combined with CLEAR_TASK drops the registration screens from the back stack
        // when the licence choice opens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        next(activity, ChooseLicenceActivity.class);
    }

    @Test
    public void anUndeliverableMailIsRegisteredWithAWarning() {
        // The .invalid domain cannot receive mail, so registration still succeeds but with a
        // warning.
        RegisterActivity activity = register("anna@posta.invalid", "segreta1");
        assertEquals("La registrazione è avvenuta ma la tua mail risulta non valida", dialogText());
        confirm();
        next(activity, ChooseLicenceActivity.class);
    }

    @Test
    public void aBadMailAndAShortPasswordAreMarkedAndNothingIsSent() {
        // A mail without a domain and a five-character password both fail validation on the form.
        RegisterActivity activity = register("anna.neri", "12345");
        assertEquals(app.getString(R.string.validation_mail),
                ((EditText) activity.findViewById(R.id.Mail)).getError().toString());
        assertEquals(app.getString(R.string.validation_password),
                ((EditText) activity.findViewById(R.id.Password)).getError().toString());
        // No dialog at all shows that the request was never made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aTakenMailShowsTheServersMessage() {
        register("sara.esposito@example.it", "segreta1");
        assertEquals("Esiste già un utente con questa mail", dialogText());
        // A refused registration stores no user.
        assertNull(new MyDBHandler(app).GetCurrentUser());
    }
}
