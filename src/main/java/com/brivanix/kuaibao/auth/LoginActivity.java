package com.brivanix.kuaibao.auth;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivanix.kuaibao.gp.R;

import app.core.main.account.CountryFragment;
import app.core.main.account.EmailFragment;
import app.core.main.account.LoginFragment;
import app.mobilelogin.MobileLoginFragment;
import app.mobilelogin.VerifyCodeFragment;

import app.model.UserProfile;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.base.ReportHost;
import app.core.Logger;

/**
 * Hosts the login flow. Each page field is non-null only while that page is open, which lets close
 * and back undo the newest page.
 */
public class LoginActivity extends BaseActivity implements ReportHost {
    public BaseFragment loginPage;
    public BaseFragment countryPage;
    public BaseFragment emailPage;
    public BaseFragment mobilePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        loginPage = new LoginFragment();
        transaction.add(android.R.id.content, loginPage, "login");
        transaction.commit();
    }

    @Override
    public void handleEvent(int event, int param1, Object param2) {
        FragmentManager fragmentManager;
        FragmentTransaction transaction;

        switch (event) {
            // Event 1 finishes at once for a logged-in user. Otherwise it closes one open page, in
            // the order email, country, mobile. It finishes only when none is open.
            case 1:
                if (!TextUtils.isEmpty(UserProfile.currentUid)) {
                    finish();
                } else {
                    if (emailPage != null) {
                        hideEmailPage();
                    } else {
                        if (!hideCountryPage() && !hideMobilePage()) {
                            finish();
                        }
                    }
                }
                break;
            case 102:
                Bundle data = new Bundle();
                // param2 must be the phone number as a String. It reaches VerifyCodeFragment under
                // "mobile".
                String number = (String) param2;
                data.putString("mobile", number);
                Fragment f = new VerifyCodeFragment();
                f.setArguments(data);
                fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(android.R.id.content, f, "login");
                transaction.setCustomAnimations(R.anim.slide_in_right, 0);
                transaction.commit();
                break;
            case 103:
                // Sends 700 with false to the login page before opening the mobile page.
                // hideMobilePage sends 700 with true, so these two calls must stay paired.
                loginPage.handleEvent(700, 0, false);
                fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0);
                mobilePage = new MobileLoginFragment();
                transaction.add(android.R.id.content, mobilePage, "email");
                transaction.commit();
                break;
            case 202:
                hideMobilePage();
                break;
            case 110:
                fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0);
                emailPage = new EmailFragment();
                transaction.add(android.R.id.content, emailPage, "email");
                transaction.commit();
                break;

            case 105:
                try {
                    fragmentManager = getSupportFragmentManager();
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    countryPage = new CountryFragment();
                    transaction.add(android.R.id.content, countryPage, "country");
                    transaction.commit();
                } catch (Exception e) {
                    Logger.error("LoginActivity", "show page", e);
                }
                break;
            case 104:
                hideCountryPage();
                // Expects mobilePage to have been set by event 103.
                mobilePage.handleEvent(104, 0, param2);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Short-circuit evaluation closes only the first open page, in the order country, mobile,
        // email.
        if (!hideCountryPage() && !hideMobilePage() && !hideEmailPage()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true whenever the page was open, even if the transaction threw. The field is cleared
     * only on success, so a failed hide leaves it set.
     */
    public final boolean hideMobilePage() {
        if (mobilePage != null) {
            loginPage.handleEvent(700, 0, true);

            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.remove(mobilePage);
                transaction.commit();
                mobilePage = null;
            } catch (Exception e) {
                Logger.error("LoginActivity", "hide page", e);
            }

            return true;
        }

        return false;
    }

    public final boolean hideEmailPage() {
        if (emailPage != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.remove(emailPage);
                transaction.commit();
                emailPage = null;
            } catch (Exception e) {
                Logger.error("LoginActivity", "hide page", e);
            }

            return true;
        }

        return false;
    }

    public final boolean hideCountryPage() {
        // A country page that exists but is not visible counts as closed and is left alone.
        if (countryPage != null && countryPage.isVisible()) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.remove(countryPage);
                transaction.commit();
                countryPage = null;
            } catch (Exception e) {
                Logger.error("LoginActivity", "hide page", e);
            }

            return true;
        }

        return false;
    }
}
