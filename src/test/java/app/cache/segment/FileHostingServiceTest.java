/*
 * Starts the file hosting service on a free local port and talks raw HTTP/1.1 to it over a socket.
 * It checks byte ranges of a shared file, the length limits of the streams that serve files, and
 * an installed app served with its channel rule written into the APK Signing Block. Responses are
 * read to the end of the connection and decoded as ISO-8859-1, so the status line, headers and
 * body can be split at the first blank line.
 */
package app.cache.segment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.channel.ApkChannelManager;
import app.channel.BufferedSizeInputStream;
import app.channel.ChannelManager;
import app.channel.RemainingFileInputStream;
import app.core.AppContext;
import transfer.signing.ApkSignatureUtils;

@RunWith(RobolectricTestRunner.class)
public class FileHostingServiceTest {

    @Before
    public void startServer() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port; the socket is closed again so the service can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            AppContext.port = free.getLocalPort();
        }
        new FileHostingService(null).startDaemon();
    }

    /** A peer's GET; the whole answer as ISO-8859-1 text. */
    static String get(String target, String headers) throws Exception {
        try (Socket peer = new Socket("localhost", AppContext.port)) {
            // The request ends with a blank line after the caller's headers, and readAllBytes
            // below returns only once the service closes the connection.
            peer.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nUser-Agent: id=peer \r\n" + headers + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // ISO-8859-1 maps each byte to one char and back, so a binary body can be rebuilt from
            // this string.
            return new String(peer.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void servesTheRequestedRangeOfAFileAndNothingBeyondIt() throws Exception {
        File file = File.createTempFile("shared", ".txt");
        Files.write(file.toPath(), "0123456789abcdef".getBytes("UTF-8"));

        // The file's full path goes in one URL-encoded segment, with its name after it.
        String response = get("/media/db/file/folder/" + URLEncoder.encode(file.getPath(), "UTF-8") + "/" + file.getName(),
                "Range: bytes=3-6\r\n");
        // Bytes 3 through 6 of the 16-byte file are 4 bytes, "3456", sent as a partial answer with
        // the file's modification time in X-MT.
        assertEquals("HTTP/1.1 206 Partial Content", response.substring(0, response.indexOf("\r\n")));
        assertEquals(true, response.contains("\r\nContent-Range: bytes 3-6/16\r\nX-MT: " + file.lastModified()
                + "\r\nContent-Length: 4\r\nContent-Type: text/plain\r\n"));
        assertEquals("3456", response.substring(response.indexOf("\r\n\r\n") + 4));

        // the same range of a plain path
        response = get(file.getPath(), "Range: bytes=3-6\r\n");
        assertEquals("3456", response.substring(response.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void theServedStreamsEndAtTheirLength() throws Exception {
        File file = File.createTempFile("shared", ".apk");
        Files.write(file.toPath(), "0123456789".getBytes("UTF-8"));
        ChannelManager.ChannelInfo info = new ChannelManager.ChannelInfo();
        info.commentOffset = 8;
        info.commentData = "ab".getBytes("UTF-8");
        CachedFileInputStream patched = new CachedFileInputStream(file.getPath(), info);
        // Skipping 20 stops at the file's 10 bytes, after which the stream is at its end.
        assertEquals(10, patched.skip(20));
        assertEquals(-1, patched.read());

        // an APK with no block to replace is served as it is
        assertEquals("0123456789", new String(new BufferedSizeInputStream(
                new SegmentedInputStream(file.getPath(), new SegmentedEntry[0])).readAllBytes(), "UTF-8"));

        // a file past 2 GiB
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            // 3L << 30 is 3 GiB, more than an int can count.
            big.setLength(3L << 30);
        }
        try {
            // available is capped at Integer.MAX_VALUE instead of wrapping to a negative number.
            assertEquals(Integer.MAX_VALUE, new RemainingFileInputStream(file.getPath()).available());
        } finally {
            file.delete();
        }
    }

    @Test
    public void servesAnInstalledAppWithItsChannelRuleInTheSigningBlock() throws Exception {
        // a zip whose APK Signing Block holds only a v2 entry
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
        }
        byte[] z = zip.toByteArray();
        // With no archive comment, the end-of-central-directory record is the last 22 bytes, and
        // its central directory offset sits 16 bytes in, at length - 6.
        int cd = ByteBuffer.wrap(z).order(ByteOrder.LITTLE_ENDIAN).getInt(z.length - 6);
        ByteBuffer apk = ByteBuffer.allocate(z.length + 48).order(ByteOrder.LITTLE_ENDIAN);
        // Inserts a 48-byte block before the central directory: size 40, one pair of length 8 (a
        // 4-byte id and a 4-byte value), size 40 again and the 16-byte magic. The 40 is 16 + 8 +
        // 16, everything after the first size field. The central directory offset in the moved
        // record, now at (z.length + 48) - 6, is raised by 48.
        apk.put(z, 0, cd).putLong(40).putLong(8).putInt(0x7109871a).putInt(7).putLong(40)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII)).put(z, cd, z.length - cd).putInt(z.length + 42, cd + 48);
        File file = File.createTempFile("shared", ".apk");
        Files.write(file.toPath(), apk.array());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.shared";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = file.getPath();
        // Registers the file as the installed APK of the package, so the service finds it through
        // the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The rule key carries version code 3, matching the installed package.
        ApkChannelManager.rules.put(ApkChannelManager.ruleKey("com.example.shared", 3), "c=shared".getBytes("UTF-8"));

        String response = get("/media/db/app/folder/com.example.shared/shared.apk", "");
        File received = File.createTempFile("received", ".apk");
        // The body is written back byte for byte, and its signing block is then searched for the
        // channel entry.
        Files.write(received.toPath(), response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("c=shared", ApkSignatureUtils.readString(received, ApkChannelManager.CHANNEL_BLOCK_ID));
    }
}
