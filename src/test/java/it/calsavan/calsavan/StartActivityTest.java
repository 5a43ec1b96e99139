package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static String started(StartActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The action must reach one of the app's own activities through the manifest.
        String target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        return intent.getAction() + " " + target.substring(target.lastIndexOf('.') + 1);
    }

    @Test
    public void emptyDatabaseStartsRegistrationAndOffersLogin() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.StartLogin).getVisibility());

        activity.findViewById(R.id.Start).performClick();
        assertEquals("android.intent.action.Register RegisterActivity", started(activity));
        activity.findViewById(R.id.StartLogin).performClick();
        assertEquals("android.intent.action.Login LoginActivity", started(activity));
    }

    @Test
    public void loadedQuestionsOpenMainInANewTaskAndHideLogin() {
        new MyDBHandler(RuntimeEnvironment.getApplication()).AddQuestion(new Question());
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.StartLogin).getVisibility());

        activity.findViewById(R.id.Start).performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals("android.intent.action.Main MainActivity", started(activity));
    }
}
