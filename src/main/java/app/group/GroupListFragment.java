package app.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.adapter.SingleSelectAdapter;
import app.base.BaseFragment;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.util2.AppUtils;

/**
 * The group list over the map tab: the contact and temporary groups, then the user's groups (the
 * home placeholder while there is none), each with its member count. A tap picks a group, which is
 * kept as pref group_id and reported to the host as 101; a tap beside the list closes it (1).
 */
public class GroupListFragment extends BaseFragment implements ItemEventListener {
    public GroupAdapter groupAdapter;
    public TextView titleView;
    public RecyclerView listView;
    public int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);
        listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        groupAdapter = new GroupAdapter(this);
        listView.setAdapter(groupAdapter);
        reset();
    }

    @Override
    public void onClick(View v) {
        dispatchEvent(1, 0, null);
    }

    /**
     * Lists the groups again and selects the one kept as group_id, else the current group.
     */
    public void reset() {
        List<GroupInfo> list = new ArrayList<>();
        list.add(ContactRepository.PRIMARY_GROUP);
        list.add(ContactRepository.SECONDARY_GROUP);
        if (ContactRepository.groups.isEmpty()) {
            list.add(ContactRepository.HOME_GROUP);
        } else {
            list.addAll(ContactRepository.groups);
        }
        groupAdapter.setItems(list);
        GroupInfo group = ContactRepository.findGroup(AppUtils.getStringPref(getContext(), "pref_app", "group_id", ""));
        if (group == null) {
            group = ContactRepository.getCurrentGroup();
        }
        selectedIndex = groupAdapter.indexOf(group);
        groupAdapter.setSelectedPosition(selectedIndex);
        titleView.setText(group.name);
    }

    /** The contact group's members changed. */
    public void refresh() {
        groupAdapter.notifyItemChanged(groupAdapter.indexOf(ContactRepository.PRIMARY_GROUP));
    }

    /** The temporary group's members changed. */
    public void refreshCount() {
        groupAdapter.notifyItemChanged(groupAdapter.indexOf(ContactRepository.SECONDARY_GROUP));
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        if (type == 1 && data instanceof GroupInfo) {
            GroupInfo group = (GroupInfo) data;
            selectedIndex = position;
            groupAdapter.setSelectedPosition(position);
            titleView.setText(group.name);
            AppUtils.putStringPref(getContext(), "pref_app", "group_id", group.id);
            dispatchEvent(101, position, group);
        }
    }

    /** Group rows: the name and member count; the selected row is marked. */
    public static class GroupAdapter extends SingleSelectAdapter<ItemViewHolder<GroupInfo>, GroupInfo> {
        public GroupAdapter(ItemEventListener listener) {
            super(listener);
        }

        @Override
        public ItemViewHolder<GroupInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder<GroupInfo>(createItemView(parent, R.layout.group_item), this) {
                @Override
                public void setData(GroupInfo data) {
                    super.setData(data);
                    ((TextView) itemView).setText(data.name + " ( " + data.members.size() + " )");
                }

                @Override
                public void onNotify(int type, int position, Object data) {
                    if (type == 3) {
                        itemView.setSelected((Boolean) data);
                    }
                }
            };
        }
    }
}
