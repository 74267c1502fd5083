/*
 * Builds an Android Dialog from settings that subclasses fill in before the first show: layout,
 * gravity, animation, cancelability and an optional background color. createDialog applies these
 * settings and then calls bindViews, so subclasses can look up views in the inflated layout. show
 * builds the dialog once and reuses it until a subclass clears the field.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

import com.brivanix.kuaibao.gp.R;

public abstract class BaseDialog implements View.OnClickListener {
    public final Activity activity;
    /**
     * Null until createDialog runs. Subclasses that set it back to null make the next show rebuild
     * it and run bindViews again.
     */
    public Dialog dialog;
    public int animationRes;
    public int gravity = Gravity.CENTER;
    public boolean cancelable = true;
    @ColorInt
    public int backgroundColor;
    public int layoutRes;

    public BaseDialog(Activity activity) {
        this.activity = activity;
    }

    public Dialog createDialog() {
        dialog = new Dialog(activity, R.style.DialogFullScreen);
        dialog.setOwnerActivity(activity);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        // The back key follows cancelable, but a touch outside never closes the dialog.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.setGravity(gravity);
        window.setWindowAnimations(animationRes);
        // Zero keeps the style's background. Any other color also stretches the window to full
        // height.
        if (backgroundColor != 0) {
            window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        // Runs after setContentView, so findViewById works inside bindViews.
        bindViews();
        return dialog;
    }

    public abstract void bindViews();

    public Dialog show() {
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
        return dialog;
    }
}
