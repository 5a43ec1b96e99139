/*
 * Builds the runtime in run, then loops: read a line, execute it, settle, print. settle opens and
 * closes activities on the shared stack, keeping startedFor and parents so a result reaches the
 * activity that asked for it. print rebuilds numbered, which view reads, so a number always refers
 * to the screen printed last.
 */
package it.calsavan.calsavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.calsavan.calsavan.utils.HelperClass;
import webapi.ApiServer;

/**
 * The README's start. Robolectric, as Android would, creates MyApplication and launches
 * StartActivity, with HelperClass pointed at the web API stand-in (stubs/webapi) on this machine.
 * After each command read from standard input the screen is printed: the top activity's views,
 * numbered where they can be used, its dialog and the latest toast. This class keeps the activity
 * stack, which Android's activity manager would keep: started intents open the activity they
 * resolve to, and a finished activity hands its result back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    /**
     * Printed once at start and again after any unknown command.
     */
    private static final String HELP = "Comandi: <n> | click <n|id> | type <n|id> <testo> | seek <n|id> <valore>"
            + " | ok | cancel | choose <n> | back | wait <secondi> | quit";

    /**
     * Controllers from bottom to top; the last entry is the visible activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Holds the intent as passed to startActivityForResult, only for activities started with a
     * request code of zero or more.
     */
    private final Map<Activity, Intent> startedFor = new HashMap<>();
    /**
     * The activity that was on top when each for-result activity opened; close delivers a result
     * only while that same activity is directly below.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final List<View> numbered = new ArrayList<>();
    private Application app;
    /**
     * Count of toasts already printed, so each print shows a toast once.
     */
    private int toasts;

    public static void main(String[] args) {
        // Lets the console start from a plain main by running this class as a JUnit test.
        Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app leaves some cursors to the garbage collector; their warnings would hide the screen.
        CloseGuard.setReporter((message, allocationSite) -> { });
        // The server starts before its URLs are read into HelperClass.
        ApiServer server = new ApiServer(new File("stubs/webapi"));
        server.start();
        HelperClass.WebSiteApi = server.apiUrl();
        HelperClass.WebSiteImage = server.imageUrl();
        // AsyncTask bodies then run at once on the calling thread; their results wait on the main
        // looper until settle idles it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        // The device's last known position, in Milan, for the schools map.
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // enabledOnly false makes a provider name come back even if none is enabled.
        Location here = new Location(locations.getBestProvider(new Criteria(), false));
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        shadowOf(locations).simulateLocation(here);

        System.out.println(HELP);
        // Request code -1: the first activity has no parent to return a result to.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), -1);
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Ends on end of input, on quit, or once every activity has finished.
        while ((line = in.readLine()) != null && !line.trim().equals("quit") && !stack.isEmpty()) {
            System.out.println("> " + line.trim());
            try {
                execute(line.trim());
            } catch (Exception e) {
                // A bad command, such as click 99 on a screen with ten numbered views, prints its
                // exception and the loop goes on.
                System.out.println("! " + e);
            }
            settle();
            // Checked before print, which calls top and would fail on an empty stack.
            if (stack.isEmpty())
                break;
            print();
        }
        server.stop();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void execute(String line) {
        // The limit of 3 keeps spaces in typed text: type Mail a b gives words[2] = "a b".
        String[] words = line.split(" ", 3);
        String command = words[0];
        if (command.matches("\\d+")) {
            view(command).performClick();
        } else if (command.equals("click")) {
            view(words[1]).performClick();
        } else if (command.equals("type")) {
            ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
        } else if (command.equals("seek")) {
            ((SeekBar) view(words[1])).setProgress(Integer.parseInt(words[2]));
        } else if (command.equals("ok") || command.equals("cancel")) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(command.equals("ok")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (command.equals("choose")) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(words[1]));
        } else if (command.equals("back")) {
            top().onBackPressed();
        } else if (command.equals("wait")) {
            // Advances the clock and runs every message due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
            // Robolectric's windows aren't shown, so a chronometer ticks only when its base is set.
            tick(top().getWindow().getDecorView());
        } else {
            System.out.println(HELP);
        }
    }

    private static void tick(View view) {
        // Setting the base to its own value redraws the text from the advanced clock without
        // moving the start.
        if (view instanceof Chronometer)
            ((Chronometer) view).setBase(((Chronometer) view).getBase());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            tick(((ViewGroup) view).getChildAt(i));
    }

    private View view(String key) {
        // A number refers to the list from the last print; one out of range throws.
        if (key.matches("\\d+"))
            return numbered.get(Integer.parseInt(key));
        // An unknown name maps to no id, so no view is found and the exception below is thrown.
        View view = top().findViewById(app.getResources().getIdentifier(key, "id", app.getPackageName()));
        if (view == null)
            throw new IllegalArgumentException("nessuna vista " + key);
        return view;
    }

    /** Runs what is pending, then opens started activities and closes finished ones, until still. */
    private void settle() {
        // Each pass changes at most one activity, so the loop repeats until a pass finds nothing
        // to do.
        boolean changed = true;
        while (changed) {
            // Pending clicks and AsyncTask results run first, since they may start or finish
            // activities.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            if (stack.isEmpty())
                return;
            // A plain startActivity comes through as startActivityForResult with code -1, so it is
            // read here too and open records no result link for it.
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                open(started.intent, started.requestCode);
                changed = true;
            } else if (top().isFinishing()) {
                // Removed before close, so close sees the activity beneath as the last entry.
                close(stack.remove(stack.size() - 1));
                changed = true;
            }
        }
    }

    /** Opens what the intent resolves to, above the activity that started it: the top one. */
    private void open(Intent intent, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent that resolves outside the app is printed and dropped; the starting activity
        // stays on top.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("(fuori dall'app: " + intent.toUri(0) + ")");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Taken before a clear-task start empties the stack; that parent is then destroyed, so no
        // result reaches it.
        Activity parent = stack.isEmpty() ? null : top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty())
                stack.remove(stack.size() - 1).pause().stop().destroy();
        } else if (!stack.isEmpty()) {
            // The covered activity pauses and stops as it would under a new full-screen activity.
            stack.get(stack.size() - 1).pause().stop();
        }
        // Robolectric names the component on the intent it is given; results are matched to the original.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        // Only for-result starts get entries, so close looks up no result for the rest.
        if (requestCode >= 0) {
            startedFor.put(controller.get(), intent);
            parents.put(controller.get(), parent);
        }
        stack.add(controller);
    }

    private void close(ActivityController<? extends Activity> closed) {
        // Paused first, then the one below restarts and gets the result before it resumes; the
        // closed one stops and is destroyed only afterwards.
        Activity activity = closed.pause().get();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart();
            // Both checks are needed: an activity started for result by one that a clear-task
            // start has since destroyed has no matching parent below.
            if (startedFor.containsKey(activity) && parents.get(activity) == below.get())
                shadowOf(below.get()).receiveResult(startedFor.get(activity),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            below.resume();
        }
        closed.stop().destroy();
    }

    private void print() {
        // Numbers restart at 0 on each screen.
        numbered.clear();
        System.out.println("== " + top().getClass().getSimpleName());
        walk(top().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog of the top activity is printed, not one left by an activity below.
        if (dialog instanceof AlertDialog && dialog.isShowing() && owner(dialog) == top()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("  ** " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
            // Only list dialogs have items to choose.
            CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
            for (int i = 0; items != null && i < items.length; i++)
                System.out.println("  ** choose " + i + ": " + items[i]);
            // Only ok and cancel are listed, matching the commands; a neutral button is not shown.
            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE)
                    System.out.println("  ** " + (button == DialogInterface.BUTTON_POSITIVE ? "ok" : "cancel")
                            + ": " + alert.getButton(button).getText());
            }
        }
        // Several toasts between two prints show only the latest text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // An AlertDialog's context wraps the activity, so wrappers are peeled until the activity
        // is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }

    private void walk(View view, String indent) {
        // A hidden or gone view is skipped with all its children, so none of them gets a number.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only app resource ids, whose top byte is 0x7f, get a name: 0x7f0a0012 >>> 24 is 0x7f,
        // while framework ids such as 0x01020002 are left unnamed.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? "#" + app.getResources().getResourceEntryName(view.getId()) + " " : "";
        String number = "";
        // Numbers follow traversal order, parents before children.
        if (view.hasOnClickListeners() || view instanceof CompoundButton || view instanceof EditText
                || view instanceof SeekBar) {
            number = "[" + numbered.size() + "] ";
            numbered.add(view);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String state = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            String hint = view instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
            // A button without text, such as true or false, shows its state through its image.
            int image = text.getText().length() == 0 && view.getBackground() != null
                    ? shadowOf(view.getBackground()).getCreatedFromResId() : 0;
            String picture = image > 0 ? " <" + app.getResources().getResourceEntryName(image) + ">" : "";
            System.out.println(indent + number + id + state + "\"" + text.getText() + "\"" + hint + picture);
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + number + id + bar.getProgress() + "/" + bar.getMax());
        } else if (view instanceof ImageButton) {
            // An image button has no text, so its content description stands for it.
            System.out.println(indent + number + id + "<" + view.getContentDescription() + ">");
        } else if (view instanceof ViewGroup) {
            // A clickable group prints as one row and indents its children four spaces; a plain
            // group adds neither a line nor indent.
            if (!number.isEmpty())
                System.out.println(indent + number + id + "riga:");
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                walk(group.getChildAt(i), number.isEmpty() ? indent : indent + "    ");
        }
    }
}
