/*
 * Progress dialog that doubles as the Disposable for a running request. show waits 500 ms before
 * the dialog appears, so requests that finish sooner never show it. Once shown, dispose keeps it
 * visible for at least 500 ms. For example, a dispose 200 ms after it appeared schedules the
 * dismissal 300 ms later. shownAt is -1 while the dialog isn't visible, and both runnables share
 * the handler on the creating thread.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

public class WaitingDialog extends BaseDialog implements io.reactivex.disposables.Disposable, DialogInterface.OnCancelListener {

    public final Handler handler = new Handler();
    /**
     * Set when showRunnable shows the dialog. dispose reads it to work out how long the dialog has
     * been visible.
     */
    public long shownAt = -1;
    public io.reactivex.disposables.Disposable disposable;

    public CharSequence message;

    public WaitingDialog(Activity owner) {
        super(owner);
        animationRes = R.style.WaitingAnimation;
    }

    @Override
    public void bindViews() {
        if (message != null) {
            View v = dialog.findViewById(R.id.content);
            if (v != null) {
                ((TextView) v).setText(message);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public Dialog show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        // Calling show again cancels a pending timed dismissal, and the delayed show is scheduled
        // only once.
        handler.removeCallbacks(dismissRunnable);
        if (!dialog.isShowing()) {
            shownAt = -1;
            if (!handler.hasCallbacks(showRunnable)) {
                handler.postDelayed(showRunnable, 500);
            }
        }
        return dialog;
    }

    @Override
    public void dispose() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // If the delayed show has not run yet (shownAt -1), its callback is removed and the dialog
        // is dismissed right away without having appeared.
        if (dialog != null) {
            handler.removeCallbacks(showRunnable);
            if (shownAt == -1) {
                dialog.dismiss();
            } else {
                long diff = System.currentTimeMillis() - shownAt;
                if (diff < 500) {
                    if (!handler.hasCallbacks(dismissRunnable)) {
                        handler.postDelayed(dismissRunnable, 500 - diff);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Disposed once dispose has run or the wrapped request is disposed.
     */
    @Override
    public boolean isDisposed() {
        return disposable == null || disposable.isDisposed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog reference is cleared first, so dispose only disposes the request and skips
        // the dismissal logic.
        this.dialog = null;
        dispose();
    }

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
                shownAt = System.currentTimeMillis();
            }
        }
    };

    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
                // Dropping the reference makes the next show build a new dialog.
                dialog = null;
            }
            shownAt = -1;
        }
    };

    public WaitingDialog setMessage(int resId) {
        message = activity.getString(resId);
        return this;
    }
}
