/*
 * Takes the notice list loaded in the background, cancels slot 1 of the activity's disposables,
 * and passes the list to SNoticeActivity.refreshNotices to update the screen.
 */
package app.notice;

import com.brivanix.kuaibao.note.SNoticeActivity;

import java.util.List;

public class NoticeListConsumer implements io.reactivex.functions.Consumer {
    public final SNoticeActivity activity;

    public NoticeListConsumer(SNoticeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object o) throws Exception {
        List items = (List) o;

        activity.disposables.cancel(1);

        SNoticeActivity.refreshNotices(activity, items);
    }
}
