package app.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.util.AppHelper;
import app.util2.AppUtils;

/**
 * Opens MIUI's permission editor for this app when the user accepts the overlay prompt, or the
 * app's details screen where that editor is missing (MIUI V5). A refusal is only logged.
 */
public final class MiuiPermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public MiuiPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            //ROM:miui, user manually confirm DIALOG_POSITIVE
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.putExtra("extra_pkgname", activity.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!AppUtils.canHandleIntent(intent, activity)) {
                    intent = AppHelper.getAppDetailsIntent(activity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Log.e("FloatWindowManager", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
        }
    }
}
