/*
 * Carries an activity, a message and a duration so that a toast can be built later, when the
 * runnable runs on the UI thread.
 */
package app.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a toast from the UI thread, posted there by AppUtils.showToast when called off it.
 */
public final class ToastRunnable implements Runnable {
    public final Activity activity;
    public final String message;
    public final int duration;

    public ToastRunnable(Activity activity, String message, int duration) {
        this.activity = activity;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        // A new toast is made on every run, so running the same instance twice shows the message
        // twice.
        Toast.makeText(activity, message, duration).show();
    }
}
