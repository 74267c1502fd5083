/*
 * Checks that TimeLineActivity lists only the foreground sessions of the package named in its
 * intent, newest first, each with its duration. The test adds paired MOVE_TO_FOREGROUND and
 * MOVE_TO_BACKGROUND events for two packages to Robolectric's ShadowUsageStatsManager. It then
 * builds the activity and lays out its RecyclerView so the rows get bound view holders. Last, it
 * reads each row's duration text.
 */
package com.brivanix.kuaibao.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class TimeLineActivityTest {

    @Test
    public void theTimeLineShowsTheSessionsOfItsAppOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Events added to this shadow are what the activity, built later on the same application,
        // reads back from UsageStatsManager.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        long minute = DateUtils.MINUTE_IN_MILLIS;
        // The video sessions run from 30 to 25 minutes ago (5 minutes) and from 8 to 6 minutes ago
        // (2 minutes). The game session from 20 to 10 minutes ago lies between them and must not
        // be listed.
        usage.addEvent("com.example.video", now - 30 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.video", now - 25 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("com.example.game", now - 20 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.game", now - 10 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("com.example.video", now - 8 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.video", now - 6 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);

        // two days, so that the sessions are in range just after midnight too
        Intent intent = new Intent(app, TimeLineActivity.class)
                .putExtra("key_extra_app_name", "Video")
                .putExtra("key_extra_package_name", "com.example.video")
                .putExtra("key_extra_time_interval", 2)
                .putExtra("key_extra_user_id", "u1");
        TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class, intent).setup().get();

        assertEquals("Video", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.list);
        // RecyclerView creates and binds row views only after a measure and a layout in a box of
        // real size. Without these, findViewHolderForAdapterPosition gives null and duration()
        // throws a NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        // The game's pair of events is dropped by package, leaving the two video sessions.
        assertEquals(2, list.getAdapter().getItemCount());
        // newest first
        assertEquals("02:00", duration(list, 0));
        // The older, 5-minute session comes second, after the 2-minute one from 8 minutes ago.
        assertEquals("05:00", duration(list, 1));
    }

    /**
     * Reads the duration text of the bound row at position. This needs the list to have been laid
     * out with that row on screen; otherwise the view holder is null.
     */
    private static String duration(RecyclerView list, int position) {
        TextView view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.duration);
        return view.getText().toString();
    }
}
