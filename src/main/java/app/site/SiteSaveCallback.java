/*
 * Receives the result of saving a new site for SiteAddActivity, always cancelling queued task 0
 * first. On success the saved Device goes back to the caller in the result Intent.
 */
package app.site;

import android.app.Activity;
import android.content.Intent;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.site.SiteAddActivity;

import app.model.Device;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * Closes the add screen with the saved site as "data", or keeps it open with a toast.
 */
public class SiteSaveCallback extends AuthObserver<Device> {
    public final SiteAddActivity activity;

    public SiteSaveCallback(SiteAddActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, Device site) {
        activity.taskQueue.cancel(0);
        if (site == null) {
            AppUtils.showShortToast(R.string.save_failed);
            return;
        }
        // Device is Serializable, since BaseMapActivity passes it with putSerializable, so it
        // travels whole in the "data" extra.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data", site));
        activity.finish();
    }
}
