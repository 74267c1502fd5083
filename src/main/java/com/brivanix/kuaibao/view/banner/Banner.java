/*
 * Hosts a horizontal RecyclerView whose PagerSnapHelper settles on one page at a time. It keeps
 * current and the optional indicator in step from three sides: a settled hand swipe, setAdapter,
 * and the auto-play runnable. The banner is its own Runnable, posted on its own message queue;
 * setAutoPlay and the attach and detach hooks add and remove that one callback, so at most one
 * step is pending.
 */
package com.brivanix.kuaibao.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.view.banner.BannerPage;

/**
 * The pages of an adapter side by side, one in view at a time, with an optional BannerPage (its
 * indicator) over them. Auto-play moves to the next page every intervalMillis and wraps around.
 */
public class Banner extends FrameLayout implements Runnable {
    public long intervalMillis = 4000L;
    public BannerPage page;
    public final RecyclerView list;
    public boolean autoPlay;
    /**
     * Index of the page last reported to the indicator; run steps forward from it.
     */
    public int current;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(list);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // A swipe by hand settles on a page: the indicator follows it.
                int position = ((LinearLayoutManager) view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // The position is read on every state change but acted on only once scrolling
                // stops; NO_POSITION means no page is wholly on screen, so nothing is reported.
                if (state == RecyclerView.SCROLL_STATE_IDLE && position != RecyclerView.NO_POSITION) {
                    showPage(position);
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        list.setAdapter(adapter);
        // Jumps back to the first page without animation, so a new adapter never opens partway
        // through the list.
        list.scrollToPosition(0);
        showPage(0);
    }

    public void showPage(int position) {
        current = position;
        if (page != null) {
            // The indicator also gets the page count, which is 0 while no adapter is set.
            page.onPageSelected(position, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Cancelling first keeps repeated calls from queuing a second runnable.
        removeCallbacks(this);
        if (autoPlay) {
            postDelayed(this, intervalMillis);
        }
    }

    public void stopAutoPlay() {
        setAutoPlay(false);
    }

    @Override
    public void run() {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        if (count > 0) {
            // Wraps at the end: with 3 pages, from page 2 the next is (2 + 1) % 3 = 0.
            int next = (current + 1) % count;
            list.smoothScrollToPosition(next);
            showPage(next);
        }
        // Reposted even when there are no pages, so a banner whose adapter fills later starts
        // moving on its own.
        postDelayed(this, intervalMillis);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer that was removed at detach, if auto-play is still wanted.
        setAutoPlay(autoPlay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the callback is removed and autoPlay keeps its value, so reattaching resumes play.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
