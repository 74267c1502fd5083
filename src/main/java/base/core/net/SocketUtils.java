/*
 * Holds a single helper that turns on TCP keep-alive for a socket; it throws SocketException when
 * the option cannot be set.
 */
package base.core.net;

import java.net.Socket;

public class SocketUtils {
    /**
     * Best-effort tuning before connect: keep-alive, so an idle peer connection is noticed.
     */
    public static void prepare(Socket socket) throws java.net.SocketException {
        socket.setKeepAlive(true);
    }
}
