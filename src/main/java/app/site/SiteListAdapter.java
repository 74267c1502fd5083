/*
 * Adapter for a recycler list of Device sites; each row gets a SiteHolder that reports its taps
 * and long presses through the adapter.
 */
package app.site;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.Device;

/**
 * A member's sites: the name (home 2, office 3, school 4, else the alias) over the address. A tap
 * reports event 1, a long press event 2, each with the site.
 */
public class SiteListAdapter extends BaseListAdapter<ItemViewHolder<Device>, Device> {

    public SiteListAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public ItemViewHolder<Device> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter passes itself as the holder's ItemEventListener, so holder events reach the
        // listener given to the constructor through it.
        return new SiteHolder(createItemView(parent, R.layout.site_item), this);
    }

    public static class SiteHolder extends ItemViewHolder<Device> implements View.OnLongClickListener {
        public SiteHolder(View view, ItemEventListener listener) {
            super(view, listener);
            // Long-press handling is set once per holder here, so recycled rows keep it; tap
            // handling is left to ItemViewHolder.
            view.setOnLongClickListener(this);
        }

        @Override
        public void setData(Device data) {
            super.setData(data);
            TextView title = itemView.findViewById(R.id.title);
            // addr picks the title. For example, a site with addr 3 shows the office label, while
            // addr 1 or any other value falls back to the member's own alias.
            switch (data.addr) {
            case 2:
                title.setText(R.string.home);
                break;
            case 3:
                title.setText(R.string.office);
                break;
            case 4:
                title.setText(R.string.school);
                break;
            default:
                title.setText(data.alias);
                break;
            }
            ((TextView) itemView.findViewById(R.id.site)).setText(data.site);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so a click is not delivered for the same
            // touch.
            dispatchEvent(2);
            return true;
        }
    }
}
