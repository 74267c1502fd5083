/*
 * Serves as the OkHttp callback for WeChat's token request. onResponse parses the body, requires a
 * non-empty access_token, and passes the openid and the token to WXEntryActivity.requestUserInfo
 * on ApiClient's shared client. parse and fail are static so that UserInfoCallback can share the
 * same parsing and failure path.
 */
package client.common.core.wechat;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.wxapi.WXEntryActivity;

import org.json.JSONObject;

import java.io.IOException;

import app.net.ApiClient;
import app.util2.AppUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * WeChat's answer to the sign-in code: with an access token and openid the user's info is asked
 * for next; anything else ends the sign-in.
 */
public class AccessTokenCallback implements Callback {
    public final WXEntryActivity activity;

    public AccessTokenCallback(WXEntryActivity activity) {
        this.activity = activity;
    }

    /**
     * The answer's JSON, or null when the call failed or WeChat answered an error code.
     */
    public static JSONObject parse(Response response) {
        try {
            JSONObject json = new JSONObject(response.body().string());
            // A body with no errcode counts as 0 and so as success. Any read or JSON exception
            // gives null.
            return json.optInt("errcode", 0) == 0 ? json : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The response is closed on every path, including after a failed read.
            response.close();
        }
    }

    /**
     * Ends the sign-in on the main thread with wechat_auth_failed.
     */
    public static void fail(final WXEntryActivity activity) {
        // OkHttp calls back on a background thread, so the finish and the toast are posted to the
        // main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                AppUtils.showShortToast(R.string.wechat_auth_failed);
            }
        });
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A cancelled call ends quietly, without finishing the activity or showing a toast.
        if (!call.isCanceled()) {
            fail(activity);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject json = parse(response);
        if (json == null || json.optString("access_token").isEmpty()) {
            fail(activity);
            return;
        }
        // Only the token is checked, so the openid passed on may be empty.
        WXEntryActivity.requestUserInfo(activity, ApiClient.httpClient, json.optString("openid"), json.optString("access_token"));
    }
}
