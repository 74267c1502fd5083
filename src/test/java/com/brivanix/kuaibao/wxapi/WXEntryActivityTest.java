/*
 * Checks that a successful SendAuth.Resp given to WXEntryActivity signs a user in through a
 * StandInBackend, and that the same code sent again fails with wechat_auth_failed. The app reaches
 * the backend through the kuaibao.wechat system property. waitUntil is borrowed from
 * LoginActivityTest. The backend is stopped and the property cleared at the end.
 */
package com.brivanix.kuaibao.wxapi;

import static com.brivanix.kuaibao.auth.LoginActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivanix.kuaibao.gp.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.model.UserProfile;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void aWeChatAnswerSignsTheUserInAndItsCodeOnlyOnce() throws Exception {
        StandInBackend backend = SignedInUser.startBackend();
        // The property is set before any activity is built, pointing at the backend's local port.
        System.setProperty("kuaibao.wechat", "http://localhost:" + backend.port() + "/");
        // currentUid is emptied first, so a non-empty one afterwards proves that this response
        // signed the user in.
        UserProfile.currentUid = "";
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wechat-code-1";

        final WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(resp);
        waitUntil(activity::isFinishing);
        assertFalse(UserProfile.currentUid.isEmpty());
        // Sign-in stores u_type 8 in the pref_app preferences.
        assertEquals(8, AppUtils.getIntPref(activity, "pref_app", "u_type", 0));

        final WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The same response object, and so the same code, is sent to a fresh activity; the second
        // use must be refused with a toast.
        again.onResp(resp);
        waitUntil(again::isFinishing);
        assertEquals(again.getString(R.string.wechat_auth_failed), ShadowToast.getTextOfLatestToast());
        backend.stop();
        System.clearProperty("kuaibao.wechat");
    }
}
