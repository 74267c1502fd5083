/*
 * Tests the lock-schedule flow for a family member's device against the backend owned by a Family
 * built for each test. LockMemberActivity loads the members, its first row's lock button starts
 * LockSettingActivity with that member's device, and the settings screen is used once it has
 * loaded. The test turns the mode on, picks a new start time and saves. It then checks the saved
 * range and the member's dashboard lock PIN through ApiClient, and reopens the screen to see the
 * saved values shown.
 */
package com.brivanix.kuaibao.control.ui;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.media.cache.ContactRepository;
import app.model.LockState;
import app.model.TimeRange;
import app.net.ApiClient;
import app.util2.AppUtils;
import backend.Family;

@RunWith(RobolectricTestRunner.class)
public class LockSettingActivityTest {
    /**
     * A fresh Family is made before each test, so every test gets its own backend and accounts.
     */
    Family family;

    @Before
    public void setUp() throws Exception {
        // The contact cache is cleared so that the member list comes from this test's backend
        // only.
        ContactRepository.clear();
        family = new Family("+86-13900000141", "+86-13900000142");
    }

    @After
    public void tearDown() {
        family.backend.stop();
    }

    /** The cared member's device listed by LockMemberActivity opens its lock settings. */
    LockSettingActivity openFromList() throws Exception {
        LockMemberActivity members = Robolectric.setupActivity(LockMemberActivity.class);
        await(() -> members.requests.isIdle(0));
        RecyclerView list = members.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_lock).performClick();
        Intent started = shadowOf(members).getNextStartedActivity();
        LockSettingActivity activity = Robolectric.buildActivity(LockSettingActivity.class, started).setup().get();
        // The save view is enabled only once the current settings have loaded, so the checks that
        // follow see loaded values.
        await(() -> activity.saveView.isEnabled());
        return activity;
    }

    @Test
    public void aLockScheduleIsSavedForTheMembersDeviceAndShownAgain() throws Exception {
        LockSettingActivity activity = openFromList();
        // The device id comes from the row's intent and must be the member's device.
        assertEquals(family.childDevice, activity.deviceId);
        assertFalse(activity.modeSwitch.isChecked());
        assertEquals("09:00", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
        activity.modeSwitch.setChecked(true);
        activity.findViewById(R.id.start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime plus the positive button sets the start to 07:15, as a user would with the
        // dialog.
        picker.updateTime(7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.save).performClick();
        await(activity::isFinishing);

        TimeRange saved = ApiClient.apiService.getDefaultLockSetting().blockingFirst();
        assertEquals("07:15", saved.start);
        // The end was not touched, so it keeps 18:00.
        assertEquals("18:00", saved.end);
        LockState state = ApiClient.apiService.fetchDashboard(0).blockingFirst().get(family.child).get(0);
        // The PIN kept in the preference "lock_pin_parent_" plus the device id must match the
        // lockPwd the backend lists for the member's first device.
        assertEquals(AppUtils.getStringPref(activity, "pref_app", "lock_pin_parent_" + family.childDevice, ""), state.lockPwd);

        LockSettingActivity again = openFromList();
        // Opening the screen again reads the schedule back from the backend, so the switch and the
        // start time show what was saved.
        assertTrue(again.modeSwitch.isChecked());
        assertEquals("07:15", ((TextView) again.findViewById(R.id.start_time)).getText().toString());
    }
}
