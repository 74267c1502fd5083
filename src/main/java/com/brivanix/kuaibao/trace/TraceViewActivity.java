/*
 * Shows one TrackSegment, passed as the "data" extra, as address and time text plus its points
 * drawn on a map. RouteMapHelper inflates the map from a ViewStub. Each lifecycle callback, from
 * onCreate to onDestroy, is forwarded to its map view. Every callback dereferences
 * mapHolder.mapView, so the helper must be built first in onCreate.
 */
package com.brivanix.kuaibao.trace;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.model.TrackSegment;
import app.map.RouteMapHelper;
import app.util2.AppUtils;

public class TraceViewActivity extends BaseActivity {
    public RouteMapHelper mapHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_view);
        ViewStub mapViewStub = findViewById(R.id.map_view);
        mapHolder = new RouteMapHelper(mapViewStub);
        // The saved bundle is handed to the map view so it can restore what onSaveInstanceState
        // stored in it.
        mapHolder.mapView.onCreate(savedInstanceState);

        // The extra is cast and used with no null check, so starting this screen without "data"
        // fails at data.type.
        TrackSegment data = (TrackSegment) getIntent().getSerializableExtra("data");
        Resources res = getResources();
        TextView site = findViewById(R.id.site);
        int type = data.type;
        // Segment types 1 and 2 show only the start address; every other type shows both start and
        // end.
        if (type == 1 || type == 2) {
            site.setText(res.getString(R.string.addr_info1, data.startAddr));
        } else {
            site.setText(res.getString(R.string.addr_info2, data.startAddr, data.endAddr));
        }

        TextView time = findViewById(R.id.time);
        time.setText(res.getString(R.string.time_info, AppUtils.formatHourMinute(data.startTime),
                AppUtils.formatHourMinute(data.endTime), AppUtils.formatDuration(Math.max(data.elapsed, 60000L))));

        TextView title = findViewById(R.id.title);
        title.setText(R.string.trace_details);

        // The segment type is passed along with the points, so the helper can draw them per type.
        mapHolder.showPoints(data.data, data.type);

        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapHolder.mapView.onDestroy();
        // Fields are cleared after destroy and the helper's first-draw zoom is reset, so nothing
        // keeps using the dead map.
        mapHolder.mapView = null;
        mapHolder.googleMap = null;
        mapHolder.zoomed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapHolder.mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapHolder.mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapHolder.mapView.onSaveInstanceState(outState);
    }
}
