/*
 * Maps report codes to screens: getReportTypes builds the list of codes the home list shows, and
 * launchReport opens the matching activity when one is chosen. Codes 2 and 4 first ask AppHelper
 * for location or calendar permission and start their activity only when that call returns true.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;

import com.brivanix.kuaibao.calendar.add.CalendarListActivity;
import com.brivanix.kuaibao.control.ui.LockMemberActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.report.TraceReportActivity;
import com.brivanix.kuaibao.report.UsageReportActivity;
import com.brivanix.kuaibao.report.onlinecourse.CourseReportActivity;

import app.base.ReportHost;
import app.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportLauncher {
    /**
     * Codes 1–5 in display order; each needs a case in launchReport and in FunctionHolder.setData.
     */
    public static int[] reportTypes = new int[]{1, 2, 3, 4, 5};

    public static void launchReport(int reportType, Activity activity) {
        // Types without a case do nothing. If type 2 returns without location permission, a
        // ReportHost host gets handleEvent with 503.
        switch (reportType) {
            case 1:
                activity.startActivity(new Intent(activity, UsageReportActivity.class));
                break;
            case 2:
                // 检查位置权限
                if (AppHelper.requestLocationPermissions(activity, R.layout.dialog_location_permission))
                    activity.startActivity(new Intent(activity, TraceReportActivity.class));
                else if (activity instanceof ReportHost)
                    ((ReportHost)activity).handleEvent(503, 0, null);
                break;
            case 3:
                activity.startActivity(new Intent(activity, LockMemberActivity.class));
                break;
            case 4:
                // 检查日历权限
                if (AppHelper.requestCalendarPermission(activity))
                    activity.startActivity(new Intent(activity, CalendarListActivity.class));
                break;
            case 5:
                activity.startActivity(new Intent(activity, CourseReportActivity.class));
                break;
        }
    }

    /**
     * With expand true, returns a new list holding every code in reportTypes order; otherwise it
     * returns a list with only code 4, the calendar entry.
     */
    public static List<Integer> getReportTypes(boolean expand) {
        List<Integer> types = new ArrayList<Integer>();

        if (expand) {
            // Copies the codes one by one because reportTypes is an int array and the list needs
            // boxed Integers.
            for (int reportType : reportTypes)
                types.add(reportType);
        } else {
            types.add(4);
        }
        return types;
    }
}
