// Stand-in for Google Play services' location settings states, read from the device's LocationManager
// (see SettingsClient).
package com.google.android.gms.location;

/**
 * Unlike Play services, this has no BLE checks and no combined isLocationPresent or
 * isLocationUsable.
 */
public final class LocationSettingsStates {
    final boolean gpsPresent, gpsUsable, networkPresent, networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }
}
