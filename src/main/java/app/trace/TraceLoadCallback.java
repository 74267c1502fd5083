/*
 * Handles the reply to TraceShareActivity's site range request. It cancels the activity's request
 * slot 0, then replaces the entire contents of the activity's trace adapter with the returned
 * list, or shows a load failure toast when the reply is null.
 */
package app.trace;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.trace.TraceShareActivity;

import app.adapter.BaseListAdapter;
import app.net.AuthObserver;
import app.util2.AppUtils;

import java.util.List;

public class TraceLoadCallback extends AuthObserver {
    public final TraceShareActivity activity;

    public TraceLoadCallback(TraceShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int id, Object data) {
        List siteRanges = (List) data;
        activity.requests.cancel(0);

        if (siteRanges != null) {
            BaseListAdapter adapter = activity.traceAdapter;
            // The list is replaced, not appended: clearing first and then inserting at 0 leaves
            // exactly the returned items, in their order.
            adapter.clear();
            adapter.insertAll(0, siteRanges);
        }
        else {
            AppUtils.showShortToast(R.string.load_failed);
        }
    }
}
