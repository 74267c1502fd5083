/*
 * Tests the two permission dialogs, each shown over Host, which keeps the last event code passed
 * to handleEvent. The first test fakes recent foreground usage for this package and allows
 * overlays, so the child dialog's OK button is enabled and closes it with event 501. The second
 * grants location only, checks each row's label in the list dialog, taps the background-location
 * row to request just that permission, and expects event 502 when the dialog is dismissed.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The two dialogs MainActivity shows 30 s after start, each over a host that records the event it
 * is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionDialogsTest {

    /**
     * Public and static so Robolectric can build it as an activity.
     */
    public static class Host extends BaseActivity {
        public int code;

        @Override
        public void handleEvent(int code, int arg, Object data) {
            // Only the code is kept, and each call overwrites it, so the assertions see the last
            // event.
            this.code = code;
        }
    }

    @Test
    public void theChildDialogLetsGoAtOnceWhenBothPermissionsAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Adds a usage record for this app covering the last 20 s with 10 s in the foreground, so
        // a usage-stats query made by the dialog finds the app.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName())
                        .setFirstTimeStamp(now - 20000).setLastTimeStamp(now).setTotalTimeInForeground(10000).build());
        ShadowSettings.setCanDrawOverlays(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        PermissionOptionDialog dialog = new PermissionOptionDialog();
        dialog.show(host.getSupportFragmentManager(), "child_perm");
        shadowOf(Looper.getMainLooper()).idle();

        // The button is enabled as soon as the dialog shows, with no permission screen visited.
        assertTrue(dialog.okButton.isEnabled());
        dialog.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(501, host.code);
        // After OK the fragment is gone from the manager under its tag.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("child_perm"));
    }

    @Test
    public void theOtherPermissionsListMarksEachRowAndAsksForAMissingOne() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PermissionListDialog dialog = new PermissionListDialog();
        dialog.show(host.getSupportFragmentManager(), "other_perm");
        shadowOf(Looper.getMainLooper()).idle();

        // rows 4, 5, 102, 103 (no auto-start screen here): location granted, background location not;
        // a tap on the missing one asks only for what is still missing
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // A height of 2000 lets all four rows bind, so view holders exist at positions 2 and 3.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        // Position 3 holds the item of type 103.
        assertEquals(103, dialog.adapter.getItem(3).type);
        assertEquals(app.getString(R.string.enable), checkbox(list, 2).getText().toString());
        assertEquals(app.getString(R.string.disable), checkbox(list, 3).getText().toString());

        // Tapping that row adds a fragment tagged perm, and the last permission request asks for
        // ACCESS_BACKGROUND_LOCATION first.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("perm"));
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing passes event 502 to the host and removes the dialog.
        assertEquals(502, host.code);
        assertFalse(dialog.isAdded());
    }

    /**
     * Returns the checkbox TextView in the row bound at position. Callers must lay out the list
     * first.
     */
    private static TextView checkbox(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox);
    }
}
