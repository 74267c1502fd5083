/*
 * Receives HomeFragment's default lock setting result. It frees dispatcher slot 2, where the
 * request was stored. On a non-null TimeRange it saves the range's start and end as strings under
 * pref_app. A null result only frees the slot.
 */
package app.home;

import app.util2.AppUtils;
import app.model.TimeRange;
import app.net.AuthObserver;

public class DefaultLockCallback extends AuthObserver {
    
    public final HomeFragment homeFragment;

    public DefaultLockCallback(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onResult(int code, Object obj) {
        TimeRange range = (TimeRange) obj;
        homeFragment.dispatcher.cancel(2);
        if (range != null) {
            AppUtils.putStringPref(homeFragment.getActivity(), "pref_app", "default_lock_start", range.start);
            AppUtils.putStringPref(homeFragment.getActivity(), "pref_app", "default_lock_end", range.end);
        }
    }
}
