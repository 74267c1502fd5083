/*
 * Tests the three setting screens reached from the calendar editor: reminder, repeat and repeat
 * end. Each is opened with an intent extra giving the starting choice, and its RecyclerView is
 * laid out by hand so that rows exist as child views. The right text view ends each screen with
 * RESULT_OK and a result intent, which done() returns. The repeat-end test drives the
 * DateTimePicker's wheels through month-length clamping and the rule that the end day cannot be
 * earlier than the event's day.
 */
package com.brivanix.kuaibao.calendar.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.kit.calendar.picker.DateTimePicker;

@RunWith(RobolectricTestRunner.class)
public class CalendarSettingTest {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent's target class is set here, so callers pass only the extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        layout(activity);
        return activity;
    }

    static void layout(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // An exact 480 px width and at most 800 px of height let the list create its rows; without
        // this pass getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
    }

    static View row(Activity activity, int position) {
        // The child index equals the adapter position only because every row fits in 800 px and
        // the list is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    static Intent done(Activity activity) {
        activity.findViewById(R.id.right_text_view).performClick();
        // The result code is checked here so that every test also asserts that done closed the
        // screen with success.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void aChosenReminderGoesBackAsItsPositionAndLabel() {
        RemindSettingActivity activity = open(RemindSettingActivity.class, new Intent().putExtra("extra_key_selected_item", 2));
        assertTrue(row(activity, 2).isSelected());

        row(activity, 3).performClick();
        // The layout is redone after the click so that the rebound rows show the new selection.
        layout(activity);
        assertTrue(row(activity, 3).isSelected());
        assertFalse(row(activity, 2).isSelected());
        Intent result = done(activity);
        assertEquals(3, result.getIntExtra("selectedPosition", -1));
        // The result carries both the position and the label shown for it.
        assertEquals("1 hour before", result.getStringExtra("selectedContent"));
    }

    @Test
    public void doneWithoutATapKeepsTheStartingOptionAndItsLabel() {
        RepeatSettingActivity activity = open(RepeatSettingActivity.class, new Intent().putExtra("extra_key_selected_item", 2));
        Intent result = done(activity);
        assertEquals(2, result.getIntExtra("selectedPosition", -1));
        // With no tap, the starting option 2 and its label "Every week" come back unchanged.
        assertEquals("Every week", result.getStringExtra("selectedContent"));
    }

    @Test
    public void theRepeatEndsAfterAPickedDayThatIsNeverBeforeTheEventsDay() {
        // The event's day, 31 January 2030, is passed in as "date_time" and is the earliest day
        // the end may take.
        FinishSettingActivity activity = open(FinishSettingActivity.class, new Intent().putExtra("date_time", new LocalDate(2030, 1, 31)));
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DateTimePicker picker = activity.datePicker;
        assertTrue(picker.getDialog().isShowing());
        // The picker opens on the event's day, so the day wheel starts at 31.
        assertEquals(31, picker.dayWheel.getValue());

        // February 2030 has 28 days
        picker.monthWheel.setValue(2);
        picker.onValueChange(picker.monthWheel, 1, 2);
        // Day 31 does not exist in February, so the day wheel is clamped to the month's last day,
        // 28.
        assertEquals(28, picker.dayWheel.getValue());
        // the 1st of January lies before the event's day
        picker.monthWheel.setValue(1);
        picker.dayWheel.setValue(1);
        picker.onValueChange(picker.dayWheel, 28, 1);
        // 1 January is earlier than the event's day, so the picker moves back to 31 January.
        assertEquals(31, picker.dayWheel.getValue());

        picker.monthWheel.setValue(2);
        picker.onValueChange(picker.monthWheel, 1, 2);
        picker.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing ok closes the picker dialog, so the fragment is no longer added.
        assertFalse(picker.isAdded());
        layout(activity);
        assertEquals("2030-02-28", ((TextView) row(activity, 1)).getText().toString());
        // The end time is the last millisecond of the picked day: the start of 1 March 2030 minus
        // 1 ms.
        assertEquals(new LocalDate(2030, 3, 1).toDateTimeAtStartOfDay().getMillis() - 1, done(activity).getLongExtra("endTime", 0));
    }
}
