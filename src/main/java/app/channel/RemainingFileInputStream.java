/*
 * Input stream over a file that keeps remaining, the count of bytes not yet read. The count starts
 * at the file length, drops with each read and skip, and is set to 0 at end of stream.
 * BufferedSizeInputStream reads this field directly to compute the total bytes left.
 */
package app.channel;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RemainingFileInputStream extends AbstractFileInputStream {

    public long remaining = 0;
    public InputStream stream;

    public RemainingFileInputStream(String pathname) throws FileNotFoundException {
        File file = AppUtils.resolveFile(pathname);
        stream = AppUtils.openFileStream(file);
        remaining = file.length();
    }

    public int available() throws IOException {
        // Capped to fit an int, e.g. a 3 GB file reports 2147483647.
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    public void close() throws IOException {
        stream.close();
    }

    public int read() throws IOException {
        int b = stream.read();
        if (b == -1) {
            remaining = 0;
        } else {
            remaining--;
        }
        return b;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = stream.skip(n);
        // Reduced by the count the underlying skip reports, which may be less than n.
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int len = stream.read(buffer, offset, count);
        if (len == -1) {
            remaining = 0;
        } else {
            remaining -= len;
        }
        return len;
    }

}
