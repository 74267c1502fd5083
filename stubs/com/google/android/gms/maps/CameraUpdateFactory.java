// Stand-in for Google Maps' camera moves (see CameraUpdate).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike Google Maps, this factory has no zoomTo, scroll or bounds moves.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
