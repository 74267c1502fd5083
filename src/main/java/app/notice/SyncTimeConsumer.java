package app.notice;

public final class SyncTimeConsumer implements e.a.m.b {
    public final long syncTime;

    public SyncTimeConsumer(long updateTime) {
        syncTime = updateTime;
    }

    @Override
    public void a(Object o) throws Exception {

        // Frees the timer slot before fetching, so syncIfDue does not find it busy.
        NoticeSync.queue.clear(0);
        NoticeSync.fetchNotices(syncTime);
    }
}
