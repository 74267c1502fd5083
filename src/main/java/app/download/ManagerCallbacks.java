/*
 * Implements DownloadCallback for the queues by sending each event either to the service or to the
 * manager's handler. Scheduling and completion go to the service directly when already on its
 * thread, and otherwise as service messages 10 and 11. Row writes and result handling are posted
 * as runnables to run later on the manager's handler.
 */
package app.download;

import android.content.ContentValues;
import android.net.Uri;

public class ManagerCallbacks implements DownloadCallback
{
    public final DmDownloadManager manager;

    public ManagerCallbacks(DmDownloadManager downloadManager)
    {
        this.manager = downloadManager;
    }

    @Override
    public void scheduleTask(DownloadTask task)
    {
        if (manager.service.isServiceThread())
            manager.service.scheduleTask(task);
        else
            manager.service.handler.sendMessage(manager.service.handler.obtainMessage(10, task));
    }

    @Override
    public void completeTask(final DownloadTask task, final int result, final ContentValues values)
    {
        if (manager.service.isServiceThread())
            manager.service.finishTask(task);
        else
            manager.service.handler.sendMessage(manager.service.handler.obtainMessage(11, task));
        // Null values means the row is removed: it is deleted, reported removed and its files
        // cleaned before processTask runs with the result.
        if (values == null)
        {
            manager.context.getContentResolver().delete(task.uri, null, null);
            manager.service.notifyRemoved(new int[]{task.id});
            task.cleanupFiles();
            manager.handler.post(new RetryTaskRunnable(this, result, task));
        }
        else
        {
            // Otherwise one runnable writes the values first and then processes the result.
            manager.handler.post(new UpdateRetryRunnable(this, values, task, result));
        }
    }

    @Override
    public void updateTask(DownloadTask task, ContentValues values, boolean async)
    {
        // async is passed on as the notify flag of applyUpdate.
        manager.handler.post(new UpdateTaskRunnable(this, values, task, async));
    }

    @Override
    public void insertValues(ContentValues values, Uri uri)
    {
        manager.handler.post(new DbInsertTask(this, values, uri));
    }

    @Override
    public void updateValues(ContentValues values, Uri uri)
    {
        manager.handler.post(new DbWriteTask(this, values, uri));
    }

    @Override
    public void checkHashCode(app.channel.FileHash hash, String device)
    {
        manager.handler.post(new LogTask(this, hash, device));
    }
}
