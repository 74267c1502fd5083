package app.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.BaseFragment;
import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.PlaceRecord;

/**
 * The page under the map for one group: a header row (the group) with its name and member count,
 * then a row per member with its name and place. A tap on a member centres the map on it (601).
 */
public class GroupPage extends BaseFragment implements ItemEventListener {
    public GroupInfo group;
    public MemberAdapter memberAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        memberAdapter = new MemberAdapter(this);
        list.setAdapter(memberAdapter);
        reloadMembers();
    }

    public void reloadMembers() {
        memberAdapter.clear();
        memberAdapter.add(group);
        for (GroupMember member : group.members) {
            memberAdapter.add(member);
        }
    }

    public void refreshHeader() {
        memberAdapter.notifyItemChanged(0);
    }

    public void updateLocation(String uid, PlaceRecord place) {
        int pos = memberAdapter.indexOf(new GroupMember(uid, 0));
        if (pos != -1) {
            memberAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * The user is no longer in this group: it leaves the cached groups and the app hears of it as
     * a removed group (403).
     */
    public void exitGroup() {
        ContactRepository.groups.remove(group);
        EventBus.post(new BusEvent(403, group));
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        if (type == 1 && data instanceof GroupMember) {
            dispatchEvent(601, position, ((GroupMember) data).uid);
        }
    }

    /**
     * Row 0 is the group, the others its members. Notices 100 (profile) and 101 (member details)
     * redraw a row.
     */
    public static class MemberAdapter extends BaseListAdapter<ItemViewHolder<Object>, Object> {
        public MemberAdapter(ItemEventListener listener) {
            super(listener);
        }

        @Override
        public ItemViewHolder<Object> onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder<Object>(createItemView(parent, R.layout.site_item), this) {
                @Override
                public void setData(Object data) {
                    super.setData(data);
                    TextView title = itemView.findViewById(R.id.title);
                    TextView site = itemView.findViewById(R.id.site);
                    if (data instanceof GroupInfo) {
                        GroupInfo group = (GroupInfo) data;
                        title.setText(group.name);
                        site.setText(itemView.getContext().getString(R.string.member) + " ( " + group.members.size() + " )");
                    } else {
                        String uid = ((GroupMember) data).uid;
                        PlaceRecord place = ContactRepository.locations.get(uid);
                        title.setText(ContactRepository.getDisplayName(uid));
                        site.setText(place == null ? itemView.getContext().getString(R.string.location_none)
                                : place.alias != null ? place.alias : place.site);
                    }
                }

                @Override
                public void onNotify(int type, int position, Object data) {
                    setData(this.data);
                }
            };
        }
    }
}
