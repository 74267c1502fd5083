package app.zip.lib.exception;

import net.lingala.zip4j.exception.ZipException;

/**
 * The customised zip library's name for zip4j's ZipException.
 */
public class ZipFileException extends ZipException {

    public ZipFileException(String message) {
        super(message);
    }

    public ZipFileException(Throwable cause) {
        super(cause);
    }
}
