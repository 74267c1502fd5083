package app.calendar.ui;

import com.brivanix.kuaibao.calendar.add.CalendarListActivity;

import app.widget.DropDownListWindow;

/**
 * Connects a drop-down list window's mode listener to the calendar list page by keeping a
 * reference to that page.
 */
public class CalendarListListener implements DropDownListWindow.ModeListener {

    public final CalendarListActivity activity;

    public CalendarListListener(CalendarListActivity activity) {
        this.activity = activity;
    }

}
