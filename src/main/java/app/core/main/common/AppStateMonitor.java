/*
 * Tracks the app's activities in two static AppContext fields: a count raised on every create and
 * lowered on every destroy, and the activity last resumed. Only create, resume and destroy change
 * anything; the other callbacks are empty. A subclass only has to be constructed with the
 * Application, which registers it.
 */
package app.core.main.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.core.AppContext;

/**
 * Keeps AppContext's foreground activity and activity count through the application's activity
 * lifecycle callbacks, registered on construction.
 */
public abstract class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public AppStateMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppContext.activityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * The resumed activity becomes the foreground one. It is not set on create, so an activity
     * being created still sees the previous one.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        AppContext.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppContext.activityCount--;
        // Cleared only when the destroyed activity is still the current one, so destroying a
        // background activity leaves the foreground one in place.
        if (AppContext.currentActivity == activity) {
            AppContext.currentActivity = null;
        }
    }
}
