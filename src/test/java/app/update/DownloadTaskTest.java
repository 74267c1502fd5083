/*
 * Checks that DownloadTask resumes a half-finished update download. A local HTTP server serves a
 * 10000-byte file whose first 4000 bytes are already on disk. The whole file must end up correct
 * whether the server answers the Range request with a 206 part or with the full file and a 200.
 * The task runs as an Observable source on the io scheduler, and the test blocks until it emits a
 * value with status 2 or more.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import app.model.FileInfo;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Test
    public void aPartialDownloadResumesFromItsSizeWithARangeRequest() throws Exception {
        resume(true);
    }

    @Test
    public void aServerThatAnswersTheRangeRequestWithTheWholeFileIsWrittenFromTheStart() throws Exception {
        resume(false);
    }

    /**
     * Downloads a 10000-byte APK of which 4000 bytes are on disk, from a server that honours
     * Range or ignores it.
     */
    void resume(boolean ranges) throws Exception {
        final byte[] apk = new byte[10000];
        for (int i = 0; i < apk.length; i++) {
            // Casting i gives a repeating 0 to 255 pattern, so any misplaced offset shows up as
            // different bytes.
            apk[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
            // Every non-digit is stripped, so "bytes=4000-" gives 4000; this works only for a
            // range with a start and no end.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            // A range gets 206 with the remaining length, 10000 - 4000 = 6000 bytes; otherwise the
            // answer is 200 with all 10000 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.start();
        try {
            File file = File.createTempFile("update", ".apk");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(apk, 0, 4000);
            }
            FileInfo info = new FileInfo();
            info.url = "http://localhost:" + server.getAddress().getPort() + "/app.apk";
            info.path = file.getPath();
            // realSize matches the 4000 bytes already written to the file.
            info.realSize = 4000;
            info.fileSize = apk.length;

            // UpgradeManager runs the task the same way
            FileInfo done = Observable.create(new DownloadTask(info)).subscribeOn(Schedulers.io())
                    .filter(value -> value.status >= 2).blockingFirst();

            assertEquals(2, done.status);
            assertEquals(apk.length, done.realSize);
            // When the server ignores the range it sends all 10000 bytes from offset 0, so
            // appending them would leave 14000 bytes. Equality therefore shows that the task wrote
            // from the start.
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
