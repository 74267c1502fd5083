/*
 * Handles the server's answer to ending a care relation with one uid and broadcasts success on the
 * app event bus.
 */
package app.dashboard;

import app.event.BusEvent;
import app.event.EventBus;
import app.net.AuthObserver;

/**
 * On code 0 posts bus event 2021 carrying the uid whose care relation ended.
 */
public class EndCareCallback extends AuthObserver {

    public final DashboardFragment fragment;
    public final String uid;

    public EndCareCallback(DashboardFragment dashboardFragment, String uid) {
        this.fragment=dashboardFragment;
        this.uid=uid;
    }

    @Override
    public void onResult(int code, Object data) {
        // Key 6 is released on any outcome.
        fragment.disposables.cancel(6);
        // Any nonzero code posts nothing, so bus listeners only hear of relations the server
        // confirmed ended.
        if (code == 0) {
            BusEvent event = new BusEvent(2021, uid);
            EventBus.instance.post(event);
        }
    }
}
