/*
 * Yes/no dialog that reports the pressed button to a listener. OK maps to BUTTON_POSITIVE, cancel
 * to BUTTON_NEGATIVE, and back-key cancellation to -5. Title, message and button labels are
 * applied in bindViews, so they must be set before the first show.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

public class ConfirmDialog extends BaseDialog implements DialogInterface.OnCancelListener {
    public interface OnConfirmListener {
        void onButtonClick(int button);
    }

    public OnConfirmListener listener;
    public int titleRes;
    public CharSequence message;
    public int negativeTextRes;
    public int positiveTextRes;

    public ConfirmDialog(Activity activity) {
        super(activity);
        animationRes = R.style.NoticeAnimation;
    }

    @Override
    public void bindViews() {
        // Registered here because the dialog only exists once createDialog has run.
        dialog.setOnCancelListener(this);
        View v = dialog.findViewById(R.id.ok);
        if (v != null) {
            v.setOnClickListener(this);

            // A label is replaced only when its resource is non-zero and the view is a TextView;
            // otherwise the layout's text stays.
            if (positiveTextRes != 0 && v instanceof TextView) {
                ((TextView) v).setText(positiveTextRes);
            }
        }
        v = dialog.findViewById(R.id.cancel);
        if (v != null) {
            v.setOnClickListener(this);

            if (negativeTextRes != 0 && v instanceof TextView) {
                ((TextView) v).setText(negativeTextRes);
            }
        }
        if (titleRes != 0) {
            v = dialog.findViewById(R.id.title);
            if (v != null) {
                ((TextView) v).setText(titleRes);
            }
        }
        if (message != null) {
            v = dialog.findViewById(R.id.content);
            if (v != null) {
                ((TextView) v).setText(message);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onButtonClick(-5);
        }
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            // A click from any view other than ok or cancel reports 0. The dialog is dismissed
            // after the listener runs, and a dismissal does not trigger onCancel.
            int which = 0;
            switch (v.getId()) {
                case R.id.ok:
                    which = DialogInterface.BUTTON_POSITIVE;
                    break;
                case R.id.cancel:
                    which = DialogInterface.BUTTON_NEGATIVE;
                    break;
            }
            if (listener != null) {
                listener.onButtonClick(which);
            }
            dialog.dismiss();
        }
    }

    public ConfirmDialog setMessage(int resId) {
        // Resolved right away, and read only when the dialog is built.
        message = activity.getString(resId);
        return this;
    }
}
