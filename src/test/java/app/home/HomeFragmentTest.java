/*
 * Runs HomeFragment against the backend that Family starts, with a signed-in parent who cares for
 * one child, and checks the dashboard, bell badge, banner, popup menu and bus events. setUp clears
 * the static caches, waits for the sign-in to publish the current user's profile on the EventBus,
 * saves that profile with type 1, then registers the child as cared for and owned in
 * ContactRepository. show() adds the fragment and waits until its dispatcher is idle, so every
 * test starts after the first loads finish. tearDown stops the backend so that tests never share
 * one.
 */
package app.home;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.note.SNoticeActivity;
import com.brivanix.kuaibao.permit.PermListActivity;
import com.brivanix.kuaibao.vip.VipCenterActivity;
import com.brivanix.kuaibao.web.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.badge.BadgeManager;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.TextItem;
import app.dashboard.DashboardFragment;
import app.dashboard.DashboardFragmentTest;
import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.memo.MemoEditFragment;
import app.media.cache.UserCache;
import app.model.CareRelation;
import app.model.GroupInfo;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;
import backend.Family;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    Family family;

    @Before
    public void setUp() throws Exception {
        // ContactRepository and BadgeManager keep static state that would leak between tests, so
        // both are emptied before the sign-in.
        ContactRepository.clear();
        BadgeManager.badges.clear();
        BadgeManager.badgeCounts.clear();
        List<BusEvent> events = new ArrayList<>();
        // The subscription is made before Family is built so that events posted during sign-in are
        // caught; subscribing later could miss the profile event the await looks for.
        Disposable listening = EventBus.subject.subscribe(events::add);
        family = new Family("+86-13900000187", "+86-13900000188");
        // the profile that the sign-in loads first
        await(() -> events.stream().anyMatch(e -> e.code == 303 && UserProfile.currentUid.equals(((UserProfile) e.payload).uid)));
        listening.dispose();
        UserProfile me = ApiClient.apiService.getVipInfo(UserProfile.currentUid, -1L).blockingFirst();
        // The change is saved on the server and then applied locally through
        // AppHelper.updateProfile, before any test shows the fragment.
        me.type = 1;
        AppHelper.updateProfile(ApiClient.apiService.saveProfile(me).blockingFirst());
        // Adding the child to both sets makes it the one cared member the dashboard shows;
        // anEndedCareTakesTheMembersRowAway expects ownedMembers to empty again.
        ContactRepository.uids.add(family.child);
        ContactRepository.ownedMembers.add(family.child);
    }

    @After
    public void tearDown() {
        family.backend.stop();
    }

    HomeFragment show(FragmentActivity host) throws Exception {
        HomeFragment home = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Polled rather than checked once, so tests see the loaded state instead of racing the
        // fragment's first requests.
        await(() -> home.dispatcher.isIdle(2));
        return home;
    }

    @Test
    public void theHomeTabShowsTheMemberDashboardAndItsBellGridAndVipPopupOpenTheirScreens() throws Exception {
        // The count of 3 is set before the view exists, so the bell must read it at creation;
        // updateBadges(1, 2) then raises it to 5 without the fragment being shown again.
        BadgeManager.badgeCounts.put(1, 3);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        HomeFragment home = show(host);
        View view = home.getView();
        assertEquals("Home", ((TextView) view.findViewById(R.id.center_text)).getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.reminder)).getText().toString());
        BadgeManager.updateBadges(1, 2);
        assertEquals("5", ((TextView) view.findViewById(R.id.reminder)).getText().toString());
        assertTrue(home.memberCardFragment instanceof DashboardFragment);
        // With a cared member present, the dashboard is shown and the no-member layout is hidden.
        assertEquals(View.GONE, home.noMemberLayout.getVisibility());
        assertEquals(5, home.functionAdapter.getItemCount());
        // the default lock window is kept for the lock settings
        assertEquals("09:00", AppUtils.getStringPref(host, "pref_app", "default_lock_start", ""));

        view.findViewById(R.id.notice).performClick();
        assertEquals(SNoticeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        view.findViewById(R.id.vip).performClick();
        // The popup's RecyclerView is measured and laid out by hand so that its rows exist as
        // children for getChildAt.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 400);
        assertEquals("VIP center", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(0).performClick();
        assertEquals(VipCenterActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // For the second row the popup is opened again and fetched anew, rather than reusing the
        // first list.
        view.findViewById(R.id.vip).performClick();
        rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 400);
        rows.getChildAt(1).performClick();
        Intent invite = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), invite.getComponent().getClassName());
        assertTrue(invite.getBooleanExtra("credit", false));
    }

    @Test
    public void thePermissionBannerGoesWhenAllIsGrantedAndTheBannerComesBackWithItsPages() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        HomeFragment home = show(host);
        // Page 0 is tapped only after an exact 320 by 120 measure and layout, and it opens
        // PermListActivity.
        assertEquals(2, home.bannerAdapter.getItemCount());
        home.banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        home.banner.layout(0, 0, 320, 120);
        home.banner.list.getChildAt(0).performClick();
        assertEquals(PermListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Grants every permission the banner checks except the camera and exempts the app from
        // battery optimization, before the pause and resume that re-check them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        home.onPause();
        home.onResume();
        // the camera is still missing
        assertEquals(2, home.bannerAdapter.getItemCount());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With everything granted, the self_study_set preference alone decides: true hides the
        // banner, false brings it back with one page.
        AppUtils.putBoolPref(host, "pref_app", "self_study_set", true);
        home.onResume();
        assertEquals(View.GONE, home.banner.getVisibility());
        AppUtils.putBoolPref(host, "pref_app", "self_study_set", false);
        home.onResume();
        assertEquals(View.VISIBLE, home.banner.getVisibility());
        assertEquals(1, home.bannerAdapter.getItemCount());
    }

    @Test
    public void aJoinShowsTheMemoAndARemovedCareEndsOnTheServerAndAGroupMessageReachesTheCard() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        HomeFragment home = show(host);
        // Code 2020 with a CareRelation for the child puts the memo up under the join_success tag;
        // the looper is idled after each post because delivery to the fragment goes through it.
        EventBus.post(new BusEvent(2020, new CareRelation(family.child, null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("join_success"));

        // Group g42 is known before the child's message is posted with code 2000, and the message
        // must end up as the member card's placeholder item.
        ContactRepository.groups.add(new GroupInfo("Family", "g42"));
        Message2 message = new Message2(new TextItem("Dinner", ContentType.TEXT));
        message.user = family.child;
        EventBus.post(new BusEvent(2000, 1, message, "gg42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, home.memberCardFragment.placeholderItem.message);

        // Code 422 with the child's uid ends the care on the server as well as locally: the
        // dashboard fetch comes back empty and ContactRepository.uids is cleared once the
        // dispatcher is idle.
        EventBus.post(new BusEvent(422, family.child));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> home.dispatcher.isIdle(1));
        assertTrue(ApiClient.apiService.fetchDashboard(0).blockingFirst().isEmpty());
        assertTrue(ContactRepository.uids.isEmpty());
    }

    @Test
    public void afterAQrJoinTheJoinDialogsLockModeLocksTheChildsAndroidDevice() throws Exception {
        // The care from setUp is first removed on the server, so the QR join below creates it
        // again.
        ApiClient.apiService.removeCare(family.child).blockingFirst();
        // the parent's phone has not loaded the child's profile yet
        ContactRepository.profiles.remove(family.child);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        show(host);
        QRScanJoinActivity scan = Robolectric.setupActivity(QRScanJoinActivity.class);
        // The join runs in a separate activity, while the home fragment in host puts the
        // join_success memo up; the test waits for the memo and then for its modeSwitch view.
        scan.joinUser(family.child);
        await(() -> host.getSupportFragmentManager().findFragmentByTag("join_success") != null);
        MemoEditFragment join = (MemoEditFragment) host.getSupportFragmentManager().findFragmentByTag("join_success");
        await(() -> join.modeSwitch != null);
        // The switch queues work on the memo's taskQueue; once that work is done, the pin stored
        // locally for the child's device must equal the lockPwd of the child's first dashboard
        // entry on the server.
        join.modeSwitch.performClick();
        await(() -> join.taskQueue.isIdle(1));
        String pin = AppUtils.getStringPref(host, "pref_app", "lock_pin_parent_" + family.childDevice, "");
        assertEquals(pin, ApiClient.apiService.fetchDashboard(0).blockingFirst().get(family.child).get(0).lockPwd);
    }

    /**
     * Lays out the member card's list so that row 0 exists, then reads its name text through
     * DashboardFragmentTest's helpers.
     */
    String nameOfFirstRow(HomeFragment home) {
        DashboardFragmentTest.layout(home.memberCardFragment.recyclerView);
        return DashboardFragmentTest.text(home.memberCardFragment.recyclerView, 0, R.id.name);
    }

    @Test
    public void theCaredMembersNameLoadsOnItsRowAfterSignIn() throws Exception {
        // the child's own sign-in, on this same test device, cached its profile
        ContactRepository.profiles.remove(family.child);
        HomeFragment home = show(Robolectric.setupActivity(FragmentActivity.class));
        // Without a cached profile the row starts with an empty name; after UserCache.loadContacts
        // the await polls until the loaded name shows on the row.
        assertEquals("", nameOfFirstRow(home));
        UserCache.loadContacts();
        await(() -> "+86-13900000188".equals(nameOfFirstRow(home)));
    }

    @Test
    public void anEndedCareTakesTheMembersRowAway() throws Exception {
        HomeFragment home = show(Robolectric.setupActivity(FragmentActivity.class));
        // Code 2021 with the child's uid removes its only row and drops it from ownedMembers.
        assertEquals(1, home.memberCardFragment.adapter.getItemCount());
        EventBus.post(new BusEvent(2021, family.child));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, home.memberCardFragment.adapter.getItemCount());
        assertTrue(ContactRepository.ownedMembers.isEmpty());
    }
}
