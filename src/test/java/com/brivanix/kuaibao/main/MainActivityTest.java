/*
 * Tests MainActivity, the tabbed home screen, against backends signed in per test through
 * SignedInUser or Family. setUp empties the static state of ContactRepository and BadgeManager,
 * which outlives a test. start builds a MainActivity and records its controller, so tearDown can
 * destroy it and stop that test's backend. Each test then drives the screen with tab clicks,
 * EventBus posts, direct handleEvent calls and main-looper idling, and reads back pages, badges,
 * dialogs and started intents. startAsCaredChild prepares the cared-child case: the child of a
 * family signs in again and saves its profile type as 2 before the screen opens.
 */
package com.brivanix.kuaibao.main;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.GroupInfoActivity;
import com.brivanix.kuaibao.locate.LocationCheckActivity;
import com.brivanix.kuaibao.trace.MyTraceActivity;
import com.brivanix.kuaibao.user.InfoEditActivity;
import com.brivanix.kuaibao.user.MemoManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.badge.BadgeManager;
import app.chat.ChatFragment;
import app.chat.storage.ChatDatabase;
import app.client.core.mine.MineFragment;
import app.event.BusEvent;
import app.event.EventBus;
import app.home.HomeFragment;
import app.map.ui.MapFragment;
import app.media.cache.ContactRepository;
import app.model.ChatMessage;
import app.model.MessageBatch;
import app.model.UserData;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import backend.Family;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test assigns this before using it; tearDown stops it, so a test that left it null
     * would fail there.
     */
    StandInBackend backend;

    @Before
    public void setUp() {
        ContactRepository.clear();
        // Badges are static, and clearing them keeps counts from an earlier test out of the
        // indicator checks.
        BadgeManager.badges.clear();
        BadgeManager.badgeCounts.clear();
    }

    /**
     * The activities started, destroyed afterwards so that their bus listeners hear no later test.
     */
    List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            // Pause, stop and destroy in lifecycle order, since a controller only moves forward
            // through those states.
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    MainActivity start() {
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        // Returns the activity just built; one test may start several, and each stays in started
        // until tearDown.
        return started.get(started.size() - 1).get();
    }

    @Test
    public void eachTabOpensItsPageAndThePageExtraOpensTheMap() throws Exception {
        backend = SignedInUser.start("+86-13900000211");
        MainActivity main = start();
        // the map waits for the location permission; once granted, the location settings are checked
        main.findViewById(R.id.tab_map).performClick();
        // Without the location permission, the map tab click leaves page 0 shown.
        assertEquals(0, main.pageIndex);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // After the permissions are granted, this handleEvent call makes the activity start
        // LocationCheckActivity and switch to page 1.
        main.handleEvent(500, 4004, true);
        assertEquals(LocationCheckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, main.pageIndex);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[] tabs = {R.id.tab_map, R.id.tab_message, R.id.tab_mine, R.id.tab_first};
        Class<?>[] pages = {MapFragment.class, ChatFragment.class, MineFragment.class, HomeFragment.class};
        // indexes gives each tab's slot in PAGE_TAGS and tabViews (map 1, message 2, mine 3, first
        // 0), and visiting them in this order ends on the home page.
        int[] indexes = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each page is looked up by its PAGE_TAGS tag and must be of the expected class and
            // visible.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag(MainActivity.PAGE_TAGS[indexes[i]]);
            assertTrue(pages[i].isInstance(page) && page.isVisible());
            // Exactly one tab view is selected, the one whose slot matches the page shown.
            for (int tab = 0; tab < 4; tab++) {
                assertEquals(tab == indexes[i], main.tabViews[tab].isSelected());
            }
        }
        // the mine tab has its own status bar colour, which leaving it restores
        main.findViewById(R.id.tab_mine).performClick();
        assertEquals(ContextCompat.getColor(main, R.color.textMain1), main.getWindow().getStatusBarColor());
        main.findViewById(R.id.tab_first).performClick();
        assertEquals(ContextCompat.getColor(main, R.color.color_window), main.getWindow().getStatusBarColor());
        // A new intent with page 1 switches to the map page once the looper runs.
        main.onNewIntent(new Intent().putExtra("page", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.PAGE_TAGS[1]).isVisible());
    }

    @Test
    public void theMineTabOpensProfileEditMyTracesAndTheMembersAndGroupsTheServerLists() throws Exception {
        Family family = new Family("+86-13900000213", "+86-13900000214");
        backend = family.backend;
        MainActivity main = start();
        // The family's member and group reach the cache asynchronously, so the screen is checked
        // only once one owned member and one group are present.
        await(() -> ContactRepository.ownedMembers.size() == 1 && ContactRepository.groups.size() == 1);
        main.findViewById(R.id.tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // pageFragments[3] is the mine page, whose view exists only after the tab was shown and
        // the looper idled.
        View mine = main.pageFragments[3].getView();
        mine.findViewById(R.id.edit_profile).performClick();
        assertEquals(InfoEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mine.findViewById(R.id.my_trace).performClick();
        assertEquals(MyTraceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((LinearLayout) mine.findViewById(R.id.members)).getChildAt(0).performClick();
        Intent member = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoManagementActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(family.child, member.getStringExtra("user_id"));
        ((LinearLayout) mine.findViewById(R.id.groups)).getChildAt(0).performClick();
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(family.care.group_id, group.getStringExtra("group_id"));
    }

    /**
     * The parent's uid, read before the child signs in and currentUid moves to the child.
     */
    String parent;

    /**
     * A child cared for by parent, signed in again on its own device with the role "child".
     */
    MainActivity startAsCaredChild(String parentPhone, String childPhone) throws Exception {
        List<BusEvent> events = new ArrayList<>();
        // Listening starts before the family is built, because the child's first profile event
        // comes from the sign-in inside Family.
        Disposable listening = EventBus.subject.subscribe(events::add);
        Family family = new Family(parentPhone, childPhone);
        backend = family.backend;
        parent = UserProfile.currentUid;
        SignedInUser.signIn(backend, childPhone);
        // the profile that each of the child's two sign-ins loads first
        await(() -> events.stream().filter(e -> e.code == 303 && family.child.equals(((UserProfile) e.payload).uid)).count() == 2);
        listening.dispose();
        // With both profile loads seen, the child's profile is read back, its type set to 2,
        // saved, and put into the cache by updateProfile before MainActivity starts.
        UserProfile me = ApiClient.apiService.getVipInfo(family.child, -1L).blockingFirst();
        me.type = 2;
        AppHelper.updateProfile(ApiClient.apiService.saveProfile(me).blockingFirst());
        return start();
    }

    @Test
    public void aCaredChildsHomeTabListsTheParentWithoutTheNoFamilyOverlay() throws Exception {
        MainActivity main = startAsCaredChild("+86-13900000219", "+86-13900000220");
        HomeFragment home = (HomeFragment) main.pageFragments[0];
        // The card list fills from the backend, and its one item must be the parent.
        await(() -> home.nonMemberCardFragment.adapter.getItemCount() == 1);
        assertEquals(parent, ((UserData) home.nonMemberCardFragment.adapter.getItem(0)).uid);
        // The no-member overlay stays hidden because the cared child has someone to show.
        assertEquals(View.GONE, home.noMemberLayout.getVisibility());
    }

    @Test
    public void aCaredChildIsAskedForTheOverlayToShareItsScreen() throws Exception {
        MainActivity main = startAsCaredChild("+86-13900000221", "+86-13900000222");
        // Joined members must be loaded before event 2027 is posted; the dialog text is expected
        // to name the app.
        await(() -> !ContactRepository.joinedMembers.isEmpty());
        EventBus.post(new BusEvent(2027));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.permission_explain_window_screen_projection, main.getString(R.string.app_name)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void aLogoutEventReturnsToTheSplash() throws Exception {
        backend = SignedInUser.start("+86-13900000215");
        MainActivity main = start();
        // Event 13 makes the screen start SplashActivity and finish itself.
        EventBus.instance.post(new BusEvent(13));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnreadMessageAndANoticeBatchRaiseTheirBadges() throws Exception {
        backend = SignedInUser.start("+86-13900000216");
        MainActivity main = start();
        assertEquals(View.GONE, main.noticeIndicator.getVisibility());
        ContentValues unread = new ContentValues();
        unread.put("uid", "g42");
        unread.put("unread", 3);
        // An unread row for g42 with count 3 goes into the chat database, and posting event 602
        // makes the screen reread it and show 3 on the notice indicator.
        ChatDatabase.getInstance().getWritableDatabase().insert("unreadmessage", null, unread);
        EventBus.instance.post(new BusEvent(602));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.noticeIndicator.getVisibility());
        assertEquals("3", main.noticeIndicator.getText().toString());

        // a batch of two notices raises the home tab's bell
        MessageBatch notices = new MessageBatch();
        notices.messages.add(new ChatMessage());
        notices.messages.add(new ChatMessage());
        // Event 4000 carries a MessageBatch, and its two messages set the home page's reminder
        // count to 2.
        EventBus.instance.post(new BusEvent(4000, notices));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) main.pageFragments[0].getView().findViewById(R.id.reminder)).getText().toString());
    }

    @Test
    public void thirtySecondsAfterAFreshStartTheChildOrTheGeneralPermissionDialogShows() throws Exception {
        backend = SignedInUser.start("+86-13900000217");
        MainActivity main = start();
        // Idling 29 seconds shows nothing; one more second reaches the 30-second delay, and the
        // general dialog other_perm is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("other_perm"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("other_perm").isAdded());

        // With the cached profile type set to 2, the next MainActivity shows child_perm after the
        // same delay.
        ContactRepository.getProfile(UserProfile.currentUid).type = 2;
        MainActivity child = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(child.getSupportFragmentManager().findFragmentByTag("child_perm").isAdded());

        // an offline member reported by the dashboard shows the offline dialog at once
        child.handleEvent(605, 0, null);
        // No delay has to pass; a plain idle is enough for the dialog titled child_offline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.child_offline),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndIsInstalledOnceDownloadedAnEqualOneIsNot() throws Exception {
        backend = SignedInUser.start("+86-13900000218");
        File apk = File.createTempFile("kuaibao", ".apk");
        Files.write(apk.toPath(), new byte[5000]);
        // Version 20 is published as the equal case, so the first screen records its check time
        // and shows no dialog.
        backend.publishApk(apk, 20, "2.0", "the same");
        MainActivity same = start();
        // lastCheckTime turning positive shows the check has finished, so the missing dialog is
        // not merely a check still running.
        await(() -> same.upgradeManager.lastCheckTime > 0);
        assertNull(ShadowDialog.getLatestDialog());

        // Version 21 is newer, and the next screen's check shows the update dialog with that
        // version's name and notes.
        backend.publishApk(apk, 21, "2.1", "faster");
        MainActivity main = start();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertEquals("faster", ((TextView) dialog.findViewById(R.id.content)).getText().toString());

        // the network comes up: the APK downloads and installs through the file provider
        main.upgradeManager.versionInfo.mobileNet = true;
        EventBus.instance.post(new BusEvent(200));
        Intent[] started = new Intent[1];
        // Each poll consumes one started intent and stops at the first ACTION_VIEW, so any other
        // intents started along the way are skipped.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent carries the APK mime type and a content URI under the app's file
        // provider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.brivanix.kuaibao.gp.files", install.getData().getAuthority());
    }
}
