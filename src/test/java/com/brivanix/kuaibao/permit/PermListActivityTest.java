/*
 * Drives PermListActivity for a signed-in member of one group. Each row's checkbox text reflects
 * whether its permission is held. Tapping a row whose permission is missing starts a runtime
 * request through a fragment tagged "perm", and the OK button opens MainActivity and finishes.
 * Rows are found by their item type rather than by a fixed position, so reordering rows does not
 * break the lookups.
 */
package com.brivanix.kuaibao.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class PermListActivityTest {

    @Test
    public void rowsShowWhatIsGrantedATapAsksForTheRestAndOkGoesToMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the two location permissions are granted; every other permission reads as not held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The repository is cleared first so groups cached by another test cannot add rows.
        ContactRepository.clear();
        UserProfile.currentUid = "u-me";
        GroupInfo group = new GroupInfo("Family", "g1");
        group.members.add(new GroupMember("u-me", 1));
        ContactRepository.groups.add(group);

        PermListActivity activity = Robolectric.buildActivity(PermListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        // A 4000-pixel tall layout gives every row a bound view holder; with a shorter list,
        // findViewHolderForAdapterPosition returns null for rows that are off screen.
        list.layout(0, 0, 320, 4000);

        // the member's group brings the usage and floating window rows first
        assertEquals(1, activity.permAdapter.getItem(1).type);
        assertEquals(app.getString(R.string.enable), checkbox(list, row(activity, 102)).getText().toString());
        assertEquals(app.getString(R.string.disable), checkbox(list, row(activity, 103)).getText().toString());

        list.findViewHolderForAdapterPosition(row(activity, 104)).itemView.performClick();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("perm"));
        ShadowActivity shadow = shadowOf(activity);
        // The tap goes through the fragment, which asks for READ_CALENDAR as the first permission
        // of its request.
        assertEquals(Manifest.permission.READ_CALENDAR, shadow.getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.ok).performClick();
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first adapter position whose item has the given type, or -1 when none does. With
     * -1, checkbox finds no holder and the test stops with a NullPointerException rather than a
     * clear assertion.
     */
    private static int row(PermListActivity activity, int type) {
        for (int i = 0; i < activity.permAdapter.getItemCount(); i++) {
            if (activity.permAdapter.getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private static TextView checkbox(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox);
    }
}
