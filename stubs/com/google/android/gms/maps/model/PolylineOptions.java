// Stand-in for Google Maps' line settings (see GoogleMap.addPolyline).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    /**
     * Colour and width start at 0 in this stub, while Google Maps' defaults are opaque black and
     * 10 pixels.
     */
    public int color;
    public float width;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
