/*
 * Wraps either an HttpURLConnection or a raw socket whose headers HttpClient has parsed, giving
 * one way to read the status, the headers and the body. For a socket, the body stream stops after
 * contentLength bytes, or runs to the socket's end when the length is unknown.
 */
package app.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;

public class HttpResponse {
    public int statusCode;
    public long contentLength = -1L;
    public HttpURLConnection connection;
    public Socket socket;
    /**
     * Only the socket constructor creates this header store; connection-backed responses read
     * their headers from the connection instead.
     */
    public HttpRequest headers;

    public HttpResponse(Socket sock) {
        this.socket = sock;
        this.headers = new HttpRequest();
    }

    /**
     * getResponseCode blocks until the status line arrives and may throw IOException.
     */
    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = connection.getResponseCode();
    }

    /**
     * Only a socket is closed; a connection-backed response is left open.
     */
    public void close() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
        }
    }

    public InputStream openStream() throws IllegalStateException, IOException {
        if (this.connection != null) {
            return this.connection.getInputStream();
        } else {
            // A contentLength of -1 makes the wrapper pass reads straight through.
            return new LengthLimitedStream(this.socket.getInputStream(), this.contentLength);
        }
    }

    public String getHeader(String key) {
        if (this.connection != null) {
            return this.connection.getHeaderField(key);
        }
        return headers.getHeader(key);
    }


    /**
     * @desc 添加大小控制
     */
    public class LengthLimitedStream extends FilterInputStream {

        public long limit;
        public long bytesRead;

        public LengthLimitedStream(InputStream in, long limit) {
            super(in);
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            // A single byte goes through the array read, so it obeys the same limit.
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        /**
         * Every read ends up here. Example: with limit 100, 90 already read and a 64-byte read,
         * only 10 bytes are requested. End of stream before the limit throws instead of returning
         * -1.
         */
        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (this.limit < 0) {
                return in.read(buffer, offset, count);
            } else if (this.bytesRead >= this.limit) {
                return -1;
            } else {
                int size = count;
                if (this.bytesRead + size > this.limit) {
                    // The cast cannot overflow, because the reduced size is below count, which is
                    // an int.
                    size = (int) (this.limit - this.bytesRead);
                }
                int n = in.read(buffer, offset, size);
                if (n < 0) {
                    throw new IOException("invalid -1, data loss");
                }
                this.bytesRead += n;
                return n;
            }
        }
    }
}
