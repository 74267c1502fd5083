/*
 * Links the stored download rows at TransferManager.downloadUri with an in-memory DownloadQueue
 * and ThumbQueue. Requests, broadcasts and thumbnail results become Message ids that
 * MessageHandler runs one at a time on the looper of the service's thread. dispatchRequest carries
 * out add, cancel, resume, delete and network requests by reading and writing rows, then hands
 * tasks to startTask, which posts any needed thumbnail work and enqueues the task. Finished tasks
 * come back through ManagerCallbacks into processTask, which removes them from the active set and
 * re-enqueues some of them by result code. The queue's activeTasks and waitingTasks lists are only
 * read here inside blocks synchronized on the list itself.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;

import app.channel.DownloadQuery;
import app.channel.DownloadUtils;
import app.channel.RemoteFile;
import app.config.Config;
import app.download.model.DownloadColumns;
import app.download.model.DownloadEntry;
import app.download.model.DownloadInfo;
import app.download.model.FileUtil;
import app.download.model.TransferManager;
import app.download.model.TransferTask;
import app.db.DownloadController;
import app.util2.AppUtils;
import app.core.AppContext;
import app.core.Logger;
import app.event.BusEvent;
import app.event.EventBus;

public class DmDownloadManager {
    public ContentResolver resolver;
    public DownloadController service;
    public Context context;
    public ConnectivityManager connectivityManager;
    /**
     * Holds the running and waiting download tasks. Its concurrency limits are set again by
     * message 102 after construction.
     */
    public DownloadQueue taskQueue;
    /**
     * Runs thumbnail loads for groups of tasks that share one thumbnail, with at most 8 running at
     * a time, as passed in the constructor.
     */
    public ThumbQueue thumbQueue;
    /**
     * Bound to the service thread's looper, so every message and posted runnable handled here runs
     * on that one thread, in queue order.
     */
    public MessageHandler handler;
    /**
     * A single ManagerCallbacks instance, shared by both queues, through which they report
     * scheduling, completion and row writes.
     */
    public DownloadCallback listener;
    public boolean started;

    /**
     * Handles what values 1 to 4, 7 and 100 to 102, and ignores any other. Cases 3, 4 and 7 all
     * read matching rows, rebuild each one as a DownloadTask and start it through request 5.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 carries the request id and obj the payload, so a request sent as
                    // message 1 runs on this thread instead of on the caller's.
                    DmDownloadManager.this.dispatchRequest(msg.arg1, msg.obj);
                    break;
                case 2: { // interrupt running tasks of the given device
                    String device = (String) msg.obj;
                    DownloadQueue queue = DmDownloadManager.this.taskQueue;
                    // The lock is the list itself, as the queue's other users are expected to use
                    // it; only the matching tasks are cancelled, and their rows are not touched
                    // here.
                    synchronized (queue.activeTasks) {
                        for (DownloadTask task : queue.activeTasks) {
                            if (task.device.equals(device))
                                task.cancel();
                        }
                    }
                    break;
                }
                case 3: {
                    // Rows for the device named by obj that match status mask 3 and network mask
                    // 1, in the order given by setOrder(1, 1).
                    DownloadQuery query = new DownloadQuery();
                    query.statusMask = 3;
                    query.deviceId = (String) msg.obj;
                    query.setOrder(1, 1);
                    query.networkMask = 1;
                    Cursor cursor = query.query(DmDownloadManager.this.resolver, null, TransferManager.downloadUri);
                    if (cursor == null)
                        break;
                    try {
                        // Column positions are resolved once per cursor and reused for every row
                        // the loop builds.
                        DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                        DownloadTask downloadTask;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            downloadTask = new DownloadTask(DmDownloadManager.this.context, cursor, downloadRow);
                            DmDownloadManager.this.dispatchRequest(5, downloadTask);
                        }
                    } finally {
                        cursor.close();
                    }
                    break;
                }
                case 4: { // storage mounted
                    DownloadQuery query = new DownloadQuery();
                    // Uses an exact status of 1, not the status mask used in cases 3 and 7.
                    query.exactStatus = true;
                    query.statusValue = 1;
                    query.setOrder(1, 1);
                    Cursor cursor = query.query(DmDownloadManager.this.resolver, null, TransferManager.downloadUri);
                    if (cursor == null)
                        break;
                    try {
                        DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                        DownloadTask downloadTask;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            downloadTask = new DownloadTask(DmDownloadManager.this.context, cursor, downloadRow);
                            DmDownloadManager.this.dispatchRequest(5, downloadTask);
                        }
                    } finally {
                        cursor.close();
                    }
                    break;
                }
                case 7: { // network available
                    NetworkInfo ni;
                    try {
                        // Both a thrown exception and a null network leave the switch without
                        // resuming anything.
                        ni = DmDownloadManager.this.connectivityManager.getActiveNetworkInfo();
                        if (ni == null)
                            break;
                    } catch (Exception ex) {
                        break;
                    }
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        AppContext.trace();
                    }
                    // Wi-Fi selects network mask 6 and any other network type selects 4, so which
                    // rows resume depends on the current network type.
                    int type = ni.getType() == ConnectivityManager.TYPE_WIFI ? 6 : 4;
                    DownloadQuery query = new DownloadQuery();
                    query.statusMask = 19;
                    query.networkMask = type;
                    query.setOrder(1, 1);
                    // The query is limited to cloud ids 0, 1 and 4, so rows with any other cloud
                    // value are not resumed by a network change.
                    query.addCloudId(0);
                    query.addCloudId(1);
                    query.addCloudId(4);
                    Cursor cursor = query.query(DmDownloadManager.this.resolver, null, TransferManager.downloadUri);
                    if (cursor == null)
                        break;
                    try {
                        DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                        DownloadTask downloadTask;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            downloadTask = new DownloadTask(DmDownloadManager.this.context, cursor, downloadRow);
                            DmDownloadManager.this.dispatchRequest(5, downloadTask);
                        }
                        // This break leaves the switch from inside the try block; the finally
                        // block still closes the cursor first.
                        break;
                    } finally {
                        cursor.close();
                    }
                }
                case 100: {
                    DownloadGroup group = (DownloadGroup) msg.obj;
                    // arg1 is the loader result. Only 0 goes on to record the thumbnail on the
                    // tasks.
                    Logger.error("DmDownloadManager", "thumb done " + group.groupKey + msg.arg1);
                    int result = msg.arg1;
                    ThumbQueue queue = DmDownloadManager.this.thumbQueue;
                    queue.running.remove(group);
                    // The slot is released before the limit is checked. For example, with
                    // maxRunning 8 and runningCount 8 the count drops to 7, the group at pending
                    // index 0 is started, and the count goes back to 8.
                    if (--queue.runningCount < queue.maxRunning && queue.pending.size() > 0) {
                        DownloadGroup next = queue.pending.remove(0);
                        queue.running.add(next);
                        queue.runningCount++;
                        new ThumbLoader(queue.context, next, queue.callback);
                    }
                    // On a nonzero result the slot is still freed, but the rows keep thumbflag 0,
                    // so a later startTask can build a new group for them.
                    if (result != 0)
                        break;
                    // Every task merged into the group gets the cache path in memory and in its
                    // row, and the service is told about each update.
                    for (DownloadTask task : group.tasks) {
                        task.thumbCache = group.subKey;
                        ContentValues values = new ContentValues();
                        values.put("thumbcache", group.subKey);
                        values.put("thumbflag", 1);
                        DmDownloadManager.this.resolver.update(task.uri, values, null, null);
                        DmDownloadManager.this.service.onTaskUpdated(task.id, values);
                    }
                    break;
                }
                case 101: {
                    DownloadGroup group = (DownloadGroup) msg.obj;
                    Logger.error("DmDownloadManager", "thumb new " + group.groupKey);
                    // A group with a null groupKey is dropped, neither started nor queued.
                    if (group.groupKey != null) {
                        ThumbQueue queue = DmDownloadManager.this.thumbQueue;
                        // indexOf matches through DownloadGroup's equals. A matching pending or
                        // running group absorbs the new tasks, skipping any it already holds, so a
                        // single load serves all of them.
                        int index = queue.pending.indexOf(group);
                        if (index >= 0) {
                            DownloadGroup existing = queue.pending.get(index);
                            for (DownloadTask task : group.tasks) {
                                if (!existing.tasks.contains(task))
                                    existing.tasks.add(task);
                            }
                            break;
                        }
                        index = queue.running.indexOf(group);
                        if (index >= 0) {
                            DownloadGroup existing = queue.running.get(index);
                            for (DownloadTask task : group.tasks) {
                                if (!existing.tasks.contains(task))
                                    existing.tasks.add(task);
                            }
                            break;
                        }
                        // A new group starts at once while fewer than maxRunning loads are active.
                        if (queue.runningCount < queue.maxRunning) {
                            queue.running.add(group);
                            queue.runningCount++;
                            new ThumbLoader(queue.context, group, queue.callback);
                            break;
                        }
                        // Otherwise the group is pushed to the front of pending. Case 100 takes
                        // index 0, so the most recently requested thumbnail is loaded first.
                        queue.pending.add(0, group);
                    }
                    break;
                }
                case 102: {
                    // Stays 1 when the directory listing fails.
                    int cpus = 1;
                    try {
                        File dir = AppUtils.resolveFile("/sys/devices/system/cpu/");
                        // A null array from listFiles throws on length, and that exception, like
                        // any other here, is swallowed, so cpus stays 1 and the smaller limit is
                        // used.
                        File[] files = dir.listFiles(new CpuCoreFilter(DmDownloadManager.this));
                        cpus = files.length;
                    } catch (Exception ex) {
                    }
                    // Four or more accepted entries give 8 concurrent tasks, and fewer give 4.
                    // Either way only 1 task runs per host, and scheduleNext lets waiting tasks
                    // fill the new limits.
                    if (cpus >= 4) {
                        DmDownloadManager.this.taskQueue.maxConcurrent = 8;
                        DmDownloadManager.this.taskQueue.maxPerHost = 1;
                        DmDownloadManager.this.taskQueue.scheduleNext();
                    } else {
                        DmDownloadManager.this.taskQueue.maxConcurrent = 4;
                        DmDownloadManager.this.taskQueue.maxPerHost = 1;
                        DmDownloadManager.this.taskQueue.scheduleNext();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A connectivity change with an active network posts case 7 after 3000 ms, and BusEvent 200 to
     * the app (the pending APK download). Case 7 reads the
     * active network again when it runs, so a network gone by then resumes nothing. A mounted
     * volume posts case 4 at once.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                try {
                    NetworkInfo ni = DmDownloadManager.this.connectivityManager.getActiveNetworkInfo();
                    if (ni != null) {
                        EventBus.instance.post(new BusEvent(200));
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = null;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        DmDownloadManager.this.handler.sendMessageDelayed(msg, 3000L);
                    }
                } catch (Exception ex) {
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                DmDownloadManager.this.sendMessage(4, 0, 0, null, false);
            }
        }
    };

    /**
     * Must be built before any request arrives, because every request and broadcast needs the
     * handler and queues set up here.
     */
    public DmDownloadManager(DownloadController service)
    {
        this.service = service;
        this.context = AppContext.context;
        this.resolver = context.getContentResolver();
        this.connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built before the queues, because each queue is given this listener.
        listener = new ManagerCallbacks(this);
        // Starts with 8 concurrent tasks and 1 per host. Message 102 may lower this to 4 once it
        // runs.
        this.taskQueue = new DownloadQueue(this.context, listener, 8, 1);
        this.taskQueue.dbHelper = service;
        this.thumbQueue = new ThumbQueue(this.context, listener, 8);
        // Ties all message handling to the service's own thread, so the thread must have a looper
        // by this point.
        this.handler = new MessageHandler(service.thread.getLooper());
        // Posted to the back of the queue, so the CPU-based limits apply only after any messages
        // already queued.
        sendMessage(102, 0, 0, null, false);
    }

    /**
     * Executes one request by id. payload is the request, whose type depends on the id:
     * DownloadEntry for 0, TransferTask for 1 to 4 and 9 to 11, DownloadTask for 5, RemoteFile for
     * 8.
     */
    public final void dispatchRequest(int msgId, Object payload) {
        switch (msgId) {
            case 0: {
                DownloadTask task = null;
                DownloadEntry entry = (DownloadEntry) payload;
                try {
                    // insertTask either reuses a row with the same url or inserts a new one. Any
                    // exception it throws is swallowed, which leads to the -1 callback below.
                    task = this.insertTask(entry);
                } catch (Exception ex) {
                }
                if (task != null) {
                    // The caller gets the id and uri before the task is started.
                    if (entry.callback != null)
                        entry.callback.onFileReady(task.id, task.uri);
                    // A status 21 row is returned to the caller but not started. insertTask leaves
                    // an existing row's status 21 unchanged.
                    if (task.status != 21)
                        startTask(task);
                } else {
                    if (entry.callback != null)
                        entry.callback.onFileReady(-1L, null);
                }
                break;
            }
            // Cancels only ids[0]. If the queue does not hold it, its stored row is set to
            // status 7 unless that status is 0. A null ids array still notifies the listener.
            case 1: {
                TransferTask transTask = (TransferTask) payload;
                if (transTask.ids == null) {
                    this.notifyCallback(transTask);
                    break;
                }
                // A non-null result means the queue held the id. In that case the stored row is
                // not written here.
                DownloadTask task = this.taskQueue.cancelById(transTask.ids[0]);
                if (task == null) {
                    Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri,
                            transTask.ids[0]);
                    task = this.queryTask(uri);
                    if (task != null) {
                        if (task.status != 0) {
                            ContentValues values = new ContentValues();
                            values.put("status", 7);
                            this.resolver.update(uri, values, null, null);
                            service.onTaskUpdated(transTask.ids[0], values);
                        }
                    }

                }
                this.notifyCallback(transTask);
                break;
            }
            // Resumes only ids[0], and only if its row exists with a status other than 0.
            case 2: {
                TransferTask transTask = (TransferTask) payload;
                if (transTask.ids == null) {
                    this.notifyCallback(transTask);
                    break;
                }
                Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri,
                        transTask.ids[0]);
                DownloadTask task = this.queryTask(uri);
                if (task != null) {
                    if (task.status != 0)
                        startTask(task);
                }
                this.notifyCallback(transTask);
                break;
            }
            // Both ids delete every listed row from the table. They differ only in what is cleaned
            // from disk for ids the queue did not hold.
            case 3:
            case 4: {
                TransferTask transTask = (TransferTask) payload;
                if (transTask.ids == null) {
                    this.notifyCallback(transTask);
                    break;
                }
                // Ids the queue did not hold go into unqueued, and their files are cleaned using the
                // stored rows. Ids the queue paused are not cleaned here.
                HashSet<Integer> unqueued = new HashSet<>();
                HashSet<Integer> toDelete = new HashSet<>();
                for (int id : transTask.ids) {
                    // Every id is paused in the queue first, whether it is later cleaned here or
                    // not.
                    DownloadTask task = this.taskQueue.pauseById(id);
                    if (task == null) {
                        unqueued.add(id);
                    }
                    if (task != null && (task.isRestricted() && task.status != 0)) {
                        AppContext.trace();
                    }
                }
                if (unqueued.size() > 0) {
                    // The id set is turned into IN lists with a limit of 100 per string, and each
                    // string becomes one query.
                    String[] strings = DownloadUtils.toChunkedStrings(unqueued, 100);
                    for (String chunk : strings) {
                        // 3 keeps finished files and only drops temp data
                        String condition = msgId == 3 ?
                                "status!=0 AND _id IN(" + chunk + ")"
                                : "_id IN(" + chunk + ")";
                        Cursor cursor = this.resolver.query(TransferManager.downloadUri,
                                null, condition, null,
                                null);
                        if (cursor != null) {
                            try {
                                DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                                DownloadTask downloadTask;
                                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                                        .moveToNext()) {
                                    downloadTask = new DownloadTask(this.context, cursor,
                                            downloadRow);
                                    // Request 3 removes only temp data and skips status 0 rows
                                    // through the condition. Request 4 removes all of the row's
                                    // files.
                                    if (msgId == 3)
                                        downloadTask.cleanupTempFile();
                                    else
                                        downloadTask.cleanupFiles();
                                    if (downloadTask.isRestricted() && downloadTask.status != 0) {
                                        AppContext.trace();
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
                // Every listed id is deleted, queued or not. Going through a set drops duplicate
                // ids before the chunked delete.
                if (transTask.ids.length > 0) {
                    toDelete.clear();
                    for (int id : transTask.ids)
                        toDelete.add(id);
                    String[] strings = DownloadUtils.toChunkedStrings(toDelete, 100);
                    for (String chunk : strings) {
                        String condition = "_id IN(" + chunk + ")";
                        this.resolver.delete(TransferManager.downloadUri, condition, null);
                    }
                }
                // The raw ids array is reported, duplicates included.
                service.notifyRemoved(transTask.ids);
                this.notifyCallback(transTask);
                break;
            }
            case 5:
                DownloadTask downloadTask = (DownloadTask) payload;
                this.startTask(downloadTask);
                break;
            case 8: {
                RemoteFile file = (RemoteFile) payload;
                DownloadTask task = null;
                // Matched by device and key. An active match is paused and keeps its temp file
                // here. A waiting match is removed from the list and its temp file is cleaned.
                synchronized (this.taskQueue.activeTasks) {
                    for (DownloadTask running : this.taskQueue.activeTasks) {
                        if (running.device.equals(file.device) && running.key.equals(file.key)) {
                            running.pause();
                            task = running;
                            break;
                        }
                    }
                }
                if (task == null) {
                    synchronized (this.taskQueue.waitingTasks) {
                        for (DownloadTask waiting : this.taskQueue.waitingTasks) {
                            if (waiting.device.equals(file.device) && waiting.key.equals(file.key)) {
                                task = waiting;
                                break;
                            }
                        }
                        if (task != null) {
                            this.taskQueue.waitingTasks.remove(task);
                            task.cleanupTempFile();
                        }
                    }
                }
                if (task == null) {
                    // Only a stored row with net 0 and a status other than 0 qualifies, and the
                    // first matching row is used.
                    Cursor cursor = this.resolver.query(TransferManager.downloadUri, null,
                            "net=? AND device=? AND _key=? AND status!=?",
                            new String[]{String.valueOf(0), file.device, file.key, String.valueOf(0)}, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                                task = new DownloadTask(this.context, cursor, downloadRow);
                            }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        Logger.error("DmDownloadManager", "query = null");
                    }
                    if (task != null)
                        task.cleanupTempFile();
                }
                // Whichever source found the task, its row is deleted by id and reported removed.
                if (task != null) {
                    Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri, task.id);
                    this.resolver.delete(uri, null, null);
                    service.notifyRemoved(new int[]{task.id});
                }
                break;
            }
            // Sets net 2 on ids[0]. With an active network the task is started, unless it is
            // already active or pending, which keeps it from being enqueued twice, or its status
            // is 0.
            case 9: {
                TransferTask transTask = (TransferTask) payload;
                // Only the first id is handled.
                int id = transTask.ids[0];
                Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri,
                        id);
                ContentValues values = new ContentValues();
                values.put("net", 2);
                this.resolver.update(uri, values, null, null);
                service.onTaskUpdated(id, values);
                // Without an active network only the net column changes, and nothing is started
                // here.
                if (this.connectivityManager.getActiveNetworkInfo() != null) {
                    boolean contained = false;
                    synchronized (this.taskQueue.activeTasks) {
                        for (DownloadTask running : this.taskQueue.activeTasks) {
                            if (running.id == id) {
                                contained = true;
                                break;
                            }
                        }
                    }
                    if (!contained) {
                        synchronized (this.taskQueue.waitingTasks) {
                            for (DownloadTask waiting : this.taskQueue.waitingTasks) {
                                if (waiting.id == id) {
                                    contained = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Reads the row again so the status check uses the value just stored.
                    if (!contained) {
                        DownloadTask task = this.queryTask(uri);
                        if (task != null && task.status != 0) {
                            startTask(task);
                        }
                    }
                }
                this.notifyCallback(transTask);
                break;
            }
            // Sets net 1 on ids[0]. On a mobile network the queue is also told, through
            // updateNet with 1.
            case 10: {
                TransferTask transTask = (TransferTask) payload;
                int taskId = transTask.ids[0];
                Uri uri = ContentUris.withAppendedId(TransferManager.downloadUri,
                        taskId);
                ContentValues values = new ContentValues();
                values.put("net", 1);
                this.resolver.update(uri, values, null, null);
                service.onTaskUpdated(taskId, values);
                // On any other network type the queue is not told; only the row and the service
                // see net 1.
                NetworkInfo ni = this.connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    this.taskQueue.updateNet(taskId, 1);
                this.notifyCallback(transTask);
                break;
            }
            // State 6 triggers onEvent(null) on the queue. State 7 pauses the cloud rows of the
            // device named by the task's tag, clears their temp data and reports them removed, but
            // leaves the rows in the table.
            case 11: {
                TransferTask transTask = (TransferTask) payload;
                if (transTask.state == 6) {
                    this.taskQueue.onEvent(null);
                } else if (transTask.state == 7) {
                    // tag must be the device id string, and only rows with cloud 1 for that device
                    // are touched.
                    Cursor cursor = resolver.query(TransferManager.downloadUri, null, "cloud=? AND device=?",
                            new String[]{String.valueOf(1), (String) transTask.tag}, null);
                    if (cursor != null) {
                        int[] array = null;
                        try {
                            DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
                            if (cursor.getCount() > 0) {
                                // The array is sized from the row count and filled in cursor order
                                // with each row's id.
                                array = new int[cursor.getCount()];
                                DownloadInfo down;
                                int i = 0;
                                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                    down = new DownloadInfo(cursor, downloadRow);
                                    array[i++] = down.id;
                                    // Each id is paused in the queue whether or not it is held
                                    // there. The return value is ignored.
                                    taskQueue.pauseById(down.id);
                                    down.cleanupTempFile();
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                        if (array != null)
                            service.notifyRemoved(array);
                    }
                }

                this.notifyCallback(transTask);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing when the request has no listener. Otherwise it always passes true with the
     * request.
     */
    public final void notifyCallback(TransferTask transTask) {
        if (transTask.listener != null) {
            transTask.listener.onStateChanged(transTask, true);
        }
    }

    /**
     * Always ends by enqueuing the task. The thumbnail step only posts work that runs alongside
     * the download.
     */
    public final void startTask(DownloadTask task) {
        // A non-empty cache path whose file already exists means the thumbnail is in place, so the
        // thumbnail step is skipped.
        if (task.thumbCache != null && task.thumbCache.length() > 0
                && AppUtils.resolveFile(task.thumbCache).exists()) {
            this.taskQueue.enqueue(task);
            return;
        }

        // A group is built only when the task is restricted or its cloud is not 1, the thumbnail
        // is not yet flagged, and both thumb and thumbCache are set.
        if ((task.isRestricted() || task.cloud != 1)
                && task.thumbFlag == 0 && task.thumb != null
                && task.thumbCache != null) {
            DownloadGroup group = new DownloadGroup();
            group.subKey = task.thumbCache;
            group.groupKey = task.thumb;
            group.net = task.net;
            File file = AppUtils.resolveFile(group.subKey);
            group.tasks.add(task);
            // An existing file is handled as message 100 with result 0, which marks the rows
            // directly. Otherwise message 101 queues a loader. Either message runs later on the
            // handler thread, after the task is enqueued.
            if (file.exists())
                postMessage(100, 0, group);
            else
                postMessage(101, 0, group);
        }

        this.taskQueue.enqueue(task);
    }

    /**
     * Builds a fresh Message instead of taking one from the pool, always sets arg2 to 0 and always
     * queues at the back.
     */
    public final void postMessage(int what, int flag, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = flag;
        msg.arg2 = 0;
        this.handler.sendMessage(msg);
    }

    /**
     * With atFront true the message runs ahead of everything already queued. Otherwise it joins
     * the back of the queue.
     */
    public final void sendMessage(int what, int flag, int arg2, Object obj,
                                  boolean atFront) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = flag;
        msg.arg2 = arg2;
        if (atFront)
            this.handler.sendMessageAtFrontOfQueue(msg);
        else
            this.handler.sendMessage(msg);
    }

    /**
     * Every result first removes the task from the active set. Only results 1, 10 and 11 can put
     * it back.
     */
    public static void processTask(DmDownloadManager manager, int result, DownloadTask task) {
        if (result != 20)
            AppContext.trace();
        switch (result) {
            case 0:
                manager.taskQueue.removeActive(task);
                break;
            case 1:
                manager.taskQueue.removeActive(task);
                // Result 1 re-enqueues only when DownloadUtils.shouldRetry accepts the task's
                // status.
                if (DownloadUtils.shouldRetry(task.status))
                    manager.taskQueue.enqueue(task);
                break;
            case 10:
            case 11:
            case 12: {
                manager.taskQueue.removeActive(task);
                // A restricted task is never re-enqueued for results 10 to 12, and neither is any
                // task when there is no active network.
                if (task.isRestricted()) {
                    AppContext.trace();
                    break;
                }
                NetworkInfo ni = manager.connectivityManager.getActiveNetworkInfo();
                if (ni == null)
                    break;
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    AppContext.trace();
                }
                // 11 only retries on wifi, 10 retries on any network
                if (result == 11) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                        manager.taskQueue.enqueue(task);
                } else if (result == 10)
                    manager.taskQueue.enqueue(task);
                break;
            }
            default:
                manager.taskQueue.removeActive(task);
                break;
        }
    }

    /**
     * Returns null when the cursor is null, has no row, or the task cannot be built from it. The
     * finally block closes the cursor in every one of these cases.
     */
    public final DownloadTask queryTask(Uri uri)
    {
        Cursor cursor = this.resolver.query(uri, null, null, null, null);

        if (cursor == null)
        {
            Logger.error("DmDownloadManager", "query = null");
            return null;
        }
        try
        {
            if (!cursor.moveToFirst())
                return null;
            DownloadColumns downloadRow = DownloadColumns.fromCursor(cursor);
            return new DownloadTask(this.context, cursor, downloadRow);
        }
        catch (Exception e)
        {
            Logger.info("DmDownloadManager", e.toString());
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Reuses the first row with the same url and a status other than 0, and otherwise inserts a
     * new row. Returns the task read back from the row, or null when no row uri results.
     */
    public final DownloadTask insertTask(DownloadEntry entry)
    {
        ContentValues values = new ContentValues();
        values.put("category", entry.category);
        values.put("url", entry.url);
        values.put("thumb", (String) null);
        values.put("totalbytes", entry.totalBytes);

        // When DownloadUtils.isZero accepts entry.net, the file name comes from the URL path
        // instead of entry.fileName.
        if (DownloadUtils.isZero(entry.net))
        {
            values.put("_key", (String) null);
            String url = entry.url;
            String fileName = "";
            try
            {
                // Example: a URL whose path is /a/b%20c.apk gives b%20c.apk after the last slash,
                // which decodes to "b c.apk". A malformed URL leaves the name empty before
                // sanitizing.
                String file = new URL(url).getFile();
                int lastIndexOf = file.lastIndexOf("/");
                fileName = URLDecoder.decode(lastIndexOf >= 0 ? file.substring(lastIndexOf + 1) : file, "UTF-8");
            }
            catch (Exception e)
            {
            }
            fileName = DownloadUtils.sanitizeFileName(fileName);
            values.put("path", entry.localPath + File.separator + fileName);
        }
        else
        {
            // Otherwise fileName, when set, ends the path; without it the path ends in the
            // separator.
            if (!TextUtils.isEmpty(entry.fileName))
            {
                String fileName = entry.fileName;
                values.put("path", entry.localPath + File.separator + fileName);
            }
            else
            {
                values.put("path", entry.localPath + File.separator);
            }
        }

        // The thumbnail cache path is derived from the url and thumbDir. Without thumbDir it is
        // empty, and startTask then finds no cache file for it.
        if (!TextUtils.isEmpty(entry.thumbDir))
            values.put("thumbcache", FileUtil.md5PathFor(entry.url, entry.thumbDir));
        else
            values.put("thumbcache", "");
        values.put("title", entry.title);
        values.put("net", entry.net);
        if (!TextUtils.isEmpty(null))
            values.put("apkinfo", (String) null);
        if (entry.fromDevId != null)
            values.put("device", entry.fromDevId);
        values.put("bat_total", 0);
        if ("dir".equals(entry.subCategory))
        {
            values.put("isdir", 1);
            values.put("fileseq_currentbytes", 0);
        }
        else
        {
            values.put("isdir", 0);
            values.put("fileseq_currentbytes", 0);

            if (entry.cloud == 1)
            {
                if (entry.deviceName != null)
                    values.put("exc_cat", entry.deviceName);
            }
        }

        // New rows start at status 8, the same status a reused row is reset to below.
        values.put("status", 8);
        // Without a session id the current time in milliseconds, as a string, serves as the log
        // key.
        if (entry.sessionId == null)
            values.put("logkey", "" + System.currentTimeMillis());
        else
            values.put("logkey", entry.sessionId);
        if (entry.apkInfo != null)
            values.put("name", entry.apkInfo);
        if (!TextUtils.isEmpty(null))
        {
            values.put("advert", (String) null);
        }
        // The cloud column is written only when nonzero, so cloud 0 leaves it to the table's
        // default.
        if (entry.cloud != 0)
            values.put("cloud", entry.cloud);

        values.put("userid", entry.userId);

        {
            values.put("rece_uid", (String) null);
            values.put("rece_zid", (String) null);
            values.put("rece_zv", Config.versionCode);

            values.put("owner_uid", (String) null);
            values.put("owner_zid", entry.userId);
            values.put("owner_zv", 0);

            values.put("crew", 0);
        }
        long taskId = -1;
        Uri uri = null;

        String[] projection = new String[]{"_id", "status"};
        // Matching is by exact url, and rows with status 0 are never reused.
        String selection = "url=? AND status!=?";
        String[] whereArgs = new String[]{values.getAsString("url"), String.valueOf(0)};

        Cursor cursor = this.resolver.query(TransferManager.downloadUri, projection, selection,
                whereArgs, null);
        try
        {
            int taskCount = 0;
            if (cursor != null)
                taskCount = cursor.getCount();
            if (taskCount > 0)
            {
                Logger.info("DmDownloadManager", "same task found");
                // When several rows match, the first one returned is used.
                cursor.moveToFirst();
                taskId = cursor.getLong(0);
                int status = cursor.getInt(1);
                uri = ContentUris.withAppendedId(TransferManager.downloadUri, taskId);
                // Rows at status 8, 9 or 21 are left as they are. Any other status is reset to 8
                // with the entry's net. No other column from the entry is written to a reused row.
                if (status != 8 && status != 9 && status != 21)
                {
                    ContentValues update = new ContentValues();
                    update.put("status", 8);
                    if (values.containsKey("net"))
                        update.put("net", values.getAsInteger("net"));
                    this.resolver.update(uri, update, null, null);
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        if (taskId == -1)
        {
            Logger.info("DmDownloadManager", "same task not found");
            if (entry.net == 0
                    && (!values.containsKey("name") || TextUtils.isEmpty(values
                    .getAsString("name"))))
            {
                AppContext.trace();
            }

            // A null uri from insert makes this method return null.
            uri = this.resolver.insert(TransferManager.downloadUri, values);
        }

        if (uri != null)
        {

            DownloadTask downloadTask = queryTask(uri);
            // Only a newly inserted row is handed to the service: directly when already on the
            // service thread, otherwise as service message 6.
            if (taskId == -1)
            {
                if (this.service.isServiceThread())
                    this.service.handleTask(downloadTask);
                else
                    this.service.handler.sendMessage(this.service.handler.obtainMessage(6, downloadTask));
            }
            Logger.info("DmDownloadManager", "task insert success");
            // Can still return null if reading the row back fails.
            return downloadTask;
        }
        Logger.info("DmDownloadManager", "task insert failed");
        return null;
    }
}
