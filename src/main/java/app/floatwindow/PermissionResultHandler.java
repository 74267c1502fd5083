package app.floatwindow;

import android.content.DialogInterface;

import app.dialog.ConfirmDialog;

/**
 * @Description: handle result of permission dialog
 */
public final class PermissionResultHandler implements ConfirmDialog.OnConfirmListener {
    public final OverlayPermissionCallback callback;

    public PermissionResultHandler(OverlayPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onButtonClick(int which) {
        // Only the positive button reaches the callback, so onOverlayResult(false) is never sent
        // from here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.onOverlayResult(true);
        }
    }
}
