package com.brivanix.kuaibao.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.usage.TimeLineActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.BaseActivity;
import app.core.main.usage.PagedListFragment;
import app.install.InstallUtils;
import app.model.AppUsageRecord;
import app.model.TopStatsResult;
import app.model.UserProfile;
import app.util2.AppUtils;

/**
 * The apps used on this device today, in the last 7 or in the last 30 days, longest first, each
 * with its time and its share of the total; a tap opens that app's time line.
 */
public class UsageReportActivity extends BaseActivity implements ItemEventListener {
    public int interval = 1;
    public ViewGroup intervals;
    public final UsageAdapter adapter = new UsageAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_report);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.app_use_report);
        intervals = findViewById(R.id.intervals);
        for (int i = 0; i < intervals.getChildCount(); i++) {
            intervals.getChildAt(i).setOnClickListener(this);
        }
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        showInterval(1);
    }

    @Override
    public void onClick(View v) {
        if (v.getParent() == intervals) {
            showInterval(Integer.parseInt((String) v.getTag()));
        } else {
            super.onClick(v);
        }
    }

    public void showInterval(int days) {
        interval = days;
        for (int i = 0; i < intervals.getChildCount(); i++) {
            View tab = intervals.getChildAt(i);
            tab.setSelected(String.valueOf(days).equals(tab.getTag()));
        }
        TopStatsResult stats = loadTopStats(this, days);
        adapter.setItems(stats.top_stats);
        findViewById(R.id.empty).setVisibility(stats.top_stats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        TopStatsResult.AppUsage app = (TopStatsResult.AppUsage) data;
        startActivity(new Intent(this, TimeLineActivity.class)
                .putExtra("key_extra_app_name", app.name)
                .putExtra("key_extra_package_name", app.package_name)
                .putExtra("key_extra_time_interval", interval)
                .putExtra("key_extra_user_id", UserProfile.currentUid));
    }

    /**
     * The foreground time of each app over the last days (1 is today), summed from the sessions
     * of its time line, the apps in the order they were first used in.
     */
    public static TopStatsResult loadTopStats(Context context, int days) {
        long end = System.currentTimeMillis();
        long start = AppUtils.getTodayStartMillis() - (days - 1) * DateUtils.DAY_IN_MILLIS;
        TopStatsResult stats = new TopStatsResult();
        stats.top_stats = new ArrayList<>();
        Map<String, TopStatsResult.AppUsage> apps = new HashMap<>();
        List<AppUsageRecord> sessions = PagedListFragment.loadSessions(context, null, start, end);
        for (int i = sessions.size() - 1; i >= 0; i--) {
            AppUsageRecord session = sessions.get(i);
            TopStatsResult.AppUsage app = apps.get(session.package_name);
            if (app == null) {
                app = new TopStatsResult.AppUsage();
                app.package_name = session.package_name;
                app.name = InstallUtils.getPackageLabel(context, app.package_name);
                apps.put(app.package_name, app);
                stats.top_stats.add(app);
            }
            app.duration += session.duration;
            stats.total += session.duration;
        }
        Collections.sort(stats.top_stats, (a, b) -> Long.compare(b.duration, a.duration));
        for (TopStatsResult.AppUsage app : stats.top_stats) {
            app.ratio = stats.total == 0 ? 0 : (double) app.duration / stats.total;
        }
        return stats;
    }

    public static class UsageAdapter extends BaseListAdapter<ItemViewHolder<TopStatsResult.AppUsage>, TopStatsResult.AppUsage> {
        public UsageAdapter(ItemEventListener listener) {
            super(listener);
        }

        @Override
        public ItemViewHolder<TopStatsResult.AppUsage> onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder<TopStatsResult.AppUsage>(createItemView(parent, R.layout.report_item), this) {
                @Override
                public void setData(TopStatsResult.AppUsage app) {
                    super.setData(app);
                    ((TextView) itemView.findViewById(R.id.title)).setText(app.name);
                    ((TextView) itemView.findViewById(R.id.content)).setText(itemView.getContext().getString(
                            R.string.usage_report_line, AppUtils.formatDuration(app.duration), Math.round(app.ratio * 100)));
                }
            };
        }
    }
}
