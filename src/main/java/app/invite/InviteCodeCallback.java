/*
 * Receives the invite code response for InviteCodeActivity: it clears the activity's pending
 * request, then either stores and shows the new code or reports a load failure with a toast.
 */
package app.invite;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.invite.InviteCodeActivity;

import app.model.ResponseStatus;
import app.net.AuthObserver;
import app.util2.AppUtils;

public class InviteCodeCallback extends AuthObserver {
    public final InviteCodeActivity activity;

    public InviteCodeCallback(InviteCodeActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onResult(int id, Object data) {
        ResponseStatus rs = (ResponseStatus) data;
        // Cleared before the result is checked, so a failed reply also leaves no request marked as
        // pending.
        activity.codeRequest = null;

        if (rs != null) {
            activity.codeView.setCode(activity.code = rs.code);
        }
        else {
            AppUtils.showShortToast(R.string.load_failed);
        }
    }
}
