/*
 * Classifies files by extension and size, and formats sizes for display. getFileType checks apk,
 * then the zip and document lists, then the mime table, so a listed extension wins over its mime
 * type. getCategory then adds the size rule on top. mimeTypes is filled once in the static block
 * and also serves plain mime lookups by extension.
 */
package app.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File categories by extension: 1 image, 2 audio, 3 video, 4 apk, 5 zip, 6 document, 8 big file
 * (50 MB or more, as MediaQuery counts it), 0 anything else.
 */
public class CategoryUtil {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; the int product fits without overflow before widening
     * to long.
     */
    public static final long BIG_FILE_SIZE = 50 * 1024 * 1024;

    /**
     * Lower-case extension to mime type.
     */
    public static Map<String, String> mimeTypes = new HashMap<String, String>();

    /**
     * These lists are checked before mimeTypes; for example, umd and ebk only reach category 6
     * through the document list, since their mime type is generic.
     */
    public static String[] zipExtensions = {"zip", "tar", "rar", "iso", "7z"};
    public static String[] docExtensions = {"doc", "docx", "xls", "xlsx", "ppt", "wps", "pdf", "umd", "ebk", "chm", "html", "txt"};

    static {
        // Filled once when the class loads. Every key is lower case, matching the lower-casing in
        // getFileType.
        String[][] table = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"}, {"aac", "audio/aac"},
                {"m4a", "audio/mp4"}, {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"wma", "audio/x-ms-wma"},
                {"mid", "audio/midi"},
                {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"}, {"mkv", "video/x-matroska"},
                {"mov", "video/quicktime"}, {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"},
                {"rmvb", "video/vnd.rn-realvideo"}, {"rm", "video/vnd.rn-realvideo"}, {"mpg", "video/mpeg"},
                {"mpeg", "video/mpeg"}, {"m4v", "video/mp4"}, {"webm", "video/webm"}, {"ts", "video/mp2t"},
                {"apk", "application/vnd.android.package-archive"},
                {"zip", "application/zip"}, {"tar", "application/x-tar"}, {"rar", "application/x-rar-compressed"},
                {"iso", "application/x-iso9660-image"}, {"7z", "application/x-7z-compressed"},
                {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"}, {"wps", "application/vnd.ms-works"},
                {"pdf", "application/pdf"}, {"chm", "application/vnd.ms-htmlhelp"}, {"html", "text/html"},
                {"txt", "text/plain"}, {"umd", "application/octet-stream"}, {"ebk", "application/octet-stream"}
        };
        for (String[] entry : table) {
            mimeTypes.put(entry[0], entry[1]);
        }
    }

    /**
     * The category of a file name or path, from its extension.
     */
    public static int getFileType(String name) {
        if (name == null) {
            return 0;
        }
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, as in "a.b/file", so the file has no
        // extension. A name ending in a dot gives an empty extension and falls through to 0.
        if (dot == -1 || name.lastIndexOf('/') > dot) {
            return 0;
        }
        // Lower-casing with Locale.US keeps "PNG" mapping to "png" under locales with special case
        // rules.
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        if ("apk".equals(ext)) {
            return 4;
        }
        for (String zip : zipExtensions) {
            if (zip.equals(ext)) {
                return 5;
            }
        }
        for (String doc : docExtensions) {
            if (doc.equals(ext)) {
                return 6;
            }
        }
        // Only image, audio and video mime types give a category here; anything else falls through
        // to 0.
        String mime = mimeTypes.get(ext);
        if (mime != null) {
            if (mime.startsWith("image/")) {
                return 1;
            }
            if (mime.startsWith("audio/")) {
                return 2;
            }
            if (mime.startsWith("video/")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Apk, zip and document files keep their category; any other file of 50 MB or more is a big
     * file (8).
     */
    public static int getCategory(File file) {
        int type = getFileType(file.getName());
        if (type == 4 || type == 5 || type == 6) {
            return type;
        }
        // For example, a 60 MB mp4 gives 8, a 10 MB mp4 gives 3, and a 60 MB zip stays 5.
        return file.length() >= BIG_FILE_SIZE ? 8 : type;
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // For example, 5,242,880 divides twice to 5 and gives "5 MB". The loop stops at TB, so
        // larger sizes show as thousands of TB, and negative sizes stay in B.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // "#.##" rounds half-even to at most two decimals, drops trailing zeros, and uses the
        // default locale's decimal separator.
        return new DecimalFormat("#.##").format(value) + " " + units[unit];
    }

    /**
     * Sorts by file name, ignoring case.
     */
    public static void sort(List<File> files) {
        // A null list is ignored instead of throwing.
        if (files == null) {
            return;
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Only names are compared, so equal names in different folders compare equal and
                // keep their input order, since Collections.sort is stable.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }
}
