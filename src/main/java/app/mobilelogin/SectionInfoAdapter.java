/*
 * Shows one text row per item: each holder is given an IndexedName and writes its name into the
 * row's TextView. The adapter itself is passed to every holder as its item event listener, so item
 * events from the rows go back through this adapter.
 */
package app.mobilelogin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.IndexedName;

public class SectionInfoAdapter extends BaseListAdapter {
    public SectionInfoAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of section_info must be a TextView, because setData casts itemView to it.
        return new SectionViewHolder(createItemView(parent, R.layout.section_info), this);
    }

    public static class SectionViewHolder extends ItemViewHolder {
        public SectionViewHolder(View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);
        }

        @Override
        public void setData(Object data) {
            // Items must be IndexedName; the raw object is kept on the holder in data before the
            // cast.
            this.data = data;
            IndexedName indexedName = (IndexedName) data;
            ((TextView)itemView).setText(indexedName.name);
        }
    }
}
