/*
 * Checks how StartupActivity routes a launcher start from what AppContext tracks. With no tracked
 * activity it must start SplashActivity and finish. Once another FragmentActivity is running, it
 * must restart that activity's class with FLAG_ACTIVITY_REORDER_TO_FRONT, so the existing screen
 * comes forward, and still finish.
 */
package com.brivanix.kuaibao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void theLauncherStartsTheSplashAloneElseBringsTheTopScreenForward() {
        // Resetting these statics keeps activities left by earlier tests from making the first
        // start look like a return.
        AppContext.activityCount = 0;
        AppContext.currentActivity = null;
        StartupActivity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A plain FragmentActivity that has been set up gives the second start a screen to bring
        // forward.
        Robolectric.buildActivity(FragmentActivity.class).setup();
        StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent front = shadowOf(again).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(again.isFinishing());
    }
}
