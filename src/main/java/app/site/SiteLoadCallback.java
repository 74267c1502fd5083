/*
 * Merges a loaded site list into SiteListActivity's adapter after cancelling queued task 0. A null
 * list shows a load-failure toast and leaves the rows untouched.
 */
package app.site;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.site.SiteListActivity;

import java.util.List;

import app.model.Device;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * Fills the site list with the loaded sites: a saved home, office or school takes its slot, the
 * member's own places go on top in the order loaded.
 */
public class SiteLoadCallback extends AuthObserver<List<Device>> {
    public final SiteListActivity activity;

    public SiteLoadCallback(SiteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, List<Device> sites) {
        activity.taskQueue.cancel(0);
        if (sites == null) {
            AppUtils.showShortToast(R.string.load_failed);
            return;
        }
        SiteListAdapter adapter = activity.adapter;
        // top counts the sites inserted so far; slot searches skip those rows and the next insert
        // lands right after them. For example, loading [A(addr 1), H(addr 2)] into [home, office]
        // inserts A at 0, then replaces home, which is now at index 1.
        int top = 0;
        for (Device site : sites) {
            int slot = -1;
            // A site with addr 1 never searches for a slot. When several rows share an addr, the
            // last matching one is replaced.
            for (int i = top; i < adapter.items.size() && site.addr != 1; i++) {
                if (adapter.items.get(i).addr == site.addr) {
                    slot = i;
                }
            }
            if (slot != -1) {
                adapter.setItem(slot, site);
            } else {
                adapter.insert(top++, site);
            }
        }
    }
}
