/*
 * Reuses UserAvatarAdapter with the user_select_item cell and adds a selection by uid, kept in
 * users; the caller may preset or read that list.
 */
package app.core.kit.calendar.ui;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.chat.UserAvatarAdapter;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The members an event can include, as avatars; an avatar is marked while its uid is in users.
 * In mode 1 a tap puts the member into users or takes it out.
 */
public class UserListAdapter extends UserAvatarAdapter {
    public final int mode;
    public List<String> users = new ArrayList<>();

    public UserListAdapter(ItemEventListener listener, int mode) {
        super(listener, R.layout.user_select_item);
        this.mode = mode;
    }

    public void setUsers(List<UserProfile> profiles) {
        setItems(profiles);
    }

    @Override
    public void bindItem(ItemViewHolder<UserProfile> holder, int position) {
        // The selection mark is set on every bind, so a recycled cell never keeps another member's
        // mark.
        super.bindItem(holder, position);
        holder.itemView.setSelected(users.contains(getItem(position).uid));
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        // A tap toggles the uid: remove returns false when it was absent, and the uid is then
        // added. The changed cell is redrawn, and in every mode the event still goes on to the
        // listener.
        if (mode == 1 && type == 1) {
            String uid = ((UserProfile) data).uid;
            if (!users.remove(uid)) {
                users.add(uid);
            }
            notifyItemChanged(position);
        }
        super.onItemEvent(type, position, data);
    }
}
