/*
 * The scheduler's side of a download run: BaseDownloadThread calls scheduleTask when it starts,
 * updateTask with changed row values, and completeTask with the final status and values, which are
 * null on cancel.
 */
package app.download;

import android.content.ContentValues;
import android.net.Uri;

/**
 * What a download thread reports back to the scheduler (implemented by ManagerCallbacks).
 */
public interface DownloadCallback {
    void scheduleTask(DownloadTask task);

    void completeTask(DownloadTask task, int result, ContentValues values);

    void updateTask(DownloadTask task, ContentValues values, boolean async);

    void insertValues(ContentValues values, Uri uri);

    void updateValues(ContentValues values, Uri uri);

    void checkHashCode(app.channel.FileHash hash, String device);
}
