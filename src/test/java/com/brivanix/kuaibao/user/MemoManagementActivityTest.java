/*
 * Tests MemoManagementActivity and OtherInfoActivity against a Family built from two phone
 * numbers. family.child, family.childDevice and family.care.group_id give the member, device and
 * group the screens are opened for. open() puts the group into ContactRepository, starts the
 * management screen with user_id and group_id extras, and waits until taskQueue is idle in slots 2
 * and 4. The tests then save a memo and profile name, use the lock button on a device row, end the
 * relation, and reach management from the member's info screen. Events on EventBus.subject are
 * recorded from the moment the test instance is made until tearDown.
 */
package com.brivanix.kuaibao.user;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.control.ui.LockSettingActivity;
import com.brivanix.kuaibao.gp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.net.ApiClient;
import backend.Family;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class MemoManagementActivityTest {
    Family family;
    List<BusEvent> events = new ArrayList<>();
    Disposable listening = EventBus.subject.subscribe(events::add);

    @Before
    public void setUp() throws Exception {
        ContactRepository.clear();
        // A new Family for each test, after the repository is cleared, so no profile or group
        // carries over from an earlier test.
        family = new Family("+86-13900000121", "+86-13900000122");
    }

    @After
    public void tearDown() {
        listening.dispose();
        // The backend belongs to the Family, so stopping it ends what the constructor started.
        family.backend.stop();
    }

    MemoManagementActivity open() throws Exception {
        // setUp cleared ContactRepository, so the group named by the group_id extra is added back
        // here, before the screen is built.
        ContactRepository.groups.add(new GroupInfo("family", family.care.group_id));
        MemoManagementActivity activity = Robolectric.buildActivity(MemoManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MemoManagementActivity.class)
                        .putExtra("user_id", family.child).putExtra("group_id", family.care.group_id)).setup().get();
        // Both loads behind slots 2 and 4 must be done before a test reads the profile, the device
        // list or the form fields.
        await(() -> activity.taskQueue.isIdle(2) && activity.taskQueue.isIdle(4));
        return activity;
    }

    @Test
    public void theMemoIsSavedAndThenTheChangedProfileNameAndTheScreenCloses() throws Exception {
        MemoManagementActivity activity = open();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("Tom");
        ((EditText) activity.findViewById(R.id.age_edit_text)).setText("7");
        ((EditText) activity.findViewById(R.id.profile_name_et)).setText("Thomas");
        // Save sends the memo and the changed profile name, then closes the screen; waiting for
        // isFinishing puts the checks after both.
        activity.findViewById(R.id.save).performClick();
        await(activity::isFinishing);
        // The memo nick is checked in the children list, while the profile name is checked
        // separately through getVipInfo for the child.
        assertEquals("Tom", ApiClient.apiService.listChildren().blockingFirst().get(0).nick);
        assertEquals("Thomas", ApiClient.apiService.getVipInfo(family.child, -1L).blockingFirst().name);
        assertTrue(events.stream().anyMatch(e -> e.code == 302));
    }

    @Test
    public void aDeviceRowOpensItsLockSettingsOnlyWhileTheMemberIsOnline() throws Exception {
        MemoManagementActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        // A measure and a layout of fixed size make RecyclerView bind row 0; without them,
        // findViewHolderForAdapterPosition gives null.
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_lock).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockSettingActivity.class.getName(), started.getComponent().getClassName());
        // The started LockSettingActivity gets the device id under the "id" extra.
        assertEquals(family.childDevice, started.getStringExtra("id"));

        // The first device is marked offline in place, on the profile the screen already holds,
        // without a reload. The second click then starts nothing and shows the children_offline
        // toast instead.
        activity.profile.devices.get(0).online = false;
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_lock).performClick();
        // getNextStartedActivity removes the intent it returns; the first one was taken above, so
        // null here means the second click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.children_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endingTheRelationTellsTheScreensAndTheGroup() throws Exception {
        MemoManagementActivity activity = open();
        activity.findViewById(R.id.end_relation).performClick();
        await(() -> activity.taskQueue.isIdle(0));
        // Ending the relation posts code 2021 with the child's uid as payload.
        assertTrue(events.stream().anyMatch(e -> e.code == 2021 && family.child.equals(e.payload)));
        // It also posts code 2012 with the group as target and the leaving member as payload.
        // get() throws NoSuchElementException, failing the test, if no such event was posted.
        BusEvent left = events.stream().filter(e -> e.code == 2012).findFirst().get();
        assertEquals(family.care.group_id, ((GroupInfo) left.target).id);
        assertEquals(family.child, ((GroupMember) left.payload).uid);
        // After the relation ends, the backend lists no devices.
        assertTrue(ApiClient.apiService.fetchDevices(0).blockingFirst().isEmpty());
    }

    @Test
    public void anotherMembersInfoIsLoadedAndOpensItsManagement() throws Exception {
        // OtherInfoActivity is started directly, not through open(), so the group is not put into
        // ContactRepository first.
        OtherInfoActivity info = Robolectric.buildActivity(OtherInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OtherInfoActivity.class)
                        .putExtra("user_id", family.child).putExtra("group_id", family.care.group_id)).setup().get();
        // Waiting for requests slot 0 to be idle means the member's profile has been loaded.
        await(() -> info.requests.isIdle(0));
        // The title shows the child's phone number.
        assertEquals("+86-13900000122", ((TextView) info.findViewById(R.id.title)).getText().toString());
        // The load also fills ContactRepository's profile for the child, down to its device list.
        assertEquals(family.childDevice, ContactRepository.getProfile(family.child).devices.get(0).id);
        info.findViewById(R.id.action).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        // The action button passes the same user_id and group_id on to MemoManagementActivity.
        assertEquals(MemoManagementActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(family.child, started.getStringExtra("user_id"));
        assertEquals(family.care.group_id, started.getStringExtra("group_id"));
    }
}
