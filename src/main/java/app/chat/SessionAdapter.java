/*
 * Binds Session rows into item_session cells for a RecyclerView. Each holder gets the adapter
 * itself as its ItemEventListener, so clicks, long presses and notifications pass through
 * BaseListAdapter to the listener given in the constructor.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.chat.model.Session;
import app.security.AppSettings;
import app.util.AppHelper;
import app.util2.AppUtils;

/**
 * The conversations: name, last message, its time and the unread count. A tap reports event 1,
 * a long press 2, the report button (where reports are kept) 22; event 13 renames a row.
 */
public class SessionAdapter extends BaseListAdapter<SessionAdapter.SessionHolder, Session> {

    public SessionAdapter(ItemEventListener listener) {
        super(listener);
    }

    @Override
    public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SessionHolder(createItemView(parent, R.layout.item_session), this);
    }

    public static class SessionHolder extends ItemViewHolder<Session> implements View.OnLongClickListener {
        public final TextView nameView, messageView, timeView, unreadView;
        public final View informView;

        public SessionHolder(View view, ItemEventListener listener) {
            super(view, listener);
            nameView = view.findViewById(R.id.name);
            messageView = view.findViewById(R.id.message);
            timeView = view.findViewById(R.id.time);
            unreadView = view.findViewById(R.id.unread);
            informView = view.findViewById(R.id.inform);
            informView.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void setData(Session session) {
            this.data = session;
            nameView.setText(session.name);
            messageView.setText(session.message == null ? "" : AppHelper.buildMessageSummary(itemView.getContext(), session.message));
            timeView.setText(session.updated == 0 ? "" : AppUtils.formatDateTimeWithTime(session.updated));
            unreadView.setText(String.valueOf(session.unread));
            unreadView.setVisibility(session.unread > 0 ? View.VISIBLE : View.GONE);
            informView.setVisibility(AppSettings.huaweiChannel ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            dispatchEvent(v == informView ? 22 : 1);
        }

        @Override
        public boolean onLongClick(View v) {
            dispatchEvent(2);
            return true;
        }

        @Override
        public void onNotify(int type, int position, Object data) {
            if (type == 13) {
                nameView.setText(((Session) data).name);
            }
        }
    }
}
