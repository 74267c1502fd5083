/*
 * Handles the server's answer to saving a safe area for MapAreaActivity. It always cancels queued
 * task 1 first, then on success records the returned id on the activity and finishes it with
 * RESULT_OK.
 */
package app.site;

import android.app.Activity;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.site.MapAreaActivity;

import app.model.SiteRecord;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * Closes the safe-area screen once the area is saved, or keeps it open with a toast.
 */
public class AreaSaveCallback extends AuthObserver<SiteRecord> {
    public final MapAreaActivity activity;

    public AreaSaveCallback(MapAreaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, SiteRecord area) {
        activity.taskQueue.cancel(1);
        // A null area is the only failure case, and the screen stays open so the user can save
        // again.
        if (area == null) {
            AppUtils.showShortToast(R.string.save_failed);
            return;
        }
        activity.siteId = area.id;
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
