package app.floatwindow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the ColorOS (Oppo) float-window list when the user accepts the overlay prompt. A refusal
 * is only logged.
 */
public final class OppoPermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public OppoPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            //ROM:oppo, user manually confirm DIALOG_POSITIVE
            openFloatWindowList(activity);
        } else {
            //ROM:oppo, user manually refuse OVERLAY_PERMISSION
            Log.e("FloatWindowManager", "ROM:miui, user manually refuse OVERLAY_PERMISSION");
        }
    }

    private void openFloatWindowList(Context context) {
        // Any failure, such as the target activity not existing on this device, is printed and
        // swallowed so the caller keeps running.
        try {
            Intent intent = new Intent();
            // NEW_TASK lets this start from any Context, not only an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
