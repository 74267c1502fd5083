/*
 * Runs the trace screens against a local backend with one signed-in user. The device's location
 * reports are posted straight over HTTP, and then the list, share and pager screens are built with
 * Robolectric and checked. setUp clears ContactRepository, pins the default time zone and signs
 * in; tearDown stops the backend and restores the zone, so no state leaks into later test classes
 * in the same JVM. Loads finish off the main thread, so each check first waits with await, which
 * idles the main looper until the condition holds.
 */
package app.trace;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.trace.MyTraceActivity;
import com.brivanix.kuaibao.trace.TraceShareActivity;
import com.brivanix.kuaibao.trace.TraceViewActivity;
import com.brivanix.kuaibao.vip.VipCenterActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.base.BaseActivity;
import app.media.cache.ContactRepository;
import app.model.TrackSegment;
import app.model.UserProfile;
import app.vip.VipUpsellFragment;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class TracesTest {
    /**
     * Started fresh for each test by SignedInUser.start, and stopped in tearDown.
     */
    StandInBackend backend;
    /**
     * The JVM default zone as it was before setUp replaced it; tearDown puts it back.
     */
    TimeZone zone;

    @Before
    public void setUp() throws Exception {
        ContactRepository.clear();
        zone = TimeZone.getDefault();
        // east of UTC, so that a local morning falls on the UTC day before
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Sign-in happens after the zone change and sets UserProfile.accessKey, which report sends
        // as its Authorization header.
        backend = SignedInUser.start("+86-13900000015");
    }

    @After
    public void tearDown() {
        backend.stop();
        TimeZone.setDefault(zone);
    }

    /** The signed-in device reports where it was, days back from today at hour:minute local time. */
    void report(int days, int hour, int minute, double lat, double lng, String site) throws Exception {
        // Calendar.getInstance uses the zone set in setUp, so hour and minute are Shanghai time
        // while seconds and millis stay those of now. For example, report(1, 5, 0, …) is yesterday
        // at 05:00 local time, which is 21:00 UTC two days back.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // The report bypasses the app's client and goes straight to the backend, the way a device
        // would send it.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + backend.port() + "/report").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", UserProfile.accessKey);
        try (OutputStream out = post.getOutputStream()) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, and
            // %f writes six decimals, so 22.50 becomes 22.500000. The site is inserted without
            // escaping, so it must not contain a quote.
            out.write(String.format(Locale.ROOT, "{\"lat\":%f,\"lnt\":%f,\"time\":%d,\"site\":\"%s\"}",
                    lat, lng, at.getTimeInMillis(), site).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test right away, before any screen is built.
        assertEquals(200, post.getResponseCode());
    }

    /** Yesterday a stay at school at 05:00 and one at home at 10:00; the day before, a walk at 20:00. */
    void reportTwoDays() throws Exception {
        // The tests expect these seven reports to become three list entries: two for yesterday and
        // one for the day before.
        report(1, 5, 0, 22.50, 114.00, "School");
        report(1, 5, 30, 22.50, 114.00, "School");
        report(1, 10, 0, 22.60, 114.10, "Home");
        report(1, 10, 40, 22.60, 114.10, "Home");
        report(2, 20, 0, 22.60, 114.10, "Home");
        report(2, 20, 10, 22.61, 114.10, "Park");
        report(2, 20, 20, 22.62, 114.10, "Lake");
    }

    @Test
    public void myTracesListPageByPageWithEachDayMarkedAndOpenTheDetail() throws Exception {
        reportTwoDays();
        // setup() takes the activity through create, start and resume; the list fragment is then
        // found under the tag "trace".
        ActivityController<MyTraceActivity> controller = Robolectric.buildActivity(MyTraceActivity.class).setup();
        MyTraceActivity activity = controller.get();
        TraceListFragment list = (TraceListFragment) activity.getSupportFragmentManager().findFragmentByTag("trace");
        // today has nothing, so the first page is yesterday's, newest first
        await(() -> list.adapter.getItemCount() == 2);
        // Share is enabled and the empty view hidden only once the first page has data.
        assertTrue(activity.shareButton.isEnabled());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        // Robolectric records the started intent instead of launching it, so only the target class
        // is checked.
        activity.shareButton.performClick();
        assertEquals(TraceShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the next page comes on resume
        controller.pause().resume();
        await(() -> list.adapter.getItemCount() == 3);
        // Index 0 (yesterday's newest entry) and index 2 (the day before's walk) are each the
        // first entry of their day and carry loaded true; index 1 does not.
        boolean[] marked = {true, false, true};
        for (int i = 0; i < 3; i++) {
            assertEquals(marked[i], ((TrackSegment) list.adapter.getItem(i)).loaded);
        }
        // Rows are laid out only after the looper runs, and findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        TraceListAdapter.TraceListViewHolder row =
                (TraceListAdapter.TraceListViewHolder) list.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, row.dateView.getVisibility());
        // The 10:00 stay at Home is yesterday's newest report, so it is row 0; its stay draws one
        // circle on the row's map.
        assertEquals("From Home", row.siteView.getText().toString());
        assertEquals(1, row.mapHelper.googleMap.circles.size());

        // a tap on the walk opens its detail with the route drawn
        list.recyclerView.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling and idling first makes sure row 2 is bound before its holder is fetched.
        row = (TraceListAdapter.TraceListViewHolder) list.recyclerView.findViewHolderForAdapterPosition(2);
        row.itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TraceViewActivity.class.getName(), opened.getComponent().getClassName());
        // The recorded intent is replayed into a new TraceViewActivity, so the detail screen gets
        // the same extras the tap put in.
        TraceViewActivity view = Robolectric.buildActivity(TraceViewActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The walk's first and last sites name the route; Park, the report in between, is not
        // shown.
        assertEquals("From Home to Lake", ((TextView) view.findViewById(R.id.site)).getText().toString());
        // 20:00 to 20:20 is 20 minutes, or 1,200,000 ms, and the expected duration is formatted by
        // the same AppUtils.formatDuration call.
        assertEquals("20:00 - 20:20, " + app.util2.AppUtils.formatDuration(20 * 60000L),
                ((TextView) view.findViewById(R.id.time)).getText().toString());
        GoogleMap map = view.mapHolder.googleMap;
        // The route is drawn as one polyline with one marker for each of the walk's three reports.
        assertEquals(1, map.polylines.size());
        assertEquals(3, map.markers.size());

        // the rows' map views go with the list
        controller.pause().stop().destroy();
        // Only the last bound row's map view is checked; destroying the activity must reach it.
        assertTrue(row.mapHelper.mapView.destroyed);
    }

    @Test
    public void withoutTracesTheListStaysEmptyAndShareOff() throws Exception {
        // No reports are posted here, so the backend has no traces for this user.
        MyTraceActivity activity = Robolectric.setupActivity(MyTraceActivity.class);
        TraceListFragment list = (TraceListFragment) activity.getSupportFragmentManager().findFragmentByTag("trace");
        // With nothing reported, the list's maxDays settles at 0, and that is what the test waits
        // for before checking.
        await(() -> list.maxDays == 0);
        assertEquals(0, list.adapter.getItemCount());
        assertFalse(activity.shareButton.isEnabled());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void theSharedSummaryIsWrittenToTheGallery() throws Exception {
        reportTwoDays();
        // The gallery directory is created in advance so that the save has somewhere to write.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        TraceShareActivity activity = Robolectric.setupActivity(TraceShareActivity.class);
        // The share screen shows the same two entries as yesterday's first page.
        await(() -> activity.traceAdapter.getItemCount() == 2);
        // the gallery entry needs the platform's image decoder, which the test host lacks
        activity.findViewById(R.id.option).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).listFiles();
        // Exactly one new file, a non-empty .jpg, must appear after a single click.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    /**
     * A bare BaseActivity that gives the pager fragment a host; it is public and static so that it
     * can be created by reflection.
     */
    public static class Host extends BaseActivity {
    }

    @Test
    public void theThirtyDayTabIsForVipOnly() {
        Host host = Robolectric.setupActivity(Host.class);
        TracePagerFragment pager = new TracePagerFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("uid", UserProfile.currentUid);
        pager.setArguments(args);
        // commitNow adds the fragment synchronously, so getView() is not null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        ViewPager tabs = pager.getView().findViewById(R.id.pager);
        // Selecting index 2 and idling lets the pager adapter create the pages around the last
        // tab.
        tabs.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // the last two tabs are up: the 7-day list and, for a user without VIP, the upsell
        Fragment thirty = null;
        int lists = 0;
        // Every list tab is counted and must have a 7-day interval; any other tab is taken to be
        // the thirty-day one.
        for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
            if (tab instanceof TraceListFragment) {
                assertEquals(7, ((TraceListFragment) tab).interval);
                lists++;
            } else {
                thirty = tab;
            }
        }
        assertEquals(1, lists);
        assertTrue(thirty instanceof VipUpsellFragment);
        // The upsell's vip_center button must start VipCenterActivity, which is read back from the
        // host's recorded intents.
        thirty.getView().findViewById(R.id.vip_center).performClick();
        assertEquals(VipCenterActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
