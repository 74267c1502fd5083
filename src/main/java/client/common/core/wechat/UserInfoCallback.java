/*
 * Handles WeChat's user-info response with AccessTokenCallback's shared parse and fail helpers,
 * then passes the chosen id to WXEntryActivity.requestLogin.
 */
package client.common.core.wechat;

import com.brivanix.kuaibao.wxapi.WXEntryActivity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * WeChat's user info: the user signs in to the backend with the unionid, or the openid when
 * WeChat gives none.
 */
public class UserInfoCallback implements Callback {
    public final WXEntryActivity activity;

    public UserInfoCallback(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A cancelled call ends without finishing the activity or showing a toast.
        if (!call.isCanceled()) {
            AccessTokenCallback.fail(activity);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject json = AccessTokenCallback.parse(response);
        // A failed parse becomes an empty string, so one isEmpty check covers it. With no unionid
        // key, optString falls back to openid; with neither, the result is empty and the sign-in
        // fails.
        String credential = json == null ? "" : json.optString("unionid", json.optString("openid"));
        if (credential.isEmpty()) {
            AccessTokenCallback.fail(activity);
            return;
        }
        WXEntryActivity.requestLogin(activity, credential);
    }
}
