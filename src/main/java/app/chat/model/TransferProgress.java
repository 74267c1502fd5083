/*
 * Holds two public long fields and has no behavior of its own.
 */
package app.chat.model;

public class TransferProgress {

    public long ft;
    public long oft;

}
