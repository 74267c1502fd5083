// Stand-in for Google Maps' circle: it keeps its centre and radius in metres (see GoogleMap).
package com.google.android.gms.maps.model;

public final class Circle {
    public LatLng center;
    public double radius;
    public final int fillColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
