/*
 * Shows a map with a draggable avatar marker for setting a Device's location. onMapReady places
 * the marker at the device's own coordinates, else at the cached location for its uid, copying
 * that into the device, else at 0,0. A tap moves the marker and pans to that point.
 * pickSiteAtMarker writes the marker position into the device, starts a reverse geocode and shows
 * a waiting dialog. onGeocodeResult closes the dialog and either stores the found site or shows a
 * "not found" toast. Lifecycle calls are forwarded to the MapView.
 */
package app.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.base.BaseFragment;
import app.media.cache.ContactRepository;
import app.dialog.ConfirmDialog;
import app.geo.Geocoder;
import app.geo.SiteCallback;
import app.image.AvatarImageLoader;
import app.model.AddressInfo;
import app.model.Device;
import app.model.PlaceRecord;
import app.util2.AppUtils;

import java.util.Locale;

/**
 * Lets the user pick a location for the Device passed as "data". The marker follows the camera
 * centre, and a found site is returned with dispatchEvent(108, 0, site).
 */
public class SitePickerFragment extends BaseFragment implements OnMapReadyCallback, SiteCallback {

    public static final int TYPE_DEFAULT = 0;

    /**
     * The device read from the arguments; its coordinates, p and site fields are changed in place.
     */
    public Device site;
    /**
     * Created on first use with this fragment as its callback; dropped in onDestroyView so the
     * next pick creates a new one.
     */
    public Geocoder siteFinder;

    public GoogleMap googleMap;
    public Marker marker;
    public MapView mapView;
    public Dialog waitDialog;
    /**
     * The first camera move zooms to 15 and sets this; later moves only pan.
     */
    public boolean zoomedIn;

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
        if (siteFinder != null) {
            // The pending requests list is emptied before the finder is dropped.
            siteFinder.requests.clear();
            siteFinder = null;
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        googleMap = null;
        marker = null;
        // Reset so a recreated view zooms in again on its first camera move.
        zoomedIn = false;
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

        LatLng position = null;
        // Coordinates are stored as [longitude, latitude], so LatLng takes index 1 then 0, e.g.
        // {116.4, 39.9} gives LatLng(39.9, 116.4).
        if (site.coordinates != null && site.coordinates.length == 2) {
            position = new LatLng(site.coordinates[1], site.coordinates[0]);
        } else {
            PlaceRecord pr = ContactRepository.locations.get(site.uid);
            if (pr != null) {
                position = new LatLng(pr.latitude, pr.longitude);
                // Copied back in the same longitude, latitude order, with the cached type and
                // site.
                site.coordinates = new Double[]{pr.longitude, pr.latitude};
                site.p = pr.type;
                site.site = pr.site;
            } else {
                position = new LatLng(0, 0);
            }
        }

        // When p is -1 the marker is still placed, but the camera stays put and zoomedIn stays
        // false.
        if (site.p != -1) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            zoomedIn = true;
        }

        marker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(AvatarImageLoader.createDefaultAvatar(getContext())))
                .draggable(true)
                .position(position)
        );

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The marker moves at once and the camera pans after it, and the camera-move
                // listener below keeps them together.
                marker.setPosition(latLng);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                marker.setPosition(cameraPosition.target);
            }
        });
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
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The MapView needs onCreate before getMapAsync; onMapReady dereferences site, which is
        // read from the "data" argument here.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        Bundle args = getArguments();
        if (args != null) {
            this.site = (Device) args.getSerializable("data");
        }
    }

    public void pickSiteAtMarker() {
        // Needs the marker, so this works only once onMapReady has run.
        LatLng position = marker.getPosition();
        // The coordinates are written before geocoding, so they stay set even when no site is
        // found.
        site.coordinates = new Double[]{position.longitude, position.latitude};
        if (siteFinder == null) {
            siteFinder = new Geocoder(this, Locale.getDefault());
        }
        // The result comes back through onGeocodeResult, because this fragment was given to the
        // Geocoder as its SiteCallback.
        siteFinder.reverseGeocode(position.latitude, position.longitude, null);

        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.layoutRes = R.layout.dialog_waiting;
        confirmDialog.setMessage(R.string.wait_site_find);
        confirmDialog.listener = new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onButtonClick(int id) {
                // For id -5 only the reference is dropped, so onGeocodeResult will not dismiss it
                // again.
                if (id == -5) {
                    waitDialog = null;
                }
            }
        };

        // The shown Dialog is kept so onGeocodeResult can dismiss it.
        waitDialog = confirmDialog.show();
    }

    @Override
    public void onGeocodeResult(int type, AddressInfo addressInfo, Object extra) {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        // A null result or one without a site leaves the device's site unchanged and shows a toast
        // instead of dispatching.
        if (addressInfo != null && addressInfo.site != null) {
            site.site = addressInfo.site;
            dispatchEvent(108, 0, site);
        } else {
            AppUtils.showShortToast(R.string.site_not_found);
        }
    }

    public void moveCamera(double lat, double lng, int area) {
        LatLng latLng = new LatLng(lat, lng);
        // Same zoom-once rule as onMapReady: zoom to 15 on the first move, pan afterwards;
        // googleMap must already be set.
        if (zoomedIn) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            zoomedIn = true;
        }
    }
}
