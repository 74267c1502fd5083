/*
 * Runs the two-step email sign-in: get_code sends a code to the typed address and remembers that
 * address, and login builds an AuthRequest from the remembered address, the device id and the
 * typed code and passes it to requestLogin. The get_code button is disabled while the send is
 * pending; showCountdown and resetGetCodeButton are the hooks that update it afterwards.
 */
package app.core.main.account;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.mobilelogin.LoginBaseFragment;
import app.mobilelogin.SendCodeCallback;
import app.model.AuthRequest;
import app.model.MessageRoute;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;
import common.text.TextHelper;

/**
 * Sign-in by email: a code sent to the address (route and login type 16, the u_type that brings
 * the mobile page here). Cancel closes the page through event 1.
 */
public class EmailFragment extends LoginBaseFragment {
    public EditText emailEdit;
    public EditText verifyCodeEdit;
    public TextView getCodeButton;
    public String requestEmail;

    @Override
    public void resetGetCodeButton() {
        // After a countdown or a failed send the button reads as a retry and can be pressed again.
        getCodeButton.setText(R.string.reget);
        getCodeButton.setEnabled(true);
    }

    @Override
    public void showCountdown(int time) {
        getCodeButton.setText(getString(R.string.regets, time));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_code) {
            String email = TextHelper.textOf(emailEdit);
            // An empty address does nothing, not even a toast.
            if (email.isEmpty()) {
                return;
            }
            // Kept at send time, so login uses the address the code went to even if the field is
            // edited afterwards.
            requestEmail = email;
            getCodeButton.setEnabled(false);
            MessageRoute route = new MessageRoute(email, 1);
            route.via = 16;
            // The send is held in requests under key 2, the same key LoginFragment uses for its
            // send.
            requests.put(2, ApiClient.applySchedulers(ApiClient.apiService.sendVerifyCode(route)).subscribeWith(new SendCodeCallback(this)));
            verifyCodeEdit.requestFocus();
        } else if (id == R.id.login) {
            // Pressing login before any code was requested only shows a hint.
            if (requestEmail == null) {
                AppUtils.showShortToast(R.string.tips_get_verify_code);
                return;
            }
            String code = TextHelper.textOf(verifyCodeEdit);
            // Codes shorter than four characters are refused here without a server call.
            if (code.length() < 4) {
                AppUtils.showErrorToast(R.string.hint_enter_verify_code);
                return;
            }
            AuthRequest request = new AuthRequest(requestEmail, AppHelper.buildDeviceId(), code);
            request.type = 16;
            // The device model string names this device in the sign-in request.
            request.name = Build.MODEL;
            requestLogin(request);
        } else if (id == R.id.cancel) {
            hideKeyboard();
            dispatchEvent(1, 0, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailEdit = view.findViewById(R.id.editor);
        verifyCodeEdit = view.findViewById(R.id.verify_code);
        getCodeButton = view.findViewById(R.id.get_code);
        getCodeButton.setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
    }
}
