/*
 * Shows a notice list. onCreate sets up the RecyclerView and a two-line empty message, schedules
 * NoticeLoader through ApiClient with NoticeListConsumer as subscriber, resets the notice badge
 * and subscribes to bus events. Batches that arrive as event 4000 are appended through
 * refreshNotices. Both subscriptions are kept in disposables, which onDestroy clears.
 */
package com.brivanix.kuaibao.note;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.web.WebViewActivity;

import app.adapter.ItemEventListener;
import app.badge.BadgeManager;
import app.base.BaseActivity;
import app.base.ExtraKeys;
import app.base.TaskQueue;
import app.core.AppContext;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.ChatMessage;
import app.model.MessageBatch;
import app.net.ApiClient;
import app.notice.NoticeAdapter;
import app.notice.NoticeListConsumer;
import app.notice.NoticeLoader;
import app.notice.NoticeSync;
import app.util2.AppUtils;

import io.reactivex.Observable;

import java.util.List;

/**
 * Notice box list. Loads notices once on open, appends batches pushed on the event bus, and
 * clears the notice badge.
 */
public class SNoticeActivity extends BaseActivity implements ItemEventListener {

    public RecyclerView listView;
    /**
     * Only key 1 (the initial load) and key 0 (the bus subscriber) are put here in this class.
     */
    public final TaskQueue disposables = new TaskQueue(2);
    public NoticeAdapter noticeAdapter;
    public View emptyView;

    @Override
    public void onItemEvent(int event, int position, Object data) {
        // Only event 1 is handled; it opens the message URL in a web view with its title.
        if (event == 1) {
            ChatMessage msg = (ChatMessage) data;
            startActivity(new Intent(this, WebViewActivity.class).putExtra(ExtraKeys.EXTRA_URL, msg.url).putExtra("title", msg.title));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
        noticeAdapter = new NoticeAdapter(this);
        listView.setAdapter(noticeAdapter);
        emptyView = findViewById(R.id.empty_view);
        TextView textView = emptyView.findViewById(R.id.empty_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.snotice_empty, 0, 0);
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.notice_emtpy));
        sb.append("\n");
        // st marks the first character after the newline, so only the second line gets the minor
        // color and the 12sp size. If the first string has 10 characters, st is 11.
        int st = sb.length();
        sb.append(getString(R.string.tips_official_notice));
        int en = sb.length();
        sb.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(this, R.color.textMinor)), st, en, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan(int) takes pixels, so scaledDensity times 12 turns 12sp into a pixel
        // size.
        sb.setSpan(new AbsoluteSizeSpan((int) (getResources().getDisplayMetrics().scaledDensity * 12)), st, en, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(sb);
        ((TextView)findViewById(R.id.title)).setText(R.string.notice_box);
        findViewById(R.id.back).setOnClickListener(this);
        disposables.put(1, ApiClient.schedule(Observable.fromCallable(new NoticeLoader(this)))
                .subscribe(new NoticeListConsumer(this)));
        NoticeSync.syncIfDue();
        // 更新数字显示
        AppUtils.putIntPref(AppContext.instance.context, "pref_app", "snotice_num", 0);
        SparseIntArray array = BadgeManager.badgeCounts;
        // The current count for badge slot 1 is passed negated, so 4 becomes -4, and only then is
        // the slot zeroed. Swapping these two lines would pass 0 instead.
        BadgeManager.updateBadges(1, -array.get(1));
        array.put(1, 0);

        disposables.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent evt) {
                // Only code 4000 with a MessageBatch payload is handled; other codes and payload
                // types are ignored.
                if (evt.code == 4000) {
                    Object obj = evt.payload;
                    if (obj instanceof MessageBatch) {
                        MessageBatch mb = (MessageBatch) obj;
                        refreshNotices(SNoticeActivity.this, mb.messages);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy() runs first, and the stored subscriptions are cleared after it.
        disposables.clear();
    }

    public static void refreshNotices(SNoticeActivity activity, List<ChatMessage> messageList) {
        // num is the item count before the insert. The list runs oldest first, so new messages go
        // after the others, and the list scrolls to the first of them.
        int num = activity.noticeAdapter.getItemCount();
        activity.noticeAdapter.insertAll(num, messageList);
        // The empty view is hidden once any item exists and is never shown again here. An empty
        // batch arriving into an empty list leaves it visible.
        if (activity.noticeAdapter.getItemCount() > 0) {
            activity.emptyView.setVisibility(View.GONE);
        }
        activity.listView.scrollToPosition(num);
    }

}
