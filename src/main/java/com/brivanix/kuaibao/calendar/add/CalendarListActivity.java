/*
 * Keeps the span shown in selectedDate and visibleDays; mode changes and the arrows update these
 * fields and then call showEvents. showEvents reads the shared CalendarEventLoader's eventsByMonth
 * month by month. On a missing month it starts a load and returns, and the loader then calls
 * onEventsLoaded, which runs showEvents again. The screen joins the loader's listeners in onCreate
 * and leaves them in onDestroy.
 */
package com.brivanix.kuaibao.calendar.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.base.TaskQueue;
import app.calendar.ui.CalendarEventLoader;
import app.calendar.ui.CalendarListEventHandler;
import app.calendar.ui.CalendarListListener;
import app.dashboard.CalendarAdapter;
import app.media.cache.ContactRepository;
import app.model.CalendarEvent;
import app.model.GroupInfo;
import app.util.AppHelper;
import app.util2.AppUtils;
import app.widget.DropDownListWindow;
import app.widget.SelectableStringAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The current group's events over one, three or seven days from the selected date, or over its
 * month, in order of start. CalendarEventLoader brings them a month at a time into its cache;
 * a month it holds is shown without asking again. The mode is chosen in a drop-down list, the
 * arrows move by the span shown, a tapped event opens for editing and "add" opens a new event on
 * the selected date.
 */
public class CalendarListActivity extends BaseActivity implements CalendarEventLoader.EventsListener, ItemEventListener {
    public LocalDate selectedDate;
    public GroupInfo selectedGroup;
    public String modeName;
    /**
     * Days shown from selectedDate; 0 shows selectedDate's month.
     */
    public int visibleDays = 1;
    public CalendarAdapter adapter;
    /**
     * Holds one CalendarListEventHandler, put under key 0 in onCreate and cleared in onDestroy.
     */
    public final TaskQueue tasks = new TaskQueue(1);

    /**
     * Mode 1 shows one day, 2 three days, 3 a week.
     */
    public static void changeMode(CalendarListActivity activity, int mode) {
        // Any mode other than 1 or 2 gives seven days. Month view is set only through
        // showMonthMode.
        activity.visibleDays = mode == 1 ? 1 : mode == 2 ? 3 : 7;
        activity.showEvents();
    }

    public void showMonthMode() {
        visibleDays = 0;
        showEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_list);
        // A current group must exist: its name and id are read straight away and again on later
        // loads and intents.
        selectedGroup = ContactRepository.getCurrentGroup();
        selectedDate = new LocalDate();
        modeName = getString(R.string.mode_one_day);
        findViewById(R.id.left_image_view).setOnClickListener(this);
        findViewById(R.id.right_text_view).setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.add).setOnClickListener(this);
        ((TextView) findViewById(R.id.calendar_group_name)).setText(selectedGroup.name);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CalendarAdapter(this);
        list.setAdapter(adapter);

        CalendarEventLoader loader = CalendarEventLoader.getInstance();
        // Registered before the first showEvents, so a load started there reports back to this
        // screen.
        loader.listeners.add(this);
        // A new screen reads its months afresh.
        loader.eventsByMonth.clear();
        tasks.put(0, new CalendarListEventHandler(this, true));
        showEvents();
    }

    /**
     * Lists the events that overlap the span shown. A month of the span that the loader has not
     * cached is asked for first, and the list is made again when it arrives.
     */
    public void showEvents() {
        // In month view the span is the whole month that holds selectedDate, so 17 March gives 1
        // March up to 1 April. Otherwise it is visibleDays days from selectedDate, so three days
        // from 30 January end at the start of 2 February.
        LocalDate first = visibleDays == 0 ? selectedDate.withDayOfMonth(1) : selectedDate;
        LocalDate end = visibleDays == 0 ? first.plusMonths(1) : first.plusDays(visibleDays);
        // from is inclusive and to exclusive, both at local midnight.
        long from = first.toDateTimeAtStartOfDay().getMillis();
        long to = end.toDateTimeAtStartOfDay().getMillis();
        List<CalendarEvent> shown = new ArrayList<>();
        // Visits every month the span touches: three days from 30 January visit both January and
        // February.
        for (LocalDate month = first.withDayOfMonth(1); month.isBefore(end); month = month.plusMonths(1)) {
            List<CalendarEvent> events = CalendarEventLoader.getInstance().eventsByMonth.get(AppHelper.startOfMonthMillis(month));
            if (events == null) {
                // Only the first missing month is requested, and the return leaves the list as it
                // was. The rerun from onEventsLoaded then moves on to the next missing month, if
                // any.
                CalendarEventLoader.getInstance().loadEvents(this, month, selectedGroup.id, false);
                return;
            }
            for (CalendarEvent event : events) {
                // An event overlaps when it starts before the span ends and ends after the span
                // starts, so an event that ends exactly at from is left out.
                if (event.start < to && event.end > from && !isShown(shown, event)) {
                    shown.add(event);
                }
            }
        }
        // Sorted by start time; Collections.sort is stable, so equal starts keep the order in
        // which they were collected.
        Collections.sort(shown, new Comparator<CalendarEvent>() {
            @Override
            public int compare(CalendarEvent a, CalendarEvent b) {
                return Long.compare(a.start, b.start);
            }
        });
        adapter.setItems(shown);
        findViewById(R.id.empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.right_text_view)).setText(modeName);
        ((TextView) findViewById(R.id.center_text_view)).setText(visibleDays == 1 ? AppUtils.formatDateTime(from, true)
                : getString(R.string.date_range, AppUtils.formatDateTime(from, true), AppUtils.formatDateTime(to - 1, true)));
    }

    /**
     * An event spanning two months comes with both; one occurrence is shown once.
     */
    public static boolean isShown(List<CalendarEvent> shown, CalendarEvent event) {
        for (CalendarEvent other : shown) {
            // An id and a start together identify one occurrence, so entries that share an id but
            // start at different times are both kept.
            if (other.id == event.id && other.start == event.start) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEventsLoaded(int retcode, List<CalendarEvent> events) {
        // The list passed in is ignored; the screen rebuilds from the cache, which may start a
        // further load.
        showEvents();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_image_view) {
            finish();
        } else if (id == R.id.right_text_view) {
            DropDownListWindow window = new DropDownListWindow(this);
            // CalendarListListener receives the choice; the adapter is given the current modeName
            // along with the four mode names.
            window.listener = new CalendarListListener(this);
            SelectableStringAdapter modes = new SelectableStringAdapter(this, modeName);
            for (int mode : new int[]{R.string.mode_one_day, R.string.mode_three_day, R.string.mode_weekly, R.string.mode_monthly}) {
                modes.items.add(getString(mode));
            }
            window.listView.setAdapter(modes);
            window.showAsDropDown(view, 0, 0);
        } else if (id == R.id.prev || id == R.id.next) {
            int step = id == R.id.next ? 1 : -1;
            // The arrows move by the span: one month in month view, otherwise visibleDays days, so
            // stepping back from 10 May in three-day mode lands on 7 May.
            selectedDate = visibleDays == 0 ? selectedDate.plusMonths(step) : selectedDate.plusDays(step * visibleDays);
            showEvents();
        } else if (id == R.id.add) {
            Intent intent = new Intent(this, AddCalendarActivity.class);
            intent.putExtra("group_id", selectedGroup.id);
            // The LocalDate is passed as a Serializable extra under date_time.
            intent.putExtra("date_time", selectedDate);
            startActivity(intent);
        } else {
            super.onClick(view);
        }
    }

    /**
     * A tapped event opens for editing.
     */
    @Override
    public void onItemEvent(int type, int position, Object data) {
        Intent intent = new Intent(this, AddCalendarActivity.class);
        intent.putExtra("group_id", selectedGroup.id);
        // data is cast to CalendarEvent, so the adapter must pass events here.
        intent.putExtra("data", (CalendarEvent) data);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the listeners stops the shared loader from calling back into a destroyed screen;
        // the task queue is then cleared.
        CalendarEventLoader.getInstance().listeners.remove(this);
        tasks.clear();
    }
}
