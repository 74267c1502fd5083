/*
 * Row adapter for the menu lists: each Integer item is bound as the text of a row inflated from
 * layoutRes, with taps going to the listener given to the constructor.
 */
package app.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;

/**
 * Menu rows, each a string resource id shown in a row whose root view is a TextView. A tap
 * reports event 1 with the row's position and its Integer item.
 */
public class MenuAdapter extends BaseListAdapter<ItemViewHolder<Integer>, Integer> {
    /**
     * Layout of one row; its root must be a TextView, because MenuHolder casts itemView to one.
     */
    public final int layoutRes;

    public MenuAdapter(ItemEventListener listener, int layoutRes) {
        super(listener);
        this.layoutRes = layoutRes;
    }

    @Override
    public ItemViewHolder<Integer> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuHolder(createItemView(parent, layoutRes), this);
    }

    public static class MenuHolder extends ItemViewHolder<Integer> {
        public MenuHolder(View view, ItemEventListener listener) {
            super(view, listener);
        }

        @Override
        public void setData(Integer data) {
            // super.setData keeps the item for the tap event. setText gets the unboxed int, so the
            // resource-id overload is used, and an item must not be null.
            super.setData(data);
            ((TextView) itemView).setText(data);
        }
    }
}
