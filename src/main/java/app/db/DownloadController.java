/*
 * Two threads do the work. The transfer_service handler thread takes message codes 3 and 4 to add
 * or drop a row's callback, and 6, 10 and 11 to store a fresh DownloadTask and notify; register
 * and persist run there through those messages. The worker runs run() while running is true,
 * taking the WriteRecords that writeRecord queued from any thread and applying them to the content
 * provider in queue order. applyUpdate writes on the caller's thread instead, and can update the
 * kept task without notifying.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.LinkedList;

import app.core.AppContext;
import app.download.DownloadTask;
import app.download.model.DownloadColumns;
import app.download.model.DownloadInfo;
import app.download.model.TransferManager;

/**
 * The download side's service: keeps one TaskHolder per watched or queued download row, keyed by
 * row id, and tells the row's TaskCallbacks of every change (null once the row is removed). Its
 * handler runs on thread, which DmDownloadManager shares, so the holders are only touched there.
 * The worker ("transfer_db_update") writes the records queued by writeRecord.
 */
public class DownloadController implements Runnable {
    public HandlerThread thread;
    public Handler handler;
    public ContentResolver resolver;
    public boolean running;
    public Thread worker;
    public LinkedList<WriteRecord> pendingWrites = new LinkedList<WriteRecord>();
    public SparseArray<TaskHolder> tasks = new SparseArray<TaskHolder>();

    public static class TaskHolder {
        /**
         * The newest task object or row snapshot for the row; callbacks receive this object
         * itself.
         */
        public DownloadInfo task;
        /**
         * Each callback appears at most once, since register skips one that is already present.
         */
        public LinkedList<TransferManager.TaskCallback> listeners = new LinkedList<TransferManager.TaskCallback>();
    }

    public class WriteRecord {
        public ContentValues values;
        public Uri uri;
        public boolean isInsert;
    }

    public DownloadController() {
        this.resolver = AppContext.context.getContentResolver();
        this.thread = new HandlerThread("transfer_service");
        // The thread is started before its looper is read, since getLooper waits for a started
        // thread to set one up.
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // For both 3 and 4, arg2 carries the row id and obj carries the callback.
                    case 3: // register a callback for row arg2
                        register(msg.arg2, (TransferManager.TaskCallback) msg.obj);
                        break;
                    case 4: { // unregister it
                        TaskHolder holder = tasks.get(msg.arg2);
                        if (holder != null) {
                            holder.listeners.remove(msg.obj);
                            // When the last callback leaves, the holder and its kept task are
                            // dropped, so a later register reads the row from the provider again.
                            if (holder.listeners.isEmpty()) {
                                tasks.remove(msg.arg2);
                            }
                        }
                        break;
                    }
                    case 6:
                        handleTask((DownloadTask) msg.obj);
                        break;
                    case 10:
                        scheduleTask((DownloadTask) msg.obj);
                        break;
                    case 11:
                        finishTask((DownloadTask) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public boolean isServiceThread() {
        return Looper.myLooper() == this.thread.getLooper();
    }

    /**
     * A new callback hears the row's current state at once: the kept task, or the row read from
     * the provider, or null when there is no such row.
     */
    public void register(int id, TransferManager.TaskCallback callback) {
        TaskHolder holder = tasks.get(id);
        // Only a row with no holder costs a provider query; a kept row answers from memory.
        if (holder == null) {
            DownloadInfo info = null;
            Cursor cursor = resolver.query(ContentUris.withAppendedId(TransferManager.downloadUri, id), null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        info = new DownloadInfo(cursor, DownloadColumns.fromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
            // A missing row gets one null event and no holder, so the callback is not kept and
            // hears nothing more for this id.
            if (info == null) {
                callback.onEvent(id, null);
                return;
            }
            holder = new TaskHolder();
            holder.task = info;
            tasks.put(id, holder);
        }
        // Registering the same callback twice neither adds it again nor repeats the current state.
        if (!holder.listeners.contains(callback)) {
            holder.listeners.add(callback);
            callback.onEvent(id, holder.task);
        }
    }

    /** A row was added. */
    public void handleTask(DownloadTask task) {
        persist(task);
    }

    /** A run of the task started. */
    public void scheduleTask(DownloadTask task) {
        persist(task);
    }

    /**
     * A run ended; the task already carries its final status (the row is written after, without
     * notifying), so the callbacks hear it now.
     */
    public void finishTask(DownloadTask task) {
        persist(task);
    }

    /** Keeps the live task object for its row and tells the row's callbacks. */
    public void persist(DownloadTask task) {
        if (task == null) {
            return;
        }
        TaskHolder holder = tasks.get(task.id);
        // A holder created here has no callbacks yet; it keeps the task for any that register
        // later.
        if (holder == null) {
            holder = new TaskHolder();
            tasks.put(task.id, holder);
        }
        // The live task object replaces whatever was kept, including a snapshot read from the
        // provider.
        holder.task = task;
        notifyListeners(task.id, holder);
    }

    public void onTaskUpdated(int id, ContentValues values) {
        TaskHolder holder = tasks.get(id);
        // Rows with no holder are skipped, and callbacks are told only when updateFromValues
        // reports true.
        if (holder != null && holder.task.updateFromValues(values)) {
            notifyListeners(id, holder);
        }
    }

    /**
     * The rows are gone: their callbacks get null and are dropped. Called from download threads
     * too, so it moves to the service thread.
     */
    public void notifyRemoved(final int[] ids) {
        // From any other thread the call posts itself again, so the loop below always runs on the
        // service thread.
        if (!isServiceThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyRemoved(ids);
                }
            });
            return;
        }
        for (int id : ids) {
            TaskHolder holder = tasks.get(id);
            if (holder != null) {
                tasks.remove(id);
                // Callbacks are told after the holder is gone and over a copy of the list, so a
                // callback that registers again starts with a fresh provider lookup.
                for (TransferManager.TaskCallback callback : new LinkedList<TransferManager.TaskCallback>(holder.listeners)) {
                    callback.onEvent(id, null);
                }
            }
        }
    }

    /** Writes the values to the row now and keeps the kept task in step; notify tells the callbacks. */
    public void applyUpdate(ContentValues values, Uri uri, boolean notify) {
        // The provider write is synchronous on the caller's thread and happens even when no holder
        // exists for the row.
        resolver.update(uri, values, null, null);
        int id = (int) ContentUris.parseId(uri);
        TaskHolder holder = tasks.get(id);
        // updateFromValues runs before notify is tested, so the kept task stays in step even when
        // the callbacks are not told.
        if (holder != null && holder.task.updateFromValues(values) && notify) {
            notifyListeners(id, holder);
        }
    }

    public void notifyListeners(int id, TaskHolder holder) {
        // Iterates a copy, so a callback that changes the listener list during onEvent does not
        // break the loop.
        for (TransferManager.TaskCallback callback : new LinkedList<TransferManager.TaskCallback>(holder.listeners)) {
            callback.onEvent(id, holder.task);
        }
    }

    /** Queues a write for the worker thread. */
    public void writeRecord(ContentValues values, Uri uri, boolean isInsert) {
        // The record is queued under the list's lock and the worker is woken under this object's
        // lock, the same two locks run() takes.
        synchronized (pendingWrites) {
            WriteRecord record = new WriteRecord();
            record.values = values;
            record.uri = uri;
            record.isInsert = isInsert;
            pendingWrites.addLast(record);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * The worker: waits on this object until records are queued, then writes them in order.
     */
    @Override
    public void run() {
        while (running) {
            WriteRecord record;
            // Polling and waiting happen under this object's lock; a writer's notifyAll needs that
            // lock, so it can only arrive once the worker is waiting, and a record queued between
            // the poll and the wait is not missed.
            synchronized (this) {
                synchronized (pendingWrites) {
                    record = pendingWrites.pollFirst();
                }
                if (record == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker, leaving any queued records unwritten.
                        return;
                    }
                    // After waking, the loop checks running again and polls again, so a wakeup
                    // with nothing queued just waits once more.
                    continue;
                }
            }
            // The write runs outside both locks, so writeRecord callers never wait on the
            // provider.
            try {
                if (record.isInsert) {
                    resolver.insert(record.uri, record.values);
                } else {
                    resolver.update(record.uri, record.values, null, null);
                }
            } catch (Exception e) {
                // a failed write drops that record only
            }
        }
    }
}
