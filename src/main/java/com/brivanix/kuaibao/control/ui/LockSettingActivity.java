/*
 * Shows a lock window seeded from the default_lock_start and default_lock_end preferences, then
 * fetches the device list to learn which member owns this device; only once the owner is found are
 * the saved window and mode loaded and Save enabled. The time fields open 24-hour pickers whose
 * results go through setWindow, which keeps the window array and the two labels in step. Saving
 * posts a schedule config and, only on a zero result code, replaces the owner's rows in both
 * tables, stores the PIN under the device id and closes.
 */
package com.brivanix.kuaibao.control.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.chat.storage.ChatDatabase;
import app.memo.MemoEditFragment;
import app.model.DeviceInfo;
import app.model.DeviceScheduleConfig;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * The lock schedule of a member's device (extras id and name): lock mode on or off and the daily
 * window in which the device locks. It starts from what this phone last saved for the member
 * (tables lock_duration and mode_enable), else from the backend's default window that
 * DefaultLockCallback keeps. Save sends it for the member whose device it is among the cared
 * members' devices, with the device's PIN.
 */
public class LockSettingActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener {
    /**
     * Slot 0 holds the device fetch and slot 1 the save request; onDestroy clears both.
     */
    public final TaskQueue requests = new TaskQueue(2);
    public String deviceId;
    public String deviceName;
    /**
     * Uid of the member owning deviceId, taken from the device list; it stays null until then,
     * which is why Save starts disabled.
     */
    public String ownerUid;
    /**
     * Start hour and minute, end hour and minute.
     */
    public final int[] window = new int[4];
    /**
     * Which half of the window the open time picker edits; onTimeSet reads it back.
     */
    public boolean editingEnd;
    public Switch modeSwitch;
    public View saveView;

    public static void launch(Activity activity, String deviceId, String name) {
        activity.startActivity(new Intent(activity, LockSettingActivity.class).putExtra("id", deviceId).putExtra("name", name));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setting);
        deviceId = getIntent().getStringExtra("id");
        deviceName = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.title)).setText(deviceName);
        modeSwitch = findViewById(R.id.sel_mode_action);
        saveView = findViewById(R.id.save);
        saveView.setEnabled(false);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.end_time).setOnClickListener(this);
        saveView.setOnClickListener(this);
        // The defaults are "HH:mm": the first two characters give the hour and everything after
        // the colon gives the minute, so "09:00" gives 9 and 0; a stored value of another shape
        // throws while parsing.
        String start = AppUtils.getStringPref(this, "pref_app", "default_lock_start", "09:00");
        String end = AppUtils.getStringPref(this, "pref_app", "default_lock_end", "18:00");
        setWindow(Integer.parseInt(start.substring(0, 2)), Integer.parseInt(start.substring(3)),
                Integer.parseInt(end.substring(0, 2)), Integer.parseInt(end.substring(3)));
        requests.put(0, ApiClient.applySchedulers(ApiClient.apiService.fetchDevices(0)).subscribeWith(new AuthObserver<List<DeviceInfo>>() {
            @Override
            public void onResult(int code, List<DeviceInfo> devices) {
                if (devices != null) {
                    for (DeviceInfo device : devices) {
                        // A matching device sets the owner and loads the saved settings; the
                        // owner's uid is the row key of both local tables.
                        if (device.id.equals(deviceId)) {
                            ownerUid = device.uid;
                            loadSaved();
                            saveView.setEnabled(true);
                        }
                    }
                }
            }
        }));
    }

    /**
     * Writes both the array and the labels, so the labels always show what save sends; labels are
     * zero-padded, so 9 and 5 show as 09:05.
     */
    public void setWindow(int startHour, int startMinute, int endHour, int endMinute) {
        window[0] = startHour;
        window[1] = startMinute;
        window[2] = endHour;
        window[3] = endMinute;
        ((TextView) findViewById(R.id.start_time)).setText(String.format(Locale.ROOT, "%02d:%02d", startHour, startMinute));
        ((TextView) findViewById(R.id.end_time)).setText(String.format(Locale.ROOT, "%02d:%02d", endHour, endMinute));
    }

    public void loadSaved() {
        SQLiteDatabase db = ChatDatabase.getInstance().getReadableDatabase();
        String[] uid = {ownerUid};
        Cursor cursor = db.rawQuery("SELECT start_hour, start_minute, end_hour, end_minute FROM lock_duration WHERE uid=?", uid);
        // With no saved row, the defaults set in onCreate stay.
        if (cursor.moveToFirst()) {
            setWindow(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT lock_mode_enable FROM mode_enable WHERE uid=?", uid);
        // No row, or a stored value other than 1, leaves lock mode off.
        modeSwitch.setChecked(cursor.moveToFirst() && cursor.getInt(0) == 1);
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_time || id == R.id.end_time) {
            editingEnd = id == R.id.end_time;
            // The window array holds hour then minute, so the end pair starts at index 2 and the
            // start pair at 0; the picker opens on the current values in 24-hour form.
            int at = editingEnd ? 2 : 0;
            new TimePickerDialog(this, this, window[at], window[at + 1], true).show();
        } else if (id == R.id.save) {
            save();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the edited pair changes; the other pair is passed back unchanged.
        if (editingEnd) {
            setWindow(window[0], window[1], hourOfDay, minute);
        } else {
            setWindow(hourOfDay, minute, window[2], window[3]);
        }
    }

    /**
     * Lock mode on sends the window for every day ("0-HH:mm-HH:mm"), off sends no window.
     */
    public void save() {
        final DeviceScheduleConfig config = new DeviceScheduleConfig();
        config.cfgType = 0;
        config.from = UserProfile.currentUid;
        config.to = ownerUid;
        config.deviceName = deviceName;
        // Whole hours east of UTC from the raw offset, so daylight saving is ignored; integer
        // division truncates, so +5:30 (19800000 ms) sends 5.
        config.timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
        // A leading 0, then start and end, so 9:00 to 18:00 becomes "0-09:00-18:00"; this string
        // is also stored locally whether or not it is sent.
        final String period = String.format(Locale.ROOT, "0-%02d:%02d-%02d:%02d", window[0], window[1], window[2], window[3]);
        config.periods = new ArrayList<>();
        if (modeSwitch.isChecked()) {
            config.periods.add(period);
        }
        config.lockPassword = MemoEditFragment.lockPassword(this, deviceId);
        requests.put(1, ApiClient.applySchedulers(ApiClient.apiService.saveDeviceConfig(config)).subscribeWith(new AuthObserver<Object>() {
            @Override
            public void onResult(int code, Object data) {
                // On a non-zero code nothing is stored and the screen stays open for another try.
                if (code != 0) {
                    AppUtils.showShortToast(R.string.config_failed);
                    return;
                }
                SQLiteDatabase db = ChatDatabase.getInstance().getWritableDatabase();
                String[] uid = {ownerUid};
                // Deleting the owner's rows first leaves one row per table for the uid, which
                // loadSaved reads with moveToFirst.
                db.delete("lock_duration", "uid=?", uid);
                db.delete("mode_enable", "uid=?", uid);
                ContentValues duration = new ContentValues();
                duration.put("duration_key", 0);
                duration.put("start_hour", window[0]);
                duration.put("start_minute", window[1]);
                duration.put("end_hour", window[2]);
                duration.put("end_minute", window[3]);
                duration.put("uid", ownerUid);
                duration.put("duration_value", period);
                db.insert("lock_duration", null, duration);
                ContentValues mode = new ContentValues();
                mode.put("uid", ownerUid);
                mode.put("lock_mode_enable", modeSwitch.isChecked() ? 1 : 0);
                mode.put("cfg_type", config.cfgType);
                db.insert("mode_enable", null, mode);
                // The PIN that was sent is remembered per device id.
                AppUtils.putStringPref(LockSettingActivity.this, "pref_app", "lock_pin_parent_" + deviceId, config.lockPassword);
                AppUtils.showShortToast(R.string.config_success);
                finish();
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }
}
