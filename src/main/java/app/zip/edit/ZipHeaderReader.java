package app.zip.edit;

import net.lingala.zip4j.core.HeaderReader;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipModel;

import java.io.RandomAccessFile;
/**
 * zip4j's HeaderReader under the customised library's names.
 */
public class ZipHeaderReader extends HeaderReader {

    public ZipHeaderReader(RandomAccessFile zipFile) {
        super(zipFile);
    }

    /**
     * All headers of the archive; file names are decoded with charset, or zip4j's default when null.
     */
    public ZipModel readModel(String charset) throws ZipException {
        return readAllHeaders(charset);
    }
}
