/*
 * Streams a USB file's bytes by keeping its own position and asking the node for each span at that
 * offset, never reading past the node's length. Closing the stream closes the node.
 */
package storage2.usb;

import app.core.usb.fs.STNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a file on a USB volume from its start, through its node.
 */
public class UsbInputStream extends InputStream {
    public final STNode node;
    public long position;

    public UsbInputStream(STNode node) {
        this.node = node;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xff turns a byte of -1 into 255, so data can't be mistaken for end of
        // stream.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long length = node.getLength();
        if (position >= length) {
            return -1;
        }
        // With length 10, position 8 and len 5, this reads 2 bytes; the cast is safe because the
        // count never exceeds len.
        int count = (int) Math.min(len, length - position);
        node.read(position, ByteBuffer.wrap(b, off, count));
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        node.close();
    }
}
