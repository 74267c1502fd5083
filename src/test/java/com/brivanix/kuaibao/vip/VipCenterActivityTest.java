/*
 * Walks a VIP purchase through VipCenterActivity against a StandInBackend started for one number.
 * The test chooses the yearly plan, accepts the agreement and creates an order. It then checks
 * that VIP stays off until the backend marks that order paid and a WeChat PayResp with the order
 * number arrives through WXPayEntryActivity. After each load of VIP info, the test waits for
 * taskManager slot 1 to be idle before checking the screen.
 */
package com.brivanix.kuaibao.vip;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.media.cache.ContactRepository;
import app.model.UserProfile;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class VipCenterActivityTest {
    StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        ContactRepository.clear();
        backend = SignedInUser.start("+86-13900000014");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anOrderStaysUnpaidAndOnlyItsPaymentTurnsVipOn() throws Exception {
        VipCenterActivity activity = Robolectric.setupActivity(VipCenterActivity.class);
        await(() -> activity.taskManager.isIdle(1));
        // Before a plan and the agreement are chosen, the pay button is off.
        assertFalse(activity.payButton.isEnabled());
        activity.findViewById(R.id.year).performClick();
        activity.findViewById(R.id.agreement).performClick();
        activity.payButton.performClick();
        // The button is re-enabled once the order request has returned, so waiting for it puts the
        // checks below after the order reply.
        await(() -> activity.payButton.isEnabled());
        // the stand-in takes an order only at the price it charges: 200 for a year, as the label says
        assertEquals("Pay ¥200 / year", activity.payButton.getText().toString());
        // the order is made, but without WeChat on this device the SDK takes no pay request
        assertTrue(activity.orderNo.startsWith("wx"));
        assertEquals(activity.getString(R.string.share_no_wx), ShadowToast.getTextOfLatestToast());
        // Reloading VIP info while the order is still unpaid keeps vip_info hidden and the cached
        // profile not VIP.
        activity.loadVipInfo();
        await(() -> activity.taskManager.isIdle(1));
        assertEquals(View.GONE, activity.findViewById(R.id.vip_info).getVisibility());
        assertFalse(ContactRepository.getProfile(UserProfile.currentUid).isVip());

        // the test pays the order on the stand-in, and WeChat's answer comes back as it would
        assertTrue(backend.markPaid(activity.orderNo));
        PayResp paid = new PayResp();
        // The response carries the order number as prepayId. The still-open VipCenterActivity must
        // then show vip_info, which the test awaits.
        paid.prepayId = activity.orderNo;
        Robolectric.setupActivity(WXPayEntryActivity.class).onResp(paid);
        await(() -> activity.findViewById(R.id.vip_info).getVisibility() == View.VISIBLE);
        // The latest dialog's content view must show pay_success.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals(activity.getString(R.string.pay_success), message.getText().toString());
        // the traces' 30-day gate reads the same state
        assertTrue(ContactRepository.getProfile(UserProfile.currentUid).isVip());
    }
}
