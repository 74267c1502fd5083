package com.brivanix.kuaibao.report;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.chat.UserAvatarAdapter;
import app.media.cache.ContactRepository;
import app.model.UserProfile;

/**
 * A report on one member at a time: the members this user cares for stand as avatars under the
 * title bar, the first one shown; a tap on an avatar shows that member's report.
 */
public abstract class MemberReportActivity extends BaseActivity implements ItemEventListener {
    public int titleRes;
    public String uid;
    public TextView titleView;
    public UserAvatarAdapter members;

    public MemberReportActivity(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Builds the report's views in container, before the first member is shown.
     */
    public void createReport(ViewGroup container) {
    }

    public abstract void showReport(String uid);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_report);
        findViewById(R.id.back).setOnClickListener(this);
        titleView = findViewById(R.id.title);
        titleView.setText(titleRes);
        RecyclerView list = findViewById(R.id.user_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        members = new UserAvatarAdapter(this, R.layout.user_list_item2);
        for (String member : ContactRepository.uids) {
            members.add(ContactRepository.getProfile(member));
        }
        list.setAdapter(members);
        createReport((ViewGroup) findViewById(R.id.container));
        if (!ContactRepository.uids.isEmpty()) {
            showMember(ContactRepository.uids.get(0));
        }
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        showMember(((UserProfile) data).uid);
    }

    public void showMember(String uid) {
        this.uid = uid;
        titleView.setText(getString(R.string.report_of, getString(titleRes), ContactRepository.getDisplayName(uid)));
        showReport(uid);
    }
}
