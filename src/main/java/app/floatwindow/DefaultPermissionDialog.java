package app.floatwindow;

import android.app.Activity;
import android.util.Log;

import app.util2.AppUtils;

/**
 * Opens the stock overlay-permission screen (Settings.ACTION_MANAGE_OVERLAY_PERMISSION for this
 * package) when the user accepts the overlay prompt. A refusal is only logged.
 */
public final class DefaultPermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public DefaultPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            try {
                AppUtils.openOverlaySettings(activity);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Log.d("FloatWindowManager", "user manually refuse OVERLAY_PERMISSION");
        }
    }
}
