/*
 * Checks VerifyCodeFragment's resend countdown. The first test shows that ticks from a background
 * thread change the button only once the main looper runs. The second puts a TestScheduler in
 * place of RxJava's computation scheduler, runs the full 60 seconds at once and checks that the
 * button is freed and the countdown stopped.
 */
package app.mobilelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeFragmentTest {

    /**
     * Adds the fragment with the mobile argument using commitNow, so regetButton is bound as soon
     * as this returns.
     */
    static VerifyCodeFragment open(FragmentActivity activity) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("mobile", "13800000001");
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void theCountdownTicksReachTheButtonOnlyThroughTheMainThread() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerifyCodeFragment fragment = open(activity);
        TextView reget = fragment.regetButton;
        assertEquals(activity.getString(R.string.regets, 60), reget.getText().toString());

        // the first tick comes after a second on a computation thread; it waits for the main looper
        Thread.sleep(1500);
        // After 1.5 s of real time a tick has fired, yet the text still reads 60 because its
        // update is waiting on the main looper.
        assertEquals(activity.getString(R.string.regets, 60), reget.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // one tick a second: a loaded machine may have let a second one come too
        String shown = reget.getText().toString();
        // Either 59 or 58 passes, so one late extra tick does not fail the test.
        assertTrue(shown, shown.equals(activity.getString(R.string.regets, 59)) || shown.equals(activity.getString(R.string.regets, 58)));
        // Clears the fragment's subscriptions so the countdown stops ticking once the test is
        // over.
        fragment.subscriptions.clear();
    }

    @Test
    public void theCountdownStopsOnceTheButtonIsFreed() {
        TestScheduler clock = new TestScheduler();
        // Installed before the fragment is opened, so the countdown it starts runs on clock rather
        // than in real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            VerifyCodeFragment fragment = open(activity);
            // Sixty virtual seconds pass at once, enough for the countdown from 60 to reach its
            // end. Idling the looper then applies every update that was posted.
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.reget), fragment.regetButton.getText().toString());
            assertTrue(fragment.regetButton.isEnabled());
            // no later tick frees the button again while a resend is pending
            assertTrue(fragment.subscriptions.isIdle(1));
        } finally {
            // Restores RxJava's default schedulers even when an assertion fails, so later tests do
            // not inherit clock.
            RxJavaPlugins.reset();
        }
    }
}
