/*
 * Receives WeChat SDK callbacks for sign-in and turns an authorisation code into an app login.
 * onCreate and onNewIntent both pass their intent to handleIntent, which calls onResp. A
 * successful SendAuth response starts an HTTP request for an access token, handled by
 * AccessTokenCallback. The static helpers requestUserInfo and requestLogin take the activity
 * explicitly and store their work in its accessCall and requestManager, so onDestroy can cancel
 * whatever is still running.
 */
package com.brivanix.kuaibao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.brivanix.kuaibao.gp.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util2.AppUtils;
import app.base.TaskQueue;
import app.model.AuthRequest;
import app.net.ApiClient;
import client.common.core.wechat.AccessTokenCallback;
import client.common.core.wechat.LoginCallback;
import client.common.core.wechat.UserInfoCallback;

import app.util.AppHelper;

import io.reactivex.Observable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public Call accessCall;
    public final TaskQueue requestManager = new TaskQueue(1);
    public IWXAPI wxApi;

    /**
     * Builds the login request from the credential, a device id and the fixed type 8, then adds
     * the device model as its name. The LoginCallback is kept in slot 0 of the single-slot queue
     * so onDestroy can clear it.
     */
    public static void requestLogin(WXEntryActivity loginActivity, String credential) {
        AuthRequest authRequest = new AuthRequest(credential, AppHelper.buildDeviceId(), 8);
        authRequest.name = Build.MODEL;
        TaskQueue taskManager = loginActivity.requestManager;
        Observable login = ApiClient.applySchedulers(ApiClient.apiService.login(authRequest));
        LoginCallback callback = new LoginCallback(loginActivity, authRequest);
        login.subscribe(callback);
        taskManager.put(0, callback);
    }

    public static void requestUserInfo(WXEntryActivity activity, OkHttpClient client, String openId, String accessToken) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
        Request.Builder builder = new Request.Builder();
        builder.get();
        builder.url(url);
        // The new Call is stored in accessCall so that onDestroy cancels this request if the
        // screen closes first.
        activity.accessCall = client.newCall(builder.build());
        activity.accessCall.enqueue(new UserInfoCallback(activity));
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation, so the screen leaves without a visible
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        this.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.requestManager.clear();
        if (this.accessCall != null) {
            this.accessCall.cancel();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receives later results here and routes them to onResp, as onCreate
        // does.
        this.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            // -2 is the SDK's user-cancel code and closes quietly; 0 means success; every other
            // code closes with a failure toast.
            switch (baseResp.errCode) {
                case -2:
                    finish();
                    return;
                case 0:
                    String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + "YOUR_WECHAT_APP_ID" + "&secret=" + "YOUR_WECHAT_APP_SECRET" + "&code=" + ((SendAuth.Resp) baseResp).code + "&grant_type=authorization_code";
                    // Any earlier request is cancelled first so its callback can't arrive after
                    // this one starts.
                    if (this.accessCall != null) {
                        this.accessCall.cancel();
                    }
                    OkHttpClient client = ApiClient.httpClient;
                    Request.Builder builder = new Request.Builder();
                    builder.get();
                    builder.url(url);
                    this.accessCall = client.newCall(builder.build());
                    this.accessCall.enqueue(new AccessTokenCallback(this));
                    return;
                default:
                    finish();
                    AppUtils.showShortToast(R.string.wechat_auth_failed);
                    return;
            }
        }
    }
}
