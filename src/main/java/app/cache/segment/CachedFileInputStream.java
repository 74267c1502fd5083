/*
 * Serves a file's bytes up to a set offset and then, in place of the rest of the file, the bytes
 * held in the channel info's comment data. One counter, remaining, covers both parts: while it
 * exceeds buffer.length, reads go to the file, and once it falls to buffer.length or below they
 * come from buffer.
 */
package app.cache.segment;

import app.channel.ChannelManager;
import app.channel.RemainingFileInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileInputStream extends RemainingFileInputStream {
    public byte[] buffer = new byte[0];

    public CachedFileInputStream(String path, ChannelManager.ChannelInfo info) throws FileNotFoundException {
        super(path);
        this.buffer = info.commentData;
        // With commentOffset 100 and 10 comment bytes, remaining starts at 110, so the first 100
        // bytes come from the file and the last 10 from buffer.
        this.remaining = info.commentOffset + this.buffer.length;
    }

    @Override
    public int read() throws IOException {
        if (remaining > buffer.length) {
            return super.read();
        }

        if (remaining == 0) {
            return -1;
        }

        // The index counts from the buffer's start, so remaining 10 over a 10-byte buffer gives
        // position 0, its first byte.
        int position = (int) (buffer.length - remaining);
        byte value = buffer[position];
        remaining -= 1;

        return value & 0xFF;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skips that stay inside the file part go to the underlying stream. A skip that reaches
        // the comment only lowers remaining, since later reads never touch the file again.
        if (byteCount < remaining - buffer.length) {
            long skipped = stream.skip(byteCount);
            remaining -= skipped;
            return skipped;
        }else{
            // no further than the end of the comment
            if (byteCount > remaining) {
                byteCount = remaining;
            }
            remaining -= byteCount;
            return byteCount;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (remaining == 0) {
            return -1;
        }

        if (remaining > this .buffer.length) {
            // Caps the file read at the comment's start, so a bulk read never returns file bytes
            // past commentOffset.
            long maxRead = remaining - this.buffer.length;
            int size;

            if (byteCount > maxRead) {
                size = (int) maxRead;
            } else {
                size = byteCount;
            }

            return super.read(buffer, byteOffset, size);
        }

        long avail = remaining;
        long willCopy = byteCount;

        if (byteCount > avail) {
            willCopy = avail;
        } else {
            willCopy = byteCount;
        }

        int offset = (int) (this.buffer.length - avail);
        System.arraycopy(this.buffer, offset, buffer, byteOffset, (int) willCopy);
        this.remaining -= willCopy;

        return (int) willCopy;
    }
}
