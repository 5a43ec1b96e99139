/*
 * Tracks which of three activities is currently in the foreground by keeping one static reference
 * per activity type. Registering itself for lifecycle callbacks at startup lets the resume and
 * pause hooks fill and clear those references, so other code can reach the visible screen through
 * them.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Non-null only between that activity's resume and the next pause of any activity.
     */
    public static MainActivity MainActivityInstance;
    public static ChatActivity ChatActivityInstance;
    public static QuizActivity QuizActivityInstance;
    @Override
    public void onCreate() {
        super.onCreate();

        MainActivityInstance = null;
        ChatActivityInstance = null;
        QuizActivityInstance = null;

        // Without this registration none of the lifecycle hooks below would be called.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Separate checks set only the field matching the resumed activity's type.
        if (activity instanceof MainActivity)
            MainActivityInstance = (MainActivity)activity;
        if (activity instanceof ChatActivity)
            ChatActivityInstance = (ChatActivity)activity;
        if (activity instanceof QuizActivity)
            QuizActivityInstance = (QuizActivity)activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing all three, not only the pausing activity's field, leaves every field null until
        // the next activity resumes.
        MainActivityInstance = null;
        ChatActivityInstance = null;
        QuizActivityInstance = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
