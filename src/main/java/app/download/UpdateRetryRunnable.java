/*
 * Writes a finished task's values without notify and then runs processTask on the manager's
 * handler, so the row is updated before the task can be re-enqueued.
 */
package app.download;

import android.content.ContentValues;

public class UpdateRetryRunnable implements Runnable
{
    public final ManagerCallbacks callbacks;
    public final ContentValues values;
    public final DownloadTask task;
    public final int result;

    public UpdateRetryRunnable(ManagerCallbacks callbacks, ContentValues values, DownloadTask task, int result)
    {
        this.callbacks = callbacks;
        this.values = values;
        this.task = task;
        this.result = result;
    }

    @Override
    public void run()
    {
        callbacks.manager.service.applyUpdate(values, task.uri, false);
        DmDownloadManager.processTask(callbacks.manager, result, task);
    }
}
