/*
 * Exercises the report screens a parent opens from the dashboard. ReportLauncher maps each report
 * type to its activity, and the usage, trace and course reports each fill a list from their own
 * source. Usage data comes from the shadowed UsageStatsManager. The trace and course reports read
 * members and data from a Family backend signed in through parentOfTwo. ContactRepository is
 * cleared before every test, and the backend is stopped afterwards only when a test created one.
 */
package com.brivanix.kuaibao.report;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.calendar.add.CalendarListActivity;
import com.brivanix.kuaibao.control.ui.LockMemberActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.report.onlinecourse.CourseReportActivity;
import com.brivanix.kuaibao.usage.TimeLineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseActivity;
import app.home.ReportLauncher;
import app.media.cache.ContactRepository;
import app.model.CalendarEvent;
import app.model.CareRelation;
import app.model.UserProfile;
import app.net.ApiClient;
import app.trace.TracePagerFragment;
import app.util.AppHelper;
import backend.Family;
import backend.SignedInUser;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    Application app = RuntimeEnvironment.getApplication();
    Family family;

    /**
     * Minimal activity that records the code of every handleEvent call, so a test can see the
     * events a launcher sends instead of starting a screen.
     */
    public static class Host extends BaseActivity {
        final List<Integer> events = new ArrayList<>();

        @Override
        public void handleEvent(int code, int arg, Object data) {
            events.add(code);
        }
    }

    @Before
    public void setUp() {
        ContactRepository.clear();
    }

    @After
    public void tearDown() {
        // Only tests that called parentOfTwo have a family whose backend needs stopping.
        if (family != null) {
            family.backend.stop();
        }
    }

    /** A parent who cares for two members, with their profiles cached as the dashboard has them. */
    void parentOfTwo() throws Exception {
        family = new Family("+86-13900000184", "+86-13900000185");
        // Signing in the second member first only serves to learn its uid. The parent then signs
        // back in, so the care relation is created as the parent's.
        SignedInUser.signIn(family.backend, "+86-13900000186");
        String second = UserProfile.currentUid;
        SignedInUser.signIn(family.backend, "+86-13900000184");
        ApiClient.apiService.addCare(new CareRelation(second, null)).blockingFirst();
        // The cached uids keep this order, child first, which is why index 1 later means the
        // second member.
        for (String uid : new String[]{family.child, second}) {
            AppHelper.updateProfile(ApiClient.apiService.getVipInfo(uid, -1L).blockingFirst());
            ContactRepository.uids.add(uid);
        }
    }

    @Test
    public void eachFunctionOpensItsScreenAndTheTraceReportWaitsForLocation() {
        Host host = Robolectric.setupActivity(Host.class);
        // With no location permission granted, type 2 starts nothing and the host receives event
        // 503 instead.
        ReportLauncher.launchReport(2, host);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(503, (int) host.events.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Class<?>[] screens = {UsageReportActivity.class, TraceReportActivity.class, LockMemberActivity.class,
                CalendarListActivity.class, CourseReportActivity.class};
        // Each type indexes screens at type minus one, so type 1 must open UsageReportActivity and
        // type 2 TraceReportActivity. A type above 5 would run past the array.
        for (int type : ReportLauncher.getReportTypes(true)) {
            ReportLauncher.launchReport(type, host);
            assertEquals(screens[type - 1].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theUsageReportListsAppsLongestFirstAndOpensTheirTimeLine() {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        long minute = DateUtils.MINUTE_IN_MILLIS;
        // Video runs from 30 to 25 minutes ago, which is 5 minutes. Game runs from 20 to 10
        // minutes ago, which is 10 minutes. That makes 15 minutes in all.
        usage.addEvent("com.example.video", now - 30 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.video", now - 25 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("com.example.game", now - 20 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.game", now - 10 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // an hour ago may be yesterday: "last 7 days" covers it
        UsageReportActivity activity = Robolectric.setupActivity(UsageReportActivity.class);
        ((View) activity.intervals.getChildAt(1)).performClick();

        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        // Game comes first with 10 of the 15 minutes, shown as 67%, and video second with 5 of 15,
        // shown as 33%, both rounded to whole percents.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("com.example.game", text(list, 0, R.id.title));
        assertEquals("10min · 67%", text(list, 0, R.id.content));
        assertEquals("5min · 33%", text(list, 1, R.id.content));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent timeLine = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), timeLine.getComponent().getClassName());
        assertEquals("com.example.game", timeLine.getStringExtra("key_extra_package_name"));
        // The interval chosen on the report, 7 days, goes along so the time line covers the same
        // span.
        assertEquals(7, timeLine.getIntExtra("key_extra_time_interval", 0));
    }

    @Test
    public void theTraceReportShowsTheTracesOfTheChosenMember() throws Exception {
        parentOfTwo();
        TraceReportActivity activity = Robolectric.setupActivity(TraceReportActivity.class);
        // The first cached member is shown when the screen opens, and its number appears in the
        // title.
        assertEquals("Traces · +86-13900000185", activity.titleView.getText().toString());
        assertEquals(family.child, pager(activity).uid);

        RecyclerView members = activity.findViewById(R.id.user_list);
        members.measure(0, 0);
        members.layout(0, 0, 320, 100);
        members.getChildAt(1).performClick();
        // Idling the main looper lets the pending member switch run before the title and pager are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Traces · +86-13900000186", activity.titleView.getText().toString());
        assertEquals(ContactRepository.uids.get(1), pager(activity).uid);
    }

    /**
     * Looked up on every call rather than kept, so the second read sees whatever fragment is in
     * R.id.container after the switch.
     */
    static TracePagerFragment pager(TraceReportActivity activity) {
        return (TracePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theCourseReportShowsWhatTheMembersDeviceReportedOfItsOnlineClass() throws Exception {
        parentOfTwo();
        CalendarEvent math = new CalendarEvent();
        math.title = "Math";
        math.type = 2;
        math.students.add(family.child);
        // The created event comes back from the API with its id, and the course report posted next
        // refers to that id.
        math = ApiClient.apiService.createCalendar(math).blockingFirst();
        // Posted with the child's key, as the member's device would report the class.
        SignedInUser.post(family.backend, family.childKey, "reports/course",
                "{\"cal_id\":\"" + math.id + "\",\"concentration\":85}");

        CourseReportActivity activity = Robolectric.setupActivity(CourseReportActivity.class);
        // The report loads asynchronously, so the test waits until response is set before laying
        // out the list.
        await(() -> activity.response != null);
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Math", text(list, 0, R.id.title));
        // Only the text from index 16 on is compared, so the start of the line is not pinned by
        // this test.
        assertEquals(" · concentration 85%", text(list, 0, R.id.content).substring(16));

        // the second member has none
        activity.showMember(ContactRepository.uids.get(1));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
