/*
 * Tests the main screen. The General, Theory and Chat buttons swap the fragment shown in one
 * container. The Schools button starts an intent that resolves to SchoolsActivity. A signed-in
 * user without a GCM token gets one from InstanceID, which is stored on the user. A notification
 * intent delivered again to the running screen asks to open the sender's chat and opens it on
 * confirmation.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.fragment.ChatFragment;
import it.calsavan.calsavan.fragment.GeneralFragment;
import it.calsavan.calsavan.fragment.TheoryFragment;

public class MainActivityTest extends AppCase {

    /**
     * Returns the fragment currently filling FragmentContent; a single container means a single
     * tab at a time.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.FragmentContent);
    }

    @Test
    public void buttonsShowOneTabAtATimeAndOpenTheSchoolsMap() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(main) instanceof GeneralFragment);

        main.findViewById(R.id.Theory).performClick();
        // Fragment changes are posted, so idle runs before the shown fragment is checked.
        idle();
        assertTrue(shown(main) instanceof TheoryFragment);
        main.findViewById(R.id.Chat).performClick();
        idle();
        assertTrue(shown(main) instanceof ChatFragment);
        main.findViewById(R.id.General).performClick();
        idle();
        assertTrue(shown(main) instanceof GeneralFragment);

        main.findViewById(R.id.Schools).performClick();
        // The intent is resolved through the package manager, so the check passes whether it names
        // the class or is implicit.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SchoolsActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void aUserWithoutTokenGetsOneFromInstanceId() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        Robolectric.setupActivity(MainActivity.class);
        // The token is fetched asynchronously, so idle runs before the stored user is read.
        idle();

        // The same sender id and scope give the token to compare with the one stored on the user.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, new MyDBHandler(app).GetCurrentUser().getGcmToken());
    }

    @Test
    public void aRedeliveredNotificationAsksToOpenTheSendersChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // newIntent delivers the extras to the already running activity, as a second tap on a
        // notification would.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("notificationTitle", "Luca: ci vediamo alle 10")
                .putExtra("notificationSenderMail", "luca.verdi@example.it"));
        idle();
        assertEquals("Luca: ci vediamo alle 10\nAprire la chat?", dialogText());

        confirm();
        // Confirming starts the chat with the user found by the sender's mail, whose full name the
        // chat shows.
        ChatActivity chat = next(controller.get(), ChatActivity.class);
        assertEquals("Luca Verdi", ((TextView) chat.findViewById(R.id.CompleteName)).getText().toString());
    }
}
