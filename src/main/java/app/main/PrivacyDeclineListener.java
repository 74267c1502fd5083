/*
 * Handles the second privacy prompt on the splash screen. Declining closes the screen. Accepting
 * stores the boolean "privacy" in the "pref_app" preferences and continues with routeAfterLogin.
 */
package app.main;

import android.content.DialogInterface;

import com.brivanix.kuaibao.main.SplashActivity;

import app.dialog.ConfirmDialog;
import app.util2.AppUtils;

public class PrivacyDeclineListener implements ConfirmDialog.OnConfirmListener{
    public final SplashActivity activity;
    public PrivacyDeclineListener(SplashActivity activity){
        this.activity=activity;
    }
    @Override
    public void onButtonClick(int which) {
        // Any other button value does nothing and leaves the dialog's outcome to the dialog
        // itself.
        switch (which){
            case DialogInterface.BUTTON_NEGATIVE:{
                activity.finish();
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
