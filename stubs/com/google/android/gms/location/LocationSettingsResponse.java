// Stand-in for Google Play services' answer to a met location settings check (see SettingsClient).
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
