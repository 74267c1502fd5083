/*
 * Adds an overload that picks the output stream and then hands off to the inherited
 * writeLocalFileHeader, so a caller can learn a header's size without writing it.
 */
package app.zip.edit;

import net.lingala.zip4j.core.HeaderWriter;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.ZipModel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * zip4j's HeaderWriter with the customised library's local header write, which can leave the output
 * untouched and only measure the header.
 */
public class ZipHeaderWriter extends HeaderWriter {

    /**
     * Returns the header's length in bytes; it goes to output only when write is true.
     */
    public int writeLocalFileHeader(ZipModel model, LocalFileHeader header, OutputStream output, boolean write) throws ZipException {
        // When write is false, the header goes into a throwaway in-memory buffer: the length still
        // comes back and the real output is left alone.
        return writeLocalFileHeader(model, header, write ? output : new ByteArrayOutputStream());
    }
}
