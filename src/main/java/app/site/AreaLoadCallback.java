/*
 * Fills the safe-area screen from the loadArea answer.
 */
package app.site;

import com.brivanix.kuaibao.site.MapAreaActivity;

import app.model.GeoFence;
import app.model.SiteRecord;
import app.net.AuthObserver;

/**
 * Shows a member's saved safe area: its name, its radius on the seek bar (500 m a step) and its
 * circle on the map. With none saved (id 0) the screen keeps its defaults.
 */
public class AreaLoadCallback extends AuthObserver<SiteRecord> {
    public final MapAreaActivity activity;

    public AreaLoadCallback(MapAreaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, SiteRecord area) {
        // Comes before the early return, so task 0 is cancelled even when no area comes back.
        activity.taskQueue.cancel(0);
        if (area == null || area.id == 0) {
            return;
        }
        activity.siteId = area.id;
        activity.addressEdit.setText(area.alias);
        // Progress counts 500 m steps starting at 500: a radius of 1500 gives 1500/500-1 = 2, and
        // integer division drops any remainder.
        activity.seekBar.setProgress(area.radius / 500 - 1);
        // The two coordinates are passed in reversed order, index 1 before index 0.
        activity.mapFragment.setArea(new GeoFence(area.coordinates[1], area.coordinates[0], area.radius, area.p));
    }
}
