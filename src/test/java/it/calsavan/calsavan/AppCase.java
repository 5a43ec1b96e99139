package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import dalvik.system.CloseGuard;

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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void startApi() throws Exception {
        server = new ApiServer(new File("stubs/webapi"));
        server.start();
        HelperClass.WebSiteApi = server.apiUrl();
        HelperClass.WebSiteImage = server.imageUrl();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = RuntimeEnvironment.getApplication();
        // The app leaves some cursors to the garbage collector; their warnings would fill the log.
        CloseGuard.setReporter((message, allocationSite) -> { });
    }

    @After
    public void stopApi() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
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
        T activity = Robolectric.buildActivity(expected, new Intent(intent)).setup().get();
        requests.put(activity, intent);
        return activity;
    }

    /** Presses Back on an activity opened by next unless it finished, and hands its result below. */
    protected void back(Activity activity, Activity below) {
        if (!activity.isFinishing())
            activity.onBackPressed();
        shadowOf(below).receiveResult(requests.get(activity), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        idle();
    }

    /** Calls the web API stand-in directly: a GET, or a form POST when form isn't null. */
    protected String call(String call, String callerMail, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + call).openConnection();
        if (callerMail != null)
            connection.setRequestProperty("Authorization", "authorization:" + callerMail);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stores the server's user as a log in does: the first one stored is the current user. */
    protected User signIn(String mail, String password) throws Exception {
        String json = call("CheckUser?userName=" + URLEncoder.encode(mail, "UTF-8") + "&password=" + password, null, null);
        return HelperClass.AddUser(new JSONObject(json), new MyDBHandler(app));
    }

    /** Registers a new user of the first school on the server and stores it as a registration does. */
    protected User register(String mail) throws Exception {
        String json = call("PostUser", null, "Mail=" + URLEncoder.encode(mail, "UTF-8") + "&Password=segreta1");
        return HelperClass.AddUser(new JSONObject(json).getJSONObject("User"), new MyDBHandler(app));
    }

    /** Signs the seeded student in, with licence A e B, and downloads her question bank. */
    protected MyDBHandler student() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        downloadBank();
        return new MyDBHandler(app);
    }

    /** Downloads the question bank of the current user's category with the download screen. */
    protected void downloadBank() {
        Activity download = Robolectric.setupActivity(DownloadDataActivity.class);
        download.findViewById(R.id.Download).performClick();
        idle();
        confirm();
    }
}
