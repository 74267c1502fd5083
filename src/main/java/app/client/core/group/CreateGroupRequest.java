/*
 * Observer for the group creation request, built with the screen to close and the name the user
 * typed.
 */
package app.client.core.group;

import android.app.Activity;

import com.brivanix.kuaibao.gp.R;

import app.event.BusEvent;
import app.event.EventBus;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * The answer to creating a named group: the new group, with this user as its only member (role 1),
 * is broadcast as event 402 and the screen closes; a failure shows a tip and leaves it open.
 */
public class CreateGroupRequest extends AuthObserver<GroupInfo> {
    public final Activity activity;
    public final String name;

    public CreateGroupRequest(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onResult(int code, GroupInfo data) {
        if (data != null) {
            GroupInfo group = new GroupInfo(name, data.id);
            group.members.add(new GroupMember(UserProfile.currentUid, 1));
            EventBus.subject.onNext(new BusEvent(402, group));
            activity.finish();
        } else {
            AppUtils.showShortToast(R.string.group_create_failed);
        }
    }
}
