/*
 * Keeps the calendar list page current from bus events: codes 900, 901 and 902 reload the selected
 * month for the selected group through the shared CalendarEventLoader, and 409 copies a group's
 * new name onto the page when it is the selected group. Null events and other codes are ignored.
 */
package app.calendar.ui;

import android.widget.TextView;

import com.brivanix.kuaibao.calendar.add.CalendarListActivity;
import com.brivanix.kuaibao.gp.R;

import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.GroupInfo;

public class CalendarListEventHandler extends EventSubscriber {
    public final CalendarListActivity activity;

    public CalendarListEventHandler(CalendarListActivity activity, boolean bind) {
        super(bind);
        this.activity = activity;
    }

    @Override
    public void onEvent(BusEvent event) {
        // A null event returns before its code is read.
        if (event == null) {
            return;
        }
        switch (event.code) {
            case 900:
            case 901:
            case 902: {
                // 刷新当前数据
                CalendarEventLoader.getInstance().loadEvents(activity, activity.selectedDate, activity.selectedGroup.id, true);
            }
            break;
            // 群组名称变化
            case 409: {
                // A rename arriving while no group is selected changes nothing.
                if (activity.selectedGroup != null) {
                    // event.target carries the renamed group; its name is copied onto the selected
                    // group and its label.
                    GroupInfo group = (GroupInfo) event.target;
                    if (activity.selectedGroup.equals(group)) {
                        activity.selectedGroup.name = group.name;
                        TextView nameView = activity.findViewById(R.id.calendar_group_name);
                        nameView.setText(group.name);
                    }
                }
            }
            break;
            default:
                break;
        }
    }
}
