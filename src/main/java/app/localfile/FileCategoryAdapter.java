/*
 * Shows the five fixed local-file category rows, each with a title, an icon and, once storage
 * figures arrive, a size or count line. The constructor fills the items with the title string ids.
 * setData looks each id up in TITLE_RES_IDS and uses that index to pick the icon and the
 * volumeInfos entry, so the two arrays and volumeInfos must stay in the same order.
 * VolumeListConsumer sets volumeInfos after StorageInfoTask emits; until then rows show only title
 * and icon. Row taps reach the listener as action 3 with the row position.
 */
package app.localfile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.util.List;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;

public class FileCategoryAdapter extends BaseListAdapter {

    /**
     * Row order: index i here pairs with ICON_RES_IDS[i] and volumeInfos[i], and
     * FileCategoryListener opens category i for row i.
     */
    public static final int[] TITLE_RES_IDS = new int[]{
            R.string.localfile_file_allfile,
            R.string.comm_apk,
            R.string.comm_document,
            R.string.comm_zip,
            R.string.localfile_file_big
    };

    public static final int[] ICON_RES_IDS = new int[]{
            R.mipmap.ic_comm_folder,
            R.mipmap.ic_comm_apk,
            R.mipmap.ic_comm_document,
            R.mipmap.ic_comm_zip,
            R.mipmap.ic_comm_big
    };

    public List<String> volumeInfos;

    public FileCategoryAdapter(ItemEventListener eventListener) {
        super(eventListener);

        // Each item is a title string resource id. setData maps the id back to its row index to
        // find the icon and volume entry.
        items.add(TITLE_RES_IDS[0]);
        items.add(TITLE_RES_IDS[1]);
        items.add(TITLE_RES_IDS[2]);
        items.add(TITLE_RES_IDS[3]);
        items.add(TITLE_RES_IDS[4]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        return new FileCategoryViewHolder(createItemView(parent, R.layout.listitem_localfile_file), this);
    }

    public class FileCategoryViewHolder extends ItemViewHolder {

        public ImageView icon;
        public TextView title;
        public TextView availableSize;
        public TextView count;

        public FileCategoryViewHolder(View itemView, final ItemEventListener eventListener) {
            super(itemView, eventListener);

            icon = itemView.findViewById(R.id.imageview_icon);
            title = itemView.findViewById(R.id.textview_title);
            availableSize = itemView.findViewById(R.id.textview_sdcard_available_size);
            count = itemView.findViewById(R.id.textview_num);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventListener
                            .onItemEvent(3, getAdapterPosition(),
                                    data);
                }
            });
        }

        @Override
        public void setData(Object data) {
            this.data = (Integer)data;
            title.setText((Integer) data);
            for (int i = 0; i < TITLE_RES_IDS.length; i++) {
                if (((Integer)data) == TITLE_RES_IDS[i]) {
                    icon.setImageResource(ICON_RES_IDS[i]);
                    // Only a list of exactly five entries, one per row, is used; otherwise the
                    // size and count views are not touched.
                    if(volumeInfos != null && volumeInfos.size() == 5) {
                        if(availableSize != null && count != null) {
                            String vol =  volumeInfos.get(i);
                            // Splits at the first slash. For a value like "12 GB/64 GB" index is
                            // 5, so availableSize shows "12 GB" and count shows "/64 GB" with the
                            // slash kept. A plain count like "37" gives -1, which clears
                            // availableSize and shows "37"; a leading slash (index 0) takes the
                            // same branch.
                            int index = vol.indexOf("/");
                            if (index > 0) {
                                availableSize.setText(vol.substring(0, index));
                                count.setText(vol.substring(index));
                            } else {
                                availableSize.setText("");
                                count.setText(vol);
                            }
                        }
                    }
                }
            }
        }
    }
}
