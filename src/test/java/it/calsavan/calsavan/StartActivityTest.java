/*
 * Tests the start screen, which branches on whether any question is stored locally. Without one,
 * Start leads to registration and a login button is shown. With one, the login button is hidden
 * and Start opens the main screen in a fresh task.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;

public class StartActivityTest extends AppCase {

    @Test
    public void emptyDatabaseStartsRegistrationAndOffersLogin() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.StartLogin).getVisibility());

        activity.findViewById(R.id.Start).performClick();
        next(activity, RegisterActivity.class);
        activity.findViewById(R.id.StartLogin).performClick();
        next(activity, LoginActivity.class);
    }

    @Test
    public void loadedQuestionsOpenMainInANewTaskAndHideLogin() {
        // A bare question with only an id is enough to count as loaded data.
        Question question = new Question();
        question.setId(101);
        new MyDBHandler(app).AddQuestion(question);
        // The id set before storing stays 101 after AddQuestion.
        assertEquals(101, question.getId());
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.StartLogin).getVisibility());

        activity.findViewById(R.id.Start).performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // The two flags together clear the back stack, so Back from the main screen does not
        // return here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        next(activity, MainActivity.class);
    }
}
