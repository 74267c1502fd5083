/*
 * List adapter whose rows each show one SiteRange: a date range line built from its start and end,
 * plus the site text. Rows are inflated from trace_brief_item, and the adapter is passed to each
 * holder as its event listener.
 */
package app.trace;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.SiteRange;

public class TraceBriefAdapter extends BaseListAdapter {
    public TraceBriefAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createItemView(parent, R.layout.trace_brief_item);
        return new BriefViewHolder(view, this);
    }

    public static class BriefViewHolder extends ItemViewHolder {
        public final TextView dateView;
        public final TextView siteView;

        public BriefViewHolder(@NonNull View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);

            dateView = itemView.findViewById(R.id.date);
            siteView = itemView.findViewById(R.id.site);
        }

        @Override
        public void setData(Object data) {
            // The cast fails on any item that is not a SiteRange; the item is kept in the holder's
            // data field.
            SiteRange range = (SiteRange) data;
            this.data = range;
            Resources resources = itemView.getResources();

            // start and end are the two format arguments of date_range, in that order.
            dateView.setText(resources.getString(R.string.date_range, range.start, range.end));
            siteView.setText(range.site);
        }
    }
}
