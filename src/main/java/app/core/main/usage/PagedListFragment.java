/*
 * Builds the list once in onViewCreated: it computes the window from key_bundle_interval, replays
 * the system usage events for that window into sessions with loadSessions, and hands them to
 * TimeLineAdapter, whose SessionHolder shows each start time and length. The list is not refreshed
 * while the page stays open. loadSessions is static and takes its window and package as arguments,
 * so it works without this fragment.
 */
package app.core.main.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.BaseListFragment;
import app.model.AppUsageRecord;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One app's time line: its foreground sessions on this device over the last key_bundle_interval
 * days (1 is today), newest first, from UsageStatsManager's events.
 */
public class PagedListFragment extends BaseListFragment {

    public TimeLineAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TimeLineAdapter(this);
        recyclerView.setAdapter(adapter);
        Bundle args = getArguments();
        // Example: interval 3 gives today's start minus two days, covering today and the two days
        // before; the default 1 gives today's start.
        long start = AppUtils.getTodayStartMillis()
                - (args.getInt("key_bundle_interval", 1) - 1) * DateUtils.DAY_IN_MILLIS;
        // The window ends at the moment the view is created.
        adapter.setItems(loadSessions(getContext(), args.getString("key_bundle_package_name"),
                start, System.currentTimeMillis()));
    }

    /**
     * A session runs from the app's move to the foreground to its next move to the background, or
     * to end while the app is still in front. A null packageName takes every app's sessions.
     * Newest first by their start.
     */
    public static List<AppUsageRecord> loadSessions(Context context, String packageName, long start, long end) {
        List<AppUsageRecord> sessions = new ArrayList<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = manager.queryEvents(start, end);
        UsageEvents.Event event = new UsageEvents.Event();
        // Maps each package to its session that still waits for a background event, so there is at
        // most one open session per package.
        Map<String, AppUsageRecord> open = new HashMap<>();
        while (events.getNextEvent(event)) {
            String name = event.getPackageName();
            // When a package is given, events from every other package are skipped.
            if (packageName != null && !name.equals(packageName)) {
                continue;
            }
            AppUsageRecord session = open.get(name);
            // A foreground event while a session is already open is ignored, so the session keeps
            // its first start time.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && session == null) {
                session = new AppUsageRecord();
                session.package_name = name;
                session.start_time = event.getTimeStamp();
                // Prepending reverses the order in which queryEvents returns the events.
                sessions.add(0, session);
                open.put(name, session);
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && session != null) {
                session.duration = event.getTimeStamp() - session.start_time;
                open.remove(name);
            }
        }
        // Sessions still open are cut at end, so an app in front right now shows its time so far.
        for (AppUsageRecord session : open.values()) {
            session.duration = end - session.start_time;
        }
        return sessions;
    }

    public static class TimeLineAdapter extends BaseListAdapter<ItemViewHolder<AppUsageRecord>, AppUsageRecord> {
        public TimeLineAdapter(ItemEventListener listener) {
            super(listener);
        }

        @Override
        public ItemViewHolder<AppUsageRecord> onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SessionHolder(createItemView(parent, R.layout.time_line_item), this);
        }
    }

    public static class SessionHolder extends ItemViewHolder<AppUsageRecord> {
        public final TextView timeView;
        public final TextView durationView;

        public SessionHolder(View view, ItemEventListener listener) {
            super(view, listener);
            timeView = view.findViewById(R.id.time);
            durationView = view.findViewById(R.id.duration);
        }

        @Override
        public void setData(AppUsageRecord record) {
            data = record;
            timeView.setText(AppUtils.formatDateTimeWithTime(record.start_time));
            durationView.setText(AppUtils.formatElapsedTime(record.duration));
        }
    }
}
