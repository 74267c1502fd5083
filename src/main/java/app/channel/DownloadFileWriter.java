/*
 * Buffered writer for download data that starts a file fresh, resumes at an offset, or appends,
 * and reports each chunk written to an optional listener. Bytes collect in an internal array and
 * reach the output only through flushBuffer or a large direct write, and the listener is called
 * right after each of those output writes. As a result, the listener sees data in the same order
 * as the file. position counts every byte passed to write, including bytes still held in the
 * buffer. close flushes pending bytes and then closes the output.
 */
package app.channel;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.core.AppContext;
import app.download.model.FileUtil;
import app.core.storage.StorageRegistry;
import app.core.storage.StorageVolume;
import app.core.storage.VolumeFile;
import app.storage2.UsbFile;
import app.core.usb.fs.STNode;
import app.storage2.node.NodeOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class DownloadFileWriter {
    /**
     * Destination chosen by the constructor; close() closes it.
     */
    public OutputStream output = null;
    /**
     * Pending bytes: indexes 0 to bufferedCount-1 have reached neither the output nor the listener
     * yet.
     */
    public byte[] buffer;
    public int bufferedCount;

    /**
     * Optional; gets each chunk right after it goes to output, with listenerArg passed back
     * unchanged.
     */
    public WriteListener listener;
    public Object listenerArg;

    /**
     * The current seek position within this stream.
     */
    public long position;

    /**
     * Picks one of three opening modes from pos and the current file length, and sets position to
     * where writing starts.
     */
    public DownloadFileWriter(File file, int bufferSize, long pos, WriteListener listener, Object listenerArg)
            throws FileNotFoundException {
        // A zero offset or an empty file means writing from offset 0.
        if (pos == 0 || file.length() == 0) {
            position = 0;
            output = FileUtil.openOutputStream(file);
        } else if (file.length() > pos) {
            position = pos;
            // USB-backed files are written through their node, starting at pos; a missing node is
            // reported as FileNotFoundException.
            if (file instanceof UsbFile) {
                STNode node = ((UsbFile) file).findNode();
                if (node == null)
                    throw new FileNotFoundException();
                output = new NodeOutputStream(node, pos);
            } else {
                // Files on a volume known to the registry are opened through the content resolver
                // in "rw" mode; a permission refusal becomes FileNotFoundException.
                StorageVolume volume = StorageRegistry.getInstance().getVolumeFor(file);
                if (volume != null) {
                    try {
                        Uri uri = VolumeFile.toUri(volume, file);
                        ParcelFileDescriptor descriptor = AppContext.context.getContentResolver().openFileDescriptor(uri, "rw");
                        output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                    } catch (SecurityException se) {
                        throw new FileNotFoundException();
                    }
                } else {
                    // Otherwise the file is opened directly, read-write, and created if absent.
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
                    output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                }
                // Both branches above produce an AutoCloseOutputStream, so the cast holds. Seeking
                // the channel to pos makes the next write land at the resume offset.
                FileChannel channel = ((ParcelFileDescriptor.AutoCloseOutputStream) output).getChannel();
                try {
                    if (channel != null) {
                        channel.position(pos);
                    }
                } catch (IOException e) {
                    // a failed seek is ignored
                }
            }
        } else {
            // Remaining case: the file is non-empty but no longer than pos, e.g. length 500 and
            // pos 800. Writing appends at 500, and position reports 500 rather than 800.
            position = file.length();
            output = FileUtil.createOutputStream(file, true);
        }

        // A non-positive size falls back to 8192 bytes.
        buffer = new byte[bufferSize <= 0 ? 8192 : bufferSize];

        this.listener = listener;
        this.listenerArg = listenerArg;
    }

    /**
     * Closes this file. All pending writes are performed and the file is closed.
     *
     * @throws IOException
     *             if an I/O error occurs while closing the file.
     */
    public synchronized void close() throws IOException {
        // Pending bytes go to the output and the listener before the stream closes, which it does
        // even when they cannot be written.
        try {
            flushBuffer();
        } finally {
            output.close();
        }
    }

    /**
     * Like flushBuffer but synchronized, and it rejects a null buffer; it does not call flush on
     * the output stream.
     */
    public synchronized void flush() throws IOException {
        if (buffer != null) {
            flushBuffer();
        } else {
            throw new IOException("RandomAccessFile is closed");
        }
    }

    /**
     * Not synchronized itself; close, flush and write call it while holding the lock. If
     * output.write throws, bufferedCount stays unchanged, so the pending bytes are kept.
     */
    public final void flushBuffer() throws IOException {
        if (bufferedCount > 0) {
            output.write(buffer, 0, bufferedCount);
            if (listener != null)
                listener.onWrite(listenerArg, buffer, 0, bufferedCount);
            bufferedCount = 0;
        }
    }

    /**
     * Chunks at least as large as the buffer skip it: pending bytes are flushed first so that the
     * file order stays correct. Smaller chunks are copied into the buffer.
     */
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        if (this.buffer == null) {
            throw new IOException("RandomAccessFile is closed");
        }
        Objects.requireNonNull(buffer, "buffer == null");
        // position grows by length before the chunk is written or bounds-checked.
        position += length;
        if (length >= this.buffer.length) {
            flushBuffer();
            output.write(buffer, offset, length);
            if (listener != null)
                listener.onWrite(listenerArg, buffer, offset, length);
        } else {
            // The offset and length checks run only on the buffered path; the direct path leaves
            // them to output.write.
            if (offset < 0 || offset > buffer.length - length) {
                throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
            }
            if (length < 0) {
                throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + length);
            }
            // Flushes when the chunk would fill or overflow the free space, so the buffer is not
            // left completely full. For example, with an 8192-byte buffer holding 8000 bytes, a
            // 192-byte chunk triggers a flush first.
            if (length >= this.buffer.length - bufferedCount) {
                flushBuffer();
            }
            System.arraycopy(buffer, offset, this.buffer, bufferedCount, length);
            bufferedCount += length;
        }

    }

    public interface WriteListener {
        void onWrite(Object arg, byte[] buffer, int offset, int length);
    }
}
