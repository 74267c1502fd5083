/*
 * Immutable record pairing an identifier, a timestamp and an integer type with an untyped data
 * object.
 */
package app.chat.model;

public class Envelope {

    public final String uid;
    public final long time;
    public final int type;
    public final Object data;

    public Envelope(String uid, long time, int type, Object data) {
        this.uid = uid;
        this.time = time;
        this.type = type;
        this.data = data;
    }

}
