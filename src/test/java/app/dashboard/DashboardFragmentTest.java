package app.dashboard;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.TextItem;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.AppUsageRecord;
import app.media.cache.ContactRepository;
import app.model.CalendarEvent;
import app.model.CareRelation;
import app.model.GroupInfo;
import app.model.PlaceRecord;
import app.model.UserData;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    StandInBackend backend;
    String far, near;

    /** Signs phone in and reports its device's place, battery and wifi; returns its uid. */
    String member(String phone, double lat, int battery) throws Exception {
        String key = SignedInUser.signIn(backend, phone);
        SignedInUser.post(backend, key, "report", "{\"lat\":" + lat + ",\"lnt\":114.0,\"city\":\"Shenzhen\","
                + "\"battery\":" + battery + ",\"network\":0}");
        return UserProfile.currentUid;
    }

    /** A parent who cares for two members, one 10 km away, one near, with their profiles cached. */
    @Before
    public void setUp() throws Exception {
        // The repository is static and outlives a test, so it is emptied before this test's
        // members are added.
        ContactRepository.clear();
        backend = SignedInUser.start("+86-13900000181");
        far = member("+86-13900000182", 22.6, 80);
        near = member("+86-13900000183", 22.5001, 15);
        // Signing the parent in last makes it the current user again, so the care relations,
        // cached profiles and own place below all belong to it.
        SignedInUser.signIn(backend, "+86-13900000181");
        for (String uid : Arrays.asList(far, near)) {
            // blockingFirst waits for each call, so the relation and the cached profile exist
            // before any fragment loads.
            ApiClient.apiService.addCare(new CareRelation(uid, null)).blockingFirst();
            AppHelper.updateProfile(ApiClient.apiService.getVipInfo(uid, -1L).blockingFirst());
            // The uids are added far first, the same order in which the tests expect the rows.
            ContactRepository.uids.add(uid);
        }
        PlaceRecord own = new PlaceRecord();
        own.latitude = 22.5;
        own.longitude = 114.0;
        // Distances are measured from this place. The far member is 0.1 degree of latitude north
        // of it, about 11.1 km. The near one is 0.0001 degree away, about 11 m, which its row
        // shows as Together.
        ContactRepository.locations.put(UserProfile.currentUid, own);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The dashboard as the home tab shows it: no header row. */
    DashboardFragment show() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        // A true data argument gives the home-tab layout, so adapter position 0 is the first
        // member.
        args.putBoolean("data", true);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its views and disposables exist before
        // the wait below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits until slots 0, 1, 3 and 4 of the fragment's disposables are idle, so the requests
        // they track are done before the list is laid out.
        await(() -> fragment.disposables.isIdle(0) && fragment.disposables.isIdle(1)
                && fragment.disposables.isIdle(3) && fragment.disposables.isIdle(4));
        layout(fragment.recyclerView);
        return fragment;
    }

    /**
     * A RecyclerView creates view holders only when laid out; without this,
     * findViewHolderForAdapterPosition returns null. 320 pixels wide and up to 2000 tall is enough
     * for every row these tests make.
     */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 2000);
    }

    public static String text(RecyclerView list, int position, int id) {
        // Throws a NullPointerException for a position without a view holder, so callers lay the
        // list out again after its contents change.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void eachMemberHasARowWithPlaceBatteryAndTodaysScheduleWhoseDetailsOpenOnATap() throws Exception {
        CalendarEvent piano = new CalendarEvent();
        piano.title = "Piano";
        // The event starts one hour after today's start and lasts an hour, so it falls within
        // today whatever the current time.
        piano.start = AppUtils.getTodayStartMillis() + 3600000L;
        piano.end = piano.start + 3600000L;
        piano.users.add(far);
        ApiClient.apiService.createCalendar(piano).blockingFirst();

        DashboardFragment fragment = show();
        RecyclerView list = fragment.recyclerView;
        assertEquals(2, fragment.adapter.getItemCount());
        assertEquals("+86-13900000182", text(list, 0, R.id.name));
        assertEquals("Shenzhen, 11.1 km away", text(list, 0, R.id.site));
        assertEquals("80%", text(list, 0, R.id.percent));
        assertEquals("+86-13900000183", text(list, 1, R.id.name));
        assertEquals("Together", text(list, 1, R.id.site));
        assertEquals("15%", text(list, 1, R.id.percent));
        // the first member's schedule, although there is no header row above it
        assertTrue(text(list, 0, R.id.schedule1).endsWith(" Piano"));
        assertEquals("No schedule", text(list, 1, R.id.schedule1));

        // Tapping the far member's row opens the details as a dialog tagged details; idling the
        // main looper lets that fragment transaction run.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CalendarDetailsFragment details = (CalendarDetailsFragment) fragment.getParentFragmentManager().findFragmentByTag("details");
        // The details list holds the single event created above.
        assertEquals(1, details.calendarList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, details.noSysView.getVisibility());
    }

    @Test
    public void detailsWithoutDataCloseAndAUsageEventShowsTheUsageItCarries() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // A details dialog shown without a data argument closes itself, so after the looper idles
        // no fragment is left under its tag.
        new CalendarDetailsFragment().show(host.getSupportFragmentManager(), "empty");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("empty"));

        CalendarDetailsFragment details = new CalendarDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", new UserData(near));
        details.setArguments(args);
        details.show(host.getSupportFragmentManager(), "details");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppUsageRecord usage = new AppUsageRecord();
        usage.name = "Maps";
        usage.icon = "maps.png";
        // Posts a bus event with code 2051 carrying the near member's uid and a usage record; the
        // open details dialog for that member is expected to show the record's app name.
        EventBus.post(new BusEvent(2051, near, usage));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Maps", details.appName.getText().toString());
        assertEquals(View.VISIBLE, details.usageView.getVisibility());
    }

    @Test
    public void aRowReboundToAMemberWithoutSchedulesHidesTheSecondOne() {
        FrameLayout parent = new FrameLayout(Robolectric.setupActivity(FragmentActivity.class));
        DashboardAdapter.ScheduleViewHolder row =
                (DashboardAdapter.ScheduleViewHolder) new DashboardAdapter(null, 0).onCreateViewHolder(parent, 1);
        UserData busy = new UserData(far);
        busy.calendars.add(new CalendarEvent());
        busy.calendars.add(new CalendarEvent());
        // The first bind uses a member with two events, so whatever visibility it sets stays on
        // the holder. The second bind, to a member without events, must turn the second schedule
        // view off again.
        row.setData(busy);
        row.setData(new UserData(near));
        assertEquals(View.GONE, row.scheduleViews[1].getVisibility());
    }

    @Test
    public void atMidnightTheSchedulesReload() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler timer the fragment sets now runs on this test clock, which
        // moves only when advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            // Milliseconds from now to the start of tomorrow, taken before the fragment sets its
            // timer.
            long midnight = AppUtils.getTodayStartMillis() + 86400000L - System.currentTimeMillis();
            DashboardFragment fragment = show();
            // The event is created after the first load, so only a reload can put it in the near
            // member's row.
            CalendarEvent swim = new CalendarEvent();
            swim.title = "Swimming";
            swim.start = AppUtils.getTodayStartMillis() + 3600000L;
            swim.end = swim.start + 3600000L;
            swim.users.add(near);
            ApiClient.apiService.createCalendar(swim).blockingFirst();
            // to the coming midnight only: the timer set again from the wall clock would fire again
            // within the day whenever midnight is less than 12 hours away
            clock.advanceTimeBy(midnight, TimeUnit.MILLISECONDS);
            // Position 1 is the near member, whose row should now hold the new event.
            await(() -> ((UserData) fragment.adapter.getItem(1)).calendars.size() == 1);
        } finally {
            // Restores the default schedulers even when the test fails, so later tests do not run
            // on the frozen clock.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void theBadgeSetsARowOnTopAndTheMoreMenuEndsACareRelation() throws Exception {
        List<BusEvent> events = new ArrayList<>();
        // Subscribing before the fragment is shown records every bus event it posts, including the
        // last one checked below.
        Disposable listening = EventBus.subject.subscribe(events::add);
        DashboardFragment fragment = show();
        RecyclerView list = fragment.recyclerView;

        // The badge on the second row, the near member's, should move that member to position 0.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.badge).performClick();
        await(() -> ((UserData) fragment.adapter.getItem(0)).uid.equals(near));
        // Laying out again binds the holders to the new order before the next tap.
        layout(list);

        // the far member, now second, is no longer cared for
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.option).performClick();
        // The more menu is a dialog whose items form a RecyclerView, which also has to be laid out
        // before its children exist.
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView items = menu.findViewById(R.id.list);
        layout(items);
        // The fifth child of the menu list is the item that ends the care relation.
        assertEquals("Stop caring", ((TextView) items.getChildAt(4)).getText().toString());
        items.getChildAt(4).performClick();
        // Waits for slot 6 of the fragment's disposables to be idle before the bus and the backend
        // are checked.
        await(() -> fragment.disposables.isIdle(6));
        listening.dispose();
        // The last posted event must carry code 2021 and the far member's uid, and the backend's
        // dashboard must then list only the near member.
        assertEquals(2021, events.get(events.size() - 1).code);
        assertEquals(far, events.get(events.size() - 1).payload);
        assertEquals(Arrays.asList(near), new ArrayList<>(ApiClient.apiService.fetchDashboard(0).blockingFirst().keySet()));
    }

    @Test
    public void aGroupMessageGetsItsRowWhichOpensTheGroupChat() throws Exception {
        ContactRepository.groups.add(new GroupInfo("Family", "g42"));
        DashboardFragment fragment = show();
        Message2 message = new Message2(new TextItem("Dinner at six", ContentType.TEXT));
        message.user = far;
        // updateMessage is called directly, and the list is laid out again so the new row gets a
        // holder.
        fragment.updateMessage(message);
        layout(fragment.recyclerView);

        // The message adds a third row after the two members. Tapping it starts MessageActivity
        // with uid gg42, the group id with a g prefix.
        assertEquals(3, fragment.adapter.getItemCount());
        assertEquals("Dinner at six", text(fragment.recyclerView, 2, R.id.content));
        fragment.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent chat = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("gg42", chat.getStringExtra("uid"));
    }
}
