/*
 * Inflates a MapView into a ViewStub and draws a list of GeoPoints on it in one of three modes:
 * one marker, a circle with a default avatar marker, or a route with start, end and middle markers
 * joined by a polyline. The map arrives asynchronously, so showPoints stores the points and mode
 * while googleMap is null, and onMapReady replays them. The first call that draws anything zooms
 * to 15; later calls only pan, as tracked by zoomed.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewStub;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.image.AvatarImageLoader;
import app.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteMapHelper implements OnMapReadyCallback {
    public GoogleMap googleMap;
    /**
     * Only the latest call made before the map is ready is kept, since each such call overwrites
     * these two fields.
     */
    public List<GeoPoint> pendingPoints;
    public int pendingMode;
    public MapView mapView;
    public boolean zoomed;

    public RouteMapHelper(ViewStub stub) {
        stub.setLayoutResource(R.layout.map_view);
        mapView = (MapView) stub.inflate();
        mapView.getMapAsync(this);
    }

    /**
     * A mode matching none of these draws nothing, but a non-empty list still moves the camera to
     * its first point.
     */
    private static final int MODE_ROUTE = 0;
    private static final int MODE_SHAPE = 1;
    private static final int MODE_MARKER = 2;

    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;
        googleMap.setMapType(MapSettings.getMapType());
        googleMap.getUiSettings().setAllGesturesEnabled(true);

        if (pendingPoints != null) {
            showPoints(pendingPoints, pendingMode);
        }
    }

    /**
     * Both marker helpers need googleMap set; showPoints only calls them after its null check.
     */
    public void addPointMarker(GeoPoint point, int resId) {
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(point.latitude, point.longitude))
                .icon(BitmapDescriptorFactory.fromResource(resId)));
    }

    public void addBitmapMarker(GeoPoint point, Bitmap bitmap) {
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(point.latitude, point.longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    public void showPoints(List<GeoPoint> points, int mode) {

        if (googleMap == null) {
            pendingPoints = points;
            pendingMode = mode;
            return;
        }

        // Clearing removes every previous marker, circle and line, so each call redraws from
        // scratch.
        googleMap.clear();
        Context context = mapView.getContext();
        int count = points.size();

        // An empty list leaves the map cleared with no camera move and still drops any pending
        // points.
        if (count > 0) {

            switch (mode) {
            case MODE_MARKER:
                addPointMarker(points.get(0), R.mipmap.img_map_one);
                break;

            case MODE_SHAPE: {
                GeoPoint point = points.get(0);
                LatLng position = new LatLng(point.latitude, point.longitude);
                googleMap.addCircle(new CircleOptions()
                        .center(position)
                        .radius(point.radius)
                        .fillColor(0x336334fb));
                googleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromBitmap(AvatarImageLoader.createDefaultAvatar(mapView.getContext())))
                        .anchor(0.5f, 0.5f)
                        .draggable(false));
            }
            break;

            case MODE_ROUTE:
                // A one-point route is drawn like MODE_MARKER.
                if (count == 1) {
                    addPointMarker(points.get(0), R.mipmap.img_map_one);
                } else {
                    addBitmapMarker(points.get(0), AvatarImageLoader.loadResourceBitmap(context, R.string.start, R.mipmap.img_map_start));
                    addBitmapMarker(points.get(count - 1), AvatarImageLoader.loadResourceBitmap(context, R.string.end, R.mipmap.img_map_end));

                    List<Integer> colors = new ArrayList<>();
                    colors.add(0xff6234fc);
                    int color = 0xfffa4275;
                    colors.add(color);

                    // 2 dp in pixels, e.g. density 3 gives a 6 px line; the line uses the first
                    // entry of colors.
                    int lineWidth = (int) (2 * context.getResources().getDisplayMetrics().density);

                    List<LatLng> latLngs = new ArrayList<>();
                    for (GeoPoint p : points) {
                        latLngs.add(new LatLng(p.latitude, p.longitude));
                    }
                    googleMap.addPolyline(new PolylineOptions()
                            .addAll(latLngs)
                            .color(colors.get(0))
                            .width(lineWidth));

                    // Middle points are indices 1 to count-2, e.g. 5 points give spot markers at
                    // 1, 2 and 3, and 2 points give none.
                    if (count > 2) {
                        for (int i = 1; i < count - 1; i++) {
                            addPointMarker(points.get(i), R.mipmap.img_map_spot);
                        }
                    }
                }
                break;
            }

            // In every mode the camera centres on the first point.
            GeoPoint point = points.get(0);
            LatLng position = new LatLng(point.latitude, point.longitude);
            if (zoomed) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                zoomed = true;
            }
        }

        // Cleared after drawing so a later onMapReady does not replay old points.
        pendingPoints = null;
    }
}
