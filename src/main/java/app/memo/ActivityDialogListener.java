/*
 * Implements AvatarHelper.Listener and holds the info-edit activity and a dialog. It adds no
 * methods, only the two references.
 */
package app.memo;

import android.app.Dialog;

import com.brivanix.kuaibao.user.InfoEditActivity;

public class ActivityDialogListener implements AvatarHelper.Listener{
    public final InfoEditActivity activity;
    public final Dialog dialog;
    public ActivityDialogListener(InfoEditActivity activity,Dialog dialog){
        this.activity=activity;
        this.dialog=dialog;
    }
}
