/*
 * Runs the phone sign-in flows of LoginActivity against one StandInBackend shared by the whole
 * class, and reads the codes it issues. Each test begins signed out. It types into fragment views,
 * clicks and idles the main looper, then polls with waitUntil until asynchronous network replies
 * have taken effect. Success is judged by the activity finishing, by the "cookie" and "u_code"
 * preferences, and by the user's own profile arriving on the event bus. The static helpers
 * waitUntil, type and click are also used by the other tests.
 */
package com.brivanix.kuaibao.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivanix.kuaibao.gp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.main.account.CountryFragment;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.json.JsonUtil;
import app.media.cache.ContactRepository;
import app.mobilelogin.MobileLoginFragment;
import app.mobilelogin.VerifyCodeFragment;
import app.model.AuthToken;
import app.model.IndexedName;
import app.model.UserProfile;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Started once for the class, so every test shares it; that is why each test signs in with a
     * different phone number.
     */
    static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void signedOut() {
        // Static session state outlives a test, so it is cleared here; otherwise one test's
        // sign-in would leak into the next one's checks.
        UserProfile.currentUid = "";
        UserProfile.accessKey = "";
        ContactRepository.clear();
    }

    /**
     * Checks the condition first, then asserts the 30 second deadline, idles the main looper so
     * posted replies and UI changes run, and sleeps 10 ms. A condition that is already true
     * returns without idling at all.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        // Idling after the click lets work posted by the click handler, such as fragment swaps and
        // toasts, run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a six-digit code that surely differs from the issued one: "000000" gives "111111",
     * and any other code gives "000000".
     */
    static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void aPhoneSignInTakesTheCodeTheStandInIssuedAndLoadsTheOwnProfile() throws Exception {
        final List<BusEvent> loaded = new ArrayList<>();
        // Only events with code 303 are kept, and the test reads their payload as a UserProfile;
        // the subscriber is disposed at the end of the test.
        EventSubscriber profiles = new EventSubscriber(false) {
            @Override
            public void onEvent(BusEvent event) {
                if (event.code == 303) {
                    loaded.add(event);
                }
            }
        };
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity.loginPage, R.id.mobile_num, "13800000021");
        click(activity.loginPage, R.id.get_code);
        // After the code is requested, the page under the "login" tag is replaced by
        // VerifyCodeFragment once the backend answers.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("login") instanceof VerifyCodeFragment);
        Fragment verify = activity.getSupportFragmentManager().findFragmentByTag("login");
        // The backend keys codes by country prefix plus number, so the typed "13800000021" is
        // looked up as "+86-13800000021".
        String code = backend.verifyCode("+86-13800000021");

        type(verify, R.id.editor, wrong(code));
        click(verify, R.id.login);
        waitUntil(() -> activity.getString(R.string.verify_code_error).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must leave the session signed out, not only show the toast.
        assertEquals("", UserProfile.currentUid);

        type(verify, R.id.editor, code);
        click(verify, R.id.login);
        waitUntil(activity::isFinishing);
        String cookie = AppUtils.getStringPref(activity, "pref_app", "cookie", null);
        // The cookie preference holds the token as JSON; MyApplication reads it on the next start,
        // so its userId must match the live session.
        assertEquals(UserProfile.currentUid, JsonUtil.fromJson(cookie, AuthToken.class).userId);
        // the own profile, loaded for the new session, is what the splash waits for
        waitUntil(() -> !loaded.isEmpty());
        UserProfile profile = (UserProfile) loaded.get(0).payload;
        assertEquals(UserProfile.currentUid, profile.uid);
        // The profile posted for the new session is the signed-in user's own, so its uid matches
        // and its type is 0.
        assertEquals(0, profile.type);
        profiles.dispose();
    }

    @Test
    public void theMobilePageRefusesAMalformedNumberBeforeAnyCodeIsSentAndSignsInWithThePickedCountry() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity.loginPage, R.id.mobile);
        // The mobile button opens a separate page, kept by the activity in its mobilePage field.
        MobileLoginFragment mobile = (MobileLoginFragment) activity.mobilePage;
        click(mobile, R.id.country_label);
        final CountryFragment countries = (CountryFragment) activity.countryPage;
        // The country list fills in asynchronously, so the scan below waits until the adapter has
        // rows.
        waitUntil(() -> countries.adapter.getItemCount() > 0);
        int row = 0;
        // Finds the first row whose name starts with "China"; if no such row exists, getItem runs
        // past the end and the test fails there.
        while (!((IndexedName) countries.adapter.getItem(row)).name.startsWith("China")) {
            row++;
        }
        countries.onItemEvent(1, row, countries.adapter.getItem(row));
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a country closes the picker page and clears the activity's reference to it.
        assertNull(activity.countryPage);
        assertEquals("+86", ((TextView) mobile.getView().findViewById(R.id.zone)).getText().toString());

        type(mobile, R.id.mobile_num, "1380000");
        click(mobile, R.id.get_code);
        assertEquals(activity.getString(R.string.mobile_num_error), ShadowToast.getTextOfLatestToast());
        // No waitUntil is used before this check, so the number must be refused right away, before
        // any code is requested from the backend.
        assertNull(backend.verifyCode("+86-1380000"));

        type(mobile, R.id.mobile_num, "13800000022");
        click(mobile, R.id.get_code);
        // The code is sent asynchronously, so the test waits until the backend has issued one
        // before reading it.
        waitUntil(() -> backend.verifyCode("+86-13800000022") != null);
        type(mobile, R.id.verify_code, backend.verifyCode("+86-13800000022"));
        click(mobile, R.id.login);
        waitUntil(activity::isFinishing);
        assertTrue(!UserProfile.currentUid.isEmpty());
        // the mobile page offers this account again next time
        assertEquals("+86-13800000022", AppUtils.getStringPref(activity, "pref_app", "u_code", null));
    }
}
