/*
 * Shows PopupMenuItem rows in a list. onCreateViewHolder inflates popup_menu_item for each row and
 * wraps it in an ItemHolder, and setData fills that holder when the row is bound. The holder gets
 * the adapter itself as its listener, not the listener given to the constructor, which goes to
 * BaseListAdapter.
 */
package app.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;

/**
 * Rows of PopupMenuItem: the title, and the comment under it when there is one. A tap reports
 * event 1 with the row's item.
 */
public class PopupMenuAdapter extends BaseListAdapter<ItemViewHolder<PopupMenuItem>, PopupMenuItem> {

    public PopupMenuAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public ItemViewHolder<PopupMenuItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(createItemView(parent, R.layout.popup_menu_item), this);
    }

    public static class ItemHolder extends ItemViewHolder<PopupMenuItem> {
        public final TextView titleView;
        public final TextView commentView;

        public ItemHolder(View view, ItemEventListener listener) {
            super(view, listener);
            titleView = view.findViewById(R.id.title);
            commentView = view.findViewById(R.id.content);
        }

        @Override
        public void setData(PopupMenuItem item) {
            super.setData(item);
            // setText with an int treats it as a string resource id, not as a number to print.
            titleView.setText(item.titleRes);
            commentView.setText(item.comment);
            // A null comment hides the line with GONE, so the row shrinks to the title alone. An
            // empty but non-null comment still leaves a visible, blank line.
            commentView.setVisibility(item.comment == null ? View.GONE : View.VISIBLE);
        }
    }
}
