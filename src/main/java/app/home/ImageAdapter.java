/*
 * Shows a list of images. onCreateViewHolder inflates item_image with the adapter as the listener,
 * and ImageHolder.setData draws each ImageItem's iconRes into the img view.
 */
package app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;

public class ImageAdapter extends BaseListAdapter {

    public ImageAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return new ImageHolder(createItemView(viewGroup, R.layout.item_image), this);
    }

    public static class ImageHolder extends ItemViewHolder {

        public ImageView icon;

        public ImageHolder(View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);
            // Looks up the img view once, so setData can reuse it each time the holder is
            // recycled.
            icon = itemView.findViewById(R.id.img);

        }

        @Override
        public void setData(Object data) {
            // Items must be ImageItem objects. Only iconRes is drawn, and the label is not used by
            // this holder.
            ImageItem imageItem = (ImageItem) data;
            this.data = data;
            icon.setImageResource(imageItem.iconRes);
        }
    }
}
