/*
 * Folds RxJava's three callbacks into one onResult(code, data), so a subclass handles success and
 * every failure in a single place.
 */
package app.net;

import io.reactivex.observers.DisposableObserver;
import retrofit2.HttpException;

/**
 * One answer of the backend: success gives code 0 and the body, a server error its code and null,
 * a failed connection NETWORK_ERROR and null. Once the call has ended the observer is disposed, so
 * the TaskQueue slot that holds it is free again.
 */
public abstract class AuthObserver<T> extends DisposableObserver<T> {
    public static final int NETWORK_ERROR = -1;

    public abstract void onResult(int code, T data);

    @Override
    public void onNext(T data) {
        onResult(0, data);
    }

    @Override
    public void onError(Throwable e) {
        int code = NETWORK_ERROR;
        // An ApiException supplies the backend's own code and an HttpException its HTTP status,
        // such as 404. Anything else, such as a failed connection, stays NETWORK_ERROR.
        if (e instanceof ApiClient.ApiException) {
            code = ((ApiClient.ApiException) e).code;
        } else if (e instanceof HttpException) {
            code = ((HttpException) e).code();
        }
        onResult(code, null);
        dispose();
    }

    @Override
    public void onComplete() {
        dispose();
    }
}
