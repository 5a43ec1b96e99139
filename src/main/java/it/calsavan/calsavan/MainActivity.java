/*
 * Sets up the tab bar, swaps the chosen tab's fragment into one container, and starts a background
 * push-token request when the stored user has none. Both onCreate and onNewIntent pass their
 * intent to checkNotification, so a tapped notification opens the messages whether the activity is
 * created fresh or is already running.
 */
package it.calsavan.calsavan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.fragment.ChatFragment;
import it.calsavan.calsavan.fragment.GeneralFragment;
import it.calsavan.calsavan.fragment.TheoryFragment;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.InstanceIdHelper;

/**
 * Main screen: the General, Theory and Chat tabs shown one at a time, and the schools map. A
 * notification tapped while the app is closed arrives here with its title and sender.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        findViewById(R.id.General).setOnClickListener(this);
        findViewById(R.id.Theory).setOnClickListener(this);
        findViewById(R.id.Chat).setOnClickListener(this);
        findViewById(R.id.Schools).setOnClickListener(this);

        // On recreation the fragment manager restores the shown tab itself, so only a first start
        // adds General.
        if (savedInstanceState == null)
            showFragment(new GeneralFragment());

        User user = new MyDBHandler(this).GetCurrentUser();
        // A missing or empty token both count as "no token"; with no current user nothing is
        // requested.
        if (user != null && (user.getGcmToken() == null || "".equals(user.getGcmToken()))) {
            new InstanceIdHelper(this).getTokenInBackground(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        }

        checkNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one the activity was created
        // with.
        setIntent(intent);
        checkNotification(intent);
    }

    private void checkNotification(Intent intent) {
        // Both extras are required; an intent with only one of them is ignored.
        if (intent.hasExtra("notificationTitle") && intent.hasExtra("notificationSenderMail"))
            RequestViewMessages(intent.getStringExtra("notificationTitle"), intent.getStringExtra("notificationSenderMail"));
    }

    private void showFragment(Fragment fragment) {
        // Replace drops the previous tab, so each click builds a fresh fragment without earlier
        // state.
        getSupportFragmentManager().beginTransaction().replace(R.id.FragmentContent, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.General)
            showFragment(new GeneralFragment());
        else if (v.getId() == R.id.Theory)
            showFragment(new TheoryFragment());
        else if (v.getId() == R.id.Chat)
            showFragment(new ChatFragment());
        else if (v.getId() == R.id.Schools)
            startActivity(new Intent("android.intent.action.Schools"));
    }

    public void RequestViewMessages(final String title, final String mail) {
        HelperClass.RequestViewMessages(this, title, mail);
    }
}
