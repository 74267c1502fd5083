/*
 * Lets the user create a calendar event for a group, or edit one passed in the intent, and send it
 * to the server. onCreate resolves the group, then either builds a default CalendarEvent or adopts
 * the passed one, binds the views and prepares a date-time picker. After that, clicks in onClick,
 * picker callbacks in onTimeSelected and sub-screen results in onActivityResult all write into the
 * one shared calendarEvent and refresh the matching views. updateTimeDisplay and updateRepeatViews
 * keep the time, duration, repeat and student views in step with that event. Pressing finish
 * validates the event, then calls updateCalendar when editing or createCalendar otherwise, and
 * shows a waiting dialog stored in dialogHost.
 */
package com.brivanix.kuaibao.calendar.add;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.site.SiteSearchActivity;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.base.TaskQueue;
import app.core.kit.calendar.picker.DateTimePicker;
import app.core.kit.calendar.picker.config.DateTimePickerConfig;
import app.core.kit.calendar.picker.data.PickerMode;
import app.core.kit.calendar.picker.data.TimeKey;
import app.core.kit.calendar.picker.listener.OnTimeSelectListener;
import app.calendar.ui.UpdateCalendarResultHandler;
import app.calendar.ui.AddCalendarEventHandler;
import app.calendar.ui.AddCalendarResultHandler;
import app.core.kit.calendar.ui.UserListAdapter;
import app.dialog.WaitingDialog;
import app.image.AvatarImageLoader;
import app.model.CalendarEvent;
import app.model.Device;
import app.model.GroupInfo;
import app.model.RepeatRule;
import app.model.UserProfile;
import app.net.ApiClient;
import app.media.cache.UserCache;
import app.media.cache.ContactRepository;
import app.util2.AppUtils;
import common.text.TextHelper;
import app.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Serves as the click listener for every view wired in onCreate and as the picker's time listener,
 * because the same instance is passed to setOnClickListener and to config.listener.
 */
public class AddCalendarActivity extends BaseActivity implements ItemEventListener, OnTimeSelectListener {
    /**
     * Uids sent as calendarEvent.users on save. A new event fills it from all group members; an
     * edited event fills it from its own users. onCreate also assigns it to userAdapter.users, and
     * the pre-save empty check reads that field.
     */
    public List<String> memberUids;
    public GroupInfo group;
    /**
     * Day the event is anchored to. If the intent carries none, onCreate derives it from the event
     * start, so whole-day toggling, the repeat-end screen and the picker each have a day to work
     * from.
     */
    public LocalDate date;
    /**
     * Single mutable event that every handler writes into and that becomes the request body on
     * save.
     */
    public CalendarEvent calendarEvent;

    public EditText titleEdit;

    public EditText contentEdit;

    public RecyclerView userList;

    public UserListAdapter userAdapter;
    public RelativeLayout studentLayout;

    public ImageView studentAvatar;
    public TextView onlineStudentText;

    public TextView onlineStudentTitle;

    public LinearLayout startTimeLayout;
    public LinearLayout endTimeLayout;

    public TextView durationText;


    public TextView startDateText;
    public TextView startWeekdayText;
    public TextView endDateText;
    public TextView endWeekdayText;

    public TextView reminderText;

    public TextView repeatText;

    public TextView repeatEndText;

    public TextView locationText;

    /**
     * Selected state mirrors calendarEvent.all_day, and the click handler reads it before
     * flipping.
     */
    public ImageView wholeDayIndicator;

    /**
     * Selected only while type is 1; updateRepeatViews sets this.
     */
    public ImageView netCourseIndicator;
    public TextView wholeDayTitle;

    public LinearLayout locationSetLayout;

    public LinearLayout endRepeatLayout;
    public LinearLayout repeatSetLayout;
    public LinearLayout repeatView;
    public LinearLayout repeatRemindSet;
    public LinearLayout locationView;
    /**
     * Both flags are only ever set to true. Once both are true, the combined repeat/remind block
     * is hidden.
     */
    public boolean repeatExpanded;
    public boolean locationExpanded;

    public List<UserProfile> members;

    /**
     * Student shown in the student row and saved as the sole entry of students when type is 1. It
     * stays null if the group has no members, and saving a type 1 event is then rejected.
     */
    public UserProfile selectedStudent;

    /**
     * Index 0 (DLG_ADD_CALENDAR_EVENT) gets the AddCalendarEventHandler at the end of onCreate,
     * and index 1 gets the waiting dialog of a save. onDestroy clears it.
     */
    public final TaskQueue dialogHost = new TaskQueue(2);

    private static final int DLG_ADD_CALENDAR_EVENT = 0;

    public DateTimePicker datePicker;
    /**
     * 0 means the picker writes the start and 1 means it writes the end. The start and end rows
     * set this just before showing the picker.
     */
    public int pickTarget = 0;

    /**
     * Request codes for the sub-screens. onActivityResult branches on them, so each must stay
     * distinct from the others.
     */
    private static final int SET_REMIND_PERIOD = 0;

    private static final int SET_REPEAT_TYPE = 1;

    private static final int SET_LOCATION = 2;

    private static final int ONLINE_STUDENT_SELECT = 3;

    private static final int FINISH_TIME = 4;

    /**
     * True when an event arrived in the intent. It decides update versus create on save, the
     * screen title, and whether the stored repeat survives updateRepeatViews.
     */
    public boolean editing;

    public boolean fromMap;

    public boolean fromHomework;

    /**
     * Shows the student row only when asked and a student is chosen. With a null selectedStudent
     * the row is hidden even if the caller passes true.
     */
    public final void showStudent(boolean isInClassStudentSet) {
        if (isInClassStudentSet && selectedStudent != null) {
            onlineStudentTitle.setVisibility(View.VISIBLE);
            onlineStudentText.setText(ContactRepository.getDisplayName(selectedStudent));
            studentLayout.setVisibility(View.VISIBLE);
            AvatarImageLoader.loadAvatarById(studentAvatar, selectedStudent.uid);
        } else {
            onlineStudentTitle.setVisibility(View.GONE);
            studentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Formats one end of the range, then recomputes the duration from the event's stored start and
     * end rather than from time, so callers must set both fields first. Example: 5,400,000 ms
     * gives h 1 and m 30, the hour-and-minute text; 3,600,000 ms gives h 1 and m 0, the hour-only
     * text; 1,800,000 ms gives h 0, the minute-only text.
     */
    public final void updateTimeDisplay(boolean start, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Calendar's DAY_OF_WEEK, where Sunday is 1, picks the short weekday name.
        String str = AppHelper.getWeekdayShortName(cal.get(Calendar.DAY_OF_WEEK), this);
        if (start) {
            startDateText.setText(AppUtils.formatDateTime(time, calendarEvent.all_day));
            startWeekdayText.setText(str);
        } else {
            endDateText.setText(AppUtils.formatDateTime(time, calendarEvent.all_day));
            endWeekdayText.setText(str);
        }
        long duration = calendarEvent.end - calendarEvent.start;
        long h = duration / 3600000;
        long m = (duration % 3600000) / 60000;
        if (h > 0 && m > 0) {
            durationText.setText(String.format(getString(R.string.x_hour_y_min), h, m));
        } else if (h <= 0) {
            durationText.setText(String.format(getString(R.string.y_min), m));
        } else if (m <= 0) {
            durationText.setText(String.format(getString(R.string.x_hour), h));
        }
    }

    /**
     * Derives the repeat code from type. Types 1 and 2 both force "W" and entry 2 of cal_repeat;
     * any other type forces "N" and entry 0. Only type 1 shows the student row and hides the
     * whole-day controls. A caller that must keep an existing repeat restores it afterwards, as
     * onCreate does.
     */
    public final void updateRepeatViews() {

        netCourseIndicator.setSelected(calendarEvent.type == 1);
        if (calendarEvent.type == 1) {
            showStudent(true);
            calendarEvent.repeat = "W";
            repeatText.setText(getResources().getStringArray(R.array.cal_repeat)[2]);
            wholeDayTitle.setVisibility(View.GONE);
            wholeDayIndicator.setVisibility(View.GONE);
        } else {
            showStudent(false);
            if (calendarEvent.type == 2) {
                calendarEvent.repeat = "W";
                repeatText.setText(getResources().getStringArray(R.array.cal_repeat)[2]);
            } else {
                calendarEvent.repeat = "N";
                repeatText.setText(getResources().getStringArray(R.array.cal_repeat)[0]);
            }
            wholeDayTitle.setVisibility(View.VISIBLE);
            wholeDayIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimeSelected(DateTimePicker picker, long timeMillis) {
        if (pickTarget == 0) {
            calendarEvent.start = timeMillis;
            calendarEvent.end = timeMillis + 60 * 60 * 1000;
            updateTimeDisplay(true, timeMillis);
            updateTimeDisplay(false, calendarEvent.end);
        } else if (pickTarget == 1) {
            calendarEvent.end = timeMillis;
            updateTimeDisplay(false, timeMillis);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sub-screen closed without result data changes nothing. resultCode itself is not
        // checked.
        if (data == null)
            return;
        if (requestCode == SET_REMIND_PERIOD) {
            int position = data.getIntExtra("selectedPosition", 0);
            String selectedContent = data.getStringExtra("selectedContent");

            // position indexes RepeatRule.reminderMinutes; position 0 (none) turns the reminder off.
            calendarEvent.minute_before = RepeatRule.reminderMinutes[position];
            calendarEvent.remind = position > 0;
            reminderText.setText(selectedContent);
        } else if (requestCode == SET_REPEAT_TYPE) {
            int position = data.getIntExtra("selectedPosition", 0);
            String selectedContent = data.getStringExtra("selectedContent");
            // position indexes RepeatRule.repeatCodes, and the label shown is the text returned
            // with the result.
            calendarEvent.repeat = RepeatRule.repeatCodes[position];
            repeatText.setText(selectedContent);
        } else if (requestCode == FINISH_TIME) {
            // A missing or zero endTime shows the never-stop text, and finish is then stored as 0.
            long finishTime = data.getLongExtra("endTime", 0);
            if (finishTime > 0) {
                repeatEndText.setText(AppUtils.formatDateTime(finishTime, calendarEvent.all_day));
            } else {
                repeatEndText.setText(R.string.repeat_never_stop);
            }
            calendarEvent.finish = finishTime;
        } else if (requestCode == SET_LOCATION) {
            Device device = (Device) data.getSerializableExtra("data");
            calendarEvent.loc_name = device.site;
            // Only loc_name and loc change here. With null or empty coordinates, loc keeps its
            // previous value while the name is still replaced.
            if (device.coordinates != null && device.coordinates.length > 0) {
                // coordinates are stored comma separated
                calendarEvent.loc = "";
                // Example: coordinates [a, b] build "a", then "a,", then "a,b". A comma goes
                // before every element except the first.
                for (int i = 0; i < device.coordinates.length; i++) {
                    if (i > 0) {
                        calendarEvent.loc = TextHelper.concat(new StringBuilder(), calendarEvent.loc, ",");
                    }
                    calendarEvent.loc += device.coordinates[i];
                }
            }
            locationText.setText(device.site);
        } else if (requestCode == ONLINE_STUDENT_SELECT) {
            String uid = data.getStringExtra("selectedContent");
            // selectedStudent is non-null here because the student row that opens this screen
            // reads its uid. An unchanged choice skips the profile lookup and avatar reload.
            if (!uid.equals(selectedStudent.uid)) {
                selectedStudent = ContactRepository.getProfile(uid);
                onlineStudentText.setText(ContactRepository.getDisplayName(selectedStudent));
                AvatarImageLoader.loadAvatarById(studentAvatar, uid);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Single dispatcher for every view registered with this activity; ids not matched fall
        // through to the base class.
        int id = view.getId();
        if (id == R.id.left_image_view) {
            finish();
        } else if (id == R.id.right_text_view) {
            // A save needs at least one user in the adapter, and no event field is touched before
            // this check.
            if (userAdapter.users.size() <= 0) {
                AppUtils.showShortToast(R.string.user_list_empty);
                return;
            }
            calendarEvent.title = TextHelper.textOf(titleEdit);
            calendarEvent.content = TextHelper.textOf(contentEdit);
            // For an online-course event, students is reduced to the one selected student, if any,
            // before validation.
            if (calendarEvent.type == 1) {
                calendarEvent.students = new ArrayList<>();
                if (selectedStudent != null) {
                    calendarEvent.students.add(selectedStudent.uid);
                }
            }

            // The same title-empty toast also covers a type 1 event with no student.
            if (TextUtils.isEmpty(calendarEvent.title) || (calendarEvent.type == 1 && calendarEvent.students.size() == 0)) {
                AppUtils.showShortToast(R.string.title_empty);
                return;
            }

            // Equal times are rejected too, so a zero-length event cannot be saved. The whole-day
            // range passes because it ends at 23:59:59.
            if (calendarEvent.start >= calendarEvent.end) {
                AppUtils.showShortToast(R.string.start_beyond_end);
                return;
            }
            // users is replaced with memberUids rather than merged, so any uid missing from that
            // list is dropped from the event.
            calendarEvent.users.clear();
            calendarEvent.users.addAll(memberUids);

            // Both branches build the same waiting dialog and differ only in the API call and
            // handler. The handler subscribes before the dialog is shown and is stored on it as
            // its disposable.
            if (editing) {
                WaitingDialog waitingDialog = new WaitingDialog(this);
                waitingDialog.layoutRes = R.layout.dialog_waiting;
                waitingDialog.setMessage(R.string.wait_save);
                UpdateCalendarResultHandler updateHandler = new UpdateCalendarResultHandler(this);
                ApiClient.applySchedulers(ApiClient.apiService.updateCalendar(calendarEvent.id, calendarEvent)).subscribe(updateHandler);
                waitingDialog.disposable = updateHandler;
                waitingDialog.show();
                dialogHost.put(1, waitingDialog);
                return;
            }

            WaitingDialog waitingDialog = new WaitingDialog(this);
            waitingDialog.layoutRes = R.layout.dialog_waiting;
            waitingDialog.setMessage(R.string.wait_save);
            AddCalendarResultHandler resultHandler = new AddCalendarResultHandler(this);
            ApiClient.applySchedulers(ApiClient.apiService.createCalendar(calendarEvent)).subscribe(resultHandler);
            waitingDialog.disposable = resultHandler;
            waitingDialog.show();
            dialogHost.put(1, waitingDialog);
        } else if (id == R.id.start_time_layout) {
            pickTarget = 0;
            datePicker.show(getSupportFragmentManager(), "all");
        } else if (id == R.id.end_time_layout) {
            pickTarget = 1;
            datePicker.show(getSupportFragmentManager(), "all");
        } else if (id == R.id.calendar_location_set) {
            // Expanding location also wires repeatText and endRepeatLayout, which get no listener
            // in onCreate. If repeat was already expanded, the repeat/remind block is hidden.
            locationSetLayout.setVisibility(View.GONE);
            locationView.setVisibility(View.VISIBLE);
            repeatText.setOnClickListener(this);
            endRepeatLayout.setOnClickListener(this);
            locationExpanded = true;
            if (repeatExpanded)
                repeatRemindSet.setVisibility(View.GONE);
        } else if (id == R.id.calendar_repeat_set) {
            // Mirrors the location branch: whichever section is expanded second hides
            // repeatRemindSet.
            repeatSetLayout.setVisibility(View.GONE);
            repeatView.setVisibility(View.VISIBLE);
            repeatText.setOnClickListener(this);
            endRepeatLayout.setOnClickListener(this);
            repeatExpanded = true;
            if (locationExpanded)
                repeatRemindSet.setVisibility(View.GONE);
        } else if (id == R.id.end_repeat) {
            Intent intent = new Intent(this, FinishSettingActivity.class);
            // The finish screen opens with item 0 selected and the anchor date, whatever finish is
            // stored.
            intent.putExtra("extra_key_selected_item", 0);
            intent.putExtra("date_time", date);
            startActivityForResult(intent, FINISH_TIME);
        } else if (id == R.id.calendar_reminder_time) {
            Intent intent = new Intent(this, RemindSettingActivity.class);
            // Preselects the row that matches the stored reminder minutes.
            intent.putExtra("extra_key_selected_item", RepeatRule.reminderIndex(calendarEvent.minute_before));
            startActivityForResult(intent, SET_REMIND_PERIOD);
        } else if (id == R.id.location_view) {
            startActivityForResult(new Intent(this, SiteSearchActivity.class), SET_LOCATION);
        } else if (id == R.id.repeat_setting_content) {
            Intent intent = new Intent(this, RepeatSettingActivity.class);
            intent.putExtra("extra_key_selected_item", RepeatRule.repeatIndex(calendarEvent.repeat));
            startActivityForResult(intent, SET_REPEAT_TYPE);
        } else if (id == R.id.whole_day_indicator) {
            // The new state is the inverse of the indicator. Turning it on pins the range to 09:00
            // through 23:59:59 of date, then overwrites the computed duration with the one-day
            // text. Turning it off sets the start with AppHelper.nextHourMillis on date and the
            // end one hour later.
            calendarEvent.all_day = !wholeDayIndicator.isSelected();
            wholeDayIndicator.setSelected(calendarEvent.all_day);
            if (wholeDayIndicator.isSelected()) {
                calendarEvent.start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 9, 0, 0).getMillis();
                updateTimeDisplay(true, calendarEvent.start);
                calendarEvent.end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59).getMillis();
                updateTimeDisplay(false, calendarEvent.end);
                durationText.setText(R.string.one_day);
                return;
            }
            calendarEvent.start = AppHelper.nextHourMillis(date);
            calendarEvent.end = calendarEvent.start + 60 * 60 * 1000;
            updateTimeDisplay(true, calendarEvent.start);
            updateTimeDisplay(false, calendarEvent.end);
        } else if (id == R.id.net_course_indicator) {
            // Toggles only between 1 and 0. The indicator is selected only for type 1, so from
            // type 2 a click gives 1 and a second click gives 0, not 2.
            calendarEvent.type = !netCourseIndicator.isSelected() ? 1 : 0;
            updateRepeatViews();
        } else if (id == R.id.student_layout) {
            Intent intent = new Intent(this, OnlineStudentSelectActivity.class);
            // Needs selectedStudent to be non-null, because its uid is passed as the current
            // choice.
            intent.putExtra("extra_key_group_id", group.id);
            intent.putExtra("extra_key_selected_uid", selectedStudent.uid);
            startActivityForResult(intent, ONLINE_STUDENT_SELECT);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_calendar_layout);
        Intent parseIntent = getIntent();
        // Every extra is optional. With no extras at all, group stays null and the screen closes
        // below.
        if (parseIntent != null && parseIntent.getExtras() != null) {
            if (parseIntent.hasExtra("group_id")) {
                this.group = ContactRepository.findGroup(parseIntent.getExtras().getString("group_id"));
            } else {
                this.group = ContactRepository.getCurrentGroup();
            }

            if (parseIntent.hasExtra("data")) {
                this.calendarEvent = (CalendarEvent) parseIntent.getSerializableExtra("data");
            }
            if (parseIntent.hasExtra("date_time")) {
                this.date = (LocalDate) parseIntent.getSerializableExtra("date_time");
            }
            if (parseIntent.hasExtra("extra_key_from_map")) {
                this.fromMap = true;
            }
            if (parseIntent.hasExtra("extra_key_add_sch_for_homework")) {
                this.fromHomework = true;
            }
        }
        // A null group, whether from an unknown group_id or no current group, ends the activity
        // before any view is bound.
        if (this.group == null) {
            finish();
            return;
        }

        // members feeds the default uid list, the student choice and the horizontal user strip.
        members = UserCache.getMembers(group);
        this.memberUids = new ArrayList<>();

        // With no event in the intent, a new event gets defaults; otherwise the passed event is
        // edited as it arrived.
        if (this.calendarEvent == null) {
            this.calendarEvent = new CalendarEvent();
            // Defaults use entry 0 of repeatCodes and entry 2 of reminderMinutes, the same
            // reminder index the homework preset uses.
            calendarEvent.repeat = RepeatRule.repeatCodes[0];
            calendarEvent.group_id = group.id;
            calendarEvent.minute_before = RepeatRule.reminderMinutes[2];
            calendarEvent.remind = true;
            calendarEvent.title = "";
            calendarEvent.content = "";
            if (date != null) {
                // With a date, the start is 9 hours after LocalDate.toDate, which is 09:00 on a
                // day with no clock change. Without a date, the start is the current time. The end
                // is set one hour after the start either way.
                calendarEvent.start = date.toDate().getTime() + 9 * 3600 * 1000;
            } else {
                calendarEvent.start = System.currentTimeMillis();
            }
            calendarEvent.all_day = false;
            calendarEvent.end = calendarEvent.start + 60 * 60 * 1000;
            calendarEvent.loc = "";
            calendarEvent.loc_name = "";
            for (UserProfile user : members) {
                memberUids.add(user.uid);
            }
            // The student is the first member that ContactRepository.contains reports, or else the
            // first member. An empty group leaves it null.
            for (UserProfile user : members) {
                if (ContactRepository.contains(user.uid)) {
                    selectedStudent = user;
                    break;
                }
            }
            if (selectedStudent == null && members.size() > 0) {
                selectedStudent = members.get(0);
            }
            if (fromMap) {
                calendarEvent.type = 1;
            }

            // Runs after the map check, so an intent with both markers ends with type 2 plus the
            // homework title, content, repeat and reminder.
            if (fromHomework) {
                calendarEvent.content = getResources().getString(R.string.homework_time);
                calendarEvent.title = getResources().getString(R.string.homework_time);
                calendarEvent.repeat = "W";
                calendarEvent.remind = true;
                calendarEvent.type = 2;
                calendarEvent.minute_before = RepeatRule.reminderMinutes[2];
            }
        } else {
            editing = true;
            // An edited event keeps its own users and its first student, not the group's full
            // member list.
            this.memberUids.addAll(calendarEvent.users);
            if (calendarEvent.students != null && calendarEvent.students.size() > 0) {
                selectedStudent = ContactRepository.getProfile(calendarEvent.students.get(0));
            }
        }

        // Derived from the event start in the default time zone, so date is non-null from here on.
        if (date == null) {
            date = new LocalDate(calendarEvent.start);
        }
        userAdapter = new UserListAdapter(this, 1);
        userAdapter.users = memberUids;

        TextView centerTV = findViewById(R.id.center_text_view);
        if (editing) {
            centerTV.setText(R.string.edit_calendar);
        } else {
            centerTV.setText(R.string.add_calendar_title);
        }
        // The homework title overrides both the edit and add titles.
        if (fromHomework) {
            centerTV.setText(R.string.set_self_study_time);
        }
        findViewById(R.id.left_image_view).setOnClickListener(this);
        TextView rightTV = findViewById(R.id.right_text_view);
        rightTV.setText(R.string.comm_finish);
        rightTV.setOnClickListener(this);
        netCourseIndicator = findViewById(R.id.net_course_indicator);
        netCourseIndicator.setOnClickListener(this);
        this.titleEdit = findViewById(R.id.calendar_title);
        titleEdit.setText(calendarEvent.title);

        contentEdit = findViewById(R.id.calendar_content);
        contentEdit.setText(calendarEvent.content);
        this.userList = findViewById(R.id.user_list);
        userList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        userList.setAdapter(userAdapter);
        userAdapter.setUsers(members);
        this.studentLayout = findViewById(R.id.student_layout);
        this.onlineStudentText = findViewById(R.id.online_class_student);
        this.onlineStudentTitle = findViewById(R.id.online_class_student_title);
        this.studentAvatar = findViewById(R.id.student_avatar);
        studentLayout.setOnClickListener(this);
        // Shown early for type 1. updateRepeatViews below makes the same decision again once all
        // views exist.
        if (calendarEvent.type == 1) {
            showStudent(true);
        }

        this.startTimeLayout = findViewById(R.id.start_time_layout);
        startTimeLayout.setOnClickListener(this);
        this.endTimeLayout = findViewById(R.id.end_time_layout);
        endTimeLayout.setOnClickListener(this);

        this.durationText = findViewById(R.id.start_end_duration);

        this.startDateText = findViewById(R.id.start_time_date);
        this.startWeekdayText = findViewById(R.id.start_time_weekday);
        // durationText is bound above because this call also writes the duration. The end fields
        // are bound before the second call, which writes them.
        updateTimeDisplay(true, calendarEvent.start);

        this.endDateText = findViewById(R.id.end_time_date);
        this.endWeekdayText = findViewById(R.id.end_time_weekday);
        updateTimeDisplay(false, calendarEvent.end);

        wholeDayIndicator = findViewById(R.id.whole_day_indicator);
        wholeDayIndicator.setSelected(calendarEvent.all_day);
        wholeDayIndicator.setOnClickListener(this);
        wholeDayTitle = findViewById(R.id.whole_day_title);

        reminderText = findViewById(R.id.calendar_reminder_time);
        // The label index comes from the stored minutes, so reminderMinutes and cal_remind_period
        // must stay in the same order.
        reminderText.setText(getResources().getStringArray(R.array.cal_remind_period)[RepeatRule.reminderIndex(calendarEvent.minute_before)]);
        reminderText.setOnClickListener(this);

        repeatRemindSet = findViewById(R.id.repeat_remind_set);
        repeatView = findViewById(R.id.repeat_view);

        repeatText = findViewById(R.id.repeat_setting_content);

        repeatSetLayout = findViewById(R.id.calendar_repeat_set);
        repeatSetLayout.setOnClickListener(this);
        endRepeatLayout = findViewById(R.id.end_repeat);
        repeatEndText = findViewById(R.id.repeat_stop_content);

        // A finish of 0 or less shows never-stop, which matches what onActivityResult stores when
        // there is no end time.
        if (calendarEvent.finish > 0) {
            repeatEndText.setText(AppUtils.formatDateTime(calendarEvent.finish, calendarEvent.all_day));
        } else {
            repeatEndText.setText(R.string.repeat_never_stop);
        }

        repeatText.setText(getResources().getStringArray(R.array.cal_repeat)[RepeatRule.repeatIndex(calendarEvent.repeat)]);

        locationView = findViewById(R.id.location_view);
        locationView.setOnClickListener(this);
        locationText = findViewById(R.id.location_setting_content);
        // An empty loc_name leaves the layout's default text.
        if (!TextUtils.isEmpty(calendarEvent.loc_name)) {
            locationText.setText(calendarEvent.loc_name);
        }
        locationSetLayout = findViewById(R.id.calendar_location_set);
        locationSetLayout.setOnClickListener(this);

        // Runs after every view it touches is bound. For type 1 or 2 it sets repeat to "W",
        // otherwise to "N"; an edited event keeps the repeat it was stored with.
        String storedRepeat = calendarEvent.repeat;
        updateRepeatViews();
        if (editing) {
            calendarEvent.repeat = storedRepeat;
            repeatText.setText(getResources().getStringArray(R.array.cal_repeat)[RepeatRule.repeatIndex(storedRepeat)]);
        }

        // The picker opens on the next hour after date, and its range is bounded around that time.
        long time = AppHelper.nextHourMillis(date);
        DateTimePickerConfig config = new DateTimePickerConfig();
        config.listener = this;
        config.cancelText = getString(R.string.comm_cancel);
        config.confirmText = getString(R.string.common_sure);
        config.title = getString(R.string.select_time);
        config.monthUnit = getString(R.string.month);
        config.dayUnit = getString(R.string.day);
        config.hourUnit = getString(R.string.hour);
        config.minuteUnit = getString(R.string.minute);
        config.yearUnit = getString(R.string.year);
        config.showTime = true;
        // selectable range: one year back, fifty years ahead
        config.minTime = new TimeKey(time - 86400 * 365 * 1000L);
        // Both bounds are offsets from time, so the range moves with the anchor date.
        config.maxTime = new TimeKey(1576800000000L + time);
        config.selectedTime = new TimeKey(time);
        config.dividerColor = getResources().getColor(R.color.divider);
        config.mode = PickerMode.ALL;
        config.hintColor = getResources().getColor(R.color.textHint);
        config.textColor = getResources().getColor(R.color.textMajor);
        config.textSize = 14;
        datePicker = new DateTimePicker();
        datePicker.config = config;

        // Slot 0 is filled last, after the event and every view exist.
        dialogHost.put(DLG_ADD_CALENDAR_EVENT, new AddCalendarEventHandler(this, true));
    }

    @Override
    public void onItemEvent(int event, int position, Object data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both slots of dialogHost, including any waiting dialog left from a save.
        dialogHost.clear();
    }
}
