/*
 * Caches upload rows read from the upload content provider, one holder per row id, and pushes each
 * row to the listeners watching it. Requests go through dispatcher as TaskMessages; cancelIds and
 * postTask queue messages 8 and 9, and callback applies every message to tasks. A row is queried
 * once when its first listener registers, kept while it has listeners, replaced or patched by
 * messages 9 and 10, and dropped when its last listener leaves or it is cancelled. Listeners
 * receive null for a row that is missing or removed.
 */
package app.download.manager;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import app.thumb.upload.TransferItem;
import app.localfile.queue.TaskMessage;
import app.localfile.queue.MessageQueue;
import app.download.model.TransferManager;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps one TaskHolder per loaded upload row, keyed by row id, with the listeners watching that
 * row. Requests arrive as dispatcher messages handled by callback.
 */
public class UploadRowObserver {
    /**
     * Used only to reach the content resolver for a row's first load.
     */
    public Context context;

    public UploadRowObserver(Context context){
        this.context = context;
    }

    /**
     * taskId groups listeners across rows, so message 5 can drop all with a matching id at once.
     */
    public static  abstract class UploadCallback{
        public int taskId;
        public abstract void onResult(long rowId, TransferItem task);
    }

    /**
     * Holds the latest item for one row and its listeners in registration order; callback removes
     * a holder from tasks once its listener list is empty.
     */
    public static class TaskHolder {
        public TransferItem task;
        public LinkedList<UploadCallback> listeners = new LinkedList<UploadCallback>();
    }

    /**
     * Keyed by int row id, so a row has at most one holder.
     */
    public SparseArray<TaskHolder> tasks = new SparseArray<TaskHolder>();

    public MessageQueue.MessageHandler callback = new MessageQueue.MessageHandler() {
        @Override
        public boolean handleMessage(TaskMessage msg) {
            // 3: register a listener for a row, loading the row on first use
            if (msg.what == 3) {
                // Register and unregister requests carry the row id in arg2 and the listener in
                // obj.
                int rowId = msg.arg2;
                UploadCallback callback = (UploadCallback) msg.obj;
                TaskHolder holder = tasks.get(rowId);
                if (holder != null) {
                    // A listener already registered for this row is not added or notified again.
                    if (!holder.listeners.contains(callback)) {
                        holder.listeners.add(callback);
                        // A new listener gets the current row at once, not only on the next
                        // change.
                        callback.onResult(rowId, holder.task);
                    }
                } else {
                    // First listener for this row: read the row from the provider. A missing or
                    // unreadable row leaves nothing stored, so a later request queries again.
                    TransferItem item = null;
                    // The row id is an int, so the selection needs no quoting; only the cursor's
                    // first row is used.
                    Cursor c = context.getContentResolver().query(TransferManager.cloudUploadUri, null,
                            "_id=" + rowId, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToNext()) {
                                item = new TransferItem(c);
                            }
                        } catch (Exception ex) {
                            // an unreadable row is treated as missing
                        } finally {
                            c.close();
                        }
                    }
                    if (item != null) {
                        holder = new TaskHolder();
                        holder.task = item;
                        holder.listeners.add(callback);
                        callback.onResult(rowId, item);
                        // A holder is stored only for a row that was actually read.
                        tasks.put(rowId, holder);
                    } else {
                        // Null tells the listener the row does not exist, the same signal sent for
                        // a deleted row.
                        callback.onResult(rowId, null);
                    }
                }
            // 4: unregister a listener from a row
            } else if (msg.what == 4) {
                int rowId = msg.arg2;
                UploadCallback callback = (UploadCallback) msg.obj;
                TaskHolder holder = tasks.get(rowId);
                if (holder != null) {
                    holder.listeners.remove(callback);
                    // When the last listener leaves, the holder is dropped and the next request
                    // reloads the row.
                    if (holder.listeners.size() == 0) {
                        tasks.remove(rowId);
                    }
                }
            // 5: drop every listener registered under the task id
            } else if (msg.what == 5) {
                // The task id comes in arg1 and is matched against every listener of every loaded
                // row.
                int taskId = msg.arg1;
                TaskHolder holder = null;
                // Example: row 7 has listener a (task 1) and row 9 has b (task 1) and c (task 2);
                // for task 1, row 7 empties and is removed at index 0, i becomes -1 then 0, and
                // row 9 loses b but keeps c.
                for (int i = 0; i < tasks.size(); i++) {
                    holder = tasks.valueAt(i);
                    for (Iterator<UploadCallback> it = holder.listeners.iterator(); it.hasNext();) {
                        UploadCallback cb = it.next();
                        if (cb.taskId == taskId)
                            it.remove();
                    }
                    if (holder.listeners.size() == 0) {
                        // removeAt shifts later entries down one place; i-- keeps the next holder
                        // from being skipped.
                        tasks.removeAt(i);
                        i--;
                    }
                }
            // 8: remove the given rows
            } else if (msg.what == 8) {
                // obj must be an int array of row ids, or the cast fails.
                removeTasks((int[]) msg.obj);
            // 9: replace a loaded row with fresh data
            } else if (msg.what == 9) {
                TransferItem item = (TransferItem) msg.obj;
                // Fresh data for a row nobody is watching is dropped.
                TaskHolder holder = findTask((int) item.rowId);
                if (holder != null) {
                    holder.task = item;
                    notifyListeners(holder, false);
                }
            // 10: update the network type of a loaded row
            } else if (msg.what == 10) {
                // This message carries the row id in arg1, unlike messages 3 and 4, which use
                // arg2.
                int netType = msg.arg2;
                int rowId = msg.arg1;
                TaskHolder holder = tasks.get(rowId);
                if (holder != null) {
                    // The stored item is changed in place and the same object is sent again to
                    // every listener.
                    holder.task.netType = netType;
                    notifyListeners(holder, false);
                }
            }
            // Every message counts as handled; unknown what codes are ignored.
            return true;
        }
    };

    /**
     * Field initializers run in order, so callback is already set when passed here; declaring
     * dispatcher above callback would hand it null.
     */
    public MessageQueue dispatcher = new MessageQueue(callback);

    /**
     * Removal runs on the dispatcher, and each removed row's listeners receive null.
     */
    public void cancelIds(int[] uploadIDs){
        // Builds the message by hand with the dispatcher as target, where postTask uses
        // obtainMessage.
        TaskMessage msg = TaskMessage.obtain();
        msg.target = dispatcher;
        msg.what = 8;
        msg.obj = uploadIDs;
        dispatcher.sendMessageDelayed(msg, 0L);
    }

    /**
     * Calls listeners in registration order; with deleted true each gets null instead of the item.
     */
    public final void notifyListeners(TaskHolder holder, boolean deleted) {
        for (Iterator<UploadCallback> iter = holder.listeners.iterator(); iter.hasNext();) {
            UploadCallback l = iter.next();
            // Null means the row was removed.
            l.onResult(holder.task.rowId, deleted ? null : holder.task);
        }
    }

    /**
     * @param uploadIDs IDs to be cancelled
     */
    public final void removeTasks(int[] uploadIDs) {
        // Example: for ids {4, 6} with only row 4 loaded, row 4's listeners get (4, null) and 6 is
        // skipped.
        for (int rowId : uploadIDs) {
            TaskHolder holder = findTask(rowId);
            if (holder == null) continue;

            // The holder leaves the map before its listeners hear about it.
            tasks.remove(rowId);
            notifyListeners(holder, true);
        }
    }

    /**
     * Looks only at loaded rows; it never queries, and returns null for a row with no holder.
     */
    public final TaskHolder findTask(int rowId) {
        TaskHolder holder = tasks.get(rowId);
        return holder;
    }

    /**
     * Example: an item with row id 12 reaches row 12's listeners only if that row is loaded;
     * otherwise it is dropped.
     */
    public void postTask(TransferItem task) {
        // Message 9 replaces a loaded row with this item.
        dispatcher.sendMessageDelayed(dispatcher.obtainMessage(9, 0, 0, task), 0L);
    }
}
