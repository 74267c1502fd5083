/*
 * Runs the launch flow. It shows a privacy consent dialog until the user accepts it, and then
 * routes by login and profile state to login, the role picker, a join or QR screen, the tips
 * screen, or MainActivity. Results from the child screens come back through onActivityResult under
 * request codes 101 to 103. Events from the dialogs arrive through handleEvent. The handler holds
 * a delayed openMain, and onDestroy clears the handler and taskQueue.
 */
package com.brivanix.kuaibao.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaibao.auth.LoginActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.GroupTipsActivity;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.invite.UserQRCodeActivity;
import com.brivanix.kuaibao.web.WebViewActivity;

import app.base.BaseActivity;
import app.base.ExtraKeys;
import app.base.ReportHost;
import app.base.TaskQueue;
import app.util2.AppUtils;
import app.core.Logger;
import app.media.cache.ContactRepository;
import app.dialog.ConfirmDialog;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.role.RoleDialog;
import app.main.PrivacyDialogListener;
import app.main.SplashEventListener;
import app.util.AppHelper;

public class SplashActivity extends BaseActivity implements ReportHost {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Runs the one-second delayed openMain; onDestroy removes its callbacks so main is not opened
     * after this activity is gone.
     */
    public final Handler handler = new Handler();
    public final TaskQueue taskQueue = new TaskQueue(1);

    /**
     * Holds 2 when the role picker must wait for onResume; 0 means nothing is pending.
     */
    public int pendingStep;

    public final void onGuideDone() {
    }

    /**
     * Turns the $1..$2 and $3..$4 markers of the string into colored clickable links.
     */
    public final CharSequence resolveLinkText(int resId) {
        // Marker indices are found in the original string and then shifted by each deletion. For
        // "Read $1Privacy$2 and $3Terms$4", start is 5 and end is 14, which becomes 12 after "$1"
        // is removed. Because start2 (21) is greater than 12, start2 becomes 17 and end2 becomes
        // 24, which becomes 22 after "$3" is removed. The result is "Read Privacy and Terms", with
        // a kind-1 link on 17..22 and a kind-0 link on 5..12.
        String s = getString(resId);
        CharSequence cs = s;
        int start = s.indexOf("$1");
        // Without "$1", the plain string is returned unchanged and has no links.
        if (start != -1) {
            SpannableStringBuilder ss = new SpannableStringBuilder(cs);
            int end = s.indexOf("$2");
            ss.delete(start, start + 2);
            if (end > start)
                end -= 2;
            ss.delete(end, end + 2);
            int color = getResources().getColor(R.color.textMain1);
            int start2 = s.indexOf("$3");
            if (start2 != -1) {
                int end2 = s.indexOf("$4");
                // When the second pair follows the first, it has moved left by the four removed
                // marker characters. Otherwise the first pair moves left by four.
                if (start2 > end) {
                    start2 -= 4;
                    end2 -= 4;
                } else {
                    start -= 4;
                    end -= 4;
                }
                ss.delete(start2, start2 + 2);
                if (end2 > start2)
                    end2 -= 2;
                ss.delete(end2, end2 + 2);
                ss.setSpan(new AgreementLinkSpan(1), start2, end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(color), start2, end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            ss.setSpan(new AgreementLinkSpan(0), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            cs = ss;
        }
        return cs;
    }

    public final void openMain() {
        // Until onboarding is done or skipped (guide01 16), GroupTipsActivity comes first and its
        // RESULT_OK opens main (102).
        if (AppUtils.getIntPref(this, "pref_app", "guide01", 0) != 16) {
            startActivityForResult(new Intent(this, GroupTipsActivity.class), 102);
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A missing uid opens login (result 101) and queues a SplashEventListener. A logged-in user
     * whose profile has no name only gets the listener queued. A role type of 0 leads to the role
     * picker. Any other profile opens main after one second.
     */
    public final void routeAfterLogin() {
        boolean logged = !UserProfile.currentUid.isEmpty();
        if (!logged) {
            startActivityForResult(new Intent(this, LoginActivity.class), 101);
        }
        if (logged) {
            UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
            if (profile.name == null) {
                taskQueue.put(0, new SplashEventListener(this, true));
            } else {
                boolean needsRole = profile.type == 0;
                if (needsRole) {
                    // A dialog fragment is shown only while in the foreground; otherwise onResume
                    // shows it later through pendingStep.
                    if (isForeground()) {
                        showRolePicker();
                    } else {
                        pendingStep = 2;
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMain();
                        }
                    }, 1000);
                }
            }
        } else {
            taskQueue.put(0, new SplashEventListener(this, true));
        }
    }

    /**
     * Sets the chosen role on the cached profile and posts it. On success, a parent with no owned
     * members goes to the member scan screen, a non-parent with no pending invites goes to the QR
     * code screen, and both of these return through request 103 to openMain. Everyone else opens
     * main directly.
     */
    public final void saveRole(int role) {
        UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
        profile.type = role;
        ApiClient.applySchedulers(ApiClient.apiService.saveProfile(profile)).subscribe(new AuthObserver<UserProfile>() {
            @Override
            public void onResult(int event, UserProfile user) {
                if (user != null) {
                    AppHelper.updateProfile(user);
                    if (profile.isParent()) {
                        if (ContactRepository.ownedMembers.isEmpty())
                            startActivityForResult(new Intent(SplashActivity.this, QRScanJoinActivity.class).putExtra("layout", R.layout.activity_user_scan)
                                    .putExtra("title", R.string.add_member), 103);
                        else
                            openMain();
                    } else {
                        if (ContactRepository.pendingInvites.isEmpty())
                            startActivityForResult(new Intent(SplashActivity.this, UserQRCodeActivity.class), 103);
                        else
                            openMain();
                    }
                } else {
                    // On failure the role picker is shown again so the user can retry.
                    AppUtils.showShortToast(R.string.save_failed);
                    showRolePicker();
                }
            }
        });
    }

    public final void showRolePicker() {
        // Showing the fragment can throw, for example after state is saved; the error is logged
        // instead of crashing the launch.
        try {
            new RoleDialog().show(getSupportFragmentManager(), "role");
            Logger.info("SplashActivity", "showRolePicker");
        } catch (Exception ex) {
            Logger.error("SplashActivity", "showRolePicker", ex);
        }
    }

    public final void checkPrivacyConsent() {
        SharedPreferences prefs = getSharedPreferences("pref_app", MODE_PRIVATE);
        // An accepted consent skips the dialog and goes straight to routing.
        boolean privacyAccepted = prefs.getBoolean("privacy", false);
        if (privacyAccepted)
            routeAfterLogin();
        else {
            ConfirmDialog dlg = new ConfirmDialog(this);
            dlg.layoutRes = R.layout.privacy_view;
            dlg.message = resolveLinkText(R.string.splash_copyright);
            // The dialog cannot be dismissed without a choice.
            dlg.cancelable = false;
            dlg.listener = new PrivacyDialogListener(this);
            View content = dlg.show().getWindow().getDecorView();
            TextView text = content.findViewById(R.id.content);
            // ClickableSpans in the dialog text only receive taps with LinkMovementMethod set.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Opens the policy page in WebViewActivity. Kind 0 uses AppHelper's privacy policy URL, and
     * any other kind uses a locale-dependent service page.
     */
    public class AgreementLinkSpan extends ClickableSpan {
        public final int kind;

        public AgreementLinkSpan(int i) {
            kind = i;
        }

        @Override
        public void onClick(View widget) {
            startActivity(new Intent(SplashActivity.this, WebViewActivity.class)
                    .putExtra(ExtraKeys.EXTRA_URL, kind == 0 ? AppHelper.getPrivacyPolicyUrl() :
                            (AppHelper.isEnglishLocale() ? "https://www.app-en.example/privacy_policy_en.html" : "https://www.app-cn.example/service.html")));
        }

        /**
         * Left empty so the spans add no underline or link color of their own; the
         * ForegroundColorSpan set beside them supplies the color.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    /**
     * callback
     */

    @Override
    public void handleEvent(int event, int arg, Object data) {
        // Event 111 maps picker choice 0 to role 1, choice 1 to role 2 and choice 3 to role 3; any
        // other choice, including 2, finishes the activity.
        switch (event) {
            case 111:
                Logger.info("SplashActivity", "onRolePicked role=" + arg);
                switch (arg) {
                    case 0:
                        saveRole(1);
                        break;
                    case 1:
                        saveRole(2);
                        break;
                    case 3:
                        saveRole(3);
                        break;
                    default:
                        finish();
                }
                break;
            case 106: {
                // Event 106 stores guide01 as 1 and re-runs the consent check.
                AppUtils.putIntPref(this, "pref_app", "guide01", 1);
                onGuideDone();

                checkPrivacyConsent();
            }
            break;
        }
    }

    /**
     * activity
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                // If login returned without a uid, the launch ends here; otherwise nothing further
                // happens in this method.
                if (UserProfile.currentUid.isEmpty()) {
                    finish();
                }
                break;
            case 102:
                // The tips screen opens main only on RESULT_OK, and this activity finishes in
                // either case.
                if (resultCode == RESULT_OK)
                    startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case 103:
                openMain();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageView sp = findViewById(R.id.splash);
        // Picks the English or Chinese splash image by locale.
        sp.setImageResource(AppHelper.isEnglishLocale() ? R.mipmap.splash : R.mipmap.splash_zh);

        checkPrivacyConsent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        onGuideDone();
        taskQueue.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Step 2 is set by routeAfterLogin when the role picker could not be shown; it is shown
        // once.
        switch (pendingStep) {
            case 2:
                pendingStep = 0;
                showRolePicker();
                break;
        }
    }

}
