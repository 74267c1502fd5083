/*
 * Runs the second login step: the phone number comes from the "mobile" argument, a 60-second
 * resend countdown starts as soon as the view exists, and the user can resend the code or log in
 * with it. The queue holds the resend request under key 0, the countdown under key 1 and the login
 * request under key 2. ResendCallback restarts the countdown after a successful resend, and
 * LoginCallback handles the login reply. Destroying the view clears the queue and releases both
 * views.
 */
package app.mobilelogin;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.base.TaskQueue;
import app.model.AuthRequest;
import app.model.MessageRoute;
import app.net.ApiClient;
import app.util2.AppUtils;
import common.text.TextHelper;
import app.util.AppHelper;

import java.util.concurrent.TimeUnit;

public class VerifyCodeFragment extends BaseFragment implements View.OnClickListener {
    public EditText codeEdit;
    public TextView regetButton;
    public String mobile;

    public final TaskQueue subscriptions = new TaskQueue(3);

    // Ticks once a second; the button is re-enabled after 60 ticks, and the ticks stop.
    public final void startCountdown() {
        subscriptions.put(1, io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer()
                {
                    // Each call to startCountdown creates a new Consumer, so a restarted countdown
                    // counts from 0 again, e.g. the fifth tick shows 55.
                    public int count;
                    @Override
                    public void accept(Object t) throws Exception {
                        // The count starts at 0, so the first tick shows 59 and the 60th shows the
                        // reget text and ends the countdown.
                        int c = ++this.count;
                        if (c < 60) {
                            regetButton.setText(getString(R.string.regets, 60 - c));
                        } else {
                            regetButton.setText(R.string.reget);
                            regetButton.setEnabled(true);
                            // Cancelling key 1 stops the interval from inside its own callback.
                            subscriptions.cancel(1);
                        }
                    }
                })
        );
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reget) {
            // Stays disabled until ResendCallback either restarts the countdown, which re-enables
            // it after the 60th tick, or re-enables it at once on failure.
            regetButton.setEnabled(false);
            io.reactivex.Observable observable = ApiClient.applySchedulers(ApiClient.apiService.sendVerifyCode(new MessageRoute(mobile, 1)));
            ResendCallback callback = new ResendCallback(this);
            observable.subscribe(callback);
            subscriptions.put(0, callback);
        } else if (id == R.id.login) {
            String code = TextHelper.textOf(codeEdit);
            // The same 4-character minimum as the phone screen; the number always comes from the
            // argument, never from a field.
            if (code.length() < 4) {
                AppUtils.showErrorToast(R.string.hint_enter_verify_code);
                return;
            }
            // send login action
            AuthRequest request = new AuthRequest(mobile, AppHelper.buildDeviceId(), code);
            request.name = Build.MODEL;
            io.reactivex.Observable observable = ApiClient.applySchedulers(ApiClient.apiService.login(request));
            LoginCallback callback = new LoginCallback(VerifyCodeFragment.this);
            observable.subscribe(callback);
            // No isIdle check guards this path, unlike get-code on the phone screen, so each valid
            // tap sends another login request.
            subscriptions.put(2, callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscriptions.clear();
        regetButton = null;
        codeEdit = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with arguments, because a null Bundle throws here; a
        // missing "mobile" key leaves mobile null.
        mobile = args.getString("mobile");

        regetButton = view.findViewById(R.id.reget);
        // Shows 60 until the first tick, which then shows 59.
        regetButton.setText(getString(R.string.regets, 60));
        codeEdit = view.findViewById(R.id.editor);
        regetButton.setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);

        startCountdown();
    }
}
