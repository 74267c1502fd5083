/*
 * Ignores every outcome, while AuthObserver still disposes it when the call ends.
 */
package app.net;

/**
 * An observer for calls whose answer nobody reads.
 */
public class ResultObserver<T> extends AuthObserver<T> {
    @Override
    public void onResult(int code, T data) {
    }
}
