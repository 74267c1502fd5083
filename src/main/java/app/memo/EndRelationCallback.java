/*
 * Handles the server's answer to ending a care relation from MemoManagementActivity. It frees the
 * activity's task slot 0 and, when code is 0, posts event 2021 with the activity's childId and,
 * where it can, event 2012 with the group and a new member entry. Events go straight to
 * EventBus.subject, so subscribers receive them on the thread onResult runs on.
 */
package app.memo;

import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.event.BusEvent;
import app.event.EventBus;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.net.AuthObserver;
import app.media.cache.ContactRepository;

import retrofit2.Response;

public class EndRelationCallback extends AuthObserver{
    public final MemoManagementActivity activity;
    public EndRelationCallback(MemoManagementActivity activity) {
        super();
        this.activity=activity;
    }

    @Override
    public void onResult(int code, Object result) {
        final Response body = (Response) result;
        // Task 0 is released before the result code is checked.
        activity.taskQueue.cancel(0);
        if (code == 0) {
            // Posted for every successful end, whether or not a group id was passed.
            BusEvent event = new BusEvent(2021, activity.childId);
            EventBus.subject.onNext(event);
            // Only when the activity was launched with a "group_id" extra and that group is cached
            // is the child posted as a member, with the value 9.
            final String groupId = this.activity.getIntent().getStringExtra("group_id");
            if (groupId != null) {
                final GroupInfo group = ContactRepository.findGroup(groupId);
                if (group != null) {
                    final GroupMember member=new GroupMember(activity.childId,9);
                    EventBus.subject.onNext(new BusEvent(2012,group,member));
                }
            }
        }
    }
}
