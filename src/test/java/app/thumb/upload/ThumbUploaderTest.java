/*
 * Runs ThumbUploader against the backend and the transfer content provider. Each upload is
 * inserted as a cloud_upload row first, and the test waits for its callback and then for its
 * worker thread. The first test uploads a file, then uploads the same bytes as a video, and
 * expects the same url back with no progress reported the second time. The second test feeds a
 * stored token answer and a reply with no url into the uploader, and expects exactly one failure
 * with codes 30 and 114.
 */
package app.thumb.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppContext;
import app.download.model.TransferManager;
import app.model.UserProfile;
import app.provider.TransferProvider;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class ThumbUploaderTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts onProgress calls across every upload in a test, so a later upload that sends nothing
     * leaves the count unchanged.
     */
    AtomicInteger progressReports = new AtomicInteger();

    /**
     * Runs one upload of file as a cloud_upload row of category and waits for its success, then for
     * the worker's end. The uploader's lock is held meanwhile, so the answer comes before the
     * worker waits for it.
     */
    ThumbUploader upload(File file, String category) throws Exception {
        // Filled by onSuccess. It stays null until the upload succeeds.
        final TransferItem[] done = {null};
        TransferItem item = new TransferItem();
        item.path = file.getPath();
        item.title = file.getName();
        item.category = category;
        // The insert returns the new row's uri, which is stored on the item before the uploader is
        // built.
        item.contentUri = app.getContentResolver().insert(TransferManager.cloudUploadUri, item.toContentValues());
        ThumbUploader uploader = new ThumbUploader(app, item, new UploadCallback() {
            @Override
            public void onProgress(TransferItem task, double progress) {
                progressReports.incrementAndGet();
            }

            @Override
            public void onSuccess(TransferItem task) {
                done[0] = task;
            }

            @Override
            public void onFailure(TransferItem task, int statusCode, String statusMsg) {
                // A failure throws from the callback instead of being recorded, so this helper
                // only serves uploads expected to succeed.
                throw new AssertionError("upload failed: " + statusCode + " " + statusMsg);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        synchronized (uploader) {
            // Polls every 20 ms for up to 20 s, idling the main looper each time. If it times out,
            // done[0] is still null and the assertion below fails.
            for (long end = System.currentTimeMillis() + 20000; done[0] == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertNotNull(done[0]);
        // Waits up to 5 s for the worker, then requires it to have ended.
        uploader.worker.join(5000);
        assertFalse(uploader.worker.isAlive());
        return uploader;
    }

    @Test
    public void aFileTheBackendHoldsIsAnsweredWithItsUrlAndEachUploaderEnds() throws Exception {
        // These are initialised before the provider is registered, and the provider before any row
        // is inserted; the access key is set before the first upload.
        AppContext.init(app);
        TransferManager.init(app);
        Robolectric.setupContentProvider(TransferProvider.class, TransferManager.authority);
        StandInBackend backend = SignedInUser.startBackend();
        UserProfile.accessKey = SignedInUser.login(backend, "+86-13800000078", "device-78").access_key;
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "not really a movie".getBytes("UTF-8"));
        String url = upload(clip, "file").task.url;
        // Takes the progress count after the first upload, so the second upload can be checked for
        // reporting nothing.
        int uploadReports = progressReports.get();

        // the same bytes again, as a video: the token answer carries the url, a thumbnail is tried
        ThumbUploader again = upload(clip, "video");
        // The second upload, made as a video, returns the same url as the first.
        assertEquals(url, again.task.url);
        assertEquals(uploadReports, progressReports.get()); // nothing was sent
        backend.stop();
    }

    /** The answers of the library and of a stored token that end an upload report once, as a failure. */
    @Test
    public void anUploadWithoutALinkOrATokenFailsOnce() throws Exception {
        // The file is empty and item has no category, so only the stored token answer decides the
        // outcome.
        File file = File.createTempFile("notes", ".txt");
        TransferItem item = new TransferItem();
        item.path = file.getPath();
        final List<Integer> failures = new ArrayList<>();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onProgress(TransferItem task, double progress) {
            }

            @Override
            public void onSuccess(TransferItem task) {
                failures.add(0);
            }

            @Override
            public void onFailure(TransferItem task, int statusCode, String statusMsg) {
                failures.add(statusCode);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
        // a stored token answer, not yet expired, that holds neither a url nor a token
        item.tokenResponse = new TokenResponse(new JSONObject().put("errorCode", 30).put("ep@", System.currentTimeMillis() + 60000));
        // Waits up to 5 s for the worker to end, after which exactly one failure with the stored
        // errorCode 30 must have been recorded.
        ThumbUploader uploader = new ThumbUploader(app, item, callback);
        uploader.worker.join(5000);
        assertEquals(Arrays.asList(30), failures);

        // the upload's reply lacks the file's url
        failures.clear();
        // The reply has status 200 but its JSON holds only the key, so the handler reports a
        // single failure with code 114.
        new UploadCompletionHandler(uploader, false, callback).complete("k", ResponseInfo.create(null, 200, "id", null, null,
                "localhost", "/", "127.0.0.1", 80, 0, 0, null, null, 0), new JSONObject().put("k", "k"));
        assertEquals(Arrays.asList(114), failures);
    }
}
