/*
 * Checks GroupInfoActivity against a group put straight into ContactRepository.groups, with no
 * backend involved. The member grid shows one cell per member. Tapping the signed-in user's own
 * cell opens MyInfoActivity with the group id, and tapping another member's cell opens
 * OtherInfoActivity with that member's uid. An intent naming a group that is not in the repository
 * makes the activity finish.
 */
package com.brivanix.kuaibao.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.user.MyInfoActivity;
import com.brivanix.kuaibao.user.OtherInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {

    @Test
    public void aTappedMemberOpensOwnOrOtherInfoAndAnUnknownGroupCloses() {
        // currentUid decides which member counts as the user's own; it equals the first member's
        // uid, so cell 0 must lead to MyInfoActivity.
        UserProfile.currentUid = "me";
        GroupInfo group = new GroupInfo("Smiths", "g1");
        group.members.add(new GroupMember("me", 1));
        group.members.add(new GroupMember("kid", 2));
        // Clearing first keeps groups left by other tests out, so g1 resolves and "unknown" does
        // not.
        ContactRepository.groups.clear();
        ContactRepository.groups.add(group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("group_id", "g1");
        GroupInfoActivity activity = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(R.id.list);
        // Measuring and laying out by hand gives the grid a size, so the RecyclerView binds child
        // views and getChildCount reflects the two members.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(0).performClick();
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyInfoActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("g1", own.getStringExtra("group_id"));
        grid.getChildAt(1).performClick();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherInfoActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("kid", other.getStringExtra("user_id"));

        // The same intent is reused with only group_id changed, so the unknown id is the one
        // difference from the first launch.
        intent.putExtra("group_id", "unknown");
        GroupInfoActivity closed = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().destroy().get();
        assertTrue(closed.isFinishing());
    }
}
