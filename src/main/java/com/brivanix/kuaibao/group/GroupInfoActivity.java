/*
 * Shows the members of one group in a four-column grid, with the group's name as the title. The
 * group comes from the "group_id" extra: "c" selects ContactRepository.PRIMARY_GROUP, and any
 * other id is looked up with findGroup. When no group is found, the screen finishes at once.
 * Tapping a member opens either the current user's own profile or another user's profile. A bus
 * subscription refreshes a member's cell when an event with code 302 carries that member's
 * UserProfile.
 */
package com.brivanix.kuaibao.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.user.MyInfoActivity;
import com.brivanix.kuaibao.user.OtherInfoActivity;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.media.cache.ContactRepository;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.client.core.group.MemberAdapter;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;

/**
 * Acts as the adapter's item listener and as the back button's click handler.
 */
public class GroupInfoActivity extends BaseActivity implements ItemEventListener, View.OnClickListener {
    public String groupId;
    public GroupInfo group = null;
    public MemberAdapter memberAdapter;
    public io.reactivex.disposables.Disposable subscription;

    @Override
    public void onItemEvent(int event, int position, Object data) {
        // Item data is expected to be a GroupMember.
        GroupMember member = (GroupMember)data;
        String uid = member.uid;
        Intent i;
        // The current user gets MyInfoActivity with only the group id. Anyone else gets
        // OtherInfoActivity with both the group id and their uid.
        if (uid.equals(UserProfile.currentUid)) {
            i = new Intent(this, MyInfoActivity.class).putExtra("group_id", groupId);
        } else {
            i = new Intent(this, OtherInfoActivity.class)
                    .putExtra("group_id", groupId)
                    .putExtra("user_id", uid);
        }
        startActivity(i);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("group_id");
        group = null;
        if ("c".equals(groupId)) {
            group = ContactRepository.PRIMARY_GROUP;
        } else {
            group = ContactRepository.findGroup(groupId);
        }
        // Returning before setContentView leaves memberAdapter and subscription null. That is why
        // onDestroy checks subscription for null.
        if (group == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_group_info);
        RecyclerView recyclerView = findViewById(R.id.list);
        // Four member cells per row.
        GridLayoutManager layoutMgr = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutMgr);
        // Passing this registers the activity as the listener, so taps arrive at onItemEvent.
        memberAdapter = new MemberAdapter(this);
        memberAdapter.setMembers(group.members);
        recyclerView.setAdapter(memberAdapter);

        ((TextView)findViewById(R.id.title)).setText(group.name);
        findViewById(R.id.back).setOnClickListener(this);
        subscription = new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                if (event.code == 302) {
                    UserProfile profile = (UserProfile) event.payload;
                    if (profile != null) {
                        // A negative index means the profile's uid is not in this group, so no
                        // cell is refreshed.
                        int pos = GroupInfoActivity.this.group.indexOfMember(profile.uid);
                        if (pos >= 0) {
                            GroupInfoActivity.this.memberAdapter.updateItem(pos);
                        }
                    }
                }
            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is null when onCreate finished early for lack of a group.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
