/*
 * Buffered stream that can report how many bytes are left overall, counting both its own buffer
 * and the remaining count of a wrapped RemainingFileInputStream.
 */
package app.channel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedSizeInputStream extends BufferedInputStream {
    public BufferedSizeInputStream(InputStream in) {
        super(in);
    }

    public synchronized long getRemaining() throws IOException {
        if (in instanceof RemainingFileInputStream) {
            if (buf == null || in == null) {
                throw new IOException("BufferedInputStream is closed");
            }
            // Unread total is the source's remaining bytes plus buffered bytes not yet consumed,
            // e.g. remaining 1000, count 512, pos 100 gives 1412; other sources fall back to
            // available().
            return ((RemainingFileInputStream) in).remaining + count - pos;
        }
        return available();
    }
}
