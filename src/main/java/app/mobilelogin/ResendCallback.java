/*
 * Receives the reply to a code resend from VerifyCodeFragment: it frees key 0 in the owner's
 * queue, then restarts the countdown on status 0 or restores the reget button for any other
 * status.
 */
package app.mobilelogin;

import com.brivanix.kuaibao.gp.R;

import app.net.AuthObserver;

public class ResendCallback extends AuthObserver<Object> {
    public final VerifyCodeFragment owner;
    public ResendCallback(VerifyCodeFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onResult(int status, Object result) {
        owner.subscriptions.cancel(0);
        if (status == 0) {
            owner.startCountdown();
        } else {
            owner.regetButton.setText(R.string.reget);
            owner.regetButton.setEnabled(true);
        }
    }
}
