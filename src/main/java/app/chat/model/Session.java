/*
 * Mutable per-conversation summary keyed by a final uid; name starts empty, not null.
 */
package app.chat.model;

public class Session {

    /**
     * Prefixes the uid with "g"; for example, "42" becomes "g42".
     */
    public static String buildKey(String uid) {
        return "g" + uid;
    }

    public String name;
    public Message2 message;
    public int unread;
    public long updated;
    public long created;
    public int type;
    public boolean informed;

    public final String uid;

    public Session(String uid) {
        this.name = "";
        this.uid = uid;
    }

}
