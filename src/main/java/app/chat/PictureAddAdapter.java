/*
 * Grid adapter of picture thumbnails for a comment. Each cell is a square one third of the screen
 * width, loads its URL with Glide and reports a long press as event 2 to the adapter's listener.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.core.AppContext;

public class PictureAddAdapter extends BaseListAdapter {

    public PictureAddAdapter(ItemEventListener itemEventListener) {
        super(itemEventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddPictureHolder(createItemView(parent, R.layout.item_comment_add_picture), this);
    }

    public static class AddPictureHolder extends ItemViewHolder implements View.OnLongClickListener {

        public ImageView image;

        public AddPictureHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);
            int widthPixels = AppContext.instance.currentActivity.getResources().getDisplayMetrics().widthPixels;
            // Width and height both become widthPixels / 3; for example, a screen 1080 px wide
            // gives 360 px cells, and integer division drops any remainder.
            int size = itemView.getLayoutParams().width = widthPixels / 3;
            itemView.getLayoutParams().height = size;

            image = (ImageView) itemView.findViewById(R.id.imageView);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(Object data) {
            String url = (String) data;
            this.data = url;
            // Shows a grey placeholder while loading and the error image on failure;
            // DiskCacheStrategy.ALL caches both the source and the transformed image.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(R.color.black_400)
                    .error(R.drawable.default_error)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
            com.bumptech.glide.Glide.with(image).load(url).apply(options).into(image);
        }

        @Override
        public boolean onLongClick(View v) {
            dispatchEvent(2);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
