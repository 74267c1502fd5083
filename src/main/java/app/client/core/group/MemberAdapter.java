/*
 * Adapter for a group's members, with thin wrappers for the owner: setMembers replaces the whole
 * list and updateItem redraws one position. Names and avatars are looked up by uid in
 * ContactRepository and AvatarImageLoader, not taken from the GroupMember itself.
 */
package app.client.core.group;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import java.util.List;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.image.AvatarImageLoader;
import app.media.cache.ContactRepository;
import app.model.GroupMember;

/**
 * A group's members, one cell each with avatar and name; a tap reports the member (event 1).
 */
public class MemberAdapter extends BaseListAdapter<ItemViewHolder<GroupMember>, GroupMember> {

    public MemberAdapter(ItemEventListener listener) {
        super(listener);
    }

    public void setMembers(List<GroupMember> members) {
        setItems(members);
    }

    public void updateItem(int position) {
        // The cell at that position binds again and reads its name and avatar afresh.
        notifyItemChanged(position);
    }

    @Override
    public ItemViewHolder<GroupMember> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder<GroupMember>(createItemView(parent, R.layout.member_item), this) {
            @Override
            public void setData(GroupMember member) {
                super.setData(member);
                AvatarImageLoader.loadAvatarById((ImageView) itemView.findViewById(R.id.avatar), member.uid);
                ((TextView) itemView.findViewById(R.id.name)).setText(ContactRepository.getDisplayName(member.uid));
            }
        };
    }
}
