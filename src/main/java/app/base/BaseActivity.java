/*
 * Provides the shared screen base: a back button handler, a no-op event sink for fragments and
 * dialogs, and a two-step permission request. requestPermission shows an explanation and, on OK,
 * records the pending permission and callback before asking the system. The answer comes back
 * through onRequestPermissionsResult under code 1001 or, for the overlay permission, through
 * onResume after its settings screen. Both routes end in reportPermission, which checks the grant
 * again and clears the pending callback so each request is reported once.
 */
package app.base;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.brivanix.kuaibao.gp.R;

import app.dialog.ConfirmDialog;
import app.permission.PermissionCallback;
import app.util.AppHelper;

/**
 * Base of the app's screens. Every screen is a report host, so fragments and dialogs it shows can
 * hand it events; the default handleEvent ignores them.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, ReportHost {

    /**
     * The title bar's back view closes the screen. Subclasses handle their own views and pass the
     * rest here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void handleEvent(int code, int arg, Object data) {
    }

    /**
     * The permission requestPermission is waiting for and who hears the outcome; null when none.
     */
    public String requestedPermission;
    /**
     * Set only after the user presses OK; non-null means an answer is still awaited, which is what
     * onResume and onRequestPermissionsResult test.
     */
    public PermissionCallback permissionCallback;

    /**
     * Explains why the permission is needed, then asks for it: the overlay permission on its
     * settings screen, read again when this screen resumes, any other through the system prompt.
     * An already granted permission is reported at once; any button but OK reports a denial.
     */
    public void requestPermission(final String permission, String explanation, final PermissionCallback callback) {
        if (isPermissionGranted(permission)) {
            callback.onPermissionGranted(permission);
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.layoutRes = R.layout.dialog_note2;
        dialog.message = explanation;
        dialog.listener = new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onButtonClick(int button) {
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    callback.onPermissionDenied(permission);
                    return;
                }
                // Stored before the request starts, because the answer arrives later in another
                // callback that sees only these fields.
                requestedPermission = permission;
                permissionCallback = callback;
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    AppHelper.requestOverlayPermission(BaseActivity.this);
                } else {
                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, 1001);
                }
            }
        };
        dialog.show();
    }

    public boolean isPermissionGranted(String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return AppHelper.hasOverlayPermission(this);
        }
        return AppHelper.isGranted(this, permission);
    }

    /**
     * Reads the grant state itself instead of using grant results, so both request routes can
     * share it. The callback is cleared first so a later resume cannot report the same request
     * again; a pending callback is required.
     */
    public void reportPermission() {
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (isPermissionGranted(requestedPermission)) {
            callback.onPermissionGranted(requestedPermission);
        } else {
            callback.onPermissionDenied(requestedPermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code matches the one requestPermission uses; a result with no pending callback, such
        // as one already reported, is ignored.
        if (requestCode == 1001 && permissionCallback != null) {
            reportPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the overlay settings screen
        if (permissionCallback != null && Manifest.permission.SYSTEM_ALERT_WINDOW.equals(requestedPermission)) {
            reportPermission();
        }
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isForeground() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}
