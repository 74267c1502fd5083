/*
 * Base class for EventBus listeners: the constructor subscribes at once, so events can reach
 * onEvent before a subclass constructor has finished. The subscription's Disposable is kept in an
 * AtomicReference, and dispose ends delivery.
 */
package app.event;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Listens to the EventBus from construction until disposed. With mainThread true, onEvent runs
 * on the main thread; otherwise on the thread that posts.
 */
public abstract class EventSubscriber implements Observer<BusEvent>, Disposable {
    public final AtomicReference<Disposable> disposable = new AtomicReference<>();

    public EventSubscriber(boolean mainThread) {
        Observable<BusEvent> events = EventBus.subject;
        if (mainThread) {
            events = events.observeOn(AndroidSchedulers.mainThread());
        }
        events.subscribe(this);
    }

    public abstract void onEvent(BusEvent event);

    @Override
    public void onSubscribe(Disposable d) {
        // setOnce stores the subscription only if none is held; otherwise it disposes the new one.
        DisposableHelper.setOnce(disposable, d);
    }

    @Override
    public void onNext(BusEvent event) {
        onEvent(event);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(disposable);
    }

    @Override
    public boolean isDisposed() {
        // True only after dispose has swapped in the DISPOSED marker.
        return disposable.get() == DisposableHelper.DISPOSED;
    }
}
