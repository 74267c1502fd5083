package app.download.manager;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.storage.MessageDao;
import app.core.AppContext;
import app.download.model.TransferManager;
import app.download.model.TransferTask;
import app.model.UserProfile;
import app.provider.TransferProvider;
import app.thumb.upload.TransferItem;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    Application app;

    @Before
    public void startTransfers() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        TransferManager.init(app);
        // Registers TransferProvider under TransferManager.authority, so resolver calls on the
        // transfer URIs reach it.
        Robolectric.setupContentProvider(TransferProvider.class, TransferManager.authority);
    }

    @Test
    public void aQueuedChatFileIsUploadedWithABackendTokenAndItsMessageGetsTheUrl() throws Exception {
        StandInBackend backend = SignedInUser.startBackend();
        // The access key from this login is the backend token the upload is expected to use.
        UserProfile.accessKey = SignedInUser.login(backend, "+86-13800000077", "device-77").access_key;
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "chat file body".getBytes("UTF-8"));
        Message2 message = Message2.create(ContentType.FILE);
        // The message is stored under g1 before the upload; fileSeq ties the transfer item to it
        // by its uid.
        MessageDao.saveItem("g1", message);
        TransferItem item = new TransferItem();
        item.path = file.getPath();
        item.title = file.getName();
        item.category = "file";
        item.userId = "g1";
        item.fileSeq = message.uid;

        UploadManager.getInstance(app).sendMessage(1, 0, 0, item, false);
        String url = null;
        // Polls for up to 20 seconds until the message has a z_msg_url, idling the main looper
        // each round so callbacks posted there run.
        for (long end = System.currentTimeMillis() + 20000; url == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            url = MessageDao.getItem("g1", message.uid).getString("z_msg_url", null);
        }
        // Fetching that URL from the backend must return the file's own bytes.
        assertEquals("chat file body", new String(new URL(url).openStream().readAllBytes(), "UTF-8"));
        backend.stop();
    }

    @Test
    public void pausingAWaitingUploadTellsTheRowsWatchersItIsPaused() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // queues nothing at start
        // Clears the singleton so getInstance builds a manager on this test's application, which
        // has no network.
        UploadManager.instance = null;
        UploadManager manager = UploadManager.getInstance(app);
        ContentValues values = new ContentValues();
        values.put("status", 8);
        // Inserts an upload row with status 8 and keeps its id for the queued item and the
        // watcher.
        long id = ContentUris.parseId(app.getContentResolver().insert(TransferManager.cloudUploadUri, values));
        TransferItem item = new TransferItem();
        item.rowId = id;
        // The item goes straight into the waiting queue, as if it had been queued while offline.
        manager.queue.waiting.add(item);
        final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
        // Message 3 carries the row id in arg2 and a callback. The dispatcher reports the row's
        // status to that callback now and again after later changes.
        manager.rowObserver.dispatcher.sendMessageDelayed(manager.rowObserver.dispatcher.obtainMessage(3, 0, (int) id,
                new UploadRowObserver.UploadCallback() {
                    @Override
                    public void onResult(long rowId, TransferItem task) {
                        statuses.add(task.status);
                    }
                }), 0);
        await(() -> !statuses.isEmpty()); // the row is read before it is paused

        // A TransferTask naming the row, passed through sendMessage, pauses the waiting upload.
        manager.sendMessage(1, 1, 0, new TransferTask(1, new int[]{(int) id}), false);
        // Waits up to 20 seconds for the second report.
        for (int i = 0; i < 200 && statuses.size() < 2; i++) {
            Thread.sleep(100);
        }
        // 8 is the status first read from the row, 7 the one reported after the pause.
        assertEquals(Arrays.asList(8, 7), statuses);
        UploadManager.instance = null; // not left to another test's application
    }
}
