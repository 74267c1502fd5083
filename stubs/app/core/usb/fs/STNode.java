// Stand-in for the USB mass-storage file-system library (a FAT driver over USB bulk transfers) that
// UsbFile uses and no Maven package serves: the API of one file or directory on the device. Nothing
// here implements it, since StorageManager never attaches a device.
package app.core.usb.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface STNode {
    /** The child called name, or null. */
    STNode search(String name) throws IOException;

    STNode createFile(String name) throws IOException;

    STNode createDirectory(String name) throws IOException;

    void delete() throws IOException;

    boolean isDirectory();

    boolean isHidden();

    long lastModified();

    long getLength();

    void setLength(long length) throws IOException;

    /** Names of the children of a directory. */
    String[] list() throws IOException;

    void setName(String name) throws IOException;

    /** Fills dst, from its position to its limit, with the file's bytes from offset on. */
    void read(long offset, ByteBuffer dst) throws IOException;

    /** Writes src, from its position to its limit, at offset, growing the file as needed. */
    void write(long offset, ByteBuffer src) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
