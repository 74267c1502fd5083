/*
 * Runs TransferManager against a local JDK HttpServer with three handlers. One serves a cloud file
 * that honours Range offsets, one sends a peer folder as frames, and one fails once, then answers
 * with no uploader_version. Rows are added through download, or inserted paused into the provider
 * and resumed with dispatchEvent. awaitEnd then polls each row until its status leaves 7, 8 and 9.
 * The tests check the final status, the bytes on disk, the Range headers sent, and that partial
 * .dm files are dropped or used as the resume point.
 */
package app.download.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.AppContext;
import app.provider.BatUris;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    /**
     * The cloud file body. The encryption test replaces it with cipher text before resuming, and
     * the handler reads the field at request time, so it sends the new bytes.
     */
    byte[] body = new byte[300000];
    /**
     * The Range header of each cloud file request, in order, with null where none was sent.
     */
    List<String> ranges = new ArrayList<String>();
    HttpServer server;
    /**
     * Counts requests to /dir/old so that only the first one fails.
     */
    AtomicInteger oldSenderCalls = new AtomicInteger();
    File dir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Opening a socket on port 0 and closing it yields a port that is free at that moment; it
        // is left for the file server TransferManager starts.
        try (ServerSocket free = new ServerSocket(0)) {
            AppContext.port = free.getLocalPort(); // the file server TransferManager starts
        }
        TransferManager.init(app);
        // Clearing the singleton makes getInstance build a new engine for this test's application
        // instead of reusing an earlier test's engine.
        TransferManager.instance = null; // a fresh engine on this test's application
        // Seed 7 makes the 300000 bytes the same on every run.
        new Random(7).nextBytes(body);
        // a cloud file: 206 from the asked offset when there is a Range header
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Keeps only the digits of the header, so bytes=100000- gives offset 100000. With no
            // header, the whole body goes with 200; otherwise the rest from the offset goes with
            // 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        // a peer's folder: one frame per entry (magic, JSON length, JSON, bytes from the asked
        // offset), then the end frame
        server.createContext("/dir/pack", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frames);
            for (String json : new String[]{"{\"filename\":\"pack/a.txt\",\"filelength\":5,\"fileseq\":1,\"data\":\"{}\"}",
                    "{\"dirend\":1}"}) {
                out.writeInt(0x12345678);
                out.writeInt(json.length());
                out.writeBytes(json);
                if (json.contains("a.txt")) {
                    // With Range bytes=2- the entry sends only llo, the part of hello after the
                    // two bytes already on disk.
                    out.writeBytes("hello".substring(range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""))));
                }
            }
            // This header tells the new sender here apart from /dir/old, which sends none.
            exchange.getResponseHeaders().add("uploader_version", "2");
            // The frames are built in memory first so their total size can be sent as the
            // Content-Length.
            exchange.sendResponseHeaders(200, frames.size());
            try (OutputStream body = exchange.getResponseBody()) {
                frames.writeTo(body);
            }
        });
        // a sender that fails once, then answers as an old sender, with no uploader_version
        server.createContext("/dir/old", exchange -> {
            // A length of -1 sends no body; the first call answers 500 and every later one 200.
            exchange.sendResponseHeaders(oldSenderCalls.getAndIncrement() == 0 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/report.bin";
    }

    /** The row once it left the paused, queued and running states (waits at most 20 s). */
    DownloadInfo awaitEnd(long id) throws Exception {
        Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri, id);
        // Each of up to 200 rounds opens a fresh cursor and builds a DownloadInfo from it,
        // returning as soon as the status is not 7, 8 or 9.
        for (int i = 0; i < 200; i++) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
                c.moveToFirst();
                DownloadInfo info = new DownloadInfo(c, DownloadColumns.fromCursor(c));
                if (info.status != 7 && info.status != 8 && info.status != 9) {
                    return info;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("download did not end");
    }

    @Test
    public void downloadsAChatFileIntoItsFolderAndReportsTheFinishedRow() throws Exception {
        final long[] id = {-1};
        final List<DownloadInfo> events = new ArrayList<DownloadInfo>();
        DownloadEntry entry = new DownloadEntry();
        entry.url = url();
        entry.localPath = dir.getPath();
        entry.net = 2;
        entry.fileName = "report.bin";
        entry.totalBytes = body.length;
        // download returns before the row id is known; this callback delivers it, so the test
        // polls for it below.
        entry.callback = (rowId, uri) -> id[0] = rowId;
        TransferManager manager = TransferManager.getInstance();
        assertEquals(true, manager.download(entry));

        while (id[0] == -1) {
            Thread.sleep(20);
        }
        // a chat bubble watching the row
        manager.database.handler.obtainMessage(3, 0, (int) id[0], new TransferManager.TaskCallback() {
            @Override
            public void onEvent(long rowId, DownloadInfo info) {
                synchronized (events) {
                    events.add(info);
                }
            }
        }).sendToTarget();
        DownloadInfo row = awaitEnd(id[0]);

        // Status 0 is the finished row, which must hold all 300000 bytes after a single request
        // without Range.
        assertEquals(0, row.status);
        assertEquals(body.length, row.currentBytes);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "report.bin").toPath()));
        assertEquals(Arrays.asList((String) null), ranges);
        // Gives the last event time to reach the watcher before its status is checked.
        Thread.sleep(200);
        synchronized (events) {
            assertEquals(0, events.get(events.size() - 1).status);
        }
    }

    /** Resumes a paused row of report.bin in dir with these values and returns it once it ended. */
    DownloadInfo resume(ContentValues values) throws Exception {
        // Rows that name no url get the cloud file and report.bin in dir; the folder tests pass
        // their own.
        if (!values.containsKey("url")) {
            values.put("url", url());
            values.put("path", new File(dir, "report.bin").getPath());
        }
        // The row goes in paused, with status 7 and net 2. The TransferTask below, carrying 0 and
        // the row id, then resumes it.
        values.put("status", 7);
        values.put("net", 2);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(TransferManager.downloadUri, values);
        TransferManager.getInstance().dispatchEvent(new TransferTask(0, new int[]{(int) ContentUris.parseId(uri)}));
        return awaitEnd(ContentUris.parseId(uri));
    }

    @Test
    public void resumesAPausedDownloadFromTheBytesOnDiskWithRange() throws Exception {
        File file = new File(dir, "report.bin");
        // The partial file sits beside the target with a .dm suffix. Its 100000 bytes, matching
        // currentbytes, are the resume point.
        Files.write(new File(dir, "report.bin.dm").toPath(), Arrays.copyOf(body, 100000));
        ContentValues values = new ContentValues();
        values.put("totalbytes", body.length);
        values.put("currentbytes", 100000);
        DownloadInfo row = resume(values);

        assertEquals(0, row.status);
        // Exactly one request asked from byte 100000, yet the finished file is complete and the
        // .dm file is gone.
        assertEquals(Arrays.asList("bytes=100000-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertFalse(new File(dir, "report.bin.dm").exists());
    }

    @Test
    public void pausingTheCloudDownloadsOfADeviceDropsTheirPartialFiles() throws Exception {
        // A 100-byte partial file for a paused cloud row of peer-device.
        Files.write(new File(dir, "report.bin.dm").toPath(), Arrays.copyOf(body, 100));
        ContentValues values = new ContentValues();
        values.put("path", new File(dir, "report.bin").getPath());
        values.put("status", 7);
        values.put("cloud", 1);
        values.put("device", "peer-device");
        RuntimeEnvironment.getApplication().getContentResolver().insert(TransferManager.downloadUri, values);
        final AtomicInteger answers = new AtomicInteger();
        // A TransferTask of 7 with no ids and the device as its tag asks for that device's cloud
        // downloads; the listener counts the answers.
        TransferTask task = new TransferTask(7, null);
        task.tag = "peer-device";
        task.listener = (done, success) -> answers.incrementAndGet();
        TransferManager.getInstance().dispatchEvent(task);
        // Waits up to 20 seconds for the listener.
        for (int i = 0; i < 200 && answers.get() == 0; i++) {
            Thread.sleep(100);
        }

        // The listener must answer exactly once, and the partial file must be deleted.
        assertEquals(1, answers.get());
        assertFalse(new File(dir, "report.bin.dm").exists());
    }

    @Test
    public void downloadsAnEncryptedFileAsItsPlainText() throws Exception {
        byte[] salt = "salt-of-sixteen!".getBytes("UTF-8");
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("abcdefgh".toCharArray(), salt, 5123, 256)).getEncoded();
        byte[] plain = "a family photo that is not block aligned".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        body = cipher.doFinal(Arrays.copyOf(plain, 48)); // the server sends the padded cipher text
        ContentValues values = new ContentValues();
        // The row's total is the 40 plain bytes while the server sends 48, so the file must end at
        // 40 with the padding cut.
        values.put("totalbytes", plain.length);
        // These key halves and this salt give the same PBKDF2 key used to encrypt above, so the
        // engine can decrypt what the server sends.
        values.put("sec_key", "{\"key1\":\"abcdXXXX\",\"key2\":\"efghYYYY\",\"salt\":\""
                + Base64.encodeToString(salt, Base64.NO_WRAP) + "\"}");

        assertEquals(0, resume(values).status);
        assertArrayEquals(plain, Files.readAllBytes(new File(dir, "report.bin").toPath()));
    }

    /** Asks the engine for the peer's folder /dir/pack into dir and returns the row id. */
    long downloadFolder(DownloadEntry entry) throws Exception {
        final long[] id = {-1};
        entry.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dir/pack";
        entry.localPath = dir.getPath();
        // Marks the entry as a folder download.
        entry.subCategory = "dir";
        entry.callback = (rowId, uri) -> id[0] = rowId;
        TransferManager.getInstance().download(entry);
        while (id[0] == -1) {
            Thread.sleep(20);
        }
        return id[0];
    }

    @Test
    public void downloadsAFolderFromAnotherDevice() throws Exception {
        DownloadEntry entry = new DownloadEntry(); // net 0: a peer download, sent with the id User-Agent
        entry.fromDevId = "peer-device";

        assertEquals(0, awaitEnd(downloadFolder(entry)).status);
        // The entry pack/a.txt is written under dir with the five bytes from its frame.
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "pack/a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void resumesAFolderInsideTheEntryItStoppedInAndEndsWhenTheSenderIsOld() throws Exception {
        File pack = new File(dir, "pack");
        pack.mkdirs();
        // Two bytes of a.txt already sit on disk as a.txt.dm, matching currentbytes and
        // fileseq_currentbytes, so the resumed request should ask from byte 2.
        Files.write(new File(pack, "a.txt.dm").toPath(), "he".getBytes("UTF-8"));
        ContentValues values = new ContentValues();
        values.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/dir/pack");
        values.put("path", pack.getPath());
        values.put("isdir", 1);
        values.put("currentbytes", 2);
        values.put("fileseq_currentbytes", 2); // entry 1 stopped after 2 bytes

        assertEquals(0, resume(values).status);
        // The two bytes on disk plus the three sent make the whole file.
        assertEquals("hello", new String(Files.readAllBytes(new File(pack, "a.txt").toPath()), "UTF-8"));

        // after its retry an old sender gets its last tries, and the folder ends failed
        values = new ContentValues();
        values.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/dir/old");
        values.put("path", new File(dir, "old").getPath());
        values.put("isdir", 1);
        // /dir/old answers 500 first and then 200 without uploader_version, and the row must end
        // with status 5.
        assertEquals(5, resume(values).status);
    }

    @Test
    public void downloadsAPeersFolderAndLogsEachEntrysMd5() throws Exception {
        DownloadEntry entry = new DownloadEntry();
        entry.net = 2;
        entry.fileName = "pack";
        long id = downloadFolder(entry);

        assertEquals(0, awaitEnd(id).status);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "pack/a.txt").toPath()), "UTF-8"));
        // The log row for this download's entry with fileseq 1 is addressed by BatUris.buildId of
        // the row id and 1.
        Uri log = ContentUris.withAppendedId(BatUris.contentUri, BatUris.buildId(id, 1));
        String md5 = null;
        // Polls up to 50 rounds of 100 ms until that log row exists and has an md5.
        for (int i = 0; i < 50 && md5 == null; i++) {
            Thread.sleep(100);
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(log, null, null, null, null)) {
                md5 = c.moveToFirst() ? c.getString(c.getColumnIndex("md5")) : null;
            }
        }
        assertEquals("5d41402abc4b2a76b9719d911017c592", md5); // MD5 of "hello"
    }
}
