package app.floatwindow;

/**
 * @Description: 用户权限选择的回调
 */
public interface OverlayPermissionCallback {
    /**
     * accepted is true when the user accepted the overlay permission prompt.
     */
    void onOverlayResult(boolean accepted);
}
