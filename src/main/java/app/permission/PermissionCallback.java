/*
 * Receives the result of a request, with the affected permission names passed as varargs.
 */
package app.permission;

/**
 * Told the outcome of a runtime permission request.
 */
public interface PermissionCallback {
    void onPermissionGranted(String... permissions);

    void onPermissionDenied(String... permissions);
}
