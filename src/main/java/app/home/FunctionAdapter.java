/*
 * Shows the home screen's report shortcuts as a list: each item is an integer report code, and
 * FunctionHolder maps that code to an icon and a title string. onCreateViewHolder inflates
 * function_list_item and passes the adapter itself to each holder as its event listener, so item
 * events go back through the adapter.
 */
package app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;

public class FunctionAdapter extends BaseListAdapter {

    public FunctionAdapter(ItemEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new FunctionHolder(createItemView(viewGroup, R.layout.function_list_item), this);
    }

    public static class FunctionHolder extends ItemViewHolder {

        public ImageView icon;
        public TextView title;

        public FunctionHolder(View itemView, ItemEventListener eventListener) {
            super(itemView, eventListener);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void setData(Object data) {
            // The item must be an Integer code. A null value fails when the switch unboxes it, and
            // any other type fails the cast.
            Integer id = (Integer) data;
            this.data = data;
            int titleRes = 0;
            // Codes 1 to 5 match ReportLauncher.reportTypes. For example, code 4 gives the
            // calendar icon and title, and it is the only code listed when getReportTypes gets
            // expand false.
            switch (id) {
                case 1:
                    icon.setImageResource(R.mipmap.ico_report_usage);
                    titleRes = R.string.app_use_report;
                    break;
                case 2:
                    icon.setImageResource(R.mipmap.ico_report_trace);
                    titleRes = R.string.trace_report;
                    break;
                case 3:
                    icon.setImageResource(R.mipmap.ico_lock_screen);
                    titleRes = R.string.lock_screen;
                    break;
                case 4:
                    icon.setImageResource(R.mipmap.ico_calender);
                    titleRes = R.string.calendar;
                    break;
                case 5:
                    icon.setImageResource(R.mipmap.ico_report_netclass);
                    titleRes = R.string.wangke_report;
                    break;
                // Unknown codes clear the icon with resource 0 and leave titleRes at 0.
                default:
                    icon.setImageResource(0);
                    break;
            }
            title.setText(titleRes);
        }
    }
}
