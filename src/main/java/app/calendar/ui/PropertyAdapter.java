/*
 * Displays RepeatRule options as single-selectable text rows. The adapter creates PropertyHolders
 * with itself as their listener, and selection changes reach each holder as notification type 3
 * carrying a Boolean.
 */
package app.calendar.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.adapter.SingleSelectAdapter;
import app.model.RepeatRule;

/**
 * A calendar property's options, one text row each; the row at selectedPosition is marked.
 */
public class PropertyAdapter extends SingleSelectAdapter<ItemViewHolder<RepeatRule>, RepeatRule> {

    public PropertyAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public ItemViewHolder<RepeatRule> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder's listener is the adapter itself, not the outside listener, so row events
        // reach the adapter first.
        return new PropertyHolder(createItemView(parent, R.layout.calendar_property_item), this);
    }

    public static class PropertyHolder extends ItemViewHolder<RepeatRule> {
        public PropertyHolder(View view, ItemEventListener listener) {
            super(view, listener);
        }

        @Override
        public void setData(RepeatRule data) {
            // The row layout's root view must be a TextView, since itemView is cast to one.
            super.setData(data);
            ((TextView) itemView).setText(data.content);
        }

        // Event type 3 carries the selection state
        @Override
        public void onNotify(int type, int position, Object data) {
            if (type == 3) {
                itemView.setSelected((Boolean) data);
            }
        }
    }
}
