/*
 * Shows UserProfile items as avatars in a layout the caller chooses, so a subclass such as
 * UserListAdapter can reuse the binding with its own cell. Each holder forwards its events to this
 * adapter.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.image.AvatarImageLoader;
import app.model.UserProfile;

/**
 * Members' avatars, each in an item of layoutRes whose root view is the ImageView.
 */
public class UserAvatarAdapter extends BaseListAdapter<ItemViewHolder<UserProfile>, UserProfile> {
    public final int layoutRes;

    public UserAvatarAdapter(ItemEventListener listener, int layoutRes) {
        super(listener);
        this.layoutRes = layoutRes;
    }

    @Override
    public ItemViewHolder<UserProfile> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AvatarHolder(createItemView(parent, layoutRes), this);
    }

    public static class AvatarHolder extends ItemViewHolder<UserProfile> {
        public AvatarHolder(View view, ItemEventListener listener) {
            super(view, listener);
        }

        @Override
        public void setData(UserProfile data) {
            super.setData(data);
            AvatarImageLoader.loadAvatar((ImageView) itemView, data);
        }
    }
}
