package com.brivanix.kuaibao.report.onlinecourse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.report.MemberReportActivity;

import java.util.List;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.TaskQueue;
import app.model.CalendarInfo;
import app.model.ReportResponse;
import app.model.UserReport;
import app.net.ApiClient;
import app.net.AuthObserver;

/**
 * A member's online class reports, newest first: the class, when the report came and how
 * concentrated the member was.
 */
public class CourseReportActivity extends MemberReportActivity {
    public final TaskQueue requests = new TaskQueue(1);
    public final ReportAdapter adapter = new ReportAdapter(null);
    public ReportResponse response;

    public CourseReportActivity() {
        super(R.string.wangke_report);
    }

    @Override
    public void createReport(ViewGroup container) {
        RecyclerView list = (RecyclerView) getLayoutInflater().inflate(R.layout.recycler_view, container).findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        requests.put(0, ApiClient.applySchedulers(ApiClient.apiService.getCourseReports())
                .subscribeWith(new AuthObserver<ReportResponse>() {
                    @Override
                    public void onResult(int code, ReportResponse data) {
                        response = data;
                        if (uid != null) {
                            showReport(uid);
                        }
                    }
                }));
    }

    @Override
    public void showReport(String uid) {
        List<CalendarInfo> reports = null;
        if (response != null && response.data != null) {
            for (UserReport report : response.data) {
                if (report.uid.equals(uid)) {
                    reports = report.reports;
                }
            }
        }
        adapter.setItems(reports);
        findViewById(R.id.empty).setVisibility(response != null && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }

    public static class ReportAdapter extends BaseListAdapter<ItemViewHolder<CalendarInfo>, CalendarInfo> {
        public ReportAdapter(ItemEventListener listener) {
            super(listener);
        }

        @Override
        public ItemViewHolder<CalendarInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder<CalendarInfo>(createItemView(parent, R.layout.report_item), this) {
                @Override
                public void setData(CalendarInfo report) {
                    super.setData(report);
                    ((TextView) itemView.findViewById(R.id.title)).setText(report.cal_title);
                    ((TextView) itemView.findViewById(R.id.content)).setText(itemView.getContext()
                            .getString(R.string.course_report_line, report.gen_time, report.concentration));
                }
            };
        }
    }
}
