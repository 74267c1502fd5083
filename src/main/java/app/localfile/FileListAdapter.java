/*
 * Lists File objects in a RecyclerView, one row per file, showing its name and an icon chosen by
 * CategoryUtil's category number. A tap on a row reaches the listener as action 3 with the row
 * position and the bound File.
 */
package app.localfile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.io.File;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.util.CategoryUtil;

public class FileListAdapter extends BaseListAdapter {

    public FileListAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(createItemView(parent, R.layout.activity_type_file_item), this);
    }

    public static class FileViewHolder extends ItemViewHolder {

        public ImageView icon;
        public TextView name;

        public FileViewHolder(View itemView, final ItemEventListener eventListener) {
            super(itemView, eventListener);
            icon = itemView.findViewById(R.id.file_icon);
            name = itemView.findViewById(R.id.file_name);
            TextView tvVersion = itemView.findViewById(R.id.file_version);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the position reflects any moves
                    // since binding; data is the File last passed to setData.
                    eventListener.onItemEvent(3, getAdapterPosition(), data);
                }
            });
        }

        @Override
        public void setData(Object data) {
            this.data = (File) data;

            // Categories 4, 6, 5 and 8 get the grey apk, document, zip and big icons. The numbers
            // 6, 5 and 8 match the MediaQuery categories that StorageInfoTask counts for the
            // document, zip and big rows. Any other category sets no icon here.
            if (CategoryUtil.getCategory((File) data) == 4) {
                icon.setImageResource(R.mipmap.ic_comm_apk_grey);
            } else if (CategoryUtil
                    .getCategory((File) data) == 6) {
                icon.setImageResource(R.mipmap.ic_comm_document_grey);
            } else if (CategoryUtil
                    .getCategory((File) data) == 5) {

                icon.setImageResource(R.mipmap.ic_comm_zip_grey);
            } else if (CategoryUtil
                    .getCategory((File) data) == 8) {

                icon.setImageResource(R.mipmap.ic_comm_big_grey);
            }

            name.setText(((File) data).getName());
        }
    }
}
