/*
 * Turns adapter item events into fragment events: the item event type becomes the code and the row
 * position the int argument of handleEvent.
 */
package app.base;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemEventListener;

/**
 * A fragment showing a list. It is the listener of its list's adapter, and item events arrive in
 * handleEvent.
 */
public class BaseListFragment extends BaseFragment implements ItemEventListener {
    public RecyclerView recyclerView;

    @Override
    public void onItemEvent(int type, int position, Object data) {
        handleEvent(type, position, data);
    }
}
