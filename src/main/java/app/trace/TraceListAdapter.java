/*
 * Adapter for trace segments in which every row embeds a map drawn by RouteMapHelper. Each row
 * shows address text chosen by segment type, an optional date header, a time span line and the
 * route points. Each map view needs lifecycle calls, so the adapter records every holder it
 * creates in rows, and the owning fragment can then destroy all map views when its view goes away.
 */
package app.trace;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.map.RouteMapHelper;
import app.model.TrackSegment;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class TraceListAdapter extends BaseListAdapter {
    /**
     * Every row made, on screen or waiting for reuse, so that their map views can be destroyed
     * with the list.
     */
    public final List<TraceListViewHolder> rows = new ArrayList<>();

    public TraceListAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createItemView(parent, R.layout.trace_list_item);
        TraceListViewHolder row = new TraceListViewHolder(view, this);
        // Holders are only ever added here, so rows holds each holder the RecyclerView has
        // created.
        rows.add(row);
        return row;
    }

    /**
     * Each row owns its own map view, so attach, detach and recycle are forwarded to the map
     * view's lifecycle calls; the list's owner destroys it with the list.
     */
    public static class TraceListViewHolder extends ItemViewHolder {
        public final TextView dateView;
        public final TextView timeView;
        public final TextView siteView;
        public final RouteMapHelper mapHelper;

        public TraceListViewHolder(@NonNull View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);

            dateView = itemView.findViewById(R.id.date);
            timeView = itemView.findViewById(R.id.time);
            siteView = itemView.findViewById(R.id.site);

            mapHelper = new RouteMapHelper(itemView.findViewById(R.id.map_view));
            // The map view's create step runs once per holder with no saved state; attach then
            // resumes it, and detach and recycle pause it.
            mapHelper.mapView.onCreate(null);
        }

        @Override
        public void onViewAttached() {
            mapHelper.mapView.onResume();
        }

        @Override
        public void onViewDetached() {
            mapHelper.mapView.onPause();
        }

        @Override
        public void onViewRecycled() {
            // A recycled row is paused, not destroyed, because the holder and its map are bound
            // again to another segment.
            mapHelper.mapView.onPause();
        }

        @Override
        public void setData(Object data) {
            TrackSegment item = (TrackSegment) data;
            this.data = item;
            Resources resources = itemView.getResources();

            // Types 1 and 2 show a single address from startAddr; every other type shows both the
            // start and end addresses.
            switch (item.type) {
                case 1:
                case 2:
                    siteView.setText(resources.getString(R.string.addr_info1, item.startAddr));
                    break;
                default:
                    siteView.setText(resources.getString(R.string.addr_info2, item.startAddr, item.endAddr));
                    break;
            }

            // TraceListFragment sets loaded only on the first segment of each day, so only that
            // row shows the weekday date.
            if (item.loaded) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(AppUtils.formatTimestampWith(dateView.getResources().getString(R.string.week_day), item.startTime));
            }
            else {
                dateView.setVisibility(View.GONE);
            }

            // The duration shown is at least 60000 ms, so a 20 second segment reads as one minute.
            timeView.setText(resources.getString(R.string.time_info, AppUtils.formatHourMinute(item.startTime), AppUtils.formatHourMinute(item.endTime),
                AppUtils.formatDuration(Math.max(item.elapsed, 60000L))));

            // Each bind passes this segment's points and type to the row's map.
            mapHelper.showPoints(item.data, item.type);
        }
    }
}
