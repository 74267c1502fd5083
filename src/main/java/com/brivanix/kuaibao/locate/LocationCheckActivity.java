/*
 * Checks the device's location settings against the LocationRequest passed in the "data" extra and
 * reports the outcome to the caller as an activity result. With no request it finishes at once. If
 * the settings already satisfy it, the activity returns RESULT_OK and posts BusEvent 8; if Play
 * services offers a resolution, it shows that dialog with request code 100 and stays open until
 * onResolutionResult passes the user's answer on, posting the same event only on RESULT_OK. Other
 * failures finish without a result.
 */
package com.brivanix.kuaibao.locate;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import app.base.BaseResultActivity;
import app.event.BusEvent;
import app.event.EventBus;
import app.core.Logger;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationCheckActivity extends BaseResultActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        LocationRequest request = getIntent().getParcelableExtra("data");
        Logger.info("LocationCheckActivity", "request=" + request);
        // Finishing without setResult gives the caller RESULT_CANCELED.
        if (request == null) {
            finish();
            return;
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The listener runs once the asynchronous check completes, whether it succeeded or failed.
        settingsClient.checkLocationSettings(builder.build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        Logger.info("LocationCheckActivity", "onComplete isSuccessful=" + task.isSuccessful()
                                + "; isCancelled=" + task.isCanceled());
                        if (task.isSuccessful()) {
                            LocationSettingsResponse response = task.getResult();
                            // The response only feeds the log; RESULT_OK is set even when it is
                            // null.
                            if (response != null) {
                                LocationSettingsStates states = response.getLocationSettingsStates();
                                Logger.info("LocationEngine", "settings isNetworkLocationPresent="
                                        + states.isNetworkLocationPresent()
                                        + "isNetworkLocationUsable=" + states.isNetworkLocationUsable()
                                        + "isGpsPresent=" + states.isGpsPresent()
                                        + "isGpsUsable=" + states.isGpsUsable()
                                        + "isLocationPresent=" + (states.isGpsPresent() || states.isNetworkLocationPresent())
                                        + "isLocationUsable=" + (states.isGpsUsable() || states.isNetworkLocationUsable()));
                            }
                            // The result is set before finish so the caller receives it; the bus
                            // event then announces usable settings to subscribers.
                            setResult(RESULT_OK);
                            finish();
                            BusEvent busEvent = new BusEvent(8);
                            EventBus.instance.post(busEvent);

                        } else {
                            Exception exception = task.getException();
                            // Only a ResolvableApiException can open the system dialog; any other
                            // exception, or none, falls through to finish.
                            if (exception instanceof ResolvableApiException) {
                                Logger.info("LocationCheckActivity", "onComplete Exception=" + exception);
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    resolvable.startResolutionForResult(LocationCheckActivity.this, 100);
                                    // Returning keeps the activity alive so the dialog's answer
                                    // can come back to it.
                                    return;
                                } catch (IntentSender.SendIntentException sendEx) {
                                    Logger.error("LocationCheckActivity", "onComplete SendIntentException=", sendEx);
                                }
                            }
                            // Reached when the failure cannot be resolved or the dialog failed to
                            // start; no result is set, so the caller sees RESULT_CANCELED.
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onResolutionResult(int resultCode, Intent data) {
        // The dialog's result code and data are forwarded unchanged to whoever started this
        // activity.
        setResult(resultCode, data);
        finish();
        Logger.info("LocationCheckActivity", "code=" + resultCode + "; data=" + data);
        if (resultCode == RESULT_OK) {
            BusEvent busEvent = new BusEvent(8);
            EventBus.instance.post(busEvent);

        }
    }
}
