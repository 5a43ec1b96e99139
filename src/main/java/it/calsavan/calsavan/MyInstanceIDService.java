/*
 * Replaces the app's messaging token when the platform reports a refresh. It deletes the old token
 * for the default sender, blanks the token saved on the current user in the local database, then
 * asks the helper to fetch a new one in the background.
 */
package it.calsavan.calsavan;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.InstanceIdHelper;

public class MyInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        refreshAllTokens();
    }

    private void refreshAllTokens() {
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // The old token is removed before the stored copy is blanked, so the user record does
            // not keep a token that was just dropped.
            instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            MyDBHandler dbHandler = new MyDBHandler(getApplicationContext());
            User currentUser = dbHandler.GetCurrentUser();
            currentUser.setGcmToken("");
            dbHandler.UpdateUser(currentUser);

            InstanceIdHelper instanceIdHelper = new InstanceIdHelper(this);
            instanceIdHelper.getTokenInBackground(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception e) {
            Log.e("Notification", e.getMessage());
        }
    }
}
