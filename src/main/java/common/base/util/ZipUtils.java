package common.base.util;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.util.Zip4jUtil;
/**
 * The customised zip library's names for zip4j's Zip4jUtil helpers.
 */
public class ZipUtils {

    public static boolean fileExists(String path) throws ZipException {
        return Zip4jUtil.checkFileExists(path);
    }

    public static boolean isNotEmpty(String text) {
        return Zip4jUtil.isStringNotNullAndNotEmpty(text);
    }

    public static int encodedLength(String text) throws ZipException {
        return Zip4jUtil.getEncodedStringLength(text);
    }

    public static int encodedLengthInCharset(String text, String charset) throws ZipException {
        return Zip4jUtil.getEncodedStringLength(text, charset);
    }

    public static int indexOfFileHeader(ZipModel model, FileHeader header) throws ZipException {
        return Zip4jUtil.getIndexOfFileHeader(model, header);
    }
}
