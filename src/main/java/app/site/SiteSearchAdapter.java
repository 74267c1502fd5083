/*
 * Lists SiteLocation search results in the same site_item row the site list uses. The holder is
 * anonymous and adds no long-press handling.
 */
package app.site;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.SiteLocation;

/**
 * Places a search found: the address over its city and district. A tap reports event 1 with the
 * place.
 */
public class SiteSearchAdapter extends BaseListAdapter<ItemViewHolder<SiteLocation>, SiteLocation> {

    public SiteSearchAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public ItemViewHolder<SiteLocation> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder<SiteLocation>(createItemView(parent, R.layout.site_item), this) {
            @Override
            public void setData(SiteLocation data) {
                super.setData(data);
                ((TextView) itemView.findViewById(R.id.title)).setText(data.address);
                ((TextView) itemView.findViewById(R.id.site)).setText(data.city + data.district);
            }
        };
    }
}
