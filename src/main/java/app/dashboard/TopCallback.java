package app.dashboard;

import app.net.AuthObserver;

/**
 * Moves a user's row to the top, below the header row if any, after the server accepts the
 * set-top request.
 */
public class TopCallback extends AuthObserver {
    public final AbstractDashboardFragment fragment;
    public final String uid;

    public TopCallback(AbstractDashboardFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    @Override
    public void onResult(int event, Object result) {
        if (event == 0) {
            int index = fragment.indexOfUid(uid);
            if (index != -1) {
                DashboardAdapter adapter = fragment.adapter;
                int size = adapter.items.size();
                // move the item to the first position after the header, if there is one
                int top = fragment.hasSelf ? 0 : 1;
                if (index < size && top < size) {
                    Object item = adapter.items.remove(index);
                    adapter.items.add(top, item);
                    adapter.notifyItemMoved(index, top);
                }
            }
        }
    }
}
