/*
 * Toggles file logging from a burst of taps on whatever view this listener is set on. The run
 * length and the last tap time live in the instance, so taps on every view sharing one instance
 * count together.
 */
package app.debug;

import android.content.Context;
import android.view.View;

import com.brivanix.kuaibao.gp.R;

import app.util2.AppUtils;

/**
 * Five quick taps (each within a second of the one before) turn the log file on or off: the
 * choice is kept in pref_app's log_enabled, which the app reads at start, and applies at once.
 */
public class DebugClickListener implements View.OnClickListener {
    public static final int TAPS = 5;
    public int taps;
    public long lastTap;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // A gap of at most 1000 ms extends the run and a longer one starts over at 1. The very
        // first tap sees lastTap 0, so it always starts at 1.
        taps = now - lastTap <= 1000 ? taps + 1 : 1;
        lastTap = now;
        if (taps == TAPS) {
            // Reset so that a sixth quick tap starts a new run instead of counting 6.
            taps = 0;
            Context context = v.getContext();
            boolean enabled = !AppUtils.getBoolPref(context, "pref_app", "log_enabled", false);
            AppUtils.putBoolPref(context, "pref_app", "log_enabled", enabled);
            AppUtils.setupLogging(context, enabled);
            AppUtils.showShortToast(enabled ? R.string.log_on : R.string.log_off);
        }
    }
}
