/*
 * Window.setStatusBarColor requires API 21; color is an ARGB colour int, not a resource id.
 */
package app.statusbar;

import android.app.Activity;

/**
 * Colours the status bar of an activity's window.
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
