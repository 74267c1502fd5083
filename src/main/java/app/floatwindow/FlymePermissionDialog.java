package app.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the Flyme (Meizu) security center page of this app when the user accepts the overlay
 * prompt. A refusal is only logged.
 */
public final class FlymePermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public FlymePermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            //ROM:meizu, user manually confirm DIALOG_POSITIVE
            try {
                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
                intent.putExtra("packageName", activity.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Log.e("FloatWindowManager", "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
        }
    }
}
