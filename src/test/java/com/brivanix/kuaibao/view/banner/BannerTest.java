/*
 * Builds a Banner by hand inside a FragmentActivity, with a BannerIndicator, and fills it with a
 * two-page ImageAdapter. It checks three things: auto-play moves the indicator one page per
 * intervalMillis and wraps after the last page; stopAutoPlay freezes it; and a click on a laid-out
 * page reaches the adapter's listener. Time moves only through idleFor on the main Looper's
 * shadow, so every page change in the test follows one of those calls.
 */
package com.brivanix.kuaibao.view.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.home.ImageAdapter;
import app.home.ImageItem;
import app.view.banner.BannerIndicator;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void autoPlayShowsEachPageInTurnUntilStoppedAndATapReachesThePagesListener() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Banner banner = new Banner(activity, null);
        activity.setContentView(banner);
        BannerIndicator indicator = new BannerIndicator(activity);
        // The indicator is both set as banner.page and added as a child view with its own layout
        // params; the assertions read count and position from it.
        banner.page = indicator;
        banner.addView(indicator, indicator.getParams());
        List<String> tapped = new ArrayList<>();
        // The listener keeps only the label of the tapped ImageItem; code and position are
        // ignored.
        ImageAdapter pages = new ImageAdapter((code, position, item) -> tapped.add(((ImageItem) item).label));
        pages.insertAll(0, Arrays.asList(new ImageItem("perm_setting", R.mipmap.banner_permission_en),
                new ImageItem("cal_setting", R.mipmap.add_cal_banner_en)));
        banner.setAdapter(pages);
        banner.setAutoPlay(true);
        // The indicator's count follows the adapter's two pages.
        assertEquals(2, indicator.count);

        // With two pages, each interval moves one page and wraps after the last, so three ticks
        // read 1, 0, 1.
        int[] shown = new int[3];
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(banner.intervalMillis));
            shown[i] = indicator.position;
        }
        assertEquals("[1, 0, 1]", Arrays.toString(shown));
        banner.stopAutoPlay();
        // One more full interval after stopping leaves the page at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(banner.intervalMillis));
        assertEquals(1, indicator.position);

        // Exact 320 by 120 specs plus a layout make banner.list create its page views; without
        // them, getChildAt(0) is null.
        banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 320, 120);
        banner.list.getChildAt(0).performClick();
        // Exactly one tap is recorded, so the click is delivered once.
        assertEquals(1, tapped.size());
    }
}
