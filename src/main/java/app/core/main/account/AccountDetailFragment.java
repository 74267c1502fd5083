/*
 * Reuses AccountFragment's screen, hides its detail view and writes three lines into content: the
 * user id, the display name and accountText.
 */
package app.core.main.account;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.media.cache.ContactRepository;
import app.model.UserProfile;

/**
 * The account's details: user id, name and sign-in account; done goes home (host event 202).
 */
public class AccountDetailFragment extends AccountFragment {

    @Override
    public void onClick(View v) {
        dispatchEvent(202, 0, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.detail).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.content)).setText(UserProfile.currentUid + "\n"
                + ContactRepository.getDisplayName(UserProfile.currentUid) + "\n" + accountText());
    }
}
