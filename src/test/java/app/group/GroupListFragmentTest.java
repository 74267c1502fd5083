/*
 * Exercises GroupListFragment, which lists the groups from ContactRepository and reports picks to
 * its host activity through BaseActivity.handleEvent. The first test shows the fragment inside
 * Host and checks the rows, the starting selection, the event and stored preference after a tap,
 * and the event sent when the fragment's own view is clicked. The second test drives GroupAdapter
 * directly to check that selectedPosition follows the selected item when rows shift.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.base.BaseActivity;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {
    /**
     * Records each handleEvent call as {code, data} so the test can check what the fragment
     * reported and in what order.
     */
    public static class Host extends BaseActivity {
        final List<Object[]> reports = new ArrayList<>();

        @Override
        public void handleEvent(int code, int arg, Object data) {
            reports.add(new Object[]{code, data});
        }
    }

    @Test
    public void theGroupListOffersEveryGroupAndReportsThePickedOneOrItsClosing() {
        // ContactRepository holds static state shared across tests, so it is cleared before the
        // one group is added.
        ContactRepository.clear();
        GroupInfo family = new GroupInfo("Family", "g7");
        ContactRepository.groups.add(family);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GroupListFragment list = new GroupListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Only one group was added, yet three rows show, so the adapter contributes two rows of
        // its own; the selection starts on position 2.
        assertEquals(3, list.groupAdapter.getItemCount());
        assertEquals(2, list.groupAdapter.selectedPosition);
        // Row 0 holds PRIMARY_GROUP: the tap reports that same object with code 101, stores "c" as
        // group_id and moves the selection to 0.
        list.listView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(101, host.reports.get(0)[0]);
        assertSame(ContactRepository.PRIMARY_GROUP, host.reports.get(0)[1]);
        assertEquals("c", AppUtils.getStringPref(host, "pref_app", "group_id", null));
        assertEquals(0, list.groupAdapter.selectedPosition);

        // A click on the fragment's root view is reported as the second entry, with code 1.
        list.getView().performClick();
        assertEquals(1, host.reports.get(1)[0]);
    }

    @Test
    public void rowsAddedOrRemovedBeforeTheSelectedGroupKeepItSelected() {
        GroupInfo family = new GroupInfo("Family", "g7");
        // The adapter is built with a null argument and never attached to a view, so only its
        // bookkeeping is tested.
        GroupListFragment.GroupAdapter groups = new GroupListFragment.GroupAdapter(null);
        groups.setItems(new ArrayList<>(Arrays.asList(ContactRepository.PRIMARY_GROUP, family)));
        groups.setSelectedPosition(1);
        // Inserting one row at 0 shifts the selected Family from 1 to 2, and removing row 0 shifts
        // it back to 1; a selectedPosition that stayed fixed would point at the wrong group.
        groups.insertAll(0, Collections.singletonList(new GroupInfo("School", "g8")));
        assertSame(family, groups.getItem(groups.selectedPosition));
        groups.removeAt(0);
        assertSame(family, groups.getItem(groups.selectedPosition));
    }
}
