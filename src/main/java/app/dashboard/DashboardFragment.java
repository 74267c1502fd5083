package app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.control.ui.LockMemberActivity;
import com.brivanix.kuaibao.report.UsageReportActivity;

import app.media.cache.ContactRepository;
import app.menu.ItemMenu;
import app.model.CalendarCache;
import app.model.CalendarEvent;
import app.model.LockState;
import app.model.Post;
import app.model.UserData;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Dashboard of users. Keys in tasks are 3 for the calendar load, 4 for the moments load, 5 for the
 * midnight timer and 6 for ending a care relation.
 */
public class DashboardFragment extends AbstractDashboardFragment {


    /**
     * Refills each user row with the calendar events that fall on today.
     */
    public final void loadCalendars() {

        io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.getCalendars());
        AuthObserver observer = new AuthObserver() {
            @Override
            public void onResult(int code, @Nullable Object data) {
                CalendarCache cache = (CalendarCache) data;
                // Key 3 is released as soon as any result arrives, success or not. A null cache
                // leaves rows unchanged.
                disposables.cancel(3);
                if (cache != null) {
                    int n = adapter.getItemCount();
                    long today = AppUtils.getTodayStartMillis();
                    // 86400000 ms is 24 h, so [today, tomorrow] covers the current local day.
                    long tomorrow = today + 86400000L;
                    // Row 0 is skipped when it is the "o" header (no hasSelf).
                    for (int i = hasSelf ? 0 : 1; i < n; i++) {
                        UserData user = (UserData) adapter.getItem(i);
                        // Cleared first so events from an earlier load never survive a refresh.
                        user.calendars.clear();
                        List<String> ids = cache.users.get(user.uid);
                        if (ids == null || ids.isEmpty()) {
                            continue;
                        }
                        for (String id : ids) {
                            CalendarEvent event = cache.calendars.get(id);
                            // Events ending after the coming midnight are dropped, even if they
                            // start today.
                            if (event == null || event.end > tomorrow) {
                                continue;
                            }
                            // Events starting today are shown whatever their repeat. Earlier ones
                            // show only through a repeat rule.
                            if (event.start >= today) {
                                user.calendars.add(event);
                            } else if (event.repeat != null) {
                                // D always matches. W, M and Y match on the start's weekday, day
                                // of month, or month and day. Other codes are dropped. An M event
                                // starting on the 31st shows only in months with a 31st.
                                switch (event.repeat) {
                                    case "D":
                                        user.calendars.add(event);
                                        break;
                                    case "W":
                                        long date = event.start;
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(date);
                                        int day1 = cal.get(Calendar.DAY_OF_WEEK);
                                        cal.setTimeInMillis(System.currentTimeMillis());
                                        int day2 = cal.get(Calendar.DAY_OF_WEEK);
                                        if (day1 == day2) {
                                            user.calendars.add(event);
                                        }
                                        break;
                                    case "M":
                                        date = event.start;
                                        cal = Calendar.getInstance();
                                        cal.setTimeInMillis(date);
                                        day1 = cal.get(Calendar.DAY_OF_MONTH);
                                        cal.setTimeInMillis(System.currentTimeMillis());
                                        day2 = cal.get(Calendar.DAY_OF_MONTH);
                                        if (day1 == day2) {
                                            user.calendars.add(event);
                                        }
                                        break;
                                    case "Y":
                                        date = event.start;
                                        cal = Calendar.getInstance();
                                        cal.setTimeInMillis(date);
                                        int month1 = cal.get(Calendar.MONTH);
                                        day1 = cal.get(Calendar.DAY_OF_MONTH);
                                        cal.setTimeInMillis(System.currentTimeMillis());
                                        int month2 = cal.get(Calendar.MONTH);
                                        day2 = cal.get(Calendar.DAY_OF_MONTH);
                                        if (month1 == month2 && day1 == day2) {
                                            user.calendars.add(event);
                                        }
                                        break;
                                }
                            }
                        }
                        adapter.notifyHolders(111, i, user);
                    }
                }
            }
        };
        request.subscribe(observer);
        // Kept under key 3 so the result handler can release it.
        disposables.put(3, observer);
    }


    /**
     * Replaces each user's moments with the list under their uid. Users missing from the map end
     * with none.
     */
    public final void loadMoments() {
        io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.getMoments());
        AuthObserver observer = new AuthObserver() {
            @Override
            public void onResult(int code, @Nullable Object data) {
                Map<String, List<Post>> map = (Map<String, List<Post>>) data;
                disposables.cancel(4);
                if (map != null) {
                    int n = adapter.getItemCount();
                    for (int i = hasSelf ? 0 : 1; i < n; i++) {
                        UserData user = (UserData) adapter.getItem(i);
                        user.moments.clear();
                        List<Post> posts = map.get(user.uid);
                        if (posts != null) {
                            user.moments.addAll(posts);
                        }
                        // Every user row is refreshed, including users without posts.
                        adapter.notifyHolders(112, i, user);
                    }
                }
            }
        };
        request.subscribe(observer);
        disposables.put(4, observer);
    }


    /**
     * Fires once at the next local midnight, reloads calendars and moments, then schedules itself
     * again for the following midnight.
     */
    public final void scheduleDailyRefresh() {
        // At 23:00 the delay is 3600000 ms.
        long midnight = AppUtils.getTodayStartMillis() + 86400000L;
        disposables.put(5, io.reactivex.Observable.timer(midnight - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Key 5 is released before the reschedule puts a new timer there.
                        disposables.cancel(5);
                        loadCalendars();
                        loadMoments();
                        scheduleDailyRefresh();
                    }
                })
        );
    }

    @Override
    public List<String> getUidList() {
        return ContactRepository.uids;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the midnight timer so it cannot reload into a destroyed view.
        disposables.cancel(5);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleDailyRefresh();
        placeholderItem.uid = "o";
    }

    @Override
    public void refreshList() {
        // A full refresh also reloads calendars and moments.
        super.refreshList();
        loadCalendars();
        loadMoments();
    }

    @Override
    public void handleEvent(int id, int position, Object data) {
        // 1 is a row tap, 11 opens the more-menu, and 121 and 120 open the lock-member and
        // usage-report screens. Anything else goes to the base class.
        if (id == 1) {
            UserData user = (UserData) data;
            // A pending message takes precedence. The details dialog opens only when there are
            // calendars, moments or a named app usage.
            if (user.message != null) {
                openMessages(user);
            } else if (user.calendars.size() > 0 || user.moments.size() > 0 || !TextUtils.isEmpty(user.usageBean.name)) {
                FragmentManager manager = getParentFragmentManager();
                Bundle args = new Bundle();
                // The whole UserData goes in as Serializable, so it and its lists must stay
                // serializable.
                args.putSerializable("data", user);
                CalendarDetailsFragment dialog = new CalendarDetailsFragment();
                dialog.setArguments(args);
                dialog.show(manager, "details");
            }
        } else if (id == 11) {
            UserData user = (UserData) data;
            String uid = user.uid;
            LockState status = user.status;
            ItemMenu.show(getActivity(), ItemMenu.dashItems, new DashItemClickHandler( this, uid, status));
        } else if (id == 121) {
            startActivity(new Intent(getActivity(), LockMemberActivity.class));
        } else if (id == 120) {
            startActivity(new Intent(getActivity(), UsageReportActivity.class));
        } else {
            super.handleEvent(id, position, data);
        }
    }

}
