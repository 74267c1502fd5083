// Stand-in for Google Play services' location settings check, which needs Google Play services on the
// device: it answers from the device's LocationManager. A high-accuracy request needs GPS on, any other
// request GPS or network location on. When they are off, the answer is a ResolvableApiException whose
// resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsPresent = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gpsPresent,
                gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER), networkPresent,
                networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        boolean met = true;
        for (LocationRequest r : request.requests) {
            boolean gpsOnly = r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
            met &= states.gpsUsable || !gpsOnly && states.networkUsable;
        }
        if (met) {
            return Tasks.forResult(new LocationSettingsResponse(states));
        }
        // Unlike Play services' dialog, which returns RESULT_OK once location is on, this settings
        // screen sets no result, so the caller gets RESULT_CANCELED and must run the check again.
        PendingIntent settings = PendingIntent.getActivity(activity, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)));
    }
}
