/*
 * Closes the add-calendar screen once a request result arrives: it cancels slot 1 of the screen's
 * dialog host, posts event 901 with the screen's calendar event on the bus, and finishes, whatever
 * retcode says.
 */
package app.calendar.ui;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;

import app.event.EventBus;
import app.event.BusEvent;
import app.net.AuthObserver;

public class UpdateCalendarResultHandler extends AuthObserver {
    public final AddCalendarActivity activity;

    public UpdateCalendarResultHandler(AddCalendarActivity activity) {
        this.activity = activity;
    }

    /**
     * Whatever the result, dialog 1 closes, event 901 is posted with the activity's event, and the
     * page finishes.
     */
    @Override
    public void onResult(int retcode, Object data) {
        activity.dialogHost.cancel(1);
        BusEvent busEvent = new BusEvent(901, activity.calendarEvent);
        EventBus.instance.post(busEvent);
        activity.finish();
    }
}
