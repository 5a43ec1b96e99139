package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.HelperClass;
import webapi.ApiServer;

/**
 * Runs each test against a fresh web API stand-in with AsyncTasks run inline, so a test only has
 * to idle the main looper for their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startApi() throws Exception {
        server = new ApiServer(new File("stubs/webapi"));
        server.start();
        HelperClass.WebSiteApi = server.apiUrl();
        HelperClass.WebSiteImage = server.imageUrl();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApi() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the activity that the next intent started by from resolves to, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(expected.getName(), target);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Stores the server's user as the current one, as a log in does. */
    protected User signIn(String mail, String password) throws Exception {
        String query = "CheckUser?userName=" + URLEncoder.encode(mail, "UTF-8") + "&password=" + password;
        try (InputStream in = new URL(server.apiUrl() + query).openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return HelperClass.AddUser(new JSONObject(json), new MyDBHandler(app));
        }
    }

    /** Downloads the question bank of the current user's category with the download screen. */
    protected void downloadBank() {
        Activity download = Robolectric.setupActivity(DownloadDataActivity.class);
        download.findViewById(R.id.Download).performClick();
        idle();
        confirm();
    }
}
