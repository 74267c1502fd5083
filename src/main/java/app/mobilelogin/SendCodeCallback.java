/*
 * Reports a code request's outcome to its sign-in page: status 0 counts as sent and anything else
 * as failed.
 */
package app.mobilelogin;

import app.net.AuthObserver;

/**
 * The answer to a code request of a sign-in page.
 */
public class SendCodeCallback extends AuthObserver<Object> {
    public final LoginBaseFragment owner;

    public SendCodeCallback(LoginBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(int status, Object result) {
        // Frees its slot first, so that a code can be asked for again.
        dispose();
        owner.onCodeSent(status == 0);
    }
}
