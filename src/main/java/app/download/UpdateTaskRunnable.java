/*
 * Writes values to the task's row on the manager's handler thread, passing the notify flag that
 * updateTask received as async through to applyUpdate.
 */
package app.download;

import android.content.ContentValues;

public class UpdateTaskRunnable implements Runnable
{
    public final ManagerCallbacks callbacks;
    public final ContentValues values;
    public final DownloadTask task;
    public final boolean notify;

    public UpdateTaskRunnable(ManagerCallbacks callbacks, ContentValues values, DownloadTask task, boolean notify)
    {
        this.callbacks = callbacks;
        this.values = values;
        this.task = task;
        this.notify = notify;
    }

    @Override
    public void run()
    {
        callbacks.manager.service.applyUpdate(values, task.uri, notify);
    }
}
