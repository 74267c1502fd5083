/*
 * Receives the backend's sign-in result for a WeChat AuthRequest. With a token, it saves the user
 * through AppHelper and writes the request's code and type into the pref_app preferences as u_code
 * and u_type. With null, it shows wechat_auth_failed.
 */
package client.common.core.wechat;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.wxapi.WXEntryActivity;

import app.model.AuthRequest;
import app.model.AuthToken;
import app.net.AuthObserver;
import app.util.AppHelper;
import app.util2.AppUtils;

/**
 * The backend's answer to the WeChat sign-in (type 8): the session is saved and the account
 * remembered like the other sign-ins; either way the WeChat screen closes.
 */
public class LoginCallback extends AuthObserver<AuthToken> {
    public final WXEntryActivity activity;
    public final AuthRequest request;

    public LoginCallback(WXEntryActivity activity, AuthRequest request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onResult(int status, AuthToken token) {
        if (token != null) {
            AppHelper.saveLoginUser(token);
            AppUtils.putStringPref(activity, "pref_app", "u_code", request.code);
            AppUtils.putIntPref(activity, "pref_app", "u_type", request.type);
        } else {
            AppUtils.showShortToast(R.string.wechat_auth_failed);
        }
        // finish runs on both paths, so the WeChat screen closes whatever the answer.
        activity.finish();
    }
}
