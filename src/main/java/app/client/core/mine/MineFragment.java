/*
 * Builds the mine tab from a fixed layout plus two lists of rows rebuilt from ContactRepository.
 * Fixed entries are told apart by view id and generated rows by their tag: a member row carries
 * its uid, a group row its GroupInfo. One onClick serves both kinds and opens the matching
 * activity with the extra it needs.
 */
package app.client.core.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaibao.auth.AccountDActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.GroupCreateActivity;
import com.brivanix.kuaibao.group.GroupInfoActivity;
import com.brivanix.kuaibao.site.SiteListActivity;
import com.brivanix.kuaibao.trace.MyTraceActivity;
import com.brivanix.kuaibao.user.InfoEditActivity;
import com.brivanix.kuaibao.user.MemoManagementActivity;
import com.brivanix.kuaibao.vip.VipCenterActivity;

import app.base.BaseFragment;
import app.language.LanguageActivity;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.UserProfile;

/**
 * The mine tab: the screens of the user's own account. The header (the own name) edits the
 * profile; then my traces, my places, a row per member the user cares for (their management),
 * a row per group (its info) and a new group, the VIP centre, the language and the account. The
 * rows follow ContactRepository each time the page shows.
 */
public class MineFragment extends BaseFragment {
    /**
     * Shows the user's own display name and is also the edit_profile button.
     */
    public TextView nameView;
    public LinearLayout memberRows;
    public LinearLayout groupRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = view.findViewById(R.id.edit_profile);
        memberRows = view.findViewById(R.id.members);
        groupRows = view.findViewById(R.id.groups);
        // Only these fixed ids are wired here; generated rows get their listener in addRow.
        for (int id : new int[]{R.id.edit_profile, R.id.my_trace, R.id.my_sites, R.id.create_group,
                R.id.vip, R.id.language, R.id.account}) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    /**
     * Needs the views from onViewCreated. The own name is refreshed too, so a profile edit shows
     * up when this page resumes.
     */
    public void refresh() {
        nameView.setText(ContactRepository.getDisplayName(UserProfile.currentUid));
        memberRows.removeAllViews();
        for (String uid : ContactRepository.ownedMembers) {
            addRow(memberRows, ContactRepository.getDisplayName(uid), uid);
        }
        groupRows.removeAllViews();
        for (GroupInfo group : ContactRepository.groups) {
            addRow(groupRows, group.name, group);
        }
    }

    public void addRow(LinearLayout rows, String text, Object tag) {
        // The row is inflated with the container as parent but not attached, so it gets
        // LinearLayout layout parameters before addView.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.menu_item2, rows, false);
        row.setText(text);
        row.setTag(tag);
        row.setOnClickListener(this);
        rows.addView(row);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object tag = v.getTag();
        Intent intent;
        if (id == R.id.edit_profile) {
            intent = new Intent(getContext(), InfoEditActivity.class);
        } else if (id == R.id.my_trace) {
            intent = new Intent(getContext(), MyTraceActivity.class);
        } else if (id == R.id.my_sites) {
            // The site list takes a uid extra; here it is the current user's.
            intent = new Intent(getContext(), SiteListActivity.class).putExtra("uid", UserProfile.currentUid);
        } else if (id == R.id.create_group) {
            intent = new Intent(getContext(), GroupCreateActivity.class);
        } else if (id == R.id.vip) {
            intent = new Intent(getContext(), VipCenterActivity.class);
        } else if (id == R.id.language) {
            intent = new Intent(getContext(), LanguageActivity.class);
        } else if (id == R.id.account) {
            intent = new Intent(getContext(), AccountDActivity.class);
        } else if (tag instanceof GroupInfo) {
            intent = new Intent(getContext(), GroupInfoActivity.class).putExtra("group_id", ((GroupInfo) tag).id);
        } else {
            intent = new Intent(getContext(), MemoManagementActivity.class).putExtra("user_id", (String) tag);
        }
        startActivity(intent);
    }
}
