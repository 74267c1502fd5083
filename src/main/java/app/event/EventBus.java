/*
 * Sends each posted BusEvent to every current subscriber through one shared PublishSubject; a
 * subscriber gets no events posted before it subscribed.
 */
package app.event;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app-wide event bus. Every EventSubscriber listens to subject; post hands an event to all of
 * them.
 */
public class EventBus {
    /**
     * Serialized, so post may be called from several threads without overlapping onNext calls.
     */
    public static final Subject<BusEvent> subject = PublishSubject.<BusEvent>create().toSerialized();

    public static final EventBus instance = new EventBus();

    public static void post(BusEvent event) {
        subject.onNext(event);
    }
}
