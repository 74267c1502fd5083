/*
 * Runs processTask with a stored result and task later on the manager's handler thread, after
 * completeTask has already deleted the task's row.
 */
package app.download;

public class RetryTaskRunnable implements Runnable
{
    public final ManagerCallbacks callbacks;
    public final int result;
    public final DownloadTask task;

    public RetryTaskRunnable(ManagerCallbacks callbacks, int result, DownloadTask task)
    {
        this.callbacks = callbacks;
        this.result = result;
        this.task = task;
    }

    @Override
    public void run()
    {
        DmDownloadManager.processTask(callbacks.manager, result, task);
    }
}
