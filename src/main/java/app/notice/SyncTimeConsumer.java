/*
 * Runs when the poll delay ends: it clears slot 0 of the notice sync queue and fetches notices
 * from the sync time captured when the timer was set.
 */
package app.notice;

public final class SyncTimeConsumer implements io.reactivex.functions.Consumer {
    public final long syncTime;

    public SyncTimeConsumer(long updateTime) {
        syncTime = updateTime;
    }

    @Override
    public void accept(Object o) throws Exception {

        NoticeSync.queue.cancel(0);
        NoticeSync.fetchNotices(syncTime);
    }
}
