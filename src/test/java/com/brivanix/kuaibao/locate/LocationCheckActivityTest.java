/*
 * Tests LocationCheckActivity, which is started with a high-accuracy LocationRequest and checks
 * whether the location settings can meet it. check sets the GPS provider on or off through the
 * shadow LocationManager, starts the activity and then runs pending main-looper work so the
 * settings answer is handled. With GPS on, the activity finishes with OK and posts event 8 on the
 * EventBus. With GPS off, it launches the system dialog through an IntentSender with request code
 * 100, and an OK answer from that dialog leads to the same result and event.
 */
package com.brivanix.kuaibao.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.event.BusEvent;
import app.event.EventBus;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckActivityTest {

    LocationCheckActivity check(boolean gps) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Set before the activity is built, so the check made during setup sees this provider
        // state.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Intent intent = new Intent(app, LocationCheckActivity.class)
                .putExtra("data", LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
        LocationCheckActivity activity = Robolectric.buildActivity(LocationCheckActivity.class, intent).setup().get();
        // The settings answer arrives through the main looper; without idling, the activity would
        // not yet have finished or asked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void metSettingsAnswerOkAndTellTheApp() {
        List<BusEvent> events = new ArrayList<>();
        // Subscribed before the activity starts so the event posted during the check is caught,
        // and disposed at the end so later tests do not feed the list.
        Disposable sub = EventBus.subject.subscribe(events::add);
        LocationCheckActivity activity = check(true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, events.get(0).code);
        sub.dispose();
    }

    @Test
    public void withLocationOffTheSystemDialogAsksAndItsAnswerIsHandedBack() {
        List<BusEvent> events = new ArrayList<>();
        Disposable sub = EventBus.subject.subscribe(events::add);
        LocationCheckActivity activity = check(false);
        assertFalse(activity.isFinishing());
        ShadowActivity.IntentSenderRequest dialog = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(100, dialog.requestCode);

        // Delivers the dialog's OK answer to onActivityResult under the request code the dialog
        // was launched with.
        shadowOf(activity).callOnActivityResult(dialog.requestCode, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, events.get(0).code);
        sub.dispose();
    }
}
