/*
 * Base class for subscribe actions passed to Observable.create; subclasses emit values through the
 * emitter, and a thrown exception is delivered to the observer as an error.
 */
package app.subscribe;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public abstract class SubscribeAction<T> implements ObservableOnSubscribe<T> {
    public abstract void subscribe(ObservableEmitter<T> emitter) throws Exception;
}
