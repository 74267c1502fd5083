/*
 * Runs a small HTTP server for the app's files. startDaemon binds the socket and starts one accept
 * loop. run hands every accepted socket to its own thread, and serve parses the request with
 * readRequest into a fresh HttpConnection. It then either streams a plain path or lets
 * handleRequest deal with media targets and unrecognised peers. The socket is always closed when
 * serve ends, and a failing accept stops the loop for good.
 */
package app.cache.segment;

import android.net.Uri;

import app.core.AppContext;
import app.core.Logger;
import app.db.DownloadController;
import app.util.CategoryUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * The local HTTP file server. It listens on this machine at AppContext.port (9876 when that is 0,
 * the port FileUtil.buildHttpUri names) and answers each connection on its own thread through an
 * HttpConnection. Request targets are either
 * /media/db/TYPE/folder/URL-ENCODED-PATH/NAME (TYPE video, image or audio with a media id or a
 * path, app with a package name, contact, or file with a path; see HttpConnection.handleRequest)
 * or a plain file path (HttpConnection.sendFile). Only peers naming themselves in the User-Agent
 * ("id=DEVICE ", DownloadUtils.buildUserAgent) are served; others get 404.
 */
public class FileHostingService implements HttpConnection.ConnectionListener, Runnable {
    public static final String TAG = "FileHostingService";

    public DownloadController controller;
    public ServerSocket serverSocket;
    public Thread acceptThread;

    public FileHostingService(DownloadController controller) {
        this.controller = controller;
    }

    /**
     * Opens the server socket and starts the accept thread, once.
     */
    public synchronized void startDaemon() {
        // Prevents a second accept loop; acceptThread stays null when binding fails, so a later
        // call tries again.
        if (acceptThread != null) {
            return;
        }
        int port = AppContext.port != 0 ? AppContext.port : 9876;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Logger.error(TAG, "cannot listen on " + port, e);
            return;
        }
        acceptThread = new Thread(this, "file_server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    @Override
    public void run() {
        // Connections are not limited: each accepted socket gets a new thread, and an accept
        // failure, including the one after the server socket is closed, ends the loop.
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Logger.error(TAG, "accept", e);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "file_server_connection").start();
        }
    }

    public void serve(Socket socket) {
        try {
            HttpConnection connection = new HttpConnection(socket, AppContext.context, this);
            connection.output = new BufferedOutputStream(socket.getOutputStream());
            // ISO-8859-1 maps each byte to one char, so any header bytes decode without error; a
            // request with no request line gets no response and is just closed.
            if (readRequest(connection, new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")))) {
                boolean legit = connection.userAgent != null && connection.userAgent.startsWith("id=");
                // Plain paths are streamed only to peers whose User-Agent starts with id=; media
                // targets and all other peers go to handleRequest, which receives that verdict.
                if (connection.mediaType == null && legit) {
                    connection.sendFile();
                } else {
                    connection.handleRequest(legit);
                }
                // Flushes the buffered response before the finally block closes the socket;
                // without it the tail of the body would be lost.
                connection.output.flush();
            }
        } catch (IOException e) {
            Logger.info(TAG, "connection: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the request line and headers into the connection: path, mediaType (null for a plain
     * path), mimeType (from the name's extension), userAgent and, for "Range: bytes=A-" or
     * "bytes=A-B", rangeStart/rangeEnd with status 206. False when there is no request line.
     */
    public static boolean readRequest(HttpConnection connection, BufferedReader reader) throws IOException {
        String line = reader.readLine();
        String[] request = line == null ? null : line.split(" ");
        if (request == null || request.length < 2) {
            return false;
        }
        String target = request[1];
        int query = target.indexOf('?');
        if (query >= 0) {
            target = target.substring(0, query);
        }
        // A media target splits as "", media, db, TYPE, folder, PATH, NAME, so parts[3] is the
        // type and parts[5] the encoded path; with no NAME the decoded path supplies the
        // extension.
        String[] parts = target.split("/");
        String name;
        if (parts.length >= 6 && "media".equals(parts[1])) {
            connection.mediaType = parts[3];
            connection.path = URLDecoder.decode(parts[5], "UTF-8");
            name = parts.length > 6 ? URLDecoder.decode(parts[6], "UTF-8") : connection.path;
        } else {
            connection.path = Uri.decode(target);
            name = connection.path;
        }
        int dot = name.lastIndexOf('.');
        // Extension lookup ignores case: a.MP4 looks up mp4; no dot or an unknown extension falls
        // back to application/octet-stream.
        String mimeType = dot < 0 ? null : CategoryUtil.mimeTypes.get(name.substring(dot + 1).toLowerCase(Locale.US));
        connection.mimeType = mimeType != null ? mimeType : "application/octet-stream";

        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String header = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if ("User-Agent".equalsIgnoreCase(header)) {
                connection.userAgent = value;
            } else if ("Range".equalsIgnoreCase(header) && value.startsWith("bytes=")) {
                // The -1 limit keeps a trailing empty part, so bytes=100- gives [100, ""] and an
                // open end of -1, while bytes=100-199 gives an end of 199.
                String[] range = value.substring(6).split("-", -1);
                try {
                    long start = Long.parseLong(range[0].trim());
                    connection.rangeEnd = range[1].trim().isEmpty() ? -1 : Long.parseLong(range[1].trim());
                    // Nothing is assigned until both numbers parse, so a range such as bytes=-500
                    // leaves the whole-file defaults untouched.
                    connection.rangeStart = start;
                    connection.statusCode = 206;
                    connection.statusText = "Partial Content";
                } catch (RuntimeException ignored) {
                    // not a single "A-" or "A-B" range: the whole file is sent
                }
            }
        }
        return true;
    }
}
