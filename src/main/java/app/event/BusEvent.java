/*
 * Immutable event value posted on EventBus; every constructor delegates to the four-argument one,
 * giving kind 0 and null for objects not passed.
 */
package app.event;

/**
 * One event on the EventBus: a code, an int kind and up to two objects. An event built with one
 * object carries it in both target and payload, since readers take it from either.
 */
public class BusEvent {
    public final int code;
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * A code-only event, with no target or payload.
     */
    public BusEvent(int code) {
        this(code, 0, null, null);
    }

    public BusEvent(int code, Object object) {
        this(code, 0, object, object);
    }

    public BusEvent(int code, Object target, Object payload) {
        this(code, 0, target, payload);
    }

    public BusEvent(int code, int kind, Object target, Object payload) {
        this.code = code;
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
