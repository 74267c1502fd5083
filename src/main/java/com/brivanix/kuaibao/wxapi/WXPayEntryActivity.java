/*
 * Receives WeChat pay results and forwards a success to the rest of the app over the event bus. A
 * PayResp with errCode 0 posts event 3000 carrying its prepayId, which listeners such as the VIP
 * screen compare with their order number. Every PayResp, successful or not, then closes this
 * screen.
 */
package com.brivanix.kuaibao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.event.BusEvent;
import app.event.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receives the new result here and handles it as onCreate does.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof PayResp) {
            if (baseResp.errCode == 0) {//0 成功
                BusEvent event = new BusEvent(3000, ((PayResp) baseResp).prepayId);
                EventBus.instance.post(event);
            }
            finish();
        }
    }

}
