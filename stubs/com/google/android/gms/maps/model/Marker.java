// Stand-in for Google Maps' marker: it keeps what is set and opens its info window through the map's
// InfoWindowAdapter, one window at a time (see GoogleMap).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    public final GoogleMap map;
    public LatLng position;
    public BitmapDescriptor icon;
    public float zIndex;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        View view = null;
        if (map.infoWindowAdapter != null) {
            view = map.infoWindowAdapter.getInfoWindow(this);
            if (view == null) {
                view = map.infoWindowAdapter.getInfoContents(this);
            }
        }
        map.infoWindowMarker = this;
        // The view is only stored in this stub, while Google Maps draws it as an image above the
        // marker.
        map.infoWindow = view;
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.infoWindowMarker = null;
            map.infoWindow = null;
        }
    }

    public boolean isInfoWindowShown() {
        return map.infoWindowMarker == this;
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }
}
