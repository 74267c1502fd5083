/*
 * Schedules download tasks. enqueue either starts a task at once or parks it in waitingTasks, and
 * scheduleNext moves waiting tasks into activeTasks while the limits allow. A task with a non-zero
 * net is limited by the count of active non-zero-net tasks against maxConcurrent; a task with net
 * 0 is limited per device against maxPerHost. Starting a task writes its status to the task's URI,
 * tells dbHelper and launches a download thread, and removeActive frees the slot and rescans.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.db.DownloadController;

public class DownloadQueue {
    public Context context;
    public int maxConcurrent;
    public int maxPerHost;
    public DownloadCallback listener;
    public DownloadController dbHelper;
    public List<DownloadTask> waitingTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
    public List<DownloadTask> activeTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());

    /**
     * maxTasks becomes maxConcurrent and maxDownloads becomes maxPerHost. dbHelper is not set
     * here, yet enqueue and startTask call it, so it must be assigned before they run.
     */
    public DownloadQueue(Context context,DownloadCallback listener, int maxTasks, int maxDownloads) {
        this.maxConcurrent = maxTasks;
        this.maxPerHost = maxDownloads;
        this.listener = listener;
        this.context = context;
    }

    public void onEvent(String id) {}

    public void enqueue(DownloadTask task) {
        // Tasks are equal by id, so a second task with the same id is ignored while the first is
        // active or waiting.
        if(!this.activeTasks.contains(task) && !this.waitingTasks.contains(task)) {
            // Mode 1 bypasses the waiting list and both limits.
            if(task.mode == 1) {
                this.startTask(task);
                this.dbHelper.persist(task);
            } else {
                // Other tasks get status 8 and are persisted before they wait for a slot.
                this.updateStatus(task, 8);
                this.dbHelper.persist(task);
                this.waitingTasks.add(task);
                this.scheduleNext();
            }

        }
    }

    /**
     * An active match is only paused and stays in activeTasks, since removeActive is what takes it
     * out. A waiting match is dropped and its temp file removed. Returns null when no id matches.
     */
    public DownloadTask pauseById(long id) {
        synchronized(this.activeTasks) {
            Iterator<DownloadTask> iterator = this.activeTasks.iterator();

            while(iterator.hasNext()) {
                DownloadTask task = iterator.next();
                if(task.id == id) {
                    task.pause();
                    return task;
                }
            }
        }

        synchronized(this.waitingTasks) {
            Iterator<DownloadTask> iterator1 = this.waitingTasks.iterator();

            while(iterator1.hasNext()) {
                DownloadTask task1 = iterator1.next();
                if(task1.id == id) {
                    this.waitingTasks.remove(task1);
                    task1.cleanupTempFile();
                    return task1;
                }
            }
        }

        return null;
    }

    /**
     * A task that is already running is neither relaunched nor added again; the queue rescans
     * instead. Otherwise status 9 is written once, state and response are reset, and isDir 1 or 2
     * picks DirDownloadThread while any other value picks BaseDownloadThread.
     */
    private void startTask(DownloadTask task) {
        boolean isStarted = false;
        if(!task.running) {
            if(task.status != 9) {
                task.status = 9;
                ContentValues values = new ContentValues();
                values.put("status", Integer.valueOf(task.status));
                this.context.getContentResolver().update(task.uri, values, null, null);
                this.dbHelper.onTaskUpdated(task.id, values);
            }

            DownloadCallback callback1 = this.listener;
            task.state = 0;
            task.response = null;
            isStarted = true;
            task.running = true;
            if(task.isDir != 1 && task.isDir != 2) {
               new BaseDownloadThread(task.context, task, callback1).start();
            } else {
                new DirDownloadThread(task.context, task, callback1).start();
            }
        }

        if(isStarted) {
            this.activeTasks.add(task);
        } else {
            this.scheduleNext();
        }

    }

    /**
     * Clears running so a later startTask can relaunch the task, then fills the freed slot.
     */
    public void removeActive(DownloadTask task) {
        task.running = false;
        this.activeTasks.remove(task);
        this.scheduleNext();
    }

    /**
     * An active match gets state 1 and its response closed under the task's lock, and is returned.
     * A waiting match is removed, but null is returned, the same as when nothing matches.
     */
    public DownloadTask cancelById(long id) {
        synchronized(this.activeTasks) {
            Iterator<DownloadTask> iterator = this.activeTasks.iterator();

            while(iterator.hasNext()) {
                DownloadTask task = iterator.next();
                if(task.id == id) {
                    synchronized(task) {
                        task.state = 1;
                        if(task.response != null) {
                            task.response.close();
                        }
                    }

                    return task;
                }
            }
        }

        synchronized(this.waitingTasks) {
            Iterator<DownloadTask> iterator1 = this.waitingTasks.iterator();

            while(iterator1.hasNext()) {
                DownloadTask task1 = iterator1.next();
                if(task1.id == id) {
                    this.waitingTasks.remove(task1);
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * Starting a task changes the list under the iterator, so the scan stops and calls itself to
     * rescan from the head; it ends when a full pass starts nothing. Example: with maxConcurrent 2
     * and one non-zero-net task active, the first waiting non-zero-net task starts, then the
     * rescan finds the count at 2 and leaves the rest waiting.
     */
    public void scheduleNext() {
        synchronized(this.waitingTasks) {
            Iterator<DownloadTask> iterator1 = this.waitingTasks.iterator();

            while(true) {
                while(iterator1.hasNext()) {
                    DownloadTask task = iterator1.next();
                    if(task.net != 0) {
                        int counter = 0;
                        synchronized(this.activeTasks) {
                            Iterator<DownloadTask> activeIterator = this.activeTasks.iterator();

                            while(activeIterator.hasNext()) {
                                DownloadTask active = activeIterator.next();
                                if(active.net != 0) {
                                    ++counter;
                                }
                            }
                        }

                        if(counter < this.maxConcurrent) {
                            this.waitingTasks.remove(task);
                            this.startTask(task);
                            this.scheduleNext();
                            break;
                        }
                    } else {
                        // A net-0 task counts the active tasks on the same device whatever their
                        // net, so with maxPerHost 1 one active task on a device blocks every
                        // waiting task for it. device must be non-null, since equals is called on
                        // it.
                        int sameDevice = 0;
                        String device = task.device;
                        //同一个设备
                        synchronized(this.activeTasks) {
                            Iterator<DownloadTask> activeIterator1 = this.activeTasks.iterator();

                            while(activeIterator1.hasNext()) {
                                DownloadTask active1 = activeIterator1.next();
                                if(device.equals(active1.device)) {
                                    ++sameDevice;
                                }
                            }
                        }

                        if(sameDevice < this.maxPerHost) {
                            this.waitingTasks.remove(task);
                            this.startTask(task);
                            this.scheduleNext();
                            break;
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Writes only when the status changes, so repeated calls cause no update or callback.
     */
    private void updateStatus(DownloadTask task, int status) {
        if(task.status != status) {
            task.status = status;
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(status));
            this.context.getContentResolver().update(task.uri, values, null, null);
            this.dbHelper.onTaskUpdated(task.id, values);
        }
    }

    /**
     * Every match is handled, not just the first. Active matches get the new net and are cancelled
     * but stay listed; waiting matches are removed through the iterator and set to status 11.
     */
    public void updateNet(long id, int net) {
        synchronized(this.activeTasks) {
            Iterator<DownloadTask> iterator = this.activeTasks.iterator();

            while(iterator.hasNext()) {
                DownloadTask task = iterator.next();
                if(task.id == id) {
                    task.net = net;
                    task.cancel();
                }
            }
        }

        synchronized(this.waitingTasks) {
            Iterator<DownloadTask> it = this.waitingTasks.iterator();

            while(it.hasNext()) {
                DownloadTask task1 = it.next();
                if(task1.id == id) {
                    it.remove();
                    task1.net = net;
                    this.updateStatus(task1, 11);
                }
            }

        }
    }
}
