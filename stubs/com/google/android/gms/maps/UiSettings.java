// Stand-in for Google Maps' gesture settings: it only keeps what is set.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
