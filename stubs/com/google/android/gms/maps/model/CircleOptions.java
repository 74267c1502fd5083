// Stand-in for Google Maps' circle settings (see GoogleMap.addCircle).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public LatLng center;
    public double radius;
    public int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
