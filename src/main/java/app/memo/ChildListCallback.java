/*
 * Receives the child list from a request and clears task slot 2 of the activity's queue. Each
 * child is cached in ContactRepository and passed to AppHelper.updateMemo. The entry whose id
 * matches the activity's childId becomes its childInfo and refreshes the screen.
 */
package app.memo;

import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.model.ChildInfo;
import app.net.AuthObserver;
import app.media.cache.ContactRepository;
import app.util.AppHelper;

import java.util.List;

public class ChildListCallback extends AuthObserver{
    public final MemoManagementActivity activity;
    public ChildListCallback(MemoManagementActivity activity){
        super();
        this.activity=activity;
    }

    @Override
    public void onResult(int code, Object result) {
        // The reply code is not checked; a null or empty list just leaves the caches unchanged.
        final List<ChildInfo> list = (List<ChildInfo>) result;
        activity.taskQueue.cancel(2);
        if (list != null && list.size() > 0) {
            for (ChildInfo info : list) {
                ContactRepository.children.put(info.childId, info);
                AppHelper.updateMemo(info);
                if (info.childId.equals(activity.childId)) {
                    activity.childInfo = info;
                    activity.refreshUi();
                }
            }
        }
    }
}
