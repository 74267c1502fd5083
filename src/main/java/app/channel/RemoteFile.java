/*
 * A mutable pair with no constructor; both fields stay null until a caller assigns them.
 */
package app.channel;

/**
 * A file offered by a LAN peer: the peer's device id and the file's key there.
 */
public class RemoteFile {
    public String device;
    public String key;
}
