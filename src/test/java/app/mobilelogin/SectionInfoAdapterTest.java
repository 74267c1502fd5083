/*
 * Puts SectionInfoAdapter into a RecyclerView with a linear layout and two items, lays it out and
 * checks that the row at position 1 shows item B's text.
 */
package app.mobilelogin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.IndexedName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionInfoAdapterTest {

    @Test
    public void eachRowShowsTheItemAtItsPosition() {
        Application context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        SectionInfoAdapter adapter = new SectionInfoAdapter(null);
        // Set before the adapter is attached, so the first layout already has both items.
        adapter.setItems(Arrays.asList(new IndexedName("A", 0), new IndexedName("B", 1)));
        list.setAdapter(adapter);

        // An exact 320 by 480 measure leaves room for both rows, so getChildCount is 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);

        assertEquals(2, list.getChildCount());
        // Each row view is itself a TextView, which is why the child is cast directly.
        assertEquals("B", ((TextView) list.getChildAt(1)).getText().toString());
    }
}
