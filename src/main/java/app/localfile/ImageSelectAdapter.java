/*
 * Shows media items in a square grid, three cells per row, each with a thumbnail, a video badge
 * and a selection checkmark. findItem and selectPaths mark items as selected by path and then
 * redraw the grid. A tap on the checkmark sends action 3 through SelectImageClickListener, and a
 * long press sends action 2; both go through the holder's listener, which is this adapter.
 */
package app.localfile;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.core.AppContext;
import app.media.model.MediaItem;
import app.util.CategoryUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class ImageSelectAdapter extends BaseListAdapter {

    /**
     * Returns the first item whose path matches, ignoring case, or null when nothing matches or
     * the list is empty.
     */
    public final MediaItem findItem(String path) {
        List<MediaItem> items = this.items;
        if(items != null && items.size() > 0) {
            for (MediaItem item:items) {
                if(item.path.equalsIgnoreCase(path)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Only sets isSelect to true: items not named in paths keep their current state, and paths
     * with no matching item are skipped. One notifyDataSetChanged redraws the grid after all
     * updates.
     */
    public void selectPaths(ArrayList<String> paths) {
        for (String path:paths) {
            MediaItem item = findItem(path);
            if(item != null) {
                item.isSelect = true;
            }
        }
        notifyDataSetChanged();
    }

    public ImageSelectAdapter(
            ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        return new ImageSelectViewHolder(createItemView(parent, R.layout.item_select_image), this);
    }

    public static class ImageSelectViewHolder extends ItemViewHolder implements View.OnLongClickListener {

        public ImageView image;
        public ImageView checkmark;
        public ImageView videoStatus;

        public ImageSelectViewHolder(View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);
            DisplayMetrics dm = AppContext.instance.application.getResources()
                    .getDisplayMetrics();
            // three square cells per row
            itemView.getLayoutParams().width = dm.widthPixels / 3;
            // The height copies the width, so on a 1080-pixel-wide screen each cell is 360 by 360.
            itemView.getLayoutParams().height = itemView.getLayoutParams().width;
            image = itemView.findViewById(R.id.image);
            checkmark = itemView.findViewById(R.id.checkmark);
            videoStatus = itemView.findViewById(R.id.video_status_btn);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(Object data) {
            this.data = (MediaItem) data;
            RequestBuilder request = Glide.with(image).load(((MediaItem) data).path);
            request = (RequestBuilder) request.placeholder(R.color.black_400);
            request = (RequestBuilder) request.error(R.drawable.default_error);
            request.into(image);

            // File type 3 shows the video badge and any other type hides it, so both branches set
            // the badge on every bind.
            if (CategoryUtil.getFileType(((MediaItem) data).path) == 3) {
                videoStatus.setVisibility(View.VISIBLE);
            } else {
                videoStatus.setVisibility(View.GONE);
            }

            if(((MediaItem) data).isSelect == true) {
                checkmark.setImageResource(R.mipmap.btn_selected);
            } else {
                checkmark.setImageResource(R.mipmap.btn_unselected);
            }
            // A new listener is attached on each bind; it reads holder.data at click time, so it
            // acts on the item bound when the tap happens.
            checkmark.setOnClickListener(new SelectImageClickListener(this));
        }

        @Override
        public boolean onLongClick(View v) {
            dispatchEvent(2);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }


    }

}
