package app.dashboard;

import l.a0;

import app.event.BusEvent;
import app.event.EventHub;
import app.net.AuthObserver;

/**
 * On code 0 posts bus event 2021 carrying the uid whose care relation ended.
 */
public class CalendarDeleteCallback extends AuthObserver {

    public final DashboardFragment fragment;
    public final String uid;

    public CalendarDeleteCallback(DashboardFragment dashboardFragment, String uid) {
        this.fragment=dashboardFragment;
        this.uid=uid;
    }

    @Override
    public void onResult(int code, Object data) {
        a0 response = (a0) data;
        // Key 6 is released on any outcome.
        fragment.tasks.cancel(6);
        if (code == 0) {
            BusEvent event = new BusEvent(2021, uid);
            EventHub.instance.post(event);
        }
    }
}
