/*
 * Lists Post items with a single row layout, each row showing the post's time and a title built
 * from its content.
 */
package app.dashboard;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.Post;
import app.model.PostContent;
import app.util2.AppUtils;

public class MomentAdapter extends BaseListAdapter {

    public MomentAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MomentViewHolder(createItemView(parent, R.layout.dash_item_moment), this);
    }

    /**
     * Binds a Post on each setData and defines no onNotify or onClick of its own.
     */
    public static class MomentViewHolder extends ItemViewHolder {

        public final TextView timeView, titleView;

        public MomentViewHolder(View view, ItemEventListener listener) {
            super(view, listener);
            timeView = view.findViewById(R.id.time);
            titleView = view.findViewById(R.id.title);
        }

        @Override
        public void setData(Object data) {
            Post item = (Post) data;
            this.data = item;

            // The time comes from post.since, formatted with date and time.
            timeView.setText(AppUtils.formatDateTimeWithTime(item.since));
            Resources res = itemView.getResources();
            PostContent content = item.data;
            // type 20 is the low-battery system notice
            if (content.type == 20) {
                titleView.setText(res.getString(R.string.system_text, res.getString(R.string.battery_low)));
            } else {
                // Any other type wraps the post's own text in the notice_text format.
                titleView.setText(itemView.getResources().getString(R.string.notice_text, content.text));
            }
        }
    }
}
