/*
 * Starts a JDK HttpServer on a free local port that records each request target and answers five
 * bytes with a Content-Length. It checks that HttpClient sends the path and query unchanged and
 * that a URL without a path goes out as /. It also checks that the response stream ends after the
 * declared length.
 */
package app.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the client needs no app start
public class HttpClientTest {

    @Test
    public void aPeerRequestSendsItsQueryAndItsBodyEndsAtTheContentLengthOfAKeptOpenConnection() throws Exception {
        final List<String> targets = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            targets.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("hello".getBytes("UTF-8"));
            }
        });
        server.start();
        try {
            HttpRequest request = new HttpRequest();
            request.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/a.txt?v=2";
            HttpResponse response = new HttpClient(true, 10000, 10000).execute(request);
            // read through a buffered wrapper, which asks for a whole buffer at a time
            assertEquals("hello", new String(new BufferedInputStream(response.openStream()).readAllBytes(), "UTF-8"));
            response.close();

            request.url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Only the request target matters here, so the response is closed unread.
            new HttpClient(true, 10000, 10000).execute(request).close();
            assertEquals(Arrays.asList("/files/a.txt?v=2", "/"), targets);
        } finally {
            // stop(0) shuts the server down with no grace delay, even when an assertion failed.
            server.stop(0);
        }
    }
}
