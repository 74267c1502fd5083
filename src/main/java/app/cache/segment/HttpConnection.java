/*
 * Serves one file or media item over an accepted socket as a bare HTTP/1.1 response, writing
 * status and headers by hand to output and then streaming the requested byte range. handleRequest
 * resolves path by mediaType to a filesystem path, chooses the input stream wrapper, and then runs
 * the same sequence as sendFile: sendResponseHeaders fixes rangeEnd, and copyRange streams
 * rangeEnd - rangeStart + 1 bytes. Errors along the way are turned into statusCode 404, which
 * switches the response to sendCloseHeaders. The public fields (output, path, mediaType, mimeType,
 * rangeStart, rangeEnd, stopped) are shared state that the caller must set before calling either
 * entry point.
 */
package app.cache.segment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import app.channel.BufferedSizeInputStream;
import app.channel.ChannelManager;
import app.channel.DownloadUtils;
import app.channel.RemainingFileInputStream;
import app.channel.ApkChannelManager;
import app.channel.VirtualFileUtils;
import app.download.model.ApkInfoLoader;
import app.util2.AppUtils;
import app.core.AppContext;
import app.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Objects;

public class HttpConnection {

    public Socket socket;
    public boolean closed;
    public long bytesWritten;
    public OutputStream output;
    public String path;
    /**
     * Byte offsets of the requested range; rangeEnd stays -1 until sendResponseHeaders derives it
     * from the file size.
     */
    public long rangeStart = 0;
    public long rangeEnd = -1;
    public int retryCount = 0, failureCount = 0;
    public String userAgent;
    public long bytesSent = 0;
    public int statusCode;
    public String statusText;
    public boolean chunked;
    public int contentLength;
    public String mimeType;
    public String mediaType;
    public ConnectionListener listener;
    public Context context;
    public boolean stopped;
    public int connectionType;

    public HttpConnection(Socket socket, Context context, ConnectionListener listener) {
        this.socket = socket;
        this.contentLength = -1;
        this.statusCode = 200;
        this.statusText = "OK";
        this.context = context;
        this.stopped = false;
        this.listener = listener;
        Integer type = DownloadUtils.getNetworkType(context);
        // 0 on Wi-Fi, 1 otherwise
        if (type == null || type != ConnectivityManager.TYPE_WIFI) {
            this.connectionType = 1;
        } else {
            this.connectionType = 0;
        }
    }


    /**
     * Below two failures only the status fields are changed and nothing is written; from the
     * second failure on, an error response is written at once and any write error is dropped.
     */
    public final void handleFailure() {
        if (failureCount < 2) {
            statusCode = 404;
            statusText = "Not Found";
        } else {
            if (listener != null) {
                AppContext.get();
            }
            statusCode = 404;
            statusText = "Not Found";
            bytesWritten = -1;
            try {
                sendHeaders();
            } catch (Exception ex) {
            }
        }
    }

    public final boolean copyStream(InputStream input) throws IOException {
        // 65536 << 1 gives a 131072-byte buffer.
        byte[] buffer = new byte[65536 << 1];
        int n = 0;
        boolean completed = false;

        // Returns true only when the input reaches end of stream; if stopped is set first, the
        // copy ends early and returns false after flushing what was written.
        while (!stopped) {
            n = input.read(buffer, 0, buffer.length);
            if (n < 0) {
                completed = true;
                break;
            }

            output.write(buffer, 0, n);
            bytesWritten += n;
        }

        output.flush();
        return completed;
    }

    /**
     * max is the number of bytes still owed to the client. The copy ends at end of stream (returns
     * true), when max reaches zero, or when stopped is set (both return false).
     */
    public final boolean copyRange(InputStream input, long max) throws IOException {
        byte[] buffer = new byte[65536 << 1];
        int n = buffer.length;
        boolean completed = false;

        long lastWriteTime = System.currentTimeMillis() + 1500;
        int processTimes = 0;
        while (!stopped && max > 0) {
            // the read is clamped to the remaining range
            int readSize = buffer.length;
            if (readSize > max) {
                readSize = (int) max;
            }
            n = input.read(buffer, 0, readSize);
            if (n < 0) {
                completed = true;
                break;
            }

            output.write(buffer, 0, n);
            // Because processTimes starts at 0, the 1st, 101st and 201st writes are flushed, so
            // the first chunk goes out at once without a flush on every write.
            if (processTimes % 100 == 0) {
                output.flush();
            }
            processTimes++;
            bytesWritten += n;
            // bytesWritten starts at rangeStart and so tracks the absolute file offset, while
            // bytesSent counts only the bytes sent on this connection.
            bytesSent += n;
            max -= n;

            long currentTime = System.currentTimeMillis();
            if ((bytesWritten - 0) >= 4096 || (listener != null && currentTime > lastWriteTime)) {
                lastWriteTime = currentTime + 1000;
            }
        }

        if (completed) {
            output.flush();
        }
        return completed;
    }

    public final boolean sendHeaders() {
        StringBuilder data = new StringBuilder(128);

        // Both 200 and 206 produce a plain 200 status line with no length. Any other code gets its
        // own status line and an explicit zero Content-Length. Returns false after logging if the
        // write fails.
        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
            data.append("HTTP/1.1 200 ok \r\n");
            data.append("uploader_version: 2\r\n");
            data.append("\r\n");
        } else {
            data.append("HTTP/1.1 ").append(statusCode).append(" ").append(statusText).append(" \r\n");
            data.append("uploader_version: 2\r\n");
            data.append("Content-Length: 0\r\n");
            data.append("\r\n");
        }
        try {
            output.write(data.toString().getBytes());
            output.flush();
            return true;
        } catch (IOException e) {
            Logger.info("DmHttpConnection", e.getMessage());
            return false;
        }
    }

    /**
     * Used for every non-success outcome of handleRequest and sendFile: a status line plus
     * Connection: close, with no body following.
     */
    public final void sendCloseHeaders() {
        StringBuilder data = new StringBuilder();
        data.append("HTTP/1.1 ").append(statusCode).append(" ").append(statusText).append("\r\n");
        data.append("Connection: close\r\n").append("\r\n");
        try {
            output.write(data.toString().getBytes());
            output.flush();
        } catch (IOException e) {
            Logger.info("DmHttpConnection", e.getMessage());
        }
    }

	/**
	 * When requestIsLegit is false, the response is always a 404. Any exception during resolution,
	 * such as a null path or mediaType or an unknown package name, is caught below and also
	 * becomes a 404.
	 */
	public final void handleRequest(boolean requestIsLegit) {
        BufferedSizeInputStream input = null;
        ContentResolver cr = null;
        Cursor cursor = null;
        String subString = null;
        ChannelManager.ChannelInfo info = null;
        String apkPackageName = null;
        int apkVersionCode = -1;
        long lastModified = 0;
        long fileSize = 0;

        try {
			if (listener != null && !requestIsLegit) {
				AppContext.get();
			}
			
            if (!requestIsLegit) {
                statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                statusText = "Not Found";
            } else {
                Uri uri = null;
                // For video, image and audio, a path starting with "/" is taken as a file path.
                // Otherwise it is treated as a MediaStore id appended to that type's external
                // content URI and looked up below.
                boolean isPathStartWithSlash = path.startsWith("/");
                if (mediaType.equalsIgnoreCase("video")) {
                    if (isPathStartWithSlash) {
                        subString = path;
                    } else {
                        uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
                    }

                } else if (mediaType.equalsIgnoreCase("image")) {
                    if (isPathStartWithSlash) {
                        subString = path;
                    } else {
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
                    }
                } else if (mediaType.equalsIgnoreCase("audio")) {
                    if (isPathStartWithSlash) {
                        subString = path;
                    } else {
                        uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
                    }

                } else if (mediaType.equalsIgnoreCase("app")) {
                    // Here path is a package name. The installed APK's source path is served,
                    // along with its channel info and version code.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(path, 0);
                    if (packageInfo != null) {
                        subString = packageInfo.applicationInfo.sourceDir;

                        apkPackageName = packageInfo.applicationInfo.packageName;
                        info = ChannelManager.readChannelInfo(subString, apkPackageName);
                        apkVersionCode = packageInfo.versionCode;
                    }
                } else if (mediaType.equalsIgnoreCase("contact")) {
                    String absolutePath = context.getFilesDir().getAbsolutePath();
                    // Throws if listener is null, and the cast throws if listener is not a
                    // FileHostingService; the outer catch turns either into a 404.
                    Objects.requireNonNull((FileHostingService) listener);
                    subString = absolutePath + "/contact/-1";
                } else {
                    subString = path;
                    // A plain, non-virtual .apk path gets its package name and version read from
                    // the archive, so the channel and replace-block rules below can apply to it.
                    if (!VirtualFileUtils.isVirtual(subString)
                            && subString.endsWith(".apk")) {
                        PackageInfo packageInfo = ApkInfoLoader.getArchiveInfo(context, subString);
                        if (packageInfo != null) {
                            apkPackageName = packageInfo.packageName;
                            apkVersionCode = packageInfo.versionCode;
                            info = ChannelManager.readChannelInfo(subString, apkPackageName);
                        }
                    }
                }

                if (uri != null) {
                    try {
                        cr = context.getContentResolver();
                        cursor = cr.query( uri, null, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // The first row's DATA column becomes the file path. An empty or
                            // failed query leaves subString null, which yields a 404 below.
                            subString = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DATA));
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                if (subString == null) {
                    statusCode = 404;
                    statusText = "Not Found";
                } else if (VirtualFileUtils.isVirtual(subString)) {
                    statusCode = 404;
                    statusText = "Not Found";
                } else {
                    File file = AppUtils.resolveFile(subString);
                    if (file.exists()) {
                        lastModified = file.lastModified();
                    }

                    // Stream choice: channel info wins; with no rule for the package and version
                    // the file is read plainly; otherwise replace blocks are spliced in, falling
                    // back to a plain read if they cannot be obtained.
                    if (info != null) {
                        input = new BufferedSizeInputStream(new CachedFileInputStream(subString, info));
                    } else if (!ApkChannelManager.hasRuleFor(apkPackageName, apkVersionCode)) {
                        input = new BufferedSizeInputStream(new RemainingFileInputStream(subString));
                    } else {
                        SegmentedEntry[] apkV2ReplaceBlocks = null;
                        try {
                            apkV2ReplaceBlocks = ApkChannelManager.getReplaceBlock(apkPackageName, apkVersionCode, subString);
                            Log.e("Marlow","apkV2ReplaceBlocks:"+apkV2ReplaceBlocks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (apkV2ReplaceBlocks != null){
                            input = new BufferedSizeInputStream(new SegmentedInputStream(subString,apkV2ReplaceBlocks));
                        } else {
                            input = new BufferedSizeInputStream(new RemainingFileInputStream(subString));
                        }
                    }

                    // getRemaining is read before the skip, so fileSize is the whole length while
                    // the stream is then positioned at rangeStart.
                    bytesWritten = rangeStart;
                    fileSize = input.getRemaining();
                    input.skip(rangeStart);
                }
            }
		} catch (Exception e) {
            statusCode = 404;
            statusText = "Not Found";
        } finally {
            // The inner finally usually has already closed the cursor; the isClosed check keeps it
            // from being closed twice.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        try {
            if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                // The length must be computed only after sendResponseHeaders returns, since that
                // call sets rangeEnd. Example: fileSize 1000, rangeStart 0 and status 200 give
                // rangeEnd 999, so 1000 bytes are copied.
                if (sendResponseHeaders(fileSize, lastModified)) {
                    copyRange(input, (rangeEnd - rangeStart) + 1);
                }
            } else {
                sendCloseHeaders();
            }

        } catch (Exception e) {
            Log.e("Marlow", "sendError", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

	/**
	 * Same response flow as handleRequest, but path is always a file path, read plainly without
	 * any media, package or channel lookup.
	 */
	public final void sendFile() {
        BufferedSizeInputStream input = null;
        long lastModified = 0;
        long fileSize = 0;

        try {
            // An empty path, a failed open or a failed skip each set 404, so no body is streamed
            // and a close response is sent instead.
            if (TextUtils.isEmpty(path)) {
                statusCode = 404;
                statusText = "Not Found";
            } else {
                try {
                    File file = AppUtils.resolveFile(path);
                    if (file.exists()) {
                        lastModified = file.lastModified();
                    }
                    input = new BufferedSizeInputStream(new RemainingFileInputStream(path));
                } catch (Exception e) {
                    statusCode = 404;
                    statusText = "Not Found";
                }

                if (input != null) {
                    try {
                        bytesWritten = rangeStart;
                        fileSize = input.getRemaining();
                        input.skip(rangeStart);
                    } catch (Exception e) {
                        statusCode = 404;
                        statusText = "Not Found";
                    }
                }
            }
            if (statusCode == HttpURLConnection.HTTP_OK  || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                if (sendResponseHeaders(fileSize, lastModified)) {
                    copyRange(input, (rangeEnd - rangeStart) + 1);
                }
            } else {
                sendCloseHeaders();
            }
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * With status 200, rangeEnd is forced to the last byte. Otherwise a 206 is written and an open
     * range is closed at the last byte. For example, rangeStart 200, rangeEnd -1 and fileSize 1000
     * give "bytes 200-999/1000" and a Content-Length of 800.
     */
    public final boolean sendResponseHeaders(long fileSize, long fileDate) {
        StringBuilder data = new StringBuilder(128);

        if (statusCode == HttpURLConnection.HTTP_OK) {
            data.append("HTTP/1.1 200 OK\r\n");
            data.append("Accept-Ranges: bytes\r\n");
            rangeEnd = fileSize - 1;
        } else {
            if (rangeEnd < 0) {
                rangeEnd = fileSize - 1;
            }
            data.append("HTTP/1.1 206 Partial Content\r\n");
            data.append("Content-Range: bytes ").append(rangeStart).append("-").append(rangeEnd).append("/").append(fileSize).append("\r\n");
        }

        // X-MT carries the file's last-modified time in milliseconds and is omitted when it is
        // unknown (zero).
        if (fileDate != 0) data.append("X-MT: ").append(fileDate).append("\r\n");

        // A negative fileSize leaves out Content-Length; the end of the body is then marked only
        // by the connection closing.
        if (fileSize >= 0) {
            data.append("Content-Length: ").append((rangeEnd - rangeStart) + 1).append("\r\n");
        }

        data.append("Content-Type: ").append(mimeType).append("\r\n");
        data.append("Connection: close\r\n");
        data.append("\r\n");
        try {
            output.write(data.toString().getBytes());
            output.flush();
            return true;
        } catch (IOException e) {
            Logger.info("DmHttpConnection", e.getMessage());
            return false;
        }
    }

    /**
     * The owner of a connection: the file server that accepted it.
     */
    public interface ConnectionListener {
    }

    /**
     * Exposes ByteArrayOutputStream's internal array and fill count so callers can read the
     * written bytes without toByteArray's copy; only the first getCount() bytes of getBuffer() are
     * valid.
     */
    public static class ResponseBuffer extends ByteArrayOutputStream {

        public ResponseBuffer(int length) {
            super(length);
        }

        public byte[] getBuffer() {
            return buf;
        }

        public int getCount() {
            return count;
        }

    }
}
