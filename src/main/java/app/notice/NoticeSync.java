/*
 * Keeps the local notice table in step with the server through a self-repeating poll. fetchNotices
 * sends a request from the last sync time and holds it in queue slot 1. Each answer saves the
 * server's sync time and delay in preferences and puts a timer in slot 0 that, through
 * SyncTimeConsumer, fetches again after that delay. Any new messages are inserted, the stored
 * unread count is raised, and bus event 4000 is posted with the batch. syncIfDue starts a fetch
 * only when both slots are idle.
 */
package app.notice;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.badge.BadgeManager;
import app.core.AppContext;
import app.core.Logger;
import app.notice.db.NoticeDatabase;
import app.event.BusEvent;
import app.event.EventBus;
import app.util2.AppUtils;
import app.json.JsonUtil;
import app.model.ChatMessage;
import app.model.MessageBatch;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.base.TaskQueue;

import java.util.concurrent.TimeUnit;

public class NoticeSync {

    // slot 0: delay timer, slot 1: running request
    public static final TaskQueue queue = new TaskQueue(2);

    static {
        // Runs once when the class is first used: the unread count saved by earlier syncs is added
        // to badge 1. For example, a saved count of 3 with badge 1 at 2 sets it to 5 and calls
        // updateBadges(1, 3).
        int i = AppUtils.getIntPref(AppContext.instance.context, "pref_app", "snotice_num", 0);
        if (i > 0) {
            BadgeManager.badgeCounts.put(1, BadgeManager.badgeCounts.get(1) + i);
            BadgeManager.updateBadges(1, i);
        }
    }

    public static void fetchNotices(long syncTime) {


        // The request runs on the io scheduler. Holding it in slot 1 lets syncIfDue see that a
        // fetch is in flight.
        queue.put(1, ApiClient.apiService.getNotices(true, syncTime)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeWith(new AuthObserver() {
                    @Override
                    public void onResult(int code, Object result) {
                        MessageBatch batch = (MessageBatch) result;

                        // A null batch stops here, so no new time is saved and no timer is queued,
                        // which ends this chain of fetches.
                        if (batch == null) {
                            return;
                        }

                        Context appContext = AppContext.instance.context;
                        // The new time is saved before the timer, so syncIfDue, which reads
                        // nsync_time, starts from the server's latest time.
                        AppUtils.putLongPref(appContext, "pref_app", "nsync_time", batch.lmTime);
                        AppUtils.putLongPref(appContext, "pref_app", "nsync_delta", batch.deltaTime);

                        final long lastTime = batch.lmTime;
                        final long deltaTime = batch.deltaTime;
                        // When the timer fires after deltaTime milliseconds, SyncTimeConsumer
                        // fetches again from lastTime. For example, a deltaTime of 60000 polls
                        // again one minute later.
                        queue.put(0,
                                io.reactivex.Observable.timer(deltaTime, TimeUnit.MILLISECONDS)
                                        .subscribe(new SyncTimeConsumer(lastTime)));

                        if (!batch.messages.isEmpty()) {
                            for (ChatMessage message : batch.messages) {
                                try {
                                    // Each message is inserted on its own. A failed insert is
                                    // logged and skipped, so the rest of the batch is still
                                    // stored.
                                    SQLiteDatabase db = NoticeDatabase.getInstance().getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("data", JsonUtil.toJson(message));
                                    cv.put("time", message.time);
                                    cv.put("uid", message.id);
                                    db.insert("notice", null, cv);
                                } catch (Exception ex) {
                                    if (Logger.isEnabled()) {
                                        Logger.error("NoticeDao", "updateItem", ex);
                                    }
                                }
                            }

                            // The count grows by the full batch size even if some inserts failed.
                            // For example, 2 saved plus a batch of 3 stores 5.
                            int notices = AppUtils.getIntPref(appContext, "pref_app", "snotice_num", 0);
                            AppUtils.putIntPref(appContext, "pref_app", "snotice_num", notices + batch.messages.size());

                            EventBus.instance.post(new BusEvent(4000, batch));
                        }
                    }
                }));
    }

    public static void syncIfDue() {
        // A pending timer or a running request means a fetch is already under way, so no second
        // one is started.
        if (!queue.isIdle(0) || !queue.isIdle(1)) {
            return;
        }
        // With no saved time, 0 is sent as the sync time.
        long syncTime = AppUtils.getLongPref(AppContext.instance.context, "pref_app", "nsync_time", 0L);
        fetchNotices(syncTime);
    }
}
