/*
 * Immutable pairing of an error code with its message text.
 */
package app.model;

public class ErrorResult {
    public final int code;
    public final String error;

    public ErrorResult(int code, String error) {
        this.code = code;
        this.error = error;
    }
}
