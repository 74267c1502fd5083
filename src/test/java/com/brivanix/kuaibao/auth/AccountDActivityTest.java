/*
 * Drives AccountDActivity through its two pages, both added under the fragment tag "account". The
 * first page's ok button starts MainActivity at once; its detail button swaps in
 * AccountDetailFragment under the same tag. The detail page's ok also starts MainActivity, with
 * the int extra "page" set to 0. A second test recreates the activity and checks that restored
 * state does not leave two pages stacked.
 */
package com.brivanix.kuaibao.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.main.account.AccountDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class AccountDActivityTest {

    @Test
    public void detailsSwapInTheDetailPageAndDoneGoesToTheMainScreen() {
        AccountDActivity activity = Robolectric.buildActivity(AccountDActivity.class).setup().get();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("account");
        // This click starts MainActivity but does not finish the activity, so the same page can
        // still be used below.
        page.getView().findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        page.getView().findViewById(R.id.detail).performClick();
        // The fragment replacement is committed on the main looper, so it has to be idled before
        // the tag lookup sees the new page.
        shadowOf(Looper.getMainLooper()).idle();
        // The detail page reuses the "account" tag, so the same lookup now returns the replacement
        // rather than the first page.
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag("account");
        assertTrue(details instanceof AccountDetailFragment);
        details.getView().findViewById(R.id.ok).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, main.getIntExtra("page", -1));
    }

    @Test
    public void aRecreatedScreenKeepsOnePage() {
        ActivityController<AccountDActivity> controller = Robolectric.buildActivity(AccountDActivity.class).setup();
        controller.recreate();
        // After recreate the FragmentManager restores the saved page, so exactly one fragment
        // means onCreate did not add a second copy on top.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
