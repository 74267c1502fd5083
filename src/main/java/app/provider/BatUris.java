/*
 * Holds the batlog content URI and the key packing used for its cid column.
 */
package app.provider;

import android.net.Uri;

/**
 * The batlog table of the transfer provider: one row per directory entry, keyed by cid.
 */
public class BatUris {
    /** content://<package>.transfer/batlog, set by TransferManager.init. */
    public static Uri contentUri = Uri.EMPTY;

    /**
     * One key for a download (or sender) id and an entry sequence: the id in the high 32 bits,
     * the sequence in the low 32 bits.
     */
    public static long buildId(long id, int seq) {
        // Masking seq with 0xffffffffL stops a negative int from sign-extending over the id.
        // buildId(2, 5) gives 8589934597, and buildId(1, -1) gives 8589934591 rather than -1.
        return (id << 32) | (seq & 0xffffffffL);
    }
}
