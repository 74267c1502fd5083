// Stand-in for Google Maps' map, which needs Google Play services on the device: it keeps the markers,
// circles, lines, camera and map type that the code sets, and passes taps (click) and camera moves to
// the listeners the code sets. Markers show their info windows through the InfoWindowAdapter.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public int mapType = MAP_TYPE_NORMAL;
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    public OnMarkerClickListener markerClickListener;
    public OnMapClickListener mapClickListener;
    public OnCameraMoveListener cameraMoveListener;
    public InfoWindowAdapter infoWindowAdapter;
    /** The marker whose info window is open (one at a time) and the view its window shows. */
    public Marker infoWindowMarker;
    public View infoWindow;

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera moves to the target at once and onCameraMove is called once, before this
        // returns; on Google Maps the camera animates over time, so getCameraPosition just after
        // the call still gives the old position, and the listener fires many times during the
        // move.
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** A tap on the map at a point: taps on nothing close the open info window. */
    public void click(LatLng point) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on a marker: unless the listener consumes it, the map centres it and opens its window. */
    public void click(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }
}
