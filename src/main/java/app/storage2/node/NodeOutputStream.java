/*
 * An OutputStream over an STNode that tracks its own write position. Each write goes to the node
 * at position, and position then advances by the byte count given. flush and close pass straight
 * to the node, so closing the stream closes the node too.
 */
package app.storage2.node;

import app.core.usb.fs.STNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes a file on a USB volume through its node: from the start (truncating it), at its end
 * (append), or at a given position keeping the bytes after it.
 */
public class NodeOutputStream extends OutputStream {
    public final STNode node;
    public long position;

    public NodeOutputStream(STNode node, boolean append) throws FileNotFoundException {
        this.node = node;
        // Append starts at the current length. Otherwise position stays 0 and the file is
        // truncated, with a failure reported as FileNotFoundException, as FileOutputStream's
        // constructor does.
        if (append) {
            position = node.getLength();
        } else {
            try {
                node.setLength(0);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    /**
     * Does not truncate, so bytes beyond the range written here survive.
     */
    public NodeOutputStream(STNode node, long pos) {
        this.node = node;
        this.position = pos;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low eight bits of b are written, as the OutputStream contract requires.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        node.write(position, ByteBuffer.wrap(b, off, len));
        position += len;
    }

    @Override
    public void flush() throws IOException {
        node.flush();
    }

    @Override
    public void close() throws IOException {
        node.close();
    }
}
