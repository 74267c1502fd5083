/*
 * A RecyclerView adapter that binds PositionHolder items. Glide loads each picture, using the
 * holder's index as the model. Long-pressing an item sends event code 2 to the listener through
 * dispatchEvent.
 */
package app.settings.preview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.PositionHolder;

public class PictureAdapter extends BaseListAdapter {

    public PictureAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder gets the adapter itself as its listener, so its events go through the adapter
        // before they reach the listener given to the constructor.
        return new PictureViewHolder(createItemView(parent, R.layout.item_recycle_picture), this);
    }

    public static class PictureViewHolder extends ItemViewHolder implements View.OnLongClickListener {

        public ImageView imageView;

        public PictureViewHolder(View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);
            imageView = itemView.findViewById(R.id.item_image);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(Object data) {
            // Items must be PositionHolder instances, or this cast throws ClassCastException.
            PositionHolder positionHolder = (PositionHolder)data;
            this.data = positionHolder;
            // The same colour shows while loading and when a load fails. DiskCacheStrategy.ALL
            // keeps both the source data and the decoded result on disk.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.color.black_400)
                    .error(R.color.black_400)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(imageView)
                    .load(positionHolder.index)
                    .apply(options)
                    .into(imageView);
        }

        @Override
        public boolean onLongClick(View v) {
            dispatchEvent(2);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
