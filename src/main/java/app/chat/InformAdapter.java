/*
 * Single-select list for the report dialog: position 0 holds a pane with OK and Cancel buttons,
 * and every later position holds a choice row showing a string resource id. Tapping a choice marks
 * its row selected and sends event 3 with TRUE. The button pane sends 23 for OK and 24 for Cancel.
 * Each holder is given the adapter as its listener, so all these events go to the adapter.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.adapter.SingleSelectAdapter;

public class InformAdapter extends SingleSelectAdapter {
    public InformAdapter(ItemEventListener itemEventListener) {
        super(itemEventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the button pane and any other type gets a choice row; getItemViewType() returns 0 only for
        // position 0.
        return viewType == 0 ? new ButtonsViewHolder(createItemView(parent, R.layout.inform_button_pane), this)
                : new ChoiceViewHolder(createItemView(parent, R.layout.inform_choice), this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        // The button pane needs no data, so only choice rows are bound and the item at position 0
        // is never read here.
        if (itemViewHolder instanceof ChoiceViewHolder) {
            itemViewHolder.setData(items.get(position));
        }
    }

    @Override
    public int getItemViewType(final int position) {
        return position == 0 ? 0 : 1;
    }

    public static class ButtonsViewHolder extends ItemViewHolder<Integer> {
        public ButtonsViewHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);
            itemView.findViewById(R.id.ok).setOnClickListener(this);
            itemView.findViewById(R.id.cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                dispatchEvent(23);
            } else if (id == R.id.cancel) {
                dispatchEvent(24);
            }
        }
    }

    public static class ChoiceViewHolder extends ItemViewHolder {

        public final TextView label;

        public ChoiceViewHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);
            label = (TextView) itemView.findViewById(R.id.content);
            label.setOnClickListener(this);
        }

        @Override
        public void onNotify(int type, int position, Object payload) {
            // Type 3 notifications set this row's selected state; any payload other than Boolean
            // TRUE clears it.
            if (type == 3) {
                label.setSelected(payload instanceof Boolean && (Boolean) payload);
            }
        }

        @Override
        public void setData(Object data) {
            // Items are string resource ids, so setText(int) looks up the text; an item that is
            // not an Integer throws ClassCastException.
            Integer value = (Integer) data;
            this.data = value;
            label.setText(value.intValue());
        }

        @Override
        public void onClick(View v) {
            if (v == label) {
                // The row shows as selected at once, before the event reaches the adapter.
                v.setSelected(true);
                dispatchEventWithPayload(3, Boolean.TRUE);
            }
        }
    }

}
