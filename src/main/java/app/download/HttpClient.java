/*
 * Sends a GET for an HttpRequest and returns an HttpResponse ready for its body to be read. With
 * HttpURLConnection the platform handles the exchange. In raw mode it opens a socket and writes
 * the request line and headers itself, then reads the status and headers byte by byte up to the
 * blank line. The body stays unread on the socket for HttpResponse.openStream.
 */
package app.download;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import base.core.net.SocketUtils;

/**
 * rawSocket true selects the hand-written HTTP/1.1 GET over a raw socket. false uses
 * HttpURLConnection.
 */
public class HttpClient {
    public HttpURLConnection connection;
    public boolean rawSocket;

    /**
     * size and unused are not stored; only rawSocket affects behavior.
     */
    public HttpClient(boolean rawSocket, int size, int unused) {
        this.rawSocket = rawSocket;
    }

    /**
     * Adds nothing to DataInputStream, so reads go straight to the socket stream with no
     * read-ahead.
     */
    public class DataStream extends DataInputStream {
        public DataStream(InputStream is) {
            super(is);
        }
    }

    public HttpResponse execute(HttpRequest request) throws IOException, URISyntaxException {
        URL url = new URL(request.url);
        if (!rawSocket) {
            // Connect and read timeouts are 10 seconds and headers are copied in list order.
            // connect, together with the status read in the HttpResponse constructor, blocks until
            // the response headers arrive.
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            Iterator<HttpRequest.Header> iter = request.headers.iterator();

            while (iter.hasNext()) {
                HttpRequest.Header header = iter.next();
                connection.setRequestProperty(header.name, header.value);
            }

            connection.connect();
            return new HttpResponse(connection);
        } else {
            String host = url.getHost();
            int port = url.getPort();
            // A URL without a port uses 80.
            if (port == -1) {
                port = 80;
            }
            Socket socket = new Socket();
            // Socket tuning is best-effort: any failure is ignored and the connect still goes
            // ahead. The receive buffer is raised to 2 MiB only when it is smaller.
            try {
                SocketUtils.prepare(socket);
                socket.setSoTimeout(10 * 1000);
                socket.setTcpNoDelay(true);
                if (socket.getReceiveBufferSize() < 2 * 1024 * 1024) {
                    socket.setReceiveBufferSize(2 * 1024 * 1024);
                }
            } catch (Exception ex) {
            }

            socket.connect(new InetSocketAddress(host, port), 10 * 1000);
            // 发起请求
            OutputStream os = socket.getOutputStream();
            StringBuffer sb = new StringBuffer(256);
            // The request target is the URI's raw path and query, sent still percent-encoded; an
            // empty path is "/".
            URI target = url.toURI();
            sb.append("GET").append(" ").append(target.getRawPath().isEmpty() ? "/" : target.getRawPath())
                    .append(target.getRawQuery() == null ? "" : "?" + target.getRawQuery()).append(" ")
                    .append("HTTP/1.1").append("\r\n");
            Iterator<HttpRequest.Header> iter = request.headers.iterator();
            while (iter.hasNext()) {
                HttpRequest.Header header = iter.next();
                sb.append(header.name).append(": ").append(header.value).append("\r\n");
            }
            // A Host header is added only when the request lacks one, with the port only when the
            // URL names it, as host:8080, and plain host otherwise.
            if (request.getHeader("Host") == null) {
                sb.append("Host").append(": ").append(url.getHost());
                if (url.getPort() != -1) {
                    sb.append(":").append(url.getPort());
                }
                sb.append("\r\n");
            }
            // Keep-Alive is the default Connection value unless the request sets one.
            if (request.getHeader("Connection") == null) {
                sb.append("Connection").append(": ").append("Keep-Alive").append("\r\n");
            }
            sb.append("\r\n");
            os.write(sb.toString().getBytes());
            os.flush();

            // 读取响应头
            HttpResponse response = new HttpResponse(socket);
            // Reading one byte at a time through an unbuffered wrapper stops exactly after the
            // blank line, so no body bytes are consumed here.
            DataInputStream is = new DataStream(socket.getInputStream());
            while (true) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                boolean needBreak = false;
                int ch;
                // Bytes gather until '\n', with '\r' dropped, so each line is decoded without its
                // terminator.
                while ((ch = is.read()) >= 0) {
                    if (ch == '\n') {
                        String line = new String(baos.toByteArray(), "UTF-8");
                        if (line.length() == 0) {
                            return response;
                        } else if (line.startsWith("HTTP/")) {
                            try {
                                // The text between the first and second space is parsed, so
                                // "HTTP/1.1 206 Partial Content" gives 206. A status line with no
                                // second space throws, the exception is swallowed and statusCode
                                // stays 0.
                                int i = line.indexOf(" ");
                                response.statusCode = Integer.valueOf(line.substring(i + 1, line
                                        .indexOf(" ", i + 1)));
                            } catch (Exception e) {
                            }

                        } else {
                            // Only lines that split into exactly two parts on ": " are kept, so a
                            // value that contains ": " is dropped. Content-Length is matched
                            // without regard to case.
                            String[] parts = line.split(": ");
                            if (parts.length == 2) {
                                String key = parts[0];
                                String value = parts[1];
                                if ("Content-Length".equalsIgnoreCase(key)) {
                                    try {
                                        response.contentLength = Long.valueOf(value);
                                    } catch (Exception e) {
                                    }
                                }
                                response.headers.setHeader(key, value);
                            }
                        }
                        needBreak = true;
                        break;
                    }
                    if (ch != '\r') {
                        baos.write(ch);
                    }
                }
                // End of stream before the blank line throws; otherwise the outer loop starts a
                // fresh buffer for the next line.
                if (ch < 0) {
                    throw new IOException("Data truncated");
                } else if (needBreak) {
                    continue;
                }
            }
        }
    }
}
