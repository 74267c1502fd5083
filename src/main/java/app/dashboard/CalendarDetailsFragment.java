package app.dashboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.bumptech.glide.Glide;

import app.adapter.ItemEventListener;
import app.base.BaseDialogFragment;
import app.base.TaskQueue;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.AppUsageRecord;
import app.model.UserData;

/**
 * Dialog showing one user's moments, app usage and calendar events, read from the UserData
 * passed in arguments under "data"; a later usage event for the user updates the usage row.
 */
public class CalendarDetailsFragment extends BaseDialogFragment implements ItemEventListener {


    public TextView noCalendarView;
    public TextView usageView;
    public TextView noSysView;
    public ImageView appIcon;
    public TextView appName;
    public RecyclerView momentList;
    public RecyclerView calendarList;
    public UserData details;
    /**
     * Holds the bus subscriber under key 0 and is cleared together with the view.
     */
    public final TaskQueue dispatcher = new TaskQueue(1);

    @Override
    public void onItemEvent(int id, int position, Object data) {

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dash_details, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Adapters are detached and references dropped so the lists do not outlive the view. A
        // dialog closed for want of data never looked them up.
        if (calendarList != null) {
            calendarList.setAdapter(null);
            calendarList = null;
            momentList.setAdapter(null);
            momentList = null;
        }
        dispatcher.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            details = (UserData) args.getSerializable("data");
        }
        // Without arguments or data, the dialog closes at once before any view is looked up.
        if (details == null) {
            dismiss();
            return;
        }

        momentList = view.findViewById(R.id.moments);
        noCalendarView = view.findViewById(R.id.tv_no_calendar);
        noSysView = view.findViewById(R.id.tv_no_sys);
        appIcon = view.findViewById(R.id.app_icon);
        appName = view.findViewById(R.id.app_name);


        // With no moments, the list, its header and its divider are hidden, and the no-sys text is
        // shown instead.
        if (details.moments.isEmpty()) {
            momentList.setVisibility(View.GONE);
            view.findViewById(R.id.message).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            noSysView.setVisibility(View.VISIBLE);
        } else {
            noSysView.setVisibility(View.GONE);
            momentList.setLayoutManager(new LinearLayoutManager(getContext()));
            MomentAdapter adapter = new MomentAdapter(this);
            adapter.addAll(details.moments);
            momentList.setAdapter(adapter);
        }

        usageView = view.findViewById(R.id.app_usage);
        // The usage row shows only when there is both a name and an icon.
        if (details.usageBean == null || TextUtils.isEmpty(details.usageBean.name) ||
                TextUtils.isEmpty(details.usageBean.icon)) {
            usageView.setVisibility(View.GONE);
            appName.setVisibility(View.GONE);
            appIcon.setVisibility(View.GONE);
        } else {
            appName.setText(details.usageBean.name);
            Glide.with(appIcon).load(details.usageBean.icon).placeholder(R.color.divider).into(appIcon);
        }

        calendarList = view.findViewById(R.id.calendar_list);

        if (details.calendars.isEmpty()) {
            calendarList.setVisibility(View.GONE);
            noCalendarView.setVisibility(View.VISIBLE);
        } else {
            noCalendarView.setVisibility(View.GONE);
            calendarList.setLayoutManager(new LinearLayoutManager(getContext()));
            CalendarAdapter adapter = new CalendarAdapter(this);
            adapter.addAll(details.calendars);
            calendarList.setAdapter(adapter);
        }

        view.findViewById(R.id.cancel).setOnClickListener(this);

        // Listens while the view exists. Event type 2051 for this user reveals the usage row.
        dispatcher.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                if (event.code == 2051) {
                    // The name and icon shown come from the payload, the user's latest usage.
                    AppUsageRecord pkgInfo = (AppUsageRecord) event.payload;
                    if (pkgInfo != null && details.uid.equals(event.target)) {
                        appName.setText(pkgInfo.name);
                        Glide.with(appIcon).load(pkgInfo.icon).placeholder(R.color.divider).into(appIcon);
                        usageView.setVisibility(View.VISIBLE);
                        appName.setVisibility(View.VISIBLE);
                        appIcon.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }
}
