/*
 * Receives the reply to a login request: a non-null token is saved as the logged-in user and event
 * 1 goes to the owning fragment; otherwise a toast shows, a verify-code message for status -4 and
 * a network message for any other status.
 */
package app.mobilelogin;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.model.AuthToken;
import app.net.AuthObserver;
import app.util2.AppUtils;
import app.util.AppHelper;

public class LoginCallback extends AuthObserver {
    public final BaseFragment owner;
    public LoginCallback(BaseFragment fragment) {
        this.owner = fragment;
    }
    @Override
    public void onResult(int status, Object result) {
        AuthToken token = (AuthToken) result;
        if (token != null) {
            AppHelper.saveLoginUser(token);
            owner.dispatchEvent(1, 0, null);
        } else {
            // error
            AppUtils.showShortToast(status == -4 ? R.string.verify_code_error : R.string.network_error);
        }
    }
}
