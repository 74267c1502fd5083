package app.main;

import android.app.Activity;

import app.permission.PermissionCallback;
import app.util2.AppUtils;

/**
 * Hears the overlay permission asked for screen projection: when it is refused, the guide for
 * this device's vendor offers its own settings screen.
 */
public class OverlayPermissionCallback implements PermissionCallback {
    public final Activity activity;

    public OverlayPermissionCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(String... permissions) {
    }

    @Override
    public void onPermissionDenied(String... permissions) {
        AppUtils.showFloatPermissionTips(activity);
    }
}
