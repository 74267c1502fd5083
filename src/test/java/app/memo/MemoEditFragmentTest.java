/*
 * Shows MemoEditFragment as a dialog over a bare FragmentActivity, with each test's own backend
 * and an emptied ContactRepository. The first test loads the child's profile, turns on the lock
 * mode and checks the PIN pref, the backend's dashboard and the mode_enable row. It then saves a
 * name, age and role into ContactRepository.children, catches event 310 on EventBus, and has
 * MemoManagementActivity read the same values back from the backend. The second test opens the
 * dialog for a uid with no loaded profile and checks that the lock switch queues nothing.
 */
package app.memo;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.user.MemoManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.chat.storage.ChatDatabase;
import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.ChildInfo;
import app.model.LockState;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;
import backend.Family;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class MemoEditFragmentTest {
    Family family;

    @Before
    public void setUp() throws Exception {
        // ContactRepository is static, so it is emptied before each test builds a new Family.
        ContactRepository.clear();
        family = new Family("+86-13900000111", "+86-13900000112");
    }

    @After
    public void tearDown() {
        family.backend.stop();
    }

    @Test
    public void aJoinedChildIsSavedWithItsRoleAndLockModeThenListedByItsManagement() throws Exception {
        // Blocks on the backend's answer and stores the child's profile through AppHelper, so the
        // dialog finds it. The second test leaves out this step.
        AppHelper.updateProfile(ApiClient.apiService.getVipInfo(family.child, -1L).blockingFirst());
        List<BusEvent> events = new ArrayList<>();
        // Every event posted while the dialog works is collected into the list, and the
        // subscription is disposed once event 310 has been checked.
        Disposable listening = EventBus.subject.subscribe(events::add);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MemoEditFragment fragment = new MemoEditFragment();
        Bundle args = new Bundle();
        args.putString("uid", family.child);
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), "join_success");
        // show() commits the dialog asynchronously, so the test waits until its views are bound
        // before touching them.
        await(() -> fragment.nameEdit != null);

        // the lock-mode switch sends every day 09:00-18:00 with a new 4-digit PIN for the device
        fragment.modeSwitch.performClick();
        // The switch hands its work to taskQueue, and the PIN and backend checks below can only
        // run once that queue reports idle.
        await(() -> fragment.taskQueue.isIdle(1));
        // The PIN is stored under a key built from the child's device id, and it must be exactly
        // four digits.
        String pin = AppUtils.getStringPref(host, "pref_app", "lock_pin_parent_" + family.childDevice, "");
        assertTrue(pin.matches("\\d{4}"));
        // fetchDashboard answers with a map keyed by uid, and the first LockState of the child
        // must carry the same PIN.
        LockState state = ApiClient.apiService.fetchDashboard(0).blockingFirst().get(family.child).get(0);
        assertEquals(pin, state.lockPwd);
        Cursor mode = ChatDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT lock_mode_enable FROM mode_enable WHERE uid=?", new String[]{family.child});
        assertTrue(mode.moveToFirst());
        assertEquals(1, mode.getInt(0));
        mode.close();
        // After sending, the switch is disabled.
        assertFalse(fragment.modeSwitch.isEnabled());

        // Clicking motherRole leads to the saved type 2 that is checked below.
        fragment.nameEdit.setText("Lily");
        fragment.ageEdit.setText("9");
        fragment.motherRole.performClick();
        fragment.getView().findViewById(R.id.sure_btn).performClick();
        // The dialog removes itself after a successful save, so the test waits until it is no
        // longer added.
        await(() -> !fragment.isAdded());
        ChildInfo saved = ContactRepository.children.get(family.child);
        assertEquals("Lily", saved.nick);
        assertEquals(9, saved.age);
        assertEquals(2, saved.type);
        assertTrue(events.stream().anyMatch(e -> e.code == 310 && family.child.equals(e.payload)));
        listening.dispose();

        // the management screen lists the memos from the backend
        ContactRepository.children.clear();
        // Local children were cleared just before this, so the name and age it shows can only come
        // from the backend.
        MemoManagementActivity management = Robolectric.buildActivity(MemoManagementActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), MemoManagementActivity.class)
                        .putExtra("user_id", family.child)).setup().get();
        EditText nick = management.findViewById(R.id.name_edit_text);
        await(() -> "Lily".equals(nick.getText().toString()));
        assertEquals("9", ((EditText) management.findViewById(R.id.age_edit_text)).getText().toString());
    }

    @Test
    public void aMemberWhoseProfileIsNotLoadedOpensTheDialogAndItsLockSwitchSendsNothing() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MemoEditFragment fragment = new MemoEditFragment();
        Bundle args = new Bundle();
        args.putString("uid", "not-loaded");
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), "join_success");
        await(() -> fragment.nameEdit != null);
        fragment.modeSwitch.performClick();
        // No wait is needed: with no profile loaded, nothing was queued, so taskQueue is idle
        // straight after the click.
        assertTrue(fragment.taskQueue.isIdle(1));
        assertFalse(fragment.modeSwitch.isEnabled());
    }
}
