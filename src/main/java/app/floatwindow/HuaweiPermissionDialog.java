package app.floatwindow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import app.util2.AppUtils;

/**
 * Opens the Huawei phone manager's float-window screen when the user accepts the overlay prompt:
 * EMUI 3.1 and later list it under "add view monitor", older EMUI under notification management.
 * A refusal is only logged.
 */
public final class HuaweiPermissionDialog implements OverlayPermissionCallback {
    public final Activity activity;

    public HuaweiPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOverlayResult(boolean accepted) {
        if (accepted) {
            //ROM:huawei, user manually confirm DIALOG_POSITIVE
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (AppUtils.getEmuiVersion() >= 3.1) {
                    intent.setComponent(new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
                } else {
                    intent.setComponent(new ComponentName("com.huawei.systemmanager",
                            "com.huawei.notificationmanager.ui.NotificationManagmentActivity"));
                }
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("FloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            Log.e("FloatWindowManager", "ROM:huawei, user manually refuse OVERLAY_PERMISSION");
        }
    }
}
