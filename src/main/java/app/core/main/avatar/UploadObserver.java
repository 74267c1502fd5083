/*
 * Receives the url at the end of the avatar upload chain and finishes the profile edit through the
 * activity and dialog held by the ActivityDialogListener.
 */
package app.core.main.avatar;

import com.brivanix.kuaibao.gp.R;

import app.memo.ActivityDialogListener;
import app.memo.AvatarHelper;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * The end of an avatar upload: the url becomes the profile's avatar and the profile is saved,
 * which closes the screen; after a failed upload the screen stays and its waiting dialog closes.
 */
public class UploadObserver extends AuthObserver<String> {
    public final AvatarHelper helper;
    public final ActivityDialogListener listener;

    public UploadObserver(AvatarHelper helper, ActivityDialogListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String url) {
        if (url != null) {
            // The url is set on the in-memory profile before saving, so saveProfile sends the new
            // avatar; the waiting dialog is handed to it as well.
            listener.activity.user.avatar = url;
            listener.activity.saveProfile(listener.dialog);
        } else {
            AppUtils.showShortToast(R.string.update_profile_fail);
            // The dialog may be null, so it is checked before being dismissed.
            if (listener.dialog != null) {
                listener.dialog.dismiss();
            }
        }
    }
}
