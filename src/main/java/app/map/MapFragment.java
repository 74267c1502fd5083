/*
 * Shows contacts as avatar markers on a Google Map, one per uid, with a speed window above the
 * selected one. showAvatar adds a marker or changes its icon, and stores each marker's current
 * bitmap so that getInfoWindow can enlarge it and resetMarkerIcons can shrink it back and hide
 * every window when a marker or the map is tapped. The fragment forwards its lifecycle callbacks
 * to the MapView. map is set only from onMapReady until onDestroyView, and uids that arrive before
 * it is set, or that have no location record, are queued and loaded again once the map is ready.
 */
package app.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util2.AppUtils;
import app.media.cache.ContactRepository;
import app.model.PlaceRecord;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MapFragment extends AvatarFragment implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {

    /**
     * At most one marker per uid, because showAvatar reuses an existing marker and only changes
     * its icon.
     */
    public final HashMap<String, Marker> markers = new HashMap<>();
    /**
     * Holds the bitmap currently on each marker, at whichever size it was last set, so later
     * rescaling starts from the shown icon.
     */
    public final HashMap<Marker, Bitmap> markerIcons = new HashMap<>();

    public MapView mapView;
    public GoogleMap map;
    public View infoView;
    public boolean initialZoomDone;
    public Marker selectedMarker;

    /**
     * Static and given the fragment, so the click listeners can call it. Each stored icon is
     * passed through scaleBitmap with false, and the result is put back so the next rescale starts
     * from it. Then every window is hidden.
     */
    public static void resetMarkerIcons(MapFragment fragment) {
        for (String key : fragment.markers.keySet()) {
            Marker marker = fragment.markers.get(key);
            if (marker != null) {
                //原图
                Bitmap oldIcon = fragment.markerIcons.get(marker);
                if (oldIcon != null) {
                    oldIcon = fragment.scaleBitmap(oldIcon, false);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(oldIcon));
                    fragment.markerIcons.put(marker, oldIcon);
                }
                //隐藏移动状态
                marker.hideInfoWindow();
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated once against mapView, without attaching, and reused for every marker's window.
        if (infoView == null) {
            infoView = getLayoutInflater().inflate(R.layout.move_state_info, mapView, false);

        }
        // Finds the uid for the marker by scanning the uid map and stops at the first match. If no
        // uid matches, the view keeps its previous content.
        for (String key : markers.keySet()) {
            if (marker.equals(markers.get(key))) {
                PlaceRecord record = ContactRepository.locations.get(key);
                // A uid with no location record is shown as stopped.
                float speed = record != null ? record.speed : 0;
                if (infoView instanceof ViewGroup) {
                    TextView moveView = infoView.findViewById(R.id.tv_move);
                    moveView.setVisibility(View.VISIBLE);
                    float density = getResources().getDisplayMetrics().density;

                    // Rounds half up, so 10.4 becomes 10 and 10.5 becomes 11. Below 0.5 it rounds
                    // to 0 and the stopped branch is taken.
                    int showSpeed = (int) (0.5f + speed); //float to int
                    if (showSpeed > 0) {
                        moveView.setPadding((int) (density * 11), 0, (int) (density * 11), 0);
                        int drawableId = R.mipmap.ico_state_driving;
                        // country comes from the parent fragment. For a US country the text is
                        // converted, for example 20 km/h gives 20 * 0.6214 + 0.5 = 12.93, shown as
                        // 12 mph. The walking threshold is still tested on the rounded km/h value.
                        if (!TextUtils.isEmpty(country) && (country.contains("美国") || country.contains("United States"))) {
                            int mph = (int) (speed * 0.6214 + 0.5); //KM/H to MPH
                            moveView.setText(String.format(Locale.ROOT, "%d mph", mph));
                            if (showSpeed <= 6) { //<=4 MPH
                                drawableId = R.mipmap.ico_state_walking;
                            }
                        } else {
                            moveView.setText(String.format(Locale.ROOT, "%d km/h", showSpeed));
                            if (showSpeed <= 10) { //<= 10 km/h顯示行走圖標
                                drawableId = R.mipmap.ico_state_walking;
                            }
                        }
                        moveView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
                    } else {
                        // When stopped there is no text, so only left padding is needed to place
                        // the icon.
                        moveView.setPadding((int) (density * 12), 0, 0, 0);
                        moveView.setText("");
                        moveView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ico_state_cease, 0, 0, 0);
                    }
                    // The second text line is always hidden in this window.
                    TextView tvVitrus = infoView.findViewById(R.id.tv_vitrus);
                    tvVitrus.setVisibility(View.GONE);
                }
                break;
            }
        }

        // The map calls getInfoWindow when a window is about to be shown, so enlarging the icon
        // here ties the larger size to the window being open. The enlarged bitmap replaces the
        // stored one.
        Bitmap icon = markerIcons.get(marker);
        if (icon != null) {
            icon = scaleBitmap(icon, true);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
            markerIcons.put(marker, icon);
        }

        // A non-null view is used as the whole window, so getInfoContents is not consulted.
        return infoView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void removeAvatar(String uid) {
        // The marker is taken off the map, and its icon entry is dropped so the two maps stay in
        // step.
        final Marker marker = markers.remove(uid);
        if (marker != null) {
            marker.remove();
            marker.hideInfoWindow();
            markerIcons.remove(marker);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The MapView is built in code and fills the parent. Its lifecycle calls are forwarded
        // from onViewCreated, onResume, onPause, onLowMemory and onDestroyView.
        mapView = new MapView(inflater.getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References to the old view are cleared. infoView was inflated against the old mapView.
        // Resetting initialZoomDone makes the next map zoom to 15 again on its first camera move.
        mapView.onDestroy();
        mapView = null;
        infoView = null;
        map = null;
        initialZoomDone = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this is set, showAvatar queues uids in waitingUids instead of adding markers.
        this.map = googleMap;

        // The saved map type is applied before any markers are added.
        int type = MapSettings.getMapType();
        this.map.setMapType(type);

        // Returning true consumes the tap, so the map's default centring and window do not run.
        // Instead, every icon is reset and then this marker's window is opened, which calls
        // getInfoWindow and enlarges only this icon.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                MapFragment.resetMarkerIcons(MapFragment.this);
                //设置移动状态
                marker.showInfoWindow();
                return true;
            }
        });

        // A tap on empty map deselects, shrinking all icons and closing windows.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MapFragment.resetMarkerIcons(MapFragment.this);
            }
        });

        this.map.setInfoWindowAdapter(this);

        // A copy is iterated so waitingUids can be refilled during the loop. Uids still unplaced
        // end up queued again.
        if (!waitingUids.isEmpty()) {
            final ArrayList<String> uidList = new ArrayList<>(waitingUids);
            waitingUids.clear();
            for (int i = 0; i < uidList.size(); i++) {
                loadAvatar(uidList.get(i));
            }
        }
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

        // onCreate must receive the saved state before getMapAsync is called. A group held by the
        // parent before the view existed is bound now.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        if (pendingGroup != null) {
            bindMembers(pendingGroup);
        }
    }

    @Override
    public void focusAvatar(String uid) {
        final Marker marker = markers.get(uid);
        if (marker != null) {
            // Raising the Z-index draws the focused marker above overlapping ones, and the
            // previous selection is lowered back to 0.
            if (selectedMarker != null) selectedMarker.setZIndex(0);
            selectedMarker = marker;
            selectedMarker.setZIndex(1);

            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        } else {
            // A uid with no marker only shows a toast, and the camera stays where it is.
            AppUtils.showShortToast(R.string.location_none);
        }
    }

    @Override
    public void clearAvatars() {
        // With cameraMoved cleared, the next new marker moves the camera again.
        cameraMoved = false;
        waitingUids.clear();
        for (Marker marker : markers.values()) {
            if (marker != null) {
                marker.remove();
                marker.hideInfoWindow();
                markerIcons.remove(marker);
            }
        }
        // The maps are cleared after the loop because they cannot be changed while their values
        // are being iterated.
        markers.clear();
        markerIcons.clear();
        selectedMarker = null;
    }

    @Override
    public void showAvatar(String uid, Bitmap bitmap) {
        // For an existing marker only the icon changes. Its position is not updated from the
        // location record here.
        final Marker marker = markers.get(uid);
        if (marker != null) {
            // If the window is open, the new bitmap is enlarged as getInfoWindow would do, so the
            // selected marker stays large.
            if (marker.isInfoWindowShown()) {
                //移动状态(增加图片高度)
                bitmap = scaleBitmap(bitmap, true);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            markerIcons.put(marker, bitmap);
            return;
        }
        // A new marker needs both a location record and a ready map.
        final PlaceRecord record = ContactRepository.locations.get(uid);
        if (record != null && map != null) {
            LatLng latLng = new LatLng(record.latitude, record.longitude);
            MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(latLng);
            Marker newMarker = map.addMarker(options);
            markers.put(uid, newMarker);
            markerIcons.put(newMarker, bitmap);
            // The uid matching currentUid is selected and zoomed to on arrival.
            boolean defaultShow = UserProfile.currentUid.equals(uid);
            // The camera moves only for the first marker after a clear, or for the default uid.
            // Setting cameraMoved stops later markers moving it.
            if (!cameraMoved || defaultShow) {
                // Trace: the first marker after a clear, with initialZoomDone false, zooms to 15
                // and sets the flag. A later non-default marker after another clear only pans at
                // the current zoom. The default uid always zooms to 15.
                if (initialZoomDone) {
                    if (defaultShow) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(options.getPosition(), 15));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(options.getPosition(), 15));
                    initialZoomDone = true;
                }
                cameraMoved = true;
                //设置默认
                if (defaultShow) {
                    if (selectedMarker != null) selectedMarker.setZIndex(0);
                    selectedMarker = newMarker;
                    selectedMarker.setZIndex(1);
                    //显示移动状态
                    newMarker.showInfoWindow();
                }
            }
        } else {
            // Queued here and loaded again by onMapReady. A uid that still has no record is queued
            // again from there.
            waitingUids.add(uid);
        }
    }
}
