/*
 * Runs the site screens against one StandInBackend that is shared by the whole class and signed in
 * once. Each test must therefore leave the backend without the sites it saved. Before each test
 * the cached repository is reset and the user's own location is set to a point in Shenzhen, so the
 * user has a known place in the cache. The tests cover saving, listing and deleting a site,
 * picking a point on the map, editing a site, and storing a safe area with its radius. Result
 * intents are fed back into the calling screen by hand.
 */
package com.brivanix.kuaibao.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.Device;
import app.model.PlaceRecord;
import app.model.UserProfile;
import app.net.ApiClient;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class SiteScreensTest {
    static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
        // The token's access key and uid become the signed-in identity for every API call in this
        // class.
        app.model.AuthToken token = SignedInUser.login(backend, "+86-13900000019", "device-19");
        UserProfile.accessKey = token.access_key;
        UserProfile.currentUid = token.userId;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void ownPlaceInShenzhen() {
        ContactRepository.clear();
        PlaceRecord place = new PlaceRecord();
        place.city = "深圳市";
        place.latitude = 22.54;
        place.longitude = 114.08;
        ContactRepository.locations.put(UserProfile.currentUid, place);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between tries so
        // queued UI work and background replies can land. The final assertTrue fails the test if
        // time ran out.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass points any intent, including one captured from another screen, at the activity
        // being built.
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    static View row(RecyclerView list, int position) throws Exception {
        // Rows are bound asynchronously, so the holder can be null until the adapter fills.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<Device> sitesOnBackend() {
        return ApiClient.apiService.listSites(UserProfile.currentUid).blockingFirst();
    }

    @Test
    public void aSiteSearchedNamedAndSavedIsListedThenDeleted() throws Exception {
        SiteListActivity list = start(SiteListActivity.class, new Intent().putExtra("uid", UserProfile.currentUid));
        waitFor(() -> list.taskQueue.isIdle(0));
        // Three rows while no site is saved on the backend; the same count after deletion shows
        // the site is gone again.
        assertEquals(3, list.adapter.getItemCount());

        list.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(list).getNextStartedActivityForResult();
        SiteSearchActivity search = start(SiteSearchActivity.class, toSearch.intent);
        EditText input = search.findViewById(R.id.edit_name);
        input.setText("深圳湾");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.list);
        row(results, 0).performClick();
        Device found = (Device) shadowOf(search).getResultIntent().getSerializableExtra("data");
        assertEquals("深圳市南山区深圳湾公园", found.site);
        // coordinates holds longitude first and latitude second, so index 0 is 113.9438.
        assertEquals(113.9438, found.coordinates[0], 1e-9);

        // Activities built separately by Robolectric do not pass results to each other, so the
        // result goes back by hand; the list then starts SiteAddActivity.
        list.onActivityResult(toSearch.requestCode, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ShadowActivity.IntentForResult toAdd = shadowOf(list).getNextStartedActivityForResult();
        SiteAddActivity add = start(SiteAddActivity.class, toAdd.intent);
        ((EditText) add.findViewById(R.id.edit_name)).setText("Park");
        add.findViewById(R.id.option).performClick();
        waitFor(add::isFinishing);
        list.onActivityResult(toAdd.requestCode, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Device saved = list.adapter.getItem(0);
        assertEquals("Park", saved.alias);
        // The added site is first in the list and the only one on the backend.
        assertEquals(1, sitesOnBackend().size());

        final List<BusEvent> events = new ArrayList<>();
        Disposable sub = EventBus.subject.subscribe(events::add);
        row(list.recyclerView, 0).performLongClick();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The first entry of the long-press menu deletes the site.
        row(menu.findViewById(R.id.list), 0).performClick();
        assertEquals(3, list.adapter.getItemCount());
        // Deletion on the backend finishes after the list has already dropped the row, so the test
        // polls for it.
        waitFor(() -> sitesOnBackend().isEmpty());
        assertEquals(2043, events.get(0).code);
        sub.dispose();
    }

    @Test
    public void aPointPickedOnTheMapComesBackWithItsAddress() throws Exception {
        MapSearchActivity pick = start(MapSearchActivity.class, new Intent());
        waitFor(() -> pick.mapFragment.marker != null);
        pick.mapFragment.googleMap.click(new LatLng(45.7580, 4.8321));
        pick.findViewById(R.id.option).performClick();
        waitFor(pick::isFinishing);
        Device site = (Device) shadowOf(pick).getResultIntent().getSerializableExtra("data");
        assertEquals("Place Bellecour", site.site);
        // Index 1 is the latitude, which matches the clicked point.
        assertEquals(45.7580, site.coordinates[1], 1e-9);
    }

    @Test
    public void anEditedSiteNeedsANameAndIsSavedAtItsNewPointWithItsAddress() throws Exception {
        Device site = new Device(1, UserProfile.currentUid);
        site.alias = "Station";
        // Longitude then latitude, the same order the saved site reports back.
        site.coordinates = new Double[]{114.0290, 22.6093};
        site = ApiClient.apiService.saveSite(site).blockingFirst();
        SiteEditActivity edit = start(SiteEditActivity.class, new Intent().putExtra("data", site));
        waitFor(() -> edit.mapFragment.marker != null);
        final List<BusEvent> events = new ArrayList<>();
        Disposable sub = EventBus.subject.subscribe(events::add);

        // A name made only of a space counts as empty: a toast asks for a name and the screen
        // stays open.
        edit.aliasEdit.setText(" ");
        edit.findViewById(R.id.option).performClick();
        assertEquals(edit.getString(R.string.tips_site_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit.aliasEdit.setText("Market");
        GoogleMap map = edit.mapFragment.googleMap;
        // Moving the point changes the saved address as well as the coordinates.
        map.click(new LatLng(22.5446, 114.0856));
        edit.findViewById(R.id.option).performClick();
        waitFor(edit::isFinishing);
        Device saved = sitesOnBackend().get(0);
        assertEquals("Market", saved.alias);
        assertEquals("华强北", saved.site);
        assertEquals(22.5446, saved.coordinates[1], 1e-9);
        assertEquals(2041, events.get(0).code);
        assertNotNull(shadowOf(edit).getResultIntent());
        sub.dispose();
        // Removing the site leaves the shared backend empty again, as the list test expects.
        ApiClient.apiService.deleteSite(saved.id).blockingFirst();
    }

    @Test
    public void aSafeAreaIsSavedWithTheChosenRadiusAndShownAgain() throws Exception {
        Intent intent = new Intent().putExtra("uid", UserProfile.currentUid);
        MapAreaActivity area = start(MapAreaActivity.class, intent);
        waitFor(() -> area.taskQueue.isIdle(0) && area.mapFragment.radiusCircle != null);
        area.mapFragment.googleMap.click(new LatLng(22.50, 113.94));
        // Calling the listener by hand with progress 2, marked as from the user, sets the circle
        // radius to 1500.
        shadowOf(area.seekBar).getOnSeekBarChangeListener().onProgressChanged(area.seekBar, 2, true);
        assertEquals(1500, area.mapFragment.radiusCircle.getRadius(), 0);
        area.addressEdit.setText("Park area");
        area.findViewById(R.id.option).performClick();
        // Saving first asks for confirmation in a dialog, and only OK there stores the area.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(area::isFinishing);

        // A fresh screen for the same uid loads the stored area, so every value is read back
        // rather than kept from the first screen.
        MapAreaActivity again = start(MapAreaActivity.class, intent);
        waitFor(() -> again.taskQueue.isIdle(0) && again.mapFragment.radiusCircle != null);
        assertEquals(2, again.seekBar.getProgress());
        assertEquals("Park area", again.addressEdit.getText().toString());
        assertEquals(1500, again.mapFragment.radiusCircle.getRadius(), 0);
        assertEquals(22.50, again.mapFragment.radiusCircle.getCenter().latitude, 1e-9);
    }
}
