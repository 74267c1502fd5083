/*
 * Drives two activities through their lifecycles under Robolectric and checks AppContext's shared
 * statics. currentActivity follows the activity resumed most recently, while activityCount rises
 * on each create and falls on each destroy. Once both activities are destroyed, the count is back
 * to zero and the foreground is null.
 */
package app.core.main.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;


import app.core.AppContext;

import com.brivanix.kuaibao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorTest {

    @Test
    public void foregroundIsTheLastResumedActivityAndCountFollowsCreateAndDestroy() {
        // AppContext's statics outlive a test
        AppContext.currentActivity = null;
        AppContext.activityCount = 0;
        // MyApplication registered the monitor at start

        ActivityController<WXPayEntryActivity> first = Robolectric.buildActivity(WXPayEntryActivity.class).setup();
        // The second activity is only created, not started or resumed, so the count already
        // includes it while the foreground is still the first.
        ActivityController<WXPayEntryActivity> second = Robolectric.buildActivity(WXPayEntryActivity.class).create();
        // an activity being created still sees the one before it (StartupActivity relies on it)
        assertSame(first.get(), AppContext.currentActivity);
        assertEquals(2, AppContext.activityCount);

        second.start().resume();
        assertSame(second.get(), AppContext.currentActivity);

        second.pause().stop().destroy();
        // Destroying both in reverse order leaves nothing resumed, so the foreground must be
        // cleared rather than left on a destroyed activity.
        first.pause().stop().destroy();
        assertEquals(0, AppContext.activityCount);
        assertNull(AppContext.currentActivity);
    }
}
