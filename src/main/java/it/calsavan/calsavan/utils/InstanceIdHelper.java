/*
 * Asks InstanceID for a token on an AsyncTask, then reloads the current user through a fresh
 * MyDBHandler and saves the token on it.
 */
package it.calsavan.calsavan.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

/**
 * Asks InstanceID for a GCM token off the UI thread and stores it on the current user.
 */
public class InstanceIdHelper {
    private final Context context;

    public InstanceIdHelper(Context context) {
        this.context = context;
    }

    public void getTokenInBackground(final String authorizedEntity, final String scope, final Bundle extras) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // getToken blocks on the network, which is why it runs in doInBackground.
                    String token = InstanceID.getInstance(context).getToken(authorizedEntity, scope, extras);
                    MyDBHandler dbHandler = new MyDBHandler(context);
                    User user = dbHandler.GetCurrentUser();
                    // With no current user the token is fetched but not stored.
                    if (user != null) {
                        user.setGcmToken(token);
                        dbHandler.UpdateUser(user);
                    }
                } catch (Exception e) {
                    // Any failure, in the request or in the database update, is only logged; no
                    // token is saved and nothing is retried.
                    Log.e("Notification", e.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
