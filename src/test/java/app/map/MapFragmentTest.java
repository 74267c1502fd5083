/*
 * Tests MapFragment's member markers and info window, and that map fragments left on the back
 * stack do not break state saving. place() writes a PlaceRecord into ContactRepository.locations,
 * which bindMembers reads for each member of the group. The fragment's map field records the
 * markers, taps and shown info window, so the test can tap a marker and then read icon sizes and
 * the speed text.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.PlaceRecord;
import app.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    static void place(String uid, double lat, double lng, float speed) {
        PlaceRecord place = new PlaceRecord();
        place.latitude = lat;
        place.longitude = lng;
        place.speed = speed;
        ContactRepository.locations.put(uid, place);
    }

    @Test
    public void eachMemberHasAMarkerAtItsPlaceAndATappedOneGrowsAndShowsItsSpeed() {
        // Static repository state is cleared first, so markers come only from the two places set
        // below.
        ContactRepository.clear();
        UserProfile.currentUid = "u-me";
        ContactRepository.getProfile("u-kid").name = "Kim";
        place("u-me", 22.50, 114.00, 0);
        place("u-kid", 22.60, 114.10, 36.2f);
        GroupInfo group = new GroupInfo("Family", "g1");
        group.members.add(new GroupMember("u-me", 1));
        group.members.add(new GroupMember("u-kid", 9));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapFragment fragment = new MapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // bindMembers is called only after the fragment is attached; idling the main looper lets
        // the posted map work and marker creation finish.
        fragment.bindMembers(group);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fragment.map.markers.size());
        Marker me = fragment.markers.get("u-me");
        Marker kid = fragment.markers.get("u-kid");
        assertEquals(new LatLng(22.50, 114.00), me.getPosition());
        assertEquals(new LatLng(22.60, 114.10), kid.getPosition());
        // Before any tap, the first member's info window is open.
        assertTrue(me.isInfoWindowShown());

        // Tapping the kid moves the info window to it and grows its icon to bitmapWidth times 1.3,
        // cast to int, while the other icon stays at bitmapWidth.
        fragment.map.click(kid);

        assertFalse(me.isInfoWindowShown());
        assertTrue(kid.isInfoWindowShown());
        assertEquals(fragment.bitmapWidth, me.icon.bitmap.getWidth());
        assertEquals((int) (fragment.bitmapWidth * 1.3f), kid.icon.bitmap.getWidth());
        // The speed is shown as a whole number, so 36.2 gives 36.
        assertEquals("36 km/h", ((TextView) fragment.map.infoWindow.findViewById(R.id.tv_move)).getText().toString());
    }

    @Test
    public void mapsKeptOnTheBackStackWithoutTheirViewsLetTheActivitySaveItsState() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentManager manager = controller.get().getSupportFragmentManager();
        // Each map fragment is shown, then replaced by a plain Fragment on the back stack, which
        // removes its view but keeps the fragment; saving the activity state afterwards must not
        // throw, and that is all this test checks.
        for (Fragment map : new Fragment[] {new MapFragment(), new AreaMapFragment()}) {
            manager.beginTransaction().replace(android.R.id.content, map).commitNow();
            manager.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            // commit() is asynchronous, so pending transactions are run before the next fragment
            // or the save.
            manager.executePendingTransactions();
        }
        controller.saveInstanceState(new Bundle());
    }
}
