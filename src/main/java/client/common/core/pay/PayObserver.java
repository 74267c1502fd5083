/*
 * Handles the backend's order response for VipCenterActivity. It copies the order's fields into a
 * WeChat PayReq and sends it through a WeChat API created for the order's app id. The pay button
 * stays disabled while WeChat takes over and is enabled again on every other path.
 */
package client.common.core.pay;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.vip.VipCenterActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.model.PayRequest;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * Takes the order createOrder made and hands it to WeChat pay. The prepay id is the order number
 * that VipCenterActivity waits for in BusEvent 3000. When no order comes back, or WeChat does not
 * take the request, the pay button is enabled again.
 */
public class PayObserver extends AuthObserver<PayRequest> {
    public final VipCenterActivity activity;

    public PayObserver(VipCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, PayRequest order) {
        if (order == null) {
            AppUtils.showShortToast(R.string.network_error);
        } else {
            // Stored before sending, so it is set even when the send below is refused.
            activity.orderNo = order.prepayId;
            PayReq request = new PayReq();
            request.appId = order.appId;
            request.partnerId = order.partnerId;
            request.prepayId = order.prepayId;
            request.nonceStr = order.nonceStr;
            request.timeStamp = order.timeStamp;
            // The order's details field fills the package value of the request.
            request.packageValue = order.details;
            request.signType = order.signType;
            request.sign = order.paySign;
            // false when there is no WeChat on the device to pay with
            if (WXAPIFactory.createWXAPI(activity.getApplicationContext(), order.appId).sendReq(request)) {
                // Returning here skips the re-enable below, so the button stays disabled while
                // WeChat handles the payment.
                return;
            }
            AppUtils.showShortToast(R.string.share_no_wx);
        }
        // Reached on a missing order or a refused request, so the user can tap pay again.
        activity.payButton.setEnabled(true);
    }
}
