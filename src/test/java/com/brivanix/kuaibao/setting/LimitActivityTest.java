/*
 * Checks that a picture in LimitActivity's list opens PreviewSettingActivity at that picture, on a
 * tap and on a long press, and that the preview shows the matching drawable.
 */
package com.brivanix.kuaibao.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LimitActivityTest {

    @Test
    public void aPictureTappedOrHeldOpensItsPreview() {
        LimitActivity activity = Robolectric.buildActivity(LimitActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        // The list must be measured and laid out before any view holder exists to click.
        list.layout(0, 0, 320, 470);
        ShadowActivity shadow = shadowOf(activity);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tapped = shadow.getNextStartedActivity();
        assertEquals(PreviewSettingActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(1, tapped.getIntExtra("extra_current_item", -1));
        // A tap and a long press differ only in skip_code: 1000 for a tap and 10001 for a long
        // press.
        assertEquals(1000, tapped.getIntExtra("skip_code", 0));

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(10001, shadow.getNextStartedActivity().getIntExtra("skip_code", 0));

        // Building the preview from the tapped intent passes current item 1, which shows
        // limit_guide2 as the first child of the content view.
        PreviewSettingActivity preview = Robolectric.buildActivity(PreviewSettingActivity.class, tapped).setup().get();
        ViewGroup content = preview.findViewById(android.R.id.content);
        ImageView picture = (ImageView) content.getChildAt(0);
        assertEquals(R.drawable.limit_guide2, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
