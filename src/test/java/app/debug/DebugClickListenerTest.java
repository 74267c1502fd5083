/*
 * Checks that DebugClickListener counts taps on a view. Four taps leave logging off, the fifth
 * turns Logger on and stores log_enabled in the pref_app preferences, and five more turn both off
 * again.
 */
package app.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.Logger;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DebugClickListenerTest {

    @Test
    public void fiveQuickTapsSwitchTheLogFileOnThenOff() {
        View title = new View(RuntimeEnvironment.getApplication());
        title.setOnClickListener(new DebugClickListener());
        // performClick runs synchronously, so these taps arrive with no delay between them.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        assertFalse(Logger.isEnabled());
        title.performClick();
        assertTrue(Logger.isEnabled());
        assertTrue(AppUtils.getBoolPref(title.getContext(), "pref_app", "log_enabled", false));
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        assertFalse(Logger.isEnabled());
        assertFalse(AppUtils.getBoolPref(title.getContext(), "pref_app", "log_enabled", false));
    }
}
