/*
 * Ends the profile save chained from MemberSaveCallback and clears task slot 3. A returned profile
 * is marked changed, stored through AppHelper and in ContactRepository, and posted as bus event
 * 302, and profileDirty is cleared. A null result shows a failure toast. In both cases the
 * progress dialog is dismissed and the screen finishes.
 */
package app.memo;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.UserProfile;
import app.net.AuthObserver;
import app.util.AppHelper;
import app.util2.AppUtils;

public class ProfileSaveCallback extends AuthObserver{
    public final MemoManagementActivity activity;
    public ProfileSaveCallback(MemoManagementActivity activity) {
        super();
        this.activity=activity;
    }

    @Override
    public void onResult(int code, Object result) {
        final UserProfile profile = (UserProfile) result;
        activity.taskQueue.cancel(3);
        if (profile != null) {
            profile.changed = true;
            AppHelper.updateProfile(profile);
            ContactRepository.profiles.put(profile.uid, profile);
            // Code 302 with a UserProfile payload is the event SplashEventListener reads.
            final BusEvent event = new BusEvent(302, profile);
            EventBus.subject.onNext(event);
            activity.profileDirty = false;
        } else {
            AppUtils.showShortToast(R.string.update_profile_fail);
        }
        if(activity.progressDialog!=null){
            activity.progressDialog.dismiss();
        }
        activity.finish();
    }
}
