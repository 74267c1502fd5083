/*
 * Popup window that lists calendar view modes below an anchor view. Tapping row 0 to 3 sets the
 * mode name on the CalendarListActivity reached through the listener and switches to that mode,
 * and any tap closes the popup. The listener must be set by the caller before taps have any
 * effect, and it must be a CalendarListListener, because the click handler casts it to one. Each
 * time the popup is shown, an 8dp bottom margin is applied to the list.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivanix.kuaibao.calendar.add.CalendarListActivity;
import com.brivanix.kuaibao.gp.R;

import app.calendar.ui.CalendarListListener;
import app.init.ui.DensityUtils;

public class DropDownListWindow extends PopupWindow {
    public ListView listView;
    public LinearLayout rootLayout;

    /**
     * Null means a tap only closes the popup. Any value other than a CalendarListListener makes
     * the cast in the click handler throw ClassCastException.
     */
    public ModeListener listener;

    public DropDownListWindow(Context context){
        // popwindow的布局
        super(View.inflate(context, R.layout.pop_window_list, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置背景
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置点击popwindow外屏幕其它地方消失
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // Applies the background and touch flags that were set after construction to the window.
        this.update();

        View view = getContentView();
        rootLayout = view.findViewById(R.id.layout_root);
        listView = view.findViewById(R.id.listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is read once into a local, so the null check and the cast see the same
                // value.
                ModeListener current = listener;
                if (current != null) {
                    CalendarListListener calendarListener = (CalendarListListener) current;
                    // Rows 0, 1 and 2 pass mode codes 1, 2 and 3 to changeMode. Row 3 calls
                    // showMonthMode instead. Any other row only closes the popup.
                    if (position == 0) {
                        CalendarListActivity activity = calendarListener.activity;
                        activity.modeName = activity.getString(R.string.mode_one_day);
                        CalendarListActivity.changeMode(calendarListener.activity, 1);
                    } else if (position == 1) {
                        CalendarListActivity activity = calendarListener.activity;
                        activity.modeName = activity.getString(R.string.mode_three_day);
                        CalendarListActivity.changeMode(calendarListener.activity, 2);
                    } else if (position == 2) {
                        CalendarListActivity activity = calendarListener.activity;
                        activity.modeName = activity.getString(R.string.mode_weekly);
                        CalendarListActivity.changeMode(calendarListener.activity, 3);
                    } else if (position == 3) {
                        CalendarListActivity activity = calendarListener.activity;
                        activity.modeName = activity.getString(R.string.mode_monthly);
                        calendarListener.activity.showMonthMode();
                    }
                }
                // The popup closes after every tap, including when no listener is set.
                dismiss();
            }
        });
        rootLayout.setBackgroundResource(R.drawable.bg_pop_window_list);
    }

    @Override
    public void showAsDropDown(View parent, int xOff, int yOff) {
        // With a null anchor the popup is simply not shown.
        if (parent == null) {
            return;
        }
        super.showAsDropDown(parent, xOff, yOff);
        ViewGroup.LayoutParams linearParams = rootLayout.getLayoutParams();
        // Setting the same params again makes the root layout request a new layout now that it is
        // showing.
        rootLayout.setLayoutParams(linearParams);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        // The 8dp margin is converted to pixels and applied after the popup is shown.
        listParams.bottomMargin = DensityUtils.dpToPx(8);
        listView.setLayoutParams(listParams);

    }

    /**
     * Has no methods. It only types the listener field, which the click handler casts to
     * CalendarListListener.
     */
    public interface ModeListener {
    }
}
