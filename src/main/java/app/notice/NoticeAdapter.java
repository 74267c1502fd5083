/*
 * Binds notice entries to list rows. The adapter inflates the same notice row layout for every
 * view type and gives each row a holder that keeps its date, title, content and image views. When
 * setData is called, the holder treats the item as a ChatMessage and fills the text views. It then
 * loads the message thumbnail into the image view, showing an error drawable if that load fails.
 */
package app.notice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.util2.AppUtils;
import app.image.GlideRequestBuilder;
import app.image.GlideRequests;
import app.model.ChatMessage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class NoticeAdapter extends BaseListAdapter {

    public NoticeAdapter(ItemEventListener itemEventListener) {
        super(itemEventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses one layout. The adapter itself is passed as the
        // holder's event listener.
        return new NoticeViewHolder(createItemView(parent, R.layout.snotice_list_item), this);
    }

    public static class NoticeViewHolder extends ItemViewHolder {

        public final TextView dateView;
        public final TextView titleView;
        public final TextView contentView;
        public final ImageView imageView;


        public NoticeViewHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);

            dateView = itemView.findViewById(R.id.date);
            titleView = itemView.findViewById(R.id.title);
            contentView = itemView.findViewById(R.id.content);
            imageView = itemView.findViewById(R.id.image);

        }

        @Override
        public void setData(Object object) {
            // Any object other than a ChatMessage fails this cast. Keeping it in data ties the
            // bound item to the holder.
            ChatMessage item = (ChatMessage) object;
            data = item;
            dateView.setText(AppUtils.formatDate(item.time));
            titleView.setText(item.title);
            contentView.setText(item.content);

            // The Glide request manager and builder are cast to the app's own types so the error
            // drawable can be set. The load is tied to imageView, so it follows that view.
            GlideRequests requests = (GlideRequests) Glide.with(imageView);
            String thumbnail = item.tl;
            RequestBuilder request = requests.asDrawable();
            request.load(thumbnail);
            ((GlideRequestBuilder) request).error(R.drawable.default_error).into(imageView);
        }
    }
}
