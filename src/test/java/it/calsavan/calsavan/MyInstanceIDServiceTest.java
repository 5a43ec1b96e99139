/*
 * Checks that the instance-ID refresh service replaces a signed-in user's stored push token. The
 * test saves the current token on the user and confirms that the InstanceID intent resolves to
 * MyInstanceIDService. It then starts that service, lets pending work run, and reads the user back
 * from the local database.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

public class MyInstanceIDServiceTest extends AppCase {

    @Test
    public void refreshDeletesTheOldTokenAndStoresANewOne() throws Exception {
        String sender = app.getString(R.string.gcm_defaultSenderId);
        String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
        // Taken before the refresh so the test can prove that the service stored a different
        // token. The same sender and scope are used again at the end.
        String old = InstanceID.getInstance(app).getToken(sender, scope, null);
        MyDBHandler db = new MyDBHandler(app);
        User user = signIn("sara.esposito@example.it", "allieva1");
        user.setGcmToken(old);
        db.UpdateUser(user);

        Intent intent = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        // Fails if the manifest declares no service for this action, since the service started
        // below would then never be reached.
        assertEquals(MyInstanceIDService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(MyInstanceIDService.class, intent).create().startCommand(0, 1);
        // Lets queued work finish so that the stored token reflects the service's run.
        idle();

        String stored = db.GetCurrentUser().getGcmToken();
        assertNotEquals(old, stored);
        // The stored value must equal what InstanceID returns now. Together with the check above,
        // this shows the old token was replaced and not saved again.
        assertEquals(InstanceID.getInstance(app).getToken(sender, scope, null), stored);
    }
}
