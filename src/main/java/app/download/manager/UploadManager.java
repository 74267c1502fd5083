/*
 * Keeps the cloud upload rows and the in-memory UploadQueue in step. Commands arrive through
 * sendMessage as what 1 with a command code in arg1, or as what 5 or 7. Upload results arrive
 * through the listener field, and both end up as work on workHandler. Most status changes are
 * written to the row, mirrored to UploadRowObserver with postTask, and only then passed on to the
 * callbacks in listeners. check() enqueues every unfinished row once a network is up, and a
 * finished upload also updates the matching chat message through MessageDao.
 */
package app.download.manager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.channel.DownloadUtils;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.storage.MessageDao;
import app.download.model.DownloadEntry;
import app.download.model.TransferManager;
import app.download.model.TransferTask;
import app.event.BusEvent;
import app.event.EventBus;
import app.localfile.queue.MessageQueue;
import app.localfile.queue.TaskMessage;
import app.model.UserProfile;
import app.thumb.upload.TransferItem;
import app.thumb.upload.UploadCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single coordinator between the transfer rows stored at TransferManager.cloudUploadUri and the
 * in-memory UploadQueue. Commands and upload callbacks are all run through workHandler, so
 * provider writes and queue changes happen in posting order.
 */
public class UploadManager {

    /**
     * Set by the first getInstance call and never cleared in this class.
     */
    public static UploadManager instance;

    /**
     * Runs every command message and every Runnable the upload listener posts; the queue's active
     * and waiting lists are changed from here.
     */
    public MessageQueue workHandler;

    public Context context;
    public ContentResolver resolver;
    /**
     * Asked for the active network before queueing. With no network, check() and case 9 queue
     * nothing.
     */
    public ConnectivityManager connectivity;
    /**
     * Built around this manager and registered for CONNECTIVITY_ACTION in the constructor.
     */
    public BroadcastReceiver networkReceiver;

    /**
     * Told of row changes through postTask and of net changes through message 10 on its
     * dispatcher. In every path that tells it, this happens before the matching provider write.
     */
    public UploadRowObserver rowObserver;
    /**
     * Holds the running tasks in active and the queued ones in waiting, and reports upload results
     * back through listener.
     */
    public UploadQueue queue;

    /**
     * A copy-on-write list, so callbacks can be added or removed from any thread while workHandler
     * loops over a snapshot.
     */
    public CopyOnWriteArrayList<UploadCallback> listeners = new CopyOnWriteArrayList<UploadCallback>();

    /**
     * Synchronized so concurrent first callers share one instance. Only the first caller's context
     * is used; later arguments are ignored.
     */
    public static synchronized UploadManager getInstance(final Context context) {
        if (instance == null) {
            instance = new UploadManager(context);
        }
        return instance;
    }

    public UploadManager(Context baseContext) {
        // The application context is kept so the singleton and the registered receiver do not hold
        // on to an activity.
        this.context = baseContext.getApplicationContext();
        // Serves every query, update and delete here except the queries in case 6, case 7 and
        // check(), which get a resolver from context.
        this.resolver = this.context.getContentResolver();
        workHandler = new WorkHandler();
        // context here is the field, already the application context, because the parameter is
        // named baseContext.
        this.rowObserver = new UploadRowObserver(context);
        // The listener field is already set here, because Java runs field initializers before the
        // constructor body.
        queue = new UploadQueue(context, listener, 5);

        connectivity = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkReceiver = new NetworkReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(networkReceiver, filter);

        // When a network is already up at start, message 7 is queued so check() picks up
        // unfinished rows.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            sendMessage(7, 0, 0, null, false);
        }

        Build.MODEL.contains("HTC");
    }

    /**
     * Built with a null argument. Its handleMessage is where every message posted by sendMessage
     * is carried out.
     */
    public class WorkHandler extends MessageQueue {

        public WorkHandler() {
            super(null);
        }

        /**
         * what 1 carries a command in arg1; what 5 runs retry() and what 7 runs check(). Other
         * values are ignored.
         */
        @Override
        public void handleMessage(TaskMessage msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 0:
                            // arg1 is always 0 on this branch, so onEnqueue always takes its
                            // state-0 path.
                            onEnqueue(msg.arg1, msg.obj);
                            break;
                        // Pause. ids[0] is the row id. A request without ids only gets its
                        // callback.
                        case 1: {
                            final TransferTask request = (TransferTask)msg.obj;
                            if (request.ids == null) {
                                notifyCallback(request);
                                break;
                            }
                            // Only ids[0] is handled; any further ids in the array are ignored.
                            long id = request.ids[0];
                            TransferItem item = null;
                            // a running task is flagged, a waiting one is taken off the list
                            for (TransferItem task : queue.active) {
                                // The loop stops at the first active task with this rowId.
                                if (task.rowId == id) {
                                    // Both fields are set under the task's own monitor, so code
                                    // locking the same object sees them change together.
                                    synchronized (task) {
                                        task.paused = true;
                                        task.status = 7;
                                    }
                                    item = task;
                                    break;
                                }
                            }
                            if (item == null) {
                                Iterator<TransferItem> iterator = queue.waiting.iterator();
                                while (iterator.hasNext()) {
                                    TransferItem task = iterator.next();
                                    if (task.rowId == id) {
                                        // A waiting match is only taken off the list; its paused
                                        // and status fields stay as they were.
                                        iterator.remove();
                                        item = task;
                                        break;
                                    }
                                }
                            }
                            // The row is only rewritten when the task was found in memory. Status
                            // 0 marks a finished row, which is left alone.
                            if (item != null) {
                                Uri uri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, request.ids[0]);
                                // The row is read fresh, so the copy posted to the observer
                                // carries the stored values with only the status changed to 7.
                                TransferItem current = queryTask(uri);
                                if (current != null && current.status != 0) {
                                    ContentValues values = new ContentValues();
                                    values.put("status", 7);
                                    current.status = 7;
                                    // The observer gets the paused copy before the provider write.
                                    rowObserver.postTask(current);
                                    resolver.update(uri, values, null, null);
                                }
                            }
                            // The listener is told even when the task was not found or the row was
                            // already finished.
                            notifyCallback(request);

                            break;
                        }
                        // Resume. The row is read again from the provider and queued unless it is
                        // finished or missing.
                        case 2: {
                            final TransferTask request = (TransferTask)msg.obj;
                            if (request.ids == null) {
                                notifyCallback(request);
                                break;
                            }
                            TransferItem item = queryTask(ContentUris.withAppendedId(TransferManager.cloudUploadUri, request.ids[0]));
                            if (item != null && item.status != 0) {
                                // Unlike case 9, this path does not look for the row in active or
                                // waiting before it enqueues.
                                queue.enqueue(item);
                            }
                            notifyCallback(request);
                            break;
                        }
                        // Delete. The set drops duplicate ids before they are split, with a chunk
                        // size of 100, into the strings used in the "_id IN(...)" delete clauses.
                        case 3: {
                            final TransferTask request = (TransferTask)msg.obj;
                            if (request.ids == null) {
                                notifyCallback(request);
                                break;
                            }
                            // cancelIds runs before any row is deleted.
                            rowObserver.cancelIds(request.ids);
                            int[] ids = request.ids;
                            Set<Integer> idSet = new HashSet<Integer>();
                            // pauseById runs once per array entry, duplicates included; only the
                            // delete clauses use the deduplicated set. With chunks of 100, 250
                            // distinct ids give three delete calls.
                            for (int key : ids) {
                                queue.pauseById(key);
                                idSet.add(key);
                            }
                            String[] idStrings = DownloadUtils.toChunkedStrings(idSet, 100);
                            for (String id : idStrings) {
                                resolver.delete(TransferManager.cloudUploadUri, "_id IN(" + id + ")", null);
                            }
                            notifyCallback(request);
                            break;
                        }
                        case 5:
                            // obj is a TransferItem here. It is queued directly, with no row write
                            // and no listener call.
                            queue.enqueue((TransferItem)msg.obj);
                            break;
                        // Deletes every unfinished cloud row of one user, oldest first. Unlike the
                        // other commands, this one never notifies the request's listener.
                        case 6: {
                            final TransferTask request = (TransferTask)msg.obj;
                            // The user id is passed as a bound selection argument, not pasted into
                            // the clause.
                            String userid = (String)request.tag;
                            // Three conditions: unfinished, owned by this user, and flagged cloud
                            // = 1.
                            String where = "status!=0 AND userid=?"
                                    + " AND " + "cloud" + " = " + 1;
                            // String.valueOf turns a null tag into the text "null", which then
                            // becomes the bound value.
                            String[] whereArgs = {String.valueOf(userid)};
                            Cursor cursor = context.getContentResolver().query(TransferManager.cloudUploadUri, null, where, whereArgs, "createtime ASC ");
                            if (cursor != null) {
                                cursor.getCount();

                                try {
                                    // On an empty cursor moveToFirst fails and isAfterLast is
                                    // true, so the loop body never runs.
                                    cursor.moveToFirst();
                                    while (cursor.isAfterLast() == false) {
                                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                        // For each row: pause it in memory, tell the observer to
                                        // cancel it, then delete the row.
                                        queue.pauseById(id);

                                        Uri uri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, id);
                                        rowObserver.cancelIds(new int[] {(int) id});
                                        resolver.delete(uri, null, null);

                                        cursor.moveToNext();
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            break;
                        }
                        case 7: {
                            final TransferTask request = (TransferTask)msg.obj;
                            // tag carries the exc_cat value to match.
                            String category = (String)request.tag;
                            // A null or empty category does nothing.
                            if (!TextUtils.isEmpty(category)) {
                                String where = "status!=0 AND exc_cat=?";
                                String[] whereArgs = {category};
                                Cursor cursor = context.getContentResolver().query(TransferManager.cloudUploadUri, null, where, whereArgs, "createtime ASC ");
                                if (cursor != null) {
                                    cursor.getCount();

                                    try {
                                        cursor.moveToFirst();
                                        while (cursor.isAfterLast() == false) {
                                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                            // Matching rows are neither updated nor deleted; each
                                            // id only goes through pauseById.
                                            queue.pauseById(id);

                                            cursor.moveToNext();
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }
                            break;
                        }
                        // Sets net to 2 on the row and tells the row observer the same with
                        // message 10 (id, 2). Unlike check(), this path does not hold such a row
                        // back on a non-Wi-Fi network. ids must be non-null here.
                        case 9: {
                            final TransferTask request = (TransferTask)msg.obj;
                            // Only ids[0] is used.
                            long id = request.ids[0];
                            Uri uri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, id);
                            ContentValues values = new ContentValues();
                            values.put("net", 2);
                            MessageQueue handler = rowObserver.dispatcher;
                            // what 10, with arg1 the row id and arg2 the new net value, sent
                            // before the provider write.
                            handler.sendMessageDelayed(handler.obtainMessage(10, (int) id, 2, null), 0);

                            resolver.update(uri, values, null, null);

                            // The row is only re-queued when a network is up and the task is
                            // neither running nor waiting, so it is never queued twice.
                            NetworkInfo info = connectivity.getActiveNetworkInfo();
                            if (info != null) {
                                boolean found = false;
                                for (TransferItem task: queue.active) {
                                    if (task.rowId == id) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    for (TransferItem task: queue.waiting) {
                                        if (task.rowId == id) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    TransferItem item = queryTask(uri);
                                    // A finished (status 0) or missing row is not queued again.
                                    if (item != null && item.status != 0) {
                                        queue.enqueue(item);
                                    }
                                }
                            }

                            // The listener is told whether or not the row was queued.
                            notifyCallback(request);
                            break;
                        }
                        // Sets net to 1. check() keeps such rows off the queue while the active
                        // network is not Wi-Fi. ids must be non-null here.
                        case 10: {
                            final TransferTask request = (TransferTask)msg.obj;
                            long id = request.ids[0];
                            Uri uri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, id);
                            ContentValues values = new ContentValues();
                            values.put("net", 1);
                            MessageQueue handler = rowObserver.dispatcher;
                            // The same message as case 9, with net value 1.
                            handler.sendMessageDelayed(handler.obtainMessage(10, (int) id, 1, null), 0);

                            resolver.update(uri, values, null, null);

                            NetworkInfo info = connectivity.getActiveNetworkInfo();
                            if (info != null) {
                                // On mobile data a running task is paused and a waiting one is
                                // dropped from the list. On other networks the task keeps going.
                                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    // Every active match is flagged, since this loop has no break.
                                    // Status is left alone here, unlike a pause through case 1.
                                    for (TransferItem task: queue.active) {
                                        if (task.rowId == id) {
                                            task.netType = 1;
                                            task.paused = true;
                                        }
                                    }
                                    Iterator<TransferItem> iterator = queue.waiting.iterator();
                                    // Every waiting match is removed and marked netType 1.
                                    while (iterator.hasNext()) {
                                        TransferItem item = iterator.next();
                                        if (item.rowId == id) {
                                            iterator.remove();
                                            item.netType = 1;
                                        }
                                    }
                                }
                            }
                            notifyCallback(request);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 5:
                    retry();
                    break;
                case 7:
                    // what 7 is the message the constructor posts when a network is already up.
                    check();
                    break;
            }
        }
    }

    /**
     * Every status first takes the item out of the running set. Status 0 is success. Status 1 is
     * queued again only when its local path is still valid.
     */
    public static void dispatchTask(UploadManager manager, int status, TransferItem item) {
        switch (status) {
            case 0:
            {
                manager.queue.finishTask(item);
                break;
            }
            case 1:
            {
                manager.queue.finishTask(item);
                if (DownloadUtils.isNotOnMountedExternal(item.path)) {
                    manager.queue.enqueue(item);
                }
                break;
            }
            case 10:
            case 11:
            case 12:
            {
                manager.queue.finishTask(item);
                NetworkInfo info = manager.connectivity.getActiveNetworkInfo();
                if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                    if (status == 11 && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        manager.queue.enqueue(item);
                    }
                }
                break;
            }
            default:
                manager.queue.finishTask(item);
        }
    }

    /**
     * Returns null when there is no cursor, no row, or the row cannot be turned into a
     * TransferItem. The cursor is always closed.
     */
    public final TransferItem queryTask(Uri uri) {
        TransferItem item = null;
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) try {
            if (cursor.moveToFirst()) {
                item = new TransferItem(cursor);
            }
        } catch (IllegalArgumentException e) {
            // a row that cannot be read yields null
        } finally {
            cursor.close();
        }
        return item;
    }

    /**
     * Inserts or reuses the row for a new upload, reads it back, reports it to the item's
     * sourceInfo and queues it. Only state 0 does anything; any other state falls through the
     * switch.
     */
    private void onEnqueue(int state, Object createInfo) {

        ContentValues values;
        Uri contentUri;

        switch (state) {
            case 0:
                TransferItem item = (TransferItem) createInfo;
                // For an existing row these values are never written, so the stored row, not the
                // caller's fields, is what gets queued.
                values = item.toContentValues();
                // A non-negative rowId means the row already exists and is reused. Otherwise a new
                // row is inserted.
                if (item.rowId >= 0) {
                    contentUri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, item.rowId);
                } else {
                    // insert returns the new row's uri, or null when it fails.
                    contentUri = resolver.insert(TransferManager.cloudUploadUri, values);
                }
                TransferItem ti;
                if (contentUri != null) {
                    // The row is read back so the queued item carries the provider's id and stored
                    // values. If the insert returned null, nothing is queued.
                    ti = queryTask(contentUri);
                } else {
                    ti = null;
                }

                // These flags and the key fields are copied from the caller's item onto the
                // re-read one.
                if (item.resumable && ti != null) {
                    ti.resumable = true;
                }

                if (item.finished && ti != null) {
                    ti.finished = true;
                    ti.secretKeyName = item.secretKeyName;
                    ti.secretKey = item.secretKey;
                }

                if (ti != null) {
                    // The id and uri reported come from the re-read row, not from the caller's
                    // item.
                    long rowId = ti.rowId;
                    contentUri = ti.contentUri;
                    DownloadEntry.ResultCallback callback = item.sourceInfo;
                    if (callback != null) {
                        // onFileReady fires before the task is queued.
                        callback.onFileReady(rowId, contentUri);
                    }
                    // A row with status 21 is reported to the callback but not queued.
                    if (ti.status != 21) {
                        queue.enqueue(ti);
                    }
                } else {
                    // On failure the callback still fires, with id -1 and a null uri.
                    DownloadEntry.ResultCallback callback = item.sourceInfo;
                    if (callback != null) {
                        callback.onFileReady(-1L, null);
                    }
                }

                break;
        }
    }

    /**
     * Rows with status 8 or 9 are rewritten to status 12 in the provider only. The in-memory queue
     * is not touched, and an update failure is only logged.
     */
    private void retry() {
        ContentValues values = new ContentValues();
        values.put("status", 12);
        String selection = "status=? OR status=?";
        String[] selectionArgs = {
                Integer.toString(8),
                Integer.toString(9)
        };

        try {
           // One update covers every matching row. No postTask is made, so the observer is not
           // told.
           resolver.update(TransferManager.cloudUploadUri, values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no active network or the lookup throws.
     */
    private void check() {
        NetworkInfo info;
        try {
            info = connectivity.getActiveNetworkInfo();
            if (info == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // All unfinished rows are walked oldest first, so earlier tasks are queued first.
        Cursor cursor = context.getContentResolver().query(TransferManager.cloudUploadUri, null, "(status!=0)", null, "createtime ASC ");
        if (cursor == null) {
            return;
        }

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                TransferItem item = new TransferItem(cursor);
                // A net-1 row off Wi-Fi is held back. It is removed from the waiting list if
                // present, but a running one is left alone. Every other row is enqueued.
                if (item.netType == 1 && info.getType() != ConnectivityManager.TYPE_WIFI) {
                    // a task that is not running is taken off the waiting list
                    boolean running = false;
                    for (TransferItem task : queue.active) {
                        if (task.rowId == item.rowId) {
                            running = true;
                            break;
                        }
                    }
                    if (!running) {
                        Iterator<TransferItem> iterator = queue.waiting.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().rowId == item.rowId) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    // A new TransferItem is passed even when the row is already active or waiting.
                    queue.enqueue(item);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * isShortTask picks sendNow (front of the queue) over sendMessageDelayed. Both use a time of 0.
     */
    public final void sendMessage(final int what, final int arg1, final int arg2, final Object obj, final boolean isShortTask) {
        TaskMessage msg = TaskMessage.obtain();
        msg.target = workHandler;
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (isShortTask) {
            workHandler.sendNow(msg, 0L);
        } else {
            workHandler.sendMessageDelayed(msg, 0L);
        }
    }

    /**
     * Always reports true to the listener. Nothing happens when the request has no listener.
     */
    public final void notifyCallback(TransferTask request) {
        final TransferTask.TransferListener listener = request.listener;
        if (listener != null) {
            listener.onStateChanged(request, true);
        }
    }

    /**
     * Upload callbacks may come from outside workHandler. Each one re-posts its work there, so it
     * runs in order with the queued commands.
     */
    public UploadCallback listener = new UploadCallback() {

        @Override
        public void onProgress(final TransferItem item, final double progress) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The row is rewritten on every progress report, and only then are the
                    // registered listeners told.
                    item.currentBytes = progress;

                    rowObserver.postTask(item);
                    // The whole item is written back, not just the progress, so every in-memory
                    // field overwrites the stored row.
                    resolver.update(item.contentUri, item.toContentValues(), null, null);
                    for (UploadCallback listener : listeners) {
                        listener.onProgress(item, progress);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final TransferItem item) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Without a url nothing is saved, and the item keeps its previous status; it
                    // still gives up its slot.
                    if (item.url == null) {
                        // Frees the slot directly, with no dispatchTask, no row write and no
                        // listener calls.
                        queue.finishTask(item);
                        return;
                    }
                    // Status 0 marks the row finished, so later resume, check and
                    // delete-by-category paths skip it.
                    item.currentBytes = 100d;
                    item.status = 0;

                    // The row is written before dispatchTask. onFailure does the opposite and
                    // dispatches first.
                    rowObserver.postTask(item);
                    resolver.update(item.contentUri, item.toContentValues(), null, null);
                    // With status 0, dispatchTask only frees the slot.
                    dispatchTask(UploadManager.this, item.status, item);
                    for (UploadCallback listener : listeners) {
                        listener.onSuccess(item);
                    }

                    // Fields are only written to the chat message when a record exists for this
                    // user and fileSeq.
                    Message2 msg = MessageDao.getItem(item.userId, item.fileSeq);
                    if (msg == null) {
                        return;
                    }
                    // The expiry is stored as text. The thumbnail url is written only when
                    // present, so an earlier stored value is not overwritten by a missing one.
                    msg.putString("z_msg_url", item.url);
                    msg.putString("z_msg_exp", String.valueOf(item.expireTime));
                    msg.putBoolean("z_msg_upd", true);
                    if (item.thumbUrl != null)
                        msg.putString("z_msg_t_url", item.thumbUrl);
                    // The message is saved before the bus event that carries it is posted.
                    MessageDao.saveItem(item.userId, msg);

                    // The event is only posted when UserProfile.currentUid is non-empty. Ids
                    // containing "g" get 1 as the second argument, others 0.
                    if (!TextUtils.isEmpty(UserProfile.currentUid)) {
                        if (item.userId.contains("g")) {
                            BusEvent event = new BusEvent(2000, 1, msg, item.userId);
                            EventBus.post(event);
                        } else {
                            BusEvent event = new BusEvent(2000, 0, msg, item.userId);
                            EventBus.post(event);
                        }
                    }
                }
            });
        }

        @Override
        public void onFailure(final TransferItem item, final int code, final String message) {
            // Logged on the caller's thread, before the work is posted.
            Log.w("Rowan", "manager onError:" + code + "," + message + "," + listeners);
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    int status;
                    // -2 and any unlisted code map to status 4, 115 to 3, and 10 and 7 keep their
                    // value. With these statuses, dispatchTask only takes the item off the running
                    // set.
                    switch (code) {
                        case -2:
                            status = 4;
                            break;
                        case 115:
                            status = 3;
                            break;
                        case 10:
                            status = 10;
                            break;
                        case 7:
                            status = 7;
                            break;
                        default:
                            status = 4;
                            break;
                    }

                    // For example, code 115 gives status 3 and code 500 gives 4, which is the
                    // status the row then stores.
                    item.status = status;
                    dispatchTask(UploadManager.this, status, item);

                    // Unlike onSuccess, the observer and the row are updated only after the slot
                    // is freed.
                    rowObserver.postTask(item);
                    resolver.update(item.contentUri, item.toContentValues(), null, null);
                    for (UploadCallback listener : listeners) {
                        listener.onFailure(item, code, message);
                    }

                    // Looked up by the same user and fileSeq as in onSuccess.
                    Message2 msg = MessageDao.getItem(item.userId, item.fileSeq);
                    if (msg == null) {
                        return;
                    }
                    // The matching chat message, if any, is marked FAIL.
                    msg.status = MessageStatus.FAIL;
                    MessageDao.saveItem(item.userId, msg);
                }
            });
        }

        // Always false, so this listener never reports cancellation.
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

}
