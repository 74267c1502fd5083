/*
 * Handles the answer to the explanation dialog for one PermissionRequest. The positive button
 * stores the request as fragment.currentRequest and asks for its permissions with request code
 * 1000. Any other button skips the request by advancing fragment.index and calling
 * requestNextPermission.
 */
package app.permission;

import android.content.DialogInterface;

import app.dialog.ConfirmDialog;

public class PermissionRequestListener implements ConfirmDialog.OnConfirmListener {
    public final PermissionFragment fragment;
    public final PermissionRequest request;
    public PermissionRequestListener(PermissionFragment fragment, PermissionRequest request) {
        this.fragment = fragment;
        this.request = request;
    }
    @Override public void onButtonClick(int button) {
        switch (button) {
        case DialogInterface.BUTTON_POSITIVE:
            fragment.requestPermissions((fragment.currentRequest = request).permissions, 1000);
            break;
        default:
            fragment.index++;
            fragment.requestNextPermission();
            break;
        }
    }
}
