/*
 * Finishes a member save on the memo management screen. It clears task slot 1 and caches the
 * returned child. If the profile has unsaved changes, it starts a profile save tracked in slot 3,
 * and ProfileSaveCallback later closes the screen. Otherwise it dismisses the progress dialog and
 * closes the screen here.
 */
package app.memo;

import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.model.ChildInfo;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.media.cache.ContactRepository;
import app.util.AppHelper;

public class MemberSaveCallback extends AuthObserver{
    public final MemoManagementActivity activity;
    public MemberSaveCallback(MemoManagementActivity activity){
        super();
        this.activity=activity;
    }

    @Override
    public void onResult(int code, Object result) {
        final ChildInfo child = (ChildInfo) result;
        activity.taskQueue.cancel(1);
        // The reply code is not checked; only a null child skips caching.
        if(child!=null){
            ContactRepository.children.put(child.childId,child);
            AppHelper.updateMemo(child);
        }
        if(activity.profileDirty){
            ProfileSaveCallback callback=new ProfileSaveCallback(activity);
            ApiClient.applySchedulers(ApiClient.apiService.saveProfile(activity.profile)).subscribe(callback);
            activity.taskQueue.put(3,callback);
        }else {
            if(activity.progressDialog!=null){
                activity.progressDialog.dismiss();
            }
            activity.finish();
        }
    }
}
