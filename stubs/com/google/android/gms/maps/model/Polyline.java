// Stand-in for Google Maps' line: the points, colour and width it was drawn with (see GoogleMap).
package com.google.android.gms.maps.model;

public final class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
