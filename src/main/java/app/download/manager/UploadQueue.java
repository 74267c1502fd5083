/*
 * Starts transfer items, taking waiting ones only while fewer than maxConcurrent are active,
 * though priority-1 items start at once regardless of that limit. Items are parked in waiting and
 * moved to active when started; enqueue, finishTask and any start that doUpload refuses all pull
 * the next waiting item through startPending. Status changes are written back to each item's
 * content URI before the item is parked or started.
 */
package app.download.manager;

import android.content.ContentValues;
import android.content.Context;

import app.thumb.upload.ThumbUploader;
import app.thumb.upload.UploadCallback;
import app.thumb.upload.TransferItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UploadQueue {
    public int maxConcurrent;
    public List<TransferItem> active = Collections.synchronizedList(new LinkedList<TransferItem>());
    public List<TransferItem> waiting = Collections.synchronizedList(new LinkedList<TransferItem>());
    public UploadCallback callback;
    public Context context;

    public UploadQueue(Context context, UploadCallback callback, int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
        this.callback = callback;
        this.context = context;
    }

    public void enqueue(TransferItem item) {
        // An item already active or waiting, by equals, is ignored.
        if (!active.contains(item) && !waiting.contains(item)) {
            // priority 1 starts at once, bypassing the waiting list
            if (item.priority == 1) {
                startTask(item);
            } else {
                // Status 8 is written to the content provider only when it differs.
                if (item.status != 8) {
                    item.status = 8;
                    ContentValues values = new ContentValues();
                    values.put("status", item.status);
                    context.getContentResolver().update(item.contentUri, values, null, null);
                }

                waiting.add(item);
                startPending();
            }
        }
    }

    /**
     * Marks an active task paused and removes a waiting one from the list; returns the task found,
     * or null.
     */
    public TransferItem pauseById(long rowId) {
        for (TransferItem t : active) {
            if (t.rowId == rowId) {
                t.paused = true;
                return t;
            }
        }
        for (Iterator<TransferItem> iter = waiting.iterator(); iter.hasNext();) {
            TransferItem t = iter.next();
            if (t.rowId == rowId) {
                iter.remove();
                return t;
            }
        }
        return null;
    }

    /**
     * When doUpload refuses the task, the free slot goes to the next waiting item; only a started
     * task enters active.
     */
    private void startTask(TransferItem task) {
        boolean started = doUpload(task, callback);
        if (started) {
            active.add(task);
        } else {
            startPending();
        }
    }

    /**
     * Refuses a task whose cancelled flag is already set; otherwise writes status 9 if needed,
     * sets the flag and constructs a ThumbUploader, which is not stored.
     */
    private boolean doUpload(TransferItem task, UploadCallback callback) {
        if (task.cancelled)
            return false;

        if (task.status != 9) {
            task.status = 9;
            ContentValues values = new ContentValues();
            values.put("status", task.status);
            context.getContentResolver().update(task.contentUri, values, null, null);
        }

        // The flag stays set until finishTask clears it, so doUpload refuses the same item
        // meanwhile.
        task.cancelled = true;
        new ThumbUploader(context, task, callback);

        return true;
    }

    public void finishTask(TransferItem task) {
        task.cancelled = false;
        active.remove(task);
        startPending();
    }

    /**
     * Starts one waiting item, then recurses to fill further slots. Example: maxConcurrent 2, one
     * active, three waiting: one starts, active reaches 2, the recursive call returns at the size
     * check.
     */
    private void startPending() {
        if(active.size() >= maxConcurrent) return;
        for (Iterator<TransferItem> iter = waiting.iterator(); iter.hasNext();) {
            TransferItem task = iter.next();
            if (active.size() >= maxConcurrent){
                continue;
            }
            iter.remove();
            startTask(task);
            startPending();
            // Leaving right after the recursive call stops use of an iterator whose list the
            // recursion has changed.
            break;
        }
    }

}
