/*
 * Shows the PickOptions.options sheet through ItemMenu and clicks its second row. It then checks
 * that the listener gets that position together with the very array element, and that the dialog
 * closes.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.OptionsDialog;
import app.media.PickOptions;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {

    @Test
    public void theTappedItemReachesTheListenerAsTheArrayElementAndTheSheetCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Slot 0 holds the position and slot 1 the data. An array is used so the lambda can write
        // to it.
        final Object[] got = new Object[2];
        OptionsDialog menu = ItemMenu.show(activity, PickOptions.options, (event, position, data) -> {
            got[0] = position;
            got[1] = data;
        });
        android.app.Dialog dialog = menu.dialog;
        RecyclerView list = dialog.findViewById(R.id.list);
        // Width is exactly 480 and height at most 800, so the sheet's rows are created and laid
        // out before one is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);

        // getChildAt(1) is the second row, so the position must be 1 and the data
        // PickOptions.options[1].
        list.getChildAt(1).performClick();

        assertEquals(1, got[0]);
        // ImagePickListener and SessionDeleteListener compare by reference
        assertSame(PickOptions.options[1], got[1]);
        assertFalse(dialog.isShowing());
    }
}
