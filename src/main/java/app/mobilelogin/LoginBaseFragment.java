/*
 * Base for the sign-in pages: it runs the 60-second wait between code requests and the login
 * request, and keeps each Rx subscription in a fixed slot of requests. Subclasses override
 * resetGetCodeButton and showCountdown to drive their own button. A code request's answer arrives
 * through onCodeSent, which either starts the countdown or frees the button. requestLogin
 * remembers the account before LoginCallback handles the result, and onDestroyView empties every
 * slot.
 */
package app.mobilelogin;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.base.TaskQueue;
import app.model.AuthRequest;
import app.net.ApiClient;
import app.util2.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Base of the sign-in pages that ask for a code and sign in themselves: the code countdown and the
 * login call. The last account signed in stays in the prefs u_code and u_type, which the mobile
 * page reads back.
 */
public class LoginBaseFragment extends BaseFragment {
    /**
     * Slot 0 holds the countdown, slot 1 the login request and slot 2 a page's own code request.
     */
    public final TaskQueue requests = new TaskQueue(3);

    /**
     * Called when the countdown ends or a code could not be sent.
     */
    public void resetGetCodeButton() {
    }

    /**
     * Called each second of the countdown with the seconds left.
     */
    public void showCountdown(int time) {
    }

    /**
     * The answer to a code request: sent starts the 60 s countdown before another code may be asked
     * for; failed frees the button at once.
     */
    public void onCodeSent(boolean sent) {
        if (sent) {
            startCountdown();
        } else {
            resetGetCodeButton();
            AppUtils.showShortToast(R.string.network_error);
        }
    }

    public final void startCountdown() {
        // 60 is shown at once, because interval's first tick comes only a second later.
        showCountdown(60);
        // take(60) yields ticks 0 to 59, observed on the main thread so that the views can be
        // updated.
        requests.put(0, io.reactivex.Observable.interval(1L, TimeUnit.SECONDS).take(60)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        // Tick 0 gives 59 left and tick 58 gives 1; tick 59 gives 0 and frees the
                        // button, 60 s after the start.
                        int left = 59 - tick.intValue();
                        if (left > 0) {
                            showCountdown(left);
                        } else {
                            resetGetCodeButton();
                        }
                    }
                }));
    }

    public final void hideKeyboard() {
        View view = getView();
        // getView is null before the view exists or after it is destroyed; then nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Signs in; on success the session is saved, the account is remembered and the host hears
     * event 1. A wrong code shows verify_code_error.
     */
    public void requestLogin(final AuthRequest request) {
        // Slot 1 holds the subscriber returned by subscribeWith, the login callback itself.
        requests.put(1, ApiClient.applySchedulers(ApiClient.apiService.login(request)).subscribeWith(new LoginCallback(this) {
            @Override
            public void onResult(int status, Object result) {
                // Only a non-null result is remembered as a sign-in. The prefs are written before
                // LoginCallback's onResult runs, so they are in place by the time the host hears
                // of it.
                if (result != null) {
                    AppUtils.putStringPref(getContext(), "pref_app", "u_code", request.code);
                    AppUtils.putIntPref(getContext(), "pref_app", "u_type", request.type);
                }
                super.onResult(status, result);
            }
        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties all three slots as the view goes.
        requests.clear();
    }
}
