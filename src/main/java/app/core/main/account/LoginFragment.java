/*
 * The mainland path checks the typed digits against MobileLoginFragment's pattern for zone 86,
 * sends a code to +86- plus the digits, and only after a successful send hands that full number to
 * the host. The mobile, email and WeChat buttons leave this page: the first two through host
 * events, WeChat by sending an SDK auth request, after which onResume sees the signed-in uid and
 * asks the host to close.
 */
package app.core.main.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.regex.Pattern;

import app.mobilelogin.LoginBaseFragment;
import app.mobilelogin.MobileLoginFragment;
import app.mobilelogin.SendCodeCallback;
import app.model.MessageRoute;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util2.AppUtils;
import common.text.TextHelper;

/**
 * The first sign-in page: a mainland number gets a code and goes on to the code page (event 102
 * with the number); other regions open the mobile page (103), email the email page (110); WeChat
 * is asked through its SDK, and its answer comes back in WXEntryActivity. Event 700 shows or hides
 * this page under the mobile page.
 */
public class LoginFragment extends LoginBaseFragment {
    public EditText mobileEdit;
    public TextView getCodeButton;
    /**
     * Set only after the number passes the check, in the form +86-digits; it is the value event
     * 102 carries.
     */
    public String requestPhone;

    @Override
    public void handleEvent(int code, int arg, Object data) {
        if (code == 700 && getView() != null) {
            // The event's data must be a Boolean; INVISIBLE rather than GONE keeps the page's
            // layout space while it is hidden.
            getView().setVisibility((Boolean) data ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void resetGetCodeButton() {
        // Unlike EmailFragment, the button text is left as it is; only enabling is restored.
        getCodeButton.setEnabled(true);
    }

    @Override
    public void onCodeSent(boolean sent) {
        // A successful send re-enables the button at once, since the code page takes over from
        // here.
        if (sent) {
            getCodeButton.setEnabled(true);
            dispatchEvent(102, 0, requestPhone);
        } else {
            // A failed send is left to LoginBaseFragment's handling.
            super.onCodeSent(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_code) {
            String num = TextHelper.textOf(mobileEdit);
            // The number is checked before any request, so an invalid entry costs no server call.
            if (!Pattern.matches(MobileLoginFragment.PHONE_PATTERNS.get(86), num)) {
                AppUtils.showShortToast(R.string.mobile_num_error);
                return;
            }
            hideKeyboard();
            // The zone is fixed at 86 here; numbers from other regions go through the mobile page.
            requestPhone = "+86-" + num;
            getCodeButton.setEnabled(false);
            requests.put(2, ApiClient.applySchedulers(ApiClient.apiService.sendVerifyCode(new MessageRoute(requestPhone, 1)))
                    .subscribeWith(new SendCodeCallback(this)));
        } else if (id == R.id.mobile) {
            hideKeyboard();
            dispatchEvent(103, 0, null);
        } else if (id == R.id.email) {
            hideKeyboard();
            dispatchEvent(110, 0, null);
        } else if (id == R.id.wechat) {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks WeChat for the profile scope; the state value comes back with
            // the SDK's answer.
            req.scope = "snsapi_userinfo";
            req.state = "login";
            api.sendReq(req);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mobileEdit = view.findViewById(R.id.mobile_num);
        getCodeButton = view.findViewById(R.id.get_code);
        getCodeButton.setOnClickListener(this);
        view.findViewById(R.id.mobile).setOnClickListener(this);
        view.findViewById(R.id.email).setOnClickListener(this);
        view.findViewById(R.id.wechat).setOnClickListener(this);
    }

    /**
     * Back from WeChat's sign-in, which WXEntryActivity finished: the host closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any non-empty uid at resume closes the host, whichever sign-in path set it.
        if (!TextUtils.isEmpty(UserProfile.currentUid)) {
            dispatchEvent(1, 0, null);
        }
    }
}
