/*
 * Handles a button press on a confirm dialog by leaving the screen it sits on. If the dialog is on
 * the main screen, that screen is replaced by the splash screen. Otherwise the main screen is
 * opened.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;

import com.brivanix.kuaibao.main.MainActivity;
import com.brivanix.kuaibao.main.SplashActivity;

import app.dialog.ConfirmDialog;

public class DialogActivityCallback implements ConfirmDialog.OnConfirmListener{
    public final MainActivity activity;
    public final Activity dialogActivity;
    public  DialogActivityCallback(MainActivity activity,Activity dialogActivity) {
        this.activity = activity;
        this.dialogActivity=dialogActivity;
    }

    @Override
    public void onButtonClick(int which) {
        if(dialogActivity instanceof MainActivity){
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.finish();
        }
        else {
            activity.startActivity(new Intent(dialogActivity, MainActivity.class));
        }
    }
}
