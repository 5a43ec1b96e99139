/*
 * Tests the question bank download. Pressing Download fetches the signed-in user's bank and fills
 * the question, quiz, quiz-question and topic tables. It then reports completion in a dialog and,
 * once that is confirmed, starts the main screen as a fresh task. A seed with one broken entry
 * must leave the tables as they were before. Offline, the button only raises a toast.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.utils.HelperClass;
import webapi.ApiServer;

public class DownloadDataActivityTest extends AppCase {

    @Test
    public void theCategorysBankFillsTheTablesAndMainOpens() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        DownloadDataActivity activity = Robolectric.setupActivity(DownloadDataActivity.class);
        activity.findViewById(R.id.Download).performClick();
        idle();
        // The elapsed time follows this prefix, so only the start of the message is compared.
        assertTrue(dialogText().startsWith("Caricamento completato in "));

        MyDBHandler db = new MyDBHandler(app);
        assertEquals(12, db.GetCountQuestions());
        assertEquals(2, db.GetCountQuizs());
        assertEquals(12, db.GetCountQuizQuestions());
        assertEquals(3, db.GetCountTopics());
        assertEquals("Segnali di divieto", db.GetTopics().get(0).getHeader());

        confirm();
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // NEW_TASK with CLEAR_TASK means back from the main screen can't return to the download
        // screen or to anything before it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        next(activity, MainActivity.class);
    }

    /** Serves the seed with one of its texts replaced by an object, which the download can't read. */
    private void serveSeedBrokenAt(String text) throws Exception {
        // Copies the seed file into a new temporary directory, with the given JSON string replaced
        // by an empty object.
        File dir = Files.createTempDirectory("seed").toFile();
        String seed = new String(Files.readAllBytes(new File("stubs/webapi/seed.json").toPath()), StandardCharsets.UTF_8);
        // The text is matched with its quotes, so only a whole JSON string value is replaced.
        Files.write(new File(dir, "seed.json").toPath(), seed.replace(text, "{}").getBytes(StandardCharsets.UTF_8));
        // The old server is stopped and a new one serves the edited directory. The app's API
        // address is reset from the new server so the download reaches it.
        server.stop();
        server = new ApiServer(dir);
        server.start();
        HelperClass.WebSiteApi = server.apiUrl();
    }

    @Test
    public void aDownloadBrokenPartwayKeepsTheOldTables() throws Exception {
        // Starts from a stored student with the bank already loaded, as the counts checked below
        // show.
        MyDBHandler db = student();
        // A topic header is broken, so the download fails at the topics, and the three topics
        // already stored must survive.
        serveSeedBrokenAt("\"Segnali di divieto\"");
        Robolectric.setupActivity(DownloadDataActivity.class).findViewById(R.id.Download).performClick();
        idle();
        assertEquals(3, db.GetCountTopics());

        // This time a question's text is broken; neither the questions nor the topics may change.
        serveSeedBrokenAt("\"Il segnale raffigurato vieta il transito a tutti i veicoli.\"");
        Robolectric.setupActivity(DownloadDataActivity.class).findViewById(R.id.Download).performClick();
        idle();
        assertEquals(12, db.GetCountQuestions());
        assertEquals(3, db.GetCountTopics());
    }

    @Test
    public void offlineOnlyAToastIsShown() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        goOffline();
        // No idle is needed: the toast is already showing after the click itself.
        Robolectric.setupActivity(DownloadDataActivity.class).findViewById(R.id.Download).performClick();
        assertEquals("Nessuna connessione a internet. Attivala e riprova", ShadowToast.getTextOfLatestToast());
        // No question was stored and no dialog opened, so nothing past the toast ran.
        assertEquals(0, new MyDBHandler(app).GetCountQuestions());
        assertNull(dialog());
    }
}
