/*
 * Tests CalendarListActivity and the CalendarEventLoader singleton it loads through, against a
 * StandInBackend shared by the class. Events are created through ApiClient at 10:00 on chosen
 * days, and the list is read back as a comma-joined string of titles. The first test walks the
 * list from the current view to the month view and the next month, and has a newly posted event
 * reload the list. The second test asks for two months back to back, answered synchronously, and
 * checks that the later request is not dropped while the earlier one is pending.
 */
package com.brivanix.kuaibao.calendar.add;

import static backend.SignedInUser.await;
import static backend.SignedInUser.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.ui.CalendarEventLoader;
import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.AuthToken;
import app.model.CalendarEvent;
import app.model.GroupInfo;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import app.widget.DropDownListWindow;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;


@RunWith(RobolectricTestRunner.class)
public class CalendarListActivityTest {
    static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        // The loader is a cached singleton, so it is cleared here; otherwise months loaded in one
        // test would be reused in the next.
        CalendarEventLoader.instance = null;
        ContactRepository.groups.clear();
    }



    /** The titles listed, in order. */
    static String titles(CalendarListActivity activity) {
        StringBuilder titles = new StringBuilder();
        for (CalendarEvent event : activity.adapter.items) {
            titles.append(titles.length() > 0 ? "," : "").append(event.title);
        }
        return titles.toString();
    }

    static CalendarEvent event(GroupInfo group, String title, LocalDate day) throws InterruptedException {
        CalendarEvent event = new CalendarEvent();
        event.title = title;
        event.group_id = group.id;
        // Each event runs from 10:00 to 11:00 on its day, well inside that day whatever the time
        // zone.
        event.start = day.toDateTimeAtStartOfDay().plusHours(10).getMillis();
        event.end = event.start + 3600000;
        return (CalendarEvent) call(ApiClient.apiService.createCalendar(event));
    }

    @Test
    public void theGroupsEventsAreListedByDayAndMonthAndReloadedWhenOneIsAdded() throws Exception {
        AuthToken token = SignedInUser.login(backend, "+86-13900000010", "device-10");
        UserProfile.accessKey = token.access_key;
        GroupInfo group = (GroupInfo) call(ApiClient.apiService.createGroup(new GroupInfo("home")));
        ContactRepository.groups.add(group);
        LocalDate today = new LocalDate();
        // Day 15 of the following month is always inside that month; from 31 January,
        // plusMonths(1) gives 28 February and then 15 February.
        LocalDate nextMonth = today.plusMonths(1).withDayOfMonth(15);
        event(group, "Piano", today);
        event(group, "Dentist", nextMonth);

        CalendarListActivity activity = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
        // The screen first shows the current period, which holds only today's "Piano" and not next
        // month's "Dentist".
        await(() -> titles(activity).equals("Piano"));
        assertEquals("Piano", titles(activity));
        assertEquals("home", ((TextView) activity.findViewById(R.id.calendar_group_name)).getText().toString());

        activity.findViewById(R.id.right_text_view).performClick();
        DropDownListWindow modes = (DropDownListWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Position 3 in the mode popup selects the month view, whose label then appears on the
        // right text view.
        modes.listView.performItemClick(null, 3, 3);
        assertEquals("Month", ((TextView) activity.findViewById(R.id.right_text_view)).getText().toString());
        // next moves the month view one month ahead, where only "Dentist" lies.
        activity.findViewById(R.id.next).performClick();
        await(() -> titles(activity).equals("Dentist"));
        assertEquals("Dentist", titles(activity));

        // The event is created first and then posted as a 900 event, which makes the open list
        // reload and show it after "Dentist".
        EventBus.instance.post(new BusEvent(900, event(group, "Swimming", nextMonth.plusDays(1))));
        await(() -> titles(activity).equals("Dentist,Swimming"));
        assertEquals("Dentist,Swimming", titles(activity));
    }

    @Test
    public void aMonthAskedForBeforeTheLastOneAnsweredIsLoadedToo() throws Exception {
        AuthToken token = SignedInUser.login(backend, "+86-13900000011", "device-11");
        UserProfile.accessKey = token.access_key;
        GroupInfo group = (GroupInfo) call(ApiClient.apiService.createGroup(new GroupInfo("home")));
        LocalDate nextMonth = new LocalDate().plusMonths(1).withDayOfMonth(15);
        event(group, "Dentist", nextMonth);
        // each request is answered at once, so the replies wait on the main thread in the order asked
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            CalendarEventLoader loader = CalendarEventLoader.getInstance();
            Activity activity = Robolectric.setupActivity(Activity.class);
            loader.loadEvents(activity, new LocalDate(), group.id, false);
            // The second request comes before the first reply has been handled; the check below
            // shows it is still kept.
            loader.loadEvents(activity, nextMonth, group.id, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Months are stored under their start in milliseconds, so the lookup key comes from
            // AppHelper.startOfMonthMillis.
            assertEquals("Dentist", loader.eventsByMonth.get(AppHelper.startOfMonthMillis(nextMonth)).get(0).title);
        } finally {
            // Resetting in finally puts the normal io scheduler back even when the check fails, so
            // other tests are not left synchronous.
            RxJavaPlugins.reset();
        }
    }
}
