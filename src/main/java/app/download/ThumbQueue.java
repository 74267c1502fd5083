/*
 * Holds the state for thumbnail downloads: groups waiting in pending, groups in progress in
 * running, plus runningCount and maxRunning, which is set from maxTasks. Both lists are
 * synchronized wrappers, so single calls are locked, but iterating over them needs a lock on the
 * list itself.
 */
package app.download;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThumbQueue {
    public DownloadCallback callback;
    public List<DownloadGroup> pending;
    public List<DownloadGroup> running;
    public int runningCount;
    public int maxRunning;
    public Context context;

    public ThumbQueue(Context context, DownloadCallback listener, int maxTasks) {
        this.callback = listener;
        pending = Collections.synchronizedList(new LinkedList<>());
        running = Collections.synchronizedList(new LinkedList<>());
        runningCount = 0;
        this.maxRunning = maxTasks;
        this.context = context;
    }
}
