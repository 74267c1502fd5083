/*
 * Forwards its own incoming intent, with all its extras, to the activity class named in the
 * "clazz" extra, started for result 100. The group id is read from "uid" and, failing that, from
 * "group_id". When no id is given, or the id is HOME_GROUP's, a group named after HOME_GROUP is
 * first created on the server. The current user is added to it with role 1, the group is broadcast
 * as event 402, and only then is the target started with the new id. If creation fails, a toast is
 * shown and the screen closes.
 */
package com.brivanix.kuaibao.group;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseResultActivity;
import app.media.cache.ContactRepository;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

import io.reactivex.Observable;

public class GroupLoadActivity extends BaseResultActivity {
    public io.reactivex.disposables.Disposable pending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        if (uid == null) {
            // Callers may pass the id under either key; "uid" wins when both are present.
            uid = intent.getStringExtra("group_id");
        }

        Class<?> clazz = (Class<?>)intent.getSerializableExtra("clazz");
        // The "clazz" extra must hold a Class; the intent is re-targeted in place, so the target
        // sees every original extra.
        intent.setComponent(new ComponentName(this, clazz));
        if (uid == null || ContactRepository.HOME_GROUP.id.equals(uid)) {
            final GroupInfo group = new GroupInfo(ContactRepository.HOME_GROUP.name);
            // Marks the new group with this description.
            group.desc = "#family_group#";
            Observable observable = ApiClient.applySchedulers(ApiClient.apiService.createGroup(group));
            AuthObserver observer = new AuthObserver() {
                @Override
                public void onResult(int code, Object data) {
                    GroupInfo groupInfo = (GroupInfo) data;
                    // Cleared once the answer arrives, so onDestroy has nothing left to dispose.
                    GroupLoadActivity.this.pending = null;
                    if (groupInfo != null) {
                        group.id = groupInfo.id;
                        group.members.add(new GroupMember(UserProfile.currentUid, 1));
                        BusEvent event = new BusEvent(402, group);
                        EventBus.subject.onNext(event);
                        // The id is written under both keys, matching the two keys read above.
                        intent.putExtra("uid", groupInfo.id);
                        intent.putExtra("group_id", groupInfo.id);
                        GroupLoadActivity.this.startActivityForResult(intent, 100);
                    } else {
                        AppUtils.showShortToast(R.string.group_create_failed);
                        GroupLoadActivity.this.finish();
                    }
                }
            };
            observable.subscribe(observer);
            // Kept so that onDestroy can dispose the request if the screen goes away before the
            // answer arrives.
            pending = observer;
        } else {
            startActivityForResult(intent, 100);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pending != null) {
            pending.dispose();
        }
    }
}
