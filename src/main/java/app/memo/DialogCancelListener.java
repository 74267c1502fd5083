/*
 * Cancels task slot 1 of the memo management activity's queue when the dialog reports button value
 * -5. Every other button value is ignored.
 */
package app.memo;

import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.dialog.ConfirmDialog;

public class DialogCancelListener implements ConfirmDialog.OnConfirmListener{
    public final MemoManagementActivity activity;
    public DialogCancelListener(MemoManagementActivity activity){
        this.activity=activity;
    }
    @Override
    public void onButtonClick(int which) {
        if(-5==which)
        activity.taskQueue.cancel(1);
    }
}
