/*
 * Runs MainActivity under Robolectric to check the map tab against groups, places and profiles
 * seeded straight into the static ContactRepository. The first test follows one group end to end:
 * markers for its members, a marker moving after a member reports a new place through the backend,
 * the map-type toggle and its saved preference, the screens the message and add buttons start, and
 * switching group from the title's list. The second test checks the title's pending count for the
 * temporary group and a permission result with empty arrays. ContactRepository and
 * MapSettings.mapType are static, so each test clears them first and tearDown resets the map type
 * and stops the backend.
 */
package app.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.main.MainActivity;
import com.brivanix.kuaibao.msg.MessageActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.dashboard.DashboardFragment;
import app.event.BusEvent;
import app.event.EventBus;
import app.group.GroupPage;
import app.home.HomeFragment;
import app.map.MapSettings;
import app.media.cache.ContactRepository;
import app.menu.MenuPopup;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.PlaceRecord;
import app.model.UserProfile;
import app.util2.AppUtils;
import backend.Family;
import backend.SignedInUser;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    /**
     * The application Robolectric gives every test, used below to grant permissions and to read
     * the latest popup window.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this before it starts MainActivity, because tearDown stops its backend
     * after every test in the class.
     */
    Family family;

    @After
    public void tearDown() {
        family.backend.stop();
        // The map type is static and lasts beyond one test, so it goes back to 0 here; the first
        // test expects a single click to land on satellite, which holds only when the type starts
        // at 0.
        MapSettings.mapType = 0;
    }

    /**
     * Only the coordinates are set; every other PlaceRecord field keeps its default.
     */
    static PlaceRecord place(double lat, double lng) {
        PlaceRecord place = new PlaceRecord();
        place.latitude = lat;
        place.longitude = lng;
        return place;
    }

    @Test
    public void theMapTabShowsTheGroupFollowsItsMembersAndOpensItsScreens() throws Exception {
        // ContactRepository keeps its contents in static fields, so it is emptied before it is
        // seeded for this test.
        ContactRepository.clear();
        MapSettings.mapType = 0;
        family = new Family("+86-13900000191", "+86-13900000192");
        String me = UserProfile.currentUid;
        GroupInfo group = new GroupInfo("Family", "g1");
        group.members.add(new GroupMember(me, 1));
        group.members.add(new GroupMember(family.child, 9));
        ContactRepository.groups.add(group);
        ContactRepository.locations.put(me, place(22.50, 114.00));
        ContactRepository.locations.put(family.child, place(22.60, 114.10));
        // Both location permissions are granted before the activity is built, so the map tab opens
        // with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        // The click only posts the tab switch; idling the main looper below runs it, so
        // pageFragments[1] exists before it is read.
        main.findViewById(R.id.tab_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment tab = (MapFragment) main.pageFragments[1];
        // Two different MapFragment classes meet here: the tab is the one in app.map.ui, and it
        // holds the app.map one in mapFragment.
        app.map.MapFragment map = (app.map.MapFragment) tab.mapFragment;
        assertEquals(1, main.pageIndex);
        assertSame(group, tab.currentGroup);
        assertTrue(tab.currentPage instanceof GroupPage);
        // Two markers, one for each member that has a place in ContactRepository.locations.
        assertEquals(2, map.map.markers.size());
        assertEquals(new LatLng(22.60, 114.10), map.markers.get(family.child).getPosition());

        // a member's reported new place moves its marker once a dashboard's fetch learns it
        SignedInUser.post(family.backend, family.childKey, "report", "{\"lat\":22.7,\"lnt\":114.2}");
        // The new place reaches the map only after a fetch, and the next line starts that fetch
        // from whichever card fragment the home page built.
        HomeFragment home = (HomeFragment) main.pageFragments[0];
        (home.memberCardFragment != null ? home.memberCardFragment : home.nonMemberCardFragment).loadOnlineStatus();
        // await keeps polling this condition, because the fetch answers later than the line that
        // started it.
        SignedInUser.await(() -> new LatLng(22.70, 114.20).equals(map.markers.get(family.child).getPosition()));

        View view = tab.getView();
        // Starting from map type 0, one click gives satellite. The same value is applied to the
        // map and saved under map_type in the pref_app preferences.
        view.findViewById(R.id.map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.map.mapType);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AppUtils.getIntPref(main, "pref_app", "map_type", 0));

        // The message button starts MessageActivity and passes the current group's id, here g1, as
        // group_id.
        view.findViewById(R.id.message).performClick();
        Intent chat = shadow.getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g1", chat.getStringExtra("group_id"));

        // a type-one profile may add a schedule or a member
        ContactRepository.getProfile(me).type = 1;
        // Row 0 of the add menu opens AddCalendarActivity, and that intent carries
        // extra_key_from_map set to true.
        Intent schedule = addMenuEntry(view, 0);
        assertEquals(AddCalendarActivity.class.getName(), schedule.getComponent().getClassName());
        assertTrue(schedule.getBooleanExtra("extra_key_from_map", false));
        assertEquals(QRScanJoinActivity.class.getName(), addMenuEntry(view, 1).getComponent().getClassName());

        // the title opens the group list; the contact group shows its dashboard
        tab.titleText.performClick();
        // Clicking the title only posts showing the list, so the looper is idled before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab.groupListFragment.isVisible());
        RecyclerView groups = tab.groupListFragment.listView;
        // The list is measured and laid out by hand so that a view holder exists at position 0 to
        // be clicked.
        groups.measure(0, 0);
        groups.layout(0, 0, 320, 400);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.groupListFragment.isVisible());
        // The first row of the group list is ContactRepository.PRIMARY_GROUP. Choosing it hides
        // the list, shows a DashboardFragment and makes the message button invisible.
        assertSame(ContactRepository.PRIMARY_GROUP, tab.currentGroup);
        assertTrue(tab.currentPage instanceof DashboardFragment);
        assertEquals(View.INVISIBLE, tab.messageButton.getVisibility());
    }

    @Test
    public void thePendingCountStaysInTheTemporaryGroupsTitleAndACancelledCalendarRequestIsADenial() throws Exception {
        ContactRepository.clear();
        family = new Family("+86-13900000193", "+86-13900000194");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment tab = (MapFragment) main.pageFragments[1];
        // The tab is switched to the temporary group straight away, and the looper is idled so its
        // page is in place before the event arrives.
        tab.showGroup(ContactRepository.SECONDARY_GROUP);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending member is added before event 431 is posted, so when the tab handles that
        // event the count it shows is 1, giving Temporary(1).
        ContactRepository.pendingMembers.add(family.child);
        EventBus.post(new BusEvent(431, family.child));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Temporary(1)", tab.titleText.getText().toString());

        // Request code 10 with empty permission and result arrays, as a cancelled request returns,
        // leaves calendarGranted false.
        tab.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertFalse(tab.calendarGranted);
    }

    /**
     * Opens the add popup, takes the latest popup window as a MenuPopup and lays out its list at
     * 320 by 400 so rows exist. It then clicks the row at position and returns the activity that
     * click started on the view's host. getChildAt only reaches rows that fit inside those 400
     * pixels.
     */
    private Intent addMenuEntry(View view, int position) {
        view.findViewById(R.id.add).performClick();
        RecyclerView rows = ((MenuPopup) shadowOf(app).getLatestPopupWindow()).list;
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 400);
        rows.getChildAt(position).performClick();
        return shadowOf((android.app.Activity) view.getContext()).getNextStartedActivity();
    }
}
