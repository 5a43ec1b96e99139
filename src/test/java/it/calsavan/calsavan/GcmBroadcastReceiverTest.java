/*
 * Follows a GCM push from broadcast to screen. The receiver starts GcmIntentService, and handling
 * the intent posts a notification when none of the app's screens is open. When main or quiz is
 * open, the screen instead asks whether to open the sender's chat; an open chat fetches the new
 * message only when the sender is its partner. Tapping the notification starts main with an intent
 * that leads to the same question.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import it.calsavan.calsavan.data.User;

public class GcmBroadcastReceiverTest extends AppCase {

    /** Delivers a GCM message as Android would: the receiver hands it to the intent service. */
    private void push(String title, String senderMail) {
        // RECEIVE is the action Android uses for GCM messages; title and senderMail are the extras
        // this push carries.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", title).putExtra("senderMail", senderMail));
        idle();
        // Robolectric records started services instead of running them. So the service is taken
        // from the shadow, checked to be GcmIntentService and run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the built service, so its work runs synchronously;
        // the next idle lets any work it posted to the UI finish.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void withNoScreenOpenANotificationOpensMainThatAsksToOpenTheChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        push("Luca: ci vediamo alle 10", "luca.verdi@example.it");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Luca: ci vediamo alle 10", shadowOf(notification).getContentText().toString());

        // The PendingIntent's saved intent is what a tap would start; launching main with it must
        // ask the same question an open main screen asks.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Luca: ci vediamo alle 10\nAprire la chat?", dialogText());
    }

    @Test
    public void theOpenMainScreenAsksToOpenTheChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        Robolectric.setupActivity(MainActivity.class);

        push("Luca: ci vediamo alle 10", "luca.verdi@example.it");
        assertEquals("Luca: ci vediamo alle 10\nAprire la chat?", dialogText());
        // With a screen in front, the push posts no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theOpenQuizAsksToOpenTheChat() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        downloadBank();
        Robolectric.setupActivity(QuizActivity.class);

        push("Luca: ci vediamo alle 10", "luca.verdi@example.it");
        assertEquals("Luca: ci vediamo alle 10\nAprire la chat?", dialogText());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theOpenChatFetchesItsPartnersNewMessageAndDropsOthers() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        User luca = signIn("luca.verdi@example.it", "tutor789");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("userId", luca.getId())).setup().get();
        LinearLayout messages = chat.findViewById(R.id.MessageContent);
        assertEquals(0, messages.getChildCount());

        // Puts a message from the tutor on the server before the push, so the chat has something
        // to fetch.
        call("SendMessage", "luca.verdi@example.it", "ToMail=sara.esposito%40example.it&Message=Ciao+Sara");

        // A push from someone else must leave the open chat unchanged.
        push("Marco: domani lezione", "marco.rossi@example.it");
        assertEquals(0, messages.getChildCount());
        // The partner's push makes the chat fetch from the server; the bubble shows the message
        // body, not the push title.
        push("Luca: Ciao Sara", "luca.verdi@example.it");
        assertEquals(1, messages.getChildCount());
        TextView text = (TextView) ((LinearLayout) messages.getChildAt(0)).getChildAt(0);
        assertEquals("Ciao Sara", text.getText().toString());
        assertTrue(notifications().isEmpty());
    }
}
