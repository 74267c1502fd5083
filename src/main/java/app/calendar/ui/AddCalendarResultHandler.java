/*
 * Handles the server reply to saving a schedule: closes dialog 1, sets the self-study preference
 * when opened from homework, posts the saved event under bus code 900 and finishes the page.
 */
package app.calendar.ui;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;

import app.event.EventBus;
import app.event.BusEvent;
import app.model.CalendarEvent;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * 日程保存的返回结果.
 */
public class AddCalendarResultHandler extends AuthObserver {
    public final AddCalendarActivity activity;

    public AddCalendarResultHandler(AddCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int retcode, Object data) {
        CalendarEvent calendarEvent = (CalendarEvent) data;
        activity.dialogHost.cancel(1);
        if (activity.fromHomework) {
            AppUtils.putBoolPref(activity, "pref_app", "self_study_set", true);
        }
        // Code 900 is one of the codes on which CalendarListEventHandler reloads the month.
        BusEvent busEvent = new BusEvent(900, calendarEvent);
        EventBus.instance.post(busEvent);
        activity.finish();
    }
}
