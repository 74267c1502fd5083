/*
 * Checks that BadgeManager adds each update to a per-type total and writes it only to targets
 * registered for that type. It also checks that the shown text is capped and that the badge hides
 * once the total returns to zero.
 */
package app.badge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {

    @Test
    public void aBadgeShowsTheRunningTotalOfItsTypeAndHidesAtZero() {
        // The badge list is static, so it is emptied before and after the test to keep other
        // tests' targets out.
        BadgeManager.badges.clear();
        TextView bell = new TextView(RuntimeEnvironment.getApplication());
        TextView other = new TextView(RuntimeEnvironment.getApplication());
        BadgeManager.badges.add(new BadgeManager.BadgeTarget(bell, 1));
        BadgeManager.badges.add(new BadgeManager.BadgeTarget(other, 2));
        BadgeManager.updateBadges(1, 2);
        BadgeManager.updateBadges(1, 1);
        assertEquals("3", bell.getText().toString());
        assertEquals("", other.getText().toString());
        // 3 + 98 = 101 is shown as "+99"; subtracting 101 then brings the total back to 0.
        BadgeManager.updateBadges(1, 98);
        assertEquals("+99", bell.getText().toString());
        BadgeManager.updateBadges(1, -101);
        assertEquals(View.GONE, bell.getVisibility());
        BadgeManager.badges.clear();
    }
}
