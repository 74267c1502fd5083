package app.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.util2.AppUtils;

/**
 * Opens the 360 (Qiku) overlay settings when the user accepts the overlay prompt, or the 360
 * mobile safe app where that settings page is missing. A refusal is only logged.
 */
public final class QikuPermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public QikuPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            //ROM:360, user manually confirm DIALOG_POSITIVE
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!AppUtils.canHandleIntent(intent, activity)) {
                    intent.setClassName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity");
                }
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Log.e("FloatWindowManager", "ROM:360, user manually refuse OVERLAY_PERMISSION");
        }
    }
}
