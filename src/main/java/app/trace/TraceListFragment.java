/*
 * Pages through a user's trace segments for a fixed window of days and lists them in a
 * TraceListAdapter. The arguments give the user id and interval. loadTraces asks the server for
 * the page at nextCursor, and each reply advances nextCursor and maxDays, flags the first segment
 * of each local day and appends the page. Loading starts on resume and continues when scrolling
 * stops at the last row, with the request held in loader slot 0; a maxDays of zero or less stops
 * further requests.
 */
package app.trace;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.trace.TraceViewActivity;

import app.base.BaseListFragment;
import app.base.TaskQueue;
import app.model.Schedule;
import app.model.TrackSegment;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

import java.util.TimeZone;

public class TraceListFragment extends BaseListFragment {
    public static final int DEFAULT_POSITION = 0;

    public String uid;
    /**
     * Window length in days from the arguments; a value above 1 turns on the per-day date headers.
     */
    public int interval;
    /**
     * Server cursor for the next page; it starts at 0 and each reply replaces it.
     */
    public int nextCursor;
    /**
     * Days still to request: first set from the interval, then from each reply. Zero or less ends
     * paging.
     */
    public int maxDays = 1;

    public final TaskQueue loader = new TaskQueue(1);

    public TraceListAdapter adapter;

    @Override
    public void handleEvent(int action, int data, Object input) {
        // Action 1 opens the tapped segment in TraceViewActivity.
        if (action == 1) {
            startActivity(new Intent(getContext(), TraceViewActivity.class).putExtra("data", (TrackSegment) input));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trace_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter goes with the view, and so do its rows' map views. Pending requests are
        // cancelled because their callbacks write into the adapter.
        for (TraceListAdapter.TraceListViewHolder row : adapter.rows) {
            row.mapHelper.mapView.onDestroy();
        }
        adapter = null;
        loader.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTraces();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            uid = data.getString("uid");
            // Both start at the interval, so on the seven-day tab the first request asks for 7
            // days.
            maxDays = interval = data.getInt("interval");
        }

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter = new TraceListAdapter(this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Loads more only when scrolling has stopped, paging is not finished and loader
                // reports slot 0 idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && maxDays > 0 && loader.isIdle(0)) {
                    int size = adapter.getItemCount();
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // Checks that the last row is visible; on an empty list size - 1 is -1, which
                    // is also what findLastVisibleItemPosition returns when nothing is shown.
                    if (layoutManager.findLastVisibleItemPosition() == size - 1) {
                        loadTraces();
                    }
                }
            }
        });
    }

    public final void loadTraces() {
        // Nothing is requested without a uid, or once maxDays is no longer positive.
        if (uid != null && maxDays > 0) {
            // The device zone's id is sent with the request, and its raw offset is used below to
            // find where days start.
            TimeZone timeZone = TimeZone.getDefault();

            AuthObserver observer = new AuthObserver() {
                @Override
                public void onResult(int id, Object result) {
                    Schedule schedule = (Schedule) result;
                    // Slot 0 is cancelled first, whatever the outcome, so this request no longer
                    // holds it.
                    loader.cancel(0);

                    if (schedule != null) {
                        nextCursor = schedule.next;
                        maxDays = schedule.maxdays;

                        // Mark the first segment of each day so that its date is shown
                        if (interval > 1) {
                            int size = adapter.getItemCount();
                            int offset = timeZone.getRawOffset();
                            long startTime = 0;

                            // When rows already exist, the day start of the last row is the
                            // starting boundary, so a page that continues the same day adds no
                            // second header.
                            if (size > 0) {
                                startTime = ((TrackSegment) adapter.getItem(size - 1)).startTime;
                                // Boundary is the start time, minus its remainder past local
                                // midnight by the raw offset (which excludes DST). For example,
                                // 176400000 with offset 28800000 gives 144000000.
                                startTime -= (startTime + offset) % 86400000L;
                            }

                            for (TrackSegment ts : schedule.data) {
                                // A segment at or after the current day start gets no header. With
                                // boundary 144000000, a segment at 150000000 is skipped, while one
                                // at 100000000 is flagged and its own day start becomes the
                                // boundary. With an empty list the boundary is 0, so the first
                                // segment is always flagged.
                                if (startTime != 0 && ts.startTime >= startTime) {
                                    continue;
                                }
                                startTime = ts.startTime;
                                startTime -= (startTime + offset) % 86400000L;
                                ts.loaded = true;
                            }
                        }

                        adapter.addAll(schedule.data);
                        // Sends event 400 with the new row count.
                        dispatchEvent(400, adapter.getItemCount(), null);
                    }
                    else {
                        AppUtils.showShortToast(R.string.load_failed);
                    }
                }
            };
            // Each request carries the cursor, the days left and the time zone id.
            ApiClient.applySchedulers(ApiClient.service.getTraces(uid, nextCursor, maxDays, timeZone.getID()))
                .subscribe(observer);
            loader.put(0, observer);
        }
    }
}
