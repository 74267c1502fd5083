/*
 * Shows a map with a circular area and a centre marker placed around one contact's cached
 * location. onCreateView builds a MapView, onViewCreated reads the "uid" argument and requests the
 * map, and onMapReady adds the circle and marker and wires click and camera-move listeners.
 * setArea stores a GeoFence and, once the map exists, moves marker and circle to it and refreshes
 * a radius label shown as the marker's info window. It is called from both onViewCreated and
 * onMapReady, so whichever runs last applies the area. Lifecycle calls are forwarded to the
 * MapView.
 */
package app.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.base.BaseFragment;
import app.media.cache.ContactRepository;
import app.model.GeoFence;
import app.model.PlaceRecord;

import java.util.Locale;

public class AreaMapFragment extends BaseFragment implements OnMapReadyCallback {

    public static final int TYPE_DEFAULT = 0;

    public GoogleMap googleMap;
    public MapView mapView;
    public String uid;
    public Circle radiusCircle;
    public Marker centerMarker;
    /**
     * Starts as an empty GeoFence so the setArea call in onViewCreated always has a non-null value
     * to store.
     */
    public GeoFence area = new GeoFence();
    /**
     * Inflated lazily by updateRadiusLabel and returned as the whole info window by the adapter;
     * nulled in onDestroyView so a new view inflates a fresh one.
     */
    public TextView infoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mapView = new MapView(context);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Nulling the map objects makes a later setArea skip the map branch instead of touching a
        // destroyed map.
        mapView = null;
        googleMap = null;
        radiusCircle = null;
        centerMarker = null;
        infoView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(MapSettings.getMapType());

        LatLng position;
        // The cached location is keyed by uid; without a "uid" argument the lookup uses null.
        PlaceRecord pr = ContactRepository.locations.get(uid);
        if (pr != null) {
            position = new LatLng(pr.latitude, pr.longitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        } else {
            // With no cached location the circle and marker sit at 0,0 and the camera is not
            // moved.
            position = new LatLng(0, 0);
        }

        // Starts with a 500 metre radius; setArea replaces it with area.radius when the area has a
        // position. The fill is translucent, with alpha 0x33 out of 0xff.
        radiusCircle = googleMap.addCircle(new CircleOptions().radius(500)
                .center(position)
                .fillColor(0x336334fb));

        centerMarker = googleMap.addMarker(new MarkerOptions()
                .position(position)
        );

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap pans the camera there and moves both circle and marker to the tapped point
                // at once.
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                radiusCircle.setCenter(latLng);
                centerMarker.setPosition(latLng);
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                // Only the circle follows the camera centre while it moves; the marker moves just
                // on a tap or in setArea.
                radiusCircle.setCenter(cameraPosition.target);
            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning infoView here replaces the whole default info window frame, so
                // getInfoContents is not consulted while infoView is non-null.
                return infoView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Reapplies the stored area now that googleMap, the circle and the marker exist; the call
        // from onViewCreated ran before the map was ready.
        setArea(area);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment kept on the back stack has no view, and so no map state, to save.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("uid");
        }
        // The MapView needs onCreate before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setArea(area);
    }

    public void setArea(GeoFence area) {
        this.area = area;
        if (googleMap != null) {
            // For an area of type -1 the camera, marker and circle are left where they are, but
            // the radius label is still refreshed.
            if (area.type != -1) {
                LatLng position = new LatLng(area.latitude, area.longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                centerMarker.setPosition(position);
                radiusCircle.setCenter(position);
                radiusCircle.setRadius(area.radius);
            }
            updateRadiusLabel(area.radius);
        }
    }

    public final void updateRadiusLabel(int radius) {
        if (infoView == null) {
            infoView = (TextView) getLayoutInflater().inflate(R.layout.area_info, null, false);
        }

        // Radius in metres shown in km with one decimal, e.g. 1500 gives "1.5km"; Locale.ROOT
        // keeps a dot as the decimal separator.
        infoView.setText(String.format(Locale.ROOT, "%.1fkm", radius / 1000f));
        // Showing the window again makes the map redraw it with the updated text.
        centerMarker.showInfoWindow();
    }
}
