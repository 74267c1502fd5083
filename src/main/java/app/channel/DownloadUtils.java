/*
 * Static helpers for the download pipeline: chunking values for query clauses, network and storage
 * checks, retry rules, and above all choosing a local file name. generateFileName fills
 * FileNameParts from several sources in priority order: the caller's name, the Content-Disposition
 * header, the content location, the request URL, and a fixed fallback. It then adds an extension
 * from the MIME type, trims the name to a length limit, and probes for a free name by checking for
 * an existing file or ".dm" companion. The shared random seeded at class load spaces out those
 * probes.
 */
package app.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.core.AppContext;
import app.util2.AppUtils;
import common.text.TextHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {

    /** Regex used to parse content-disposition headers */
    public static final Pattern FILENAME_PATTERN = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    /**
     * Converts the collection to comma delimited strings of at most chunksize items each,
     * to be used in query clauses. String items are quoted.
     *
     * @param array the collection to convert.
     * @return the chunks, or null if the collection is empty.
     */
    public static String[] toChunkedStrings(Collection<?> array, int chunksize) {
        // Example with chunksize 2: [1, 2, 3, "a", "b"] gives "1, 2", "3, 'a'", "'b'". A full
        // chunk is stored at once without a trailing comma, and a partial chunk is stored when the
        // iterator ends. A chunksize of 0 or less puts each item in its own chunk.
        if (array.isEmpty()) {
            return null;
        }

        List<String> collect = new ArrayList<>();
        StringBuilder sb = null;
        int count = 0;
        Iterator<?> iterator = array.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (sb == null) {
                sb = new StringBuilder();
            }

            if (object instanceof String) {
                sb.append("'").append(object).append("'");
            } else {
                sb.append(object);
            }

            count++;
            if (count >= chunksize) {
                collect.add(sb.toString());
                sb = null;
                count = 0;
                continue;
            }

            if (iterator.hasNext()) {
                sb.append(", ");
            } else {
                collect.add(sb.toString());
            }
        }

        String[] array0 = new String[collect.size()];
        collect.toArray(array0);
        return array0;
    }

    /**
     * The message is kept in its own field and is not passed to Exception, so getMessage() does
     * not return it.
     */
    public static class DownloadException extends Exception {
        public int code;
        public String message;

        public DownloadException(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static String sanitizeFileName(String fileName) {
        // Each of \ / : * ? " < > | becomes an underscore, e.g. "a:b?.txt" becomes "a_b_.txt".
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Returns the url unchanged; a malformed url is ignored.
     *
     * @param urlstr the url to work on
     * @return The url
     */
    public static String validateUrl(String urlstr) {
        // AppContext.ensureInit runs only when the string parses as a URL.
        try {
            URL url = new URL(urlstr);
            url.getHost();
            AppContext.ensureInit();
        } catch (MalformedURLException e) {
        }
        return urlstr;
    }

    public static String buildUserAgent() {
        String deviceId = AppContext.deviceId;
        // Produces "id=", the device id, and a trailing space.
        return TextHelper.concat(TextHelper.newBuilder("id="), deviceId, " ");
    }

    /**
     * Returns the ConnectivityManager type constant of the active network. It returns null when
     * there is no manager or no active network.
     */
    public static Integer getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return null;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo == null)
                return null;

            return networkInfo.getType();
        } catch (Exception e) {
            // 捕获所有的已知异常和运行时未知异常
            return null;
        }
    }

    /**
     * Returns true if the path is not on external storage or external storage is mounted.
     */
    public static boolean isNotOnMountedExternal(String path) {
        // "On external storage" means the path string starts with the external storage directory
        // path.
        String topPath = Environment.getExternalStorageDirectory().toString();
        return path.indexOf(topPath) != 0
                || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isZero(int i) {
        return i == 0;
    }

    /**
     * Network and protocol failures (status 4, 5, 6) are worth another run; the others are not.
     */
    public static boolean shouldRetry(int status) {
        return status == 4 || status == 5 || status == 6;
    }

    /**
     * @param path 文件所在分区路径
     * @return long
     */
    public static long getAvailableSpace(String path) {
        // Stats the directory that holds the file, e.g. "/data/x/a.bin" uses "/data/x". A path
        // whose only slash is at index 0, or that has no slash, returns 0, as does any failure.
        int pos = path.lastIndexOf("/");
        if (pos > 0) {
            path = path.substring(0, pos);
            try {
                StatFs stat = new StatFs(path);
                try {
                    return stat.getAvailableBytes();
                } catch (Exception e) {
                    // Fallback through the older block-count API, leaving four blocks out of the
                    // total.
                    return ((long) stat.getAvailableBlocks() - 4) * stat.getBlockSize();
                }
            } catch (Exception e) {}
        }
        return 0;
    }

    /**
     * parseName fills only empty parts, so the name and the extension can come from different
     * sources. For example, fileName "report" sets the name, and a Content-Disposition of
     * attachment; filename="x.pdf" then adds only ".pdf", giving "report.pdf". The result is
     * folder, separator, base name and extension. With no folder it starts with the separator,
     * e.g. "/report.pdf".
     */
    public static String generateFileName(Context cxt, String requestUri, String fileName, String contentDisposition, String contentLocation, String contentType) throws DownloadException {
        FileNameParts parts = new FileNameParts();
        // A caller name ending in "/" supplies only the folder below and no name parts.
        if (fileName != null) {
            // Use the file name specified by the client
            if (!fileName.endsWith("/")) {
                // This file name is not a directory
                parts.parseName(fileName);
            }
        }

        if (!parts.isComplete()) {
            if (contentDisposition != null) {
                // Parse the response's content-disposition header, if any
                String filename = null;
                try {
                    Matcher m = FILENAME_PATTERN.matcher(contentDisposition);
                    if (m.find()) {
                        filename = m.group(1);
                    }
                } catch (IllegalStateException ex) {
                    // filename stays null when the header can't be parsed
                }
                if (filename != null) {
                    parts.parseName(filename);
                }
            }
        }

        if (!parts.isComplete()) {
            // Try to get a filename from the content location's path, if it contains a slash.
            if (contentLocation != null) {
                // The query string is cut off before percent-decoding.
                int d = contentLocation.indexOf('?');//代表开始出现？后的参数内容开始了
                if (d > 0) {
                    contentLocation = contentLocation.substring(0, d);
                }
                contentLocation = Uri.decode(contentLocation);
                if (contentLocation != null) {
                    // Despite the name, this is the first slash; the content location is used only
                    // if it contains any slash.
                    int lastSlash = contentLocation.indexOf('/');
                    if (lastSlash >= 0) {
                        parts.parseName(contentLocation);
                    }
                }
            }
        }

        // Try the url
        if (!parts.isComplete()) {
            // The request URL gets the same query stripping, decoding and slash check as the
            // content location.
            String url = requestUri;
            int d = url.indexOf('?');
            if (d > 0) {
                url = url.substring(0, d);
            }
            url = Uri.decode(url);
            if (url != null) {
                int lastSlash = url.indexOf('/');
                if (lastSlash >= 0) {
                    parts.parseName(url);
                }
            }
        }

        // fallback
        if (!parts.isComplete()) {
            // The fallback fills only the name; the extension still comes from the content type
            // below.
            parts.parseName("downloadfile");
        }

        parts.fileName = sanitizeFileName(parts.fileName);
        String extension = null;
        if (TextUtils.isEmpty(parts.extension)) {
            if (contentType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                if (extension != null)
                    extension = TextHelper.concat(".", extension);
            }
            if (extension == null) {
                if (contentType != null && contentType.toLowerCase().startsWith("text/")) {
                    if (contentType.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
            parts.extension = extension;
        }

        String folderName = "";
        if (fileName != null) {
            int lastSlash = fileName.lastIndexOf('/');
            // For example, "dir/a.txt" gives folder "dir"; a plain "a.txt" has none.
            if (lastSlash >= 0) {
                folderName = fileName.substring(0, lastSlash);
            }
        }

        String basename = parts.fileName;
        String extname = parts.extension;
        // limit the full path length to 255 characters
        int limitValue = (255 - folderName.length()  - 3 - extname.length() - File.separator.length());
        limitValue = limitValue - 5;
        if (basename.length() > limitValue && limitValue > 0)
            basename = basename.substring(0, limitValue - 1);
        String filename = folderName+File.separator+basename + extname;
        // A name counts as taken if the file exists or if its ".dm" companion does.
        if (AppUtils.resolveFile(filename).exists() || AppUtils.resolveFile(filename + ".dm").exists()) {
            // File name already exists, make a unique filename
            basename = TextHelper.concat(basename, "-");

            // The outer loop runs with i = 1, 10, ..., 10^8, nine values, and each tries nine
            // candidates, so 81 candidates at most. Each miss adds random.nextInt(i)+1 to the
            // counter. The first nine candidates are therefore "-1" to "-9", and later jumps grow
            // tenfold per round.
            int count = 1;
            for (int i = 1; i < 1000000000; i *= 10) {

                for (int j = 0; j < 9; j++) {
                    String sIndex = TextHelper.newBuilder(folderName).append(File.separator)
                            .append(basename).append(count).append(extname).toString();
                    File file = AppUtils.resolveFile(sIndex);
                    File metaFile = AppUtils.resolveFile(sIndex + ".dm");
                    if (!file.exists() && !metaFile.exists()) {
                        filename = folderName + File.separator + basename + count + extname;
                        // The Android package MIME type forces a trailing ".apk" unless the parsed
                        // extension is already ".apk".
                        if ("application/vnd.android.package-archive".equals(contentType)) {
                            if (!parts.extension.equals(".apk")) {
                                filename = TextHelper.concat(filename, ".apk");
                            }
                        }
                        return filename;
                    }
                    count = count + random.nextInt(i) + 1;
                }
            }
            // Code 3 is thrown when all 81 candidates are taken.
            throw new DownloadException(
                    3,
                    "failed to generate an unused filename on internal download storage");
        } else {
            filename = folderName + File.separator + basename + extname;
            if ("application/vnd.android.package-archive".equals(contentType)) {
                if (!parts.extension.equals(".apk")) {
                    filename = TextHelper.concat(filename, ".apk");
                }
            }
            return filename;
        }
    }

    /**
     * Shared across calls and seeded from uptime at class load; used only for the counter jumps in
     * generateFileName.
     */
    public static Random random = new Random(SystemClock.uptimeMillis());

    /**
     * 将filename分解为name及ext
     * 只取最后一个分隔符之后的部分；
     * 有扩展名时只设置尚未设置的fileName与extension，没有扩展名时只设置尚未设置的fileName
     */
    public static class FileNameParts {
        public String fileName;
        public String extension;

        /**
         * Example: "dir/archive.tar.gz" gives name "archive.tar" and extension ".gz". A leading
         * dot, as in ".hidden", counts as no extension, so the whole string becomes the name.
         */
        public void parseName(String filename) {
            int lastSlashIndex = filename.lastIndexOf(File.separatorChar) + 1;
            if (lastSlashIndex > 0) {
                filename = filename.substring(lastSlashIndex);
            }
            int lastDotIndex = filename.lastIndexOf('.');
            if (lastDotIndex > 0) {
                if (TextUtils.isEmpty(extension)) {
                    extension = filename.substring(lastDotIndex);
                }
                if (TextUtils.isEmpty(fileName)) {
                    fileName = filename.substring(0, lastDotIndex);
                }
            } else if (TextUtils.isEmpty(fileName)) {
                fileName = filename;
            }
        }

        /**
         * True only when both parts are non-empty; generateFileName stops consulting sources once
         * this holds.
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(fileName) &&
                    !TextUtils.isEmpty(extension);
        }
    }
}
