/*
 * Guide screen shown before the user belongs to a group. The create_group button joins with a
 * typed invite key; when the field is empty, it opens a RoleDialog instead. handleEvent answers
 * host event 111: arg 0 creates or loads a group through GroupLoadActivity with CareCodeActivity
 * as the target. Args 1 and 3 open GroupJoinActivity with care set, and arg 2 ends the guide right
 * away. When either started flow returns, on request 101 or 102, the "guide01" preference is set
 * to 16 and the screen finishes with RESULT_OK. The "more" view opens the help page in a web view.
 */
package com.brivanix.kuaibao.group;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.invite.CareCodeActivity;
import com.brivanix.kuaibao.web.WebViewActivity;

import app.base.BaseActivity;
import app.base.ExtraKeys;
import app.base.ReportHost;
import app.base.TaskQueue;
import app.media.cache.ContactRepository;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.GroupInfo;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.role.RoleDialog;
import app.util.AppHelper;
import app.util2.AppUtils;

import io.reactivex.Observable;

import java.util.List;

public class GroupTipsActivity extends BaseActivity implements ReportHost {
    public EditText inviteEditor;
    /**
     * Holds the in-flight join request in slot 0.
     */
    public final TaskQueue requests = new TaskQueue(1);

    @Override
    public void handleEvent(int event, int arg, Object data) {
        switch (event) {
            case 111:
                switch (arg) {
                    case 0://create group
                    {
                        // Uses the first known group when there is one, otherwise HOME_GROUP. With
                        // an empty list the id is HOME_GROUP's, which makes GroupLoadActivity
                        // create that group on the server first.
                        GroupInfo defaultGroup = ContactRepository.HOME_GROUP;
                        List<GroupInfo> groups = ContactRepository.groups;
                        if (!groups.isEmpty()) {
                            defaultGroup = groups.get(0);
                        }
                        startActivityForResult(new Intent(this, GroupLoadActivity.class)
                                .putExtra("uid", defaultGroup.id)
                                .putExtra("name", defaultGroup.name)
                                .putExtra("clazz", CareCodeActivity.class), 101);
                    }
                    break;
                    // Args 3 and 1 share this branch. With "care" true, GroupJoinActivity shows
                    // CareQrFragment.
                    case 3://elder: cared for, like a child
                    case 1://join group
                        startActivityForResult(new Intent(this, GroupJoinActivity.class)
                        .putExtra("care", true), 102);
                        break;
                    case 2:
                        // Same preference value that onActivityResult writes after either started
                        // flow returns.
                        AppUtils.putIntPref(this, "pref_app", "guide01", 16);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    // Any other arg closes the screen without setting a result.
                    default:
                        finish();
                        break;
                }
            // Events other than 111 are ignored.
            break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_tips);
        findViewById(R.id.create_group).setOnClickListener(this);
        inviteEditor = findViewById(R.id.editor);

        TextView moreView = findViewById(R.id.more);
        if (moreView != null) {
            Drawable[] drawables = moreView.getCompoundDrawables();
            // Index 2 of getCompoundDrawables is the right-hand drawable, tinted here with
            // textMain1.
            drawables[2].setColorFilter(AppUtils.getColor(this, R.color.textMain1), PorterDuff.Mode.SRC_ATOP);
            moreView.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.create_group) {
            // Trimmed, so a key of only spaces counts as empty and opens the dialog.
            String key = inviteEditor.getText().toString().trim();
            if (key.isEmpty()) {
                RoleDialog dialog = new RoleDialog();
                dialog.show(getSupportFragmentManager(), "role");
            } else {
                // "guide01" is set to 4 before the join is sent. Success later finishes without
                // calling setResult.
                AppUtils.putIntPref(this, "pref_app", "guide01", 4);
                Observable observable = ApiClient.applySchedulers(ApiClient.apiService.joinGroup(key));
                AuthObserver observer = new AuthObserver() {
                    @Override
                    public void onResult(int code, Object data) {
                        GroupInfo groupInfo = (GroupInfo) data;
                        if (groupInfo != null) {
                            // The id is saved to the "group_id" preference and event 2010 is
                            // broadcast only when the id is non-empty. The screen closes whenever
                            // the server returned a group.
                            if (!TextUtils.isEmpty(groupInfo.id)) {
                                AppUtils.putStringPref(GroupTipsActivity.this, "pref_app", "group_id", groupInfo.id);
                                BusEvent event = new BusEvent(2010, groupInfo);
                                EventBus.subject.onNext(event);
                            }
                            GroupTipsActivity.this.finish();
                        } else {
                            // Code -8 shows the expired-invite toast and -4 the wrong-code toast.
                            // Other codes show no toast, and the role dialog reopens in every
                            // failure case.
                            switch (code) {
                                case -8:
                                    AppUtils.showShortToast(R.string.tips_invite_expired);
                                    break;
                                case -4:
                                    AppUtils.showShortToast(R.string.tips_invite_code_incorrect);
                                    break;
                            }
                            RoleDialog dialog = new RoleDialog();
                            dialog.show(GroupTipsActivity.this.getSupportFragmentManager(), "role");
                        }
                    }
                };
                observable.subscribe(observer);
                requests.put(0, observer);
            }
        } else if (id == R.id.more) {
            startActivity(new Intent(GroupTipsActivity.this, WebViewActivity.class)
                    .putExtra(ExtraKeys.EXTRA_URL, AppHelper.getHelpUrl()));
        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 101 and 102 end the guide whatever resultCode came back.
        switch (requestCode) {
            case 101:
            case 102:
            {
                AppUtils.putIntPref(this, "pref_app", "guide01", 16);
                setResult(RESULT_OK);
                finish();
            }
        break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
