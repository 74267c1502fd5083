/*
 * Shows the stored sign-in account in the content view and turns both buttons into one host event,
 * 201, whose argument tells which button was pressed.
 */
package app.core.main.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.model.UserProfile;
import app.util2.AppUtils;

/**
 * The signed-in account: its details (host event 201 with 0) or done (201 with 1).
 */
public class AccountFragment extends BaseFragment {

    /**
     * The account last signed in with (phone, email or WeChat id), else the user id.
     */
    public String accountText() {
        // Reads key u_code from the pref_app preferences; when nothing is stored there, the
        // current user id is shown instead.
        return AppUtils.getStringPref(getContext(), "pref_app", "u_code", UserProfile.currentUid);
    }

    @Override
    public void onClick(View v) {
        // Any click not from detail, which here can only come from ok, sends argument 1.
        dispatchEvent(201, v.getId() == R.id.detail ? 0 : 1, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.content)).setText(accountText());
        view.findViewById(R.id.detail).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }
}
