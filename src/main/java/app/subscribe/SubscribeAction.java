package app.subscribe;

import e.a.e_2;

public abstract class SubscribeAction<T> {
    /**
     * May throw checked exceptions, which pass to the caller.
     */
    public abstract void subscribe(e_2<T> emitter) throws Exception;
}
