/*
 * A permission callback that shows a long "permission granted" toast on a grant and does nothing
 * on a denial.
 */
package app.settings.preview;

import android.widget.Toast;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.setting.LimitActivity;

import app.permission.PermissionCallback;
import app.util2.AppUtils;

public class PermissionGrantedNotifier implements PermissionCallback {

    public final LimitActivity activity;

    public PermissionGrantedNotifier(LimitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(String... permissions) {
        AppUtils.showToast(activity.getString(R.string.permission_granted), Toast.LENGTH_LONG);
    }

    /**
     * The denied permissions are ignored, so a refusal produces no toast or other feedback.
     */
    @Override
    public void onPermissionDenied(String... permissions) {

    }
}
