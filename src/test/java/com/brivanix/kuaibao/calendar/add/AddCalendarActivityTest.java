/*
 * Tests AddCalendarActivity for creating and editing a group's calendar event against a
 * StandInBackend shared by the class. Each test first signs in with its own phone number through
 * group(), which also makes the new group the only one cached in ContactRepository. The activity
 * is opened with a "group_id" extra, plus a "data" extra holding an event when editing. Results
 * are checked through bus events collected by posted() and by reading events back through
 * ApiClient. Saves that should be refused are checked by the title_empty toast and by the activity
 * staying open.
 */
package com.brivanix.kuaibao.calendar.add;

import static backend.SignedInUser.await;
import static backend.SignedInUser.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.kit.calendar.picker.DateTimePicker;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.media.cache.ContactRepository;
import app.model.AuthToken;
import app.model.CalendarEvent;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;
import app.net.ApiClient;
import backend.SignedInUser;
import backend.StandInBackend;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddCalendarActivityTest {
    static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }



    /** A signed-in user's group, known to the backend and to the app's cache. */
    static GroupInfo group(String phone) throws InterruptedException {
        AuthToken token = SignedInUser.login(backend, phone, "device");
        UserProfile.accessKey = token.access_key;
        GroupInfo group = (GroupInfo) call(ApiClient.apiService.createGroup(new GroupInfo("home")));
        // The signed-in user is added to the members when the backend's group leaves them out, so
        // members.get(0) is always someone the activity can assign.
        if (group.indexOfMember(token.userId) < 0) {
            GroupMember self = new GroupMember();
            self.uid = token.userId;
            group.members.add(self);
        }
        // The cache is cleared first so that this group is the only one the activity can look up
        // by group_id.
        ContactRepository.groups.clear();
        ContactRepository.groups.add(group);
        return group;
    }

    static Intent intent(GroupInfo group) {
        return new Intent(RuntimeEnvironment.getApplication(), AddCalendarActivity.class).putExtra("group_id", group.id);
    }

    /** The bus events of the given code posted from now on. */
    static List<BusEvent> posted(final int code) {
        final List<BusEvent> events = new ArrayList<>();
        new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                if (event.code == code) {
                    events.add(event);
                }
            }
        };
        return events;
    }

    @Test
    public void anEventWithATitleIsCreatedForTheGroupWithTheChosenReminder() throws Exception {
        GroupInfo group = group("+86-13900000020");
        List<BusEvent> created = posted(900);
        AddCalendarActivity activity = Robolectric.buildActivity(AddCalendarActivity.class, intent(group)).setup().get();

        activity.findViewById(R.id.right_text_view).performClick();
        // Saving with an empty title shows a toast and does not close the screen.
        assertEquals(activity.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the start picked on the wheels, with an end an hour later
        activity.findViewById(R.id.start_time_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DateTimePicker picker = activity.datePicker;
        picker.hourWheel.setValue(15);
        picker.minuteWheel.setValue(30);
        // onValueChange is called by hand after the wheels are set, so the picker takes up the new
        // minute as it would after a scroll.
        picker.onValueChange(picker.minuteWheel, 0, 30);
        // The day is read back from the wheels, so the check does not depend on which day the test
        // runs.
        LocalDate day = new LocalDate(picker.yearWheel.getValue(), picker.monthWheel.getValue(), picker.dayWheel.getValue());
        picker.getDialog().findViewById(R.id.ok).performClick();
        // The start is midnight of the picked day plus 15 h 30 min, that is 55,800,000 ms after
        // midnight.
        assertEquals(day.toDateTimeAtStartOfDay().plusHours(15).plusMinutes(30).getMillis(), activity.calendarEvent.start);
        // Picking only a start sets the end one hour later, 3,600,000 ms after it.
        assertEquals(activity.calendarEvent.start + 3600000, activity.calendarEvent.end);

        // "None" from the reminder list turns the reminder off
        activity.onActivityResult(0, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedPosition", 0).putExtra("selectedContent", "None"));
        assertEquals("None", ((TextView) activity.findViewById(R.id.calendar_reminder_time)).getText().toString());
        ((EditText) activity.findViewById(R.id.calendar_title)).setText("Piano");
        activity.findViewById(R.id.right_text_view).performClick();
        // await polls until the asynchronous save has finished the activity.
        await(activity::isFinishing);

        assertEquals(1, created.size());
        CalendarEvent saved = (CalendarEvent) created.get(0).payload;
        // The id is handed out by the backend, so a positive id shows the event was really created
        // and not only posted.
        assertTrue(saved.id > 0);
        assertEquals("Piano", saved.title);
        assertEquals(group.id, saved.group_id);
        assertFalse(saved.remind);
        // The first user of the event is the group's first member, which group() ensures is known.
        assertEquals(group.members.get(0).uid, saved.users.get(0));
    }

    @Test
    public void anEditedEventKeepsItsRepeatAndIsUpdated() throws Exception {
        GroupInfo group = group("+86-13900000021");
        CalendarEvent event = new CalendarEvent();
        event.title = "Swimming";
        event.group_id = group.id;
        event.repeat = "D";
        event.start = System.currentTimeMillis();
        event.end = event.start + 3600000;
        event.users.add(group.members.get(0).uid);
        // The event is created on the backend first, so the edit below starts from a real id with
        // repeat "D".
        event = (CalendarEvent) call(ApiClient.apiService.createCalendar(event));
        // The subscription starts only after the creation, so the single 901 event counted below
        // comes from the edit.
        List<BusEvent> edited = posted(901);

        AddCalendarActivity activity = Robolectric.buildActivity(AddCalendarActivity.class, intent(group).putExtra("data", event)).setup().get();
        // The saved repeat code "D" is shown as "Every day" when the screen opens in edit mode.
        assertEquals("Every day", ((TextView) activity.findViewById(R.id.repeat_setting_content)).getText().toString());
        ((EditText) activity.findViewById(R.id.calendar_title)).setText("Swimming lesson");
        activity.findViewById(R.id.right_text_view).performClick();
        await(activity::isFinishing);

        assertEquals(1, edited.size());
        // The query starts 1 ms before the event's start so the event itself is inside the range.
        List<CalendarEvent> month = (List<CalendarEvent>) call(ApiClient.apiService.getCalendarEvents(group.id, event.start - 1, event.end, ""));
        assertEquals("Swimming lesson", month.get(0).title);
        // The title changed but the repeat came back unchanged, so the update sends the existing
        // repeat along.
        assertEquals("D", month.get(0).repeat);
    }

    @Test
    public void anEditedEventMadeAnOnlineCourseWithoutAStudentIsNotSaved() throws Exception {
        GroupInfo group = group("+86-13900000022");
        CalendarEvent event = new CalendarEvent();
        // Id 7 is never created on the backend, so the test passes only if the save is refused
        // before any update is sent.
        event.id = 7;
        event.title = "Reading";
        event.group_id = group.id;
        event.start = System.currentTimeMillis();
        event.end = event.start + 3600000;
        event.users.add(group.members.get(0).uid);

        AddCalendarActivity activity = Robolectric.buildActivity(AddCalendarActivity.class, intent(group).putExtra("data", event)).setup().get();
        activity.findViewById(R.id.net_course_indicator).performClick();
        activity.findViewById(R.id.right_text_view).performClick();
        // Turning on the online-course indicator without a student brings back the title_empty
        // toast, even though a title is set.
        assertEquals(activity.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
