/*
 * Drives SplashActivity under Robolectric through first-start consent and the onboarding that
 * follows it. Each test starts with no uid or access key, an empty ContactRepository and a new
 * backend, which is stopped after the test. The press and shown helpers click a button in the
 * newest dialog, drain the main looper so the click's queued work runs, and read a dialog's
 * content text, so each assertion sees the dialog that the click left on screen. The second test
 * depends on order: the consent, the login result, the role choice, the scan result and the
 * group-tips result must arrive in that sequence.
 */
package com.brivanix.kuaibao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.brivanix.kuaibao.auth.LoginActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.GroupTipsActivity;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.web.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.base.ExtraKeys;
import app.media.cache.ContactRepository;
import app.model.UserProfile;
import app.role.RoleDialog;
import app.util.AppHelper;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Created in firstStart and stopped in stopBackend, so no server outlives its test.
     */
    StandInBackend backend;

    @Before
    public void firstStart() throws Exception {
        // Blanking these statics makes the splash see a start with no session, whatever an earlier
        // test in the same JVM left behind.
        UserProfile.currentUid = "";
        UserProfile.accessKey = "";
        // Emptied so the profile type checked later can only come from this test's sign-in.
        ContactRepository.clear();
        backend = SignedInUser.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Clicks the view with this id in the newest dialog and idles the main looper so handlers
     * queued by the click run. It then returns the newest dialog, which is either the same one or
     * one the click opened.
     */
    static Dialog press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the dialog's R.id.content view as plain text; the cast throws ClassCastException if
     * that view is not a TextView.
     */
    static String shown(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void theConsentShowsOnAFirstStartAndDecliningItTwiceClosesTheApp() {
        // setup() runs create, start and resume, so the consent dialog is already showing when it
        // returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String consent = shown(ShadowDialog.getLatestDialog());
        assertEquals(splash.resolveLinkText(R.string.splash_copyright).toString(), consent);
        // The dialog must show exactly what resolveLinkText builds from splash_copyright, and no
        // dollar sign may be left in that text.
        assertFalse(consent, consent.contains("$"));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // Exactly two AgreementLinkSpan objects must cover the text. Each click must start
        // WebViewActivity, and the span whose kind is 0 must pass the privacy policy URL in
        // EXTRA_URL.
        SplashActivity.AgreementLinkSpan[] links = ((Spanned) text.getText()).getSpans(0, consent.length(), SplashActivity.AgreementLinkSpan.class);
        assertEquals(2, links.length);
        for (SplashActivity.AgreementLinkSpan link : links) {
            link.onClick(text);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent started by its own click.
            Intent page = shadowOf(splash).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            if (link.kind == 0) {
                assertEquals(AppHelper.getPrivacyPolicyUrl(), page.getStringExtra(ExtraKeys.EXTRA_URL));
            }
        }

        // The first decline replaces the consent with the privacy_query dialog and keeps the
        // activity alive. Only the second decline finishes it, and the privacy flag in pref_app
        // stays false.
        Dialog second = press(R.id.cancel);
        assertEquals(splash.resolveLinkText(R.string.privacy_query).toString(), shown(second));
        assertFalse(splash.isFinishing());
        press(R.id.cancel);
        assertTrue(splash.isFinishing());
        assertFalse(AppUtils.getBoolPref(splash, "pref_app", "privacy", false));
    }

    @Test
    public void acceptingSignsInThenTheRoleIsChosenThenTheSkippedGroupTipsOpenMainAndTheNextStartGoesToMain() throws Exception {
        // The controller is kept so the test can drive the lifecycle while LoginActivity is on
        // top.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ShadowActivity shadow = shadowOf(splash);
        // Accepting stores privacy as true and starts LoginActivity for a result with request code
        // 101.
        press(R.id.ok);
        assertTrue(AppUtils.getBoolPref(splash, "pref_app", "privacy", false));
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(101, login.requestCode);

        // the sign-in screen covers the splash; the new session's profile (type 0) arrives meanwhile
        controller.pause().stop();
        // The account signs in while the splash is stopped. Waiting for pendingStep to reach 2
        // makes sure that state is set before the login result is delivered.
        SignedInUser.signIn(backend, "+86-13800000041");
        SignedInUser.await(() -> splash.pendingStep == 2);
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        // A restart, then a pause and resume, give the activity resume callbacks after the result.
        // Idling lets the role dialog attach, and the count of exactly one fragment fails if it is
        // added twice.
        controller.restart().resume();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, splash.getSupportFragmentManager().getFragments().size());
        RoleDialog roles = (RoleDialog) splash.getSupportFragmentManager().findFragmentByTag("role");
        // Choosing role_parent must start QRScanJoinActivity for result code 103 and set the
        // cached profile's type to 1. The start may happen after the click returns, so the test
        // waits for it.
        roles.getView().findViewById(R.id.role_parent).performClick();
        SignedInUser.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(QRScanJoinActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(103, scan.requestCode);
        assertEquals(1, ContactRepository.getProfile(UserProfile.currentUid).type);
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, null);
        // onboarding is not done yet: the group tips come first, and skipping them opens main
        ShadowActivity.IntentForResult tips = shadow.getNextStartedActivityForResult();
        // After the scan result the splash starts the group tips for request code 102.
        assertEquals(102, tips.requestCode);
        // GroupTipsActivity is built from the intent the splash sent, so it gets the same extras.
        GroupTipsActivity tipsScreen = Robolectric.buildActivity(GroupTipsActivity.class, tips.intent).setup().get();
        tipsScreen.findViewById(R.id.create_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RoleDialog) tipsScreen.getSupportFragmentManager().findFragmentByTag("role")).getView().findViewById(R.id.cancel).performClick();
        // Cancelling the role dialog inside the tips screen ends it with RESULT_OK. That result is
        // forwarded to the splash, which must then start MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(tipsScreen).getResultCode());
        shadow.receiveResult(tips.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // the next start: consent given, a user with a role, onboarding done
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The returning user's splash must not finish at once. Only after the looper clock moves
        // one second does it start MainActivity and finish.
        assertFalse(next.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }
}
