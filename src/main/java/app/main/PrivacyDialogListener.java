/*
 * Handles the first privacy prompt on the splash screen. Accepting stores the consent flag and
 * continues with routeAfterLogin. Declining does not exit; it opens a second, non-cancelable
 * prompt handled by PrivacyDeclineListener, so the user can still accept before the screen closes.
 */
package app.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.SplashActivity;

import app.dialog.ConfirmDialog;
import app.util2.AppUtils;

public class PrivacyDialogListener implements ConfirmDialog.OnConfirmListener{
    public final SplashActivity activity;
    public PrivacyDialogListener(SplashActivity activity){
        this.activity=activity;
    }

    @Override
    public void onButtonClick(int which) {
        switch (which){
            case DialogInterface.BUTTON_NEGATIVE:{
                ConfirmDialog confirmDialog=new ConfirmDialog(activity);
                confirmDialog.layoutRes=R.layout.dialog_note2;
                confirmDialog.cancelable=false;
                confirmDialog.message=activity.resolveLinkText(R.string.privacy_query);
                confirmDialog.positiveTextRes=R.string.accept_and_continue;
                confirmDialog.negativeTextRes=R.string.decline_and_exit;
                confirmDialog.listener=new PrivacyDeclineListener(activity);
                // show returns the built Dialog, which is needed to reach the views inside it.
                Dialog dialog=confirmDialog.show();
                // The ok button is restyled as white text on a drawable background.
                // LinkMovementMethod on the content view makes the links in the resolved message
                // text respond to taps.
                TextView okView=dialog.findViewById(R.id.ok);
                okView.setTextColor(Color.WHITE);
                okView.setBackgroundResource(R.drawable.text1);
                ((TextView) dialog.findViewById(R.id.content)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            break;
            case DialogInterface.BUTTON_POSITIVE:{
                AppUtils.putBoolPref(activity,"pref_app","privacy",true);
                activity.routeAfterLogin();
            }
            break;
        }
    }
}
