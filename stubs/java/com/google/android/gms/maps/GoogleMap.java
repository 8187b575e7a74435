// Stand-in for com.google.android.gms.maps.GoogleMap (Play services maps, which runs only beside
// the Play services app): a plain map renderer. It keeps its markers, circles and tile overlays,
// draws them in a web-mercator projection of its camera (256 px world at zoom 0, camera target in
// the middle of the view), draws each overlay's tile under the camera, turns taps into marker or
// map clicks, and takes my-location fixes from LocationManager's GPS and network providers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map's contents in three lists and hands each new Marker, Circle and TileOverlay its
 * own list and the redraw callback. Every change invalidates the MapView, whose draw and tap calls
 * come back here with the view size. Both go through one web-mercator projection of the stored
 * camera.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final double EARTH_CIRCUMFERENCE = 40075016.686; // meters at the equator
    private static final float MARKER_DP = 24;
    private static final float TAP_REACH_DP = 48;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
            view.invalidate();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
        density = view.getResources().getDisplayMetrics().density;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The type is only stored: draw never reads it and paints a flat background with no base map,
     * where the real map switches its base tiles.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays, redraw);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Takes away every marker, circle and tile overlay. */
    public void clear() {
        markers.clear();
        circles.clear();
        tileOverlays.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        // The position is taken as given, with no clamping of the zoom to the map's limits, unlike
        // the real map.
        camera = update.position;
        view.invalidate();
    }

    /** The stand-in jumps straight to the new position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Enabling asks the GPS and network providers that exist for fixes; disabling stops them. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        LocationManager locationManager = (LocationManager)
                view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            List<String> providers = locationManager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
                }
            }
        }
        else {
            locationManager.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
        view.invalidate();
    }

    /** The last fix, or null before the first one. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    // --- projection: world coordinates 0..1 (web mercator), screen pixels around the camera ---

    private static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double worldY(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, camera.zoom);
    }

    private float screenX(LatLng p, int width) {
        return (float) ((worldX(p) - worldX(camera.target)) * worldSize() + width / 2.0);
    }

    private float screenY(LatLng p, int height) {
        return (float) ((worldY(p) - worldY(camera.target)) * worldSize() + height / 2.0);
    }

    private LatLng fromScreen(float x, float y, int width, int height) {
        double wx = worldX(camera.target) + (x - width / 2.0) / worldSize();
        double wy = worldY(camera.target) + (y - height / 2.0) / worldSize();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360.0 - 180.0);
    }

    private float markerSize() {
        return MARKER_DP * density;
    }

    /** Center of the drawn marker dot: its anchor sits on the marker's position. */
    private float markerCenterX(Marker m, int width) {
        return screenX(m.getPosition(), width) + (0.5f - m.getAnchorU()) * markerSize();
    }

    private float markerCenterY(Marker m, int height) {
        return screenY(m.getPosition(), height) + (0.5f - m.getAnchorV()) * markerSize();
    }

    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(230, 230, 220));
        double cx = worldX(camera.target);
        double cy = worldY(camera.target);

        // The tile under the camera target at the zoom level below the camera's zoom.
        int zoom = Math.max(0, (int) Math.floor(camera.zoom));
        int n = 1 << zoom;
        int tx = Math.max(0, Math.min(n - 1, (int) Math.floor(cx * n)));
        int ty = Math.max(0, Math.min(n - 1, (int) Math.floor(cy * n)));
        double tileSize = worldSize() / n;
        RectF tileRect = new RectF(
                (float) (((double) tx / n - cx) * worldSize() + width / 2.0),
                (float) (((double) ty / n - cy) * worldSize() + height / 2.0), 0, 0);
        tileRect.right = (float) (tileRect.left + tileSize);
        tileRect.bottom = (float) (tileRect.top + tileSize);
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            Bitmap tile = overlay.getTileBitmap(tx, ty, zoom);
            if (tile != null) {
                canvas.drawBitmap(tile, null, tileRect, null);
            }
        }

        double metersPerPixel = EARTH_CIRCUMFERENCE / worldSize();
        for (Circle c : circles) {
            float x = screenX(c.getCenter(), width);
            float y = screenY(c.getCenter(), height);
            float r = (float) (c.getRadius() / (metersPerPixel * Math.cos(Math.toRadians(c.getCenter().latitude))));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(x, y, r, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        if (myLocation != null) {
            paint.setColor(Color.BLUE);
            LatLng me = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            canvas.drawCircle(screenX(me, width), screenY(me, height), markerSize() / 3, paint);
        }

        paint.setTextSize(14 * density);
        // Each marker is a plain dot tinted by its icon's hue rather than the real marker's icon
        // bitmap. Its info window is a white band across the full width.
        for (Marker m : markers) {
            float x = markerCenterX(m, width);
            float y = markerCenterY(m, height);
            float hue = m.getIcon() == null ? 0f : m.getIcon().getHue();
            paint.setColor(Color.HSVToColor((int) (m.getAlpha() * 255), new float[]{hue, 1f, 1f}));
            canvas.drawCircle(x, y, markerSize() / 2, paint);
            if (m.isInfoWindowShown()) {
                float top = y - markerSize() / 2 - 2 * paint.getTextSize() - 4 * density;
                paint.setColor(Color.WHITE);
                canvas.drawRect(0, top - paint.getTextSize(), width, y - markerSize() / 2, paint);
                paint.setColor(Color.BLACK);
                if (m.getTitle() != null) {
                    canvas.drawText(m.getTitle(), 4 * density, top, paint);
                }
                if (m.getSnippet() != null) {
                    canvas.drawText(m.getSnippet(), 4 * density, top + paint.getTextSize(), paint);
                }
            }
        }
    }

    /**
     * The nearest marker within reach of the tap gets the click; when its listener does not
     * consume it, its info window opens and the camera centers on it. Otherwise the map gets a
     * click at the tapped position.
     */
    void tap(float x, float y, int width, int height) {
        Marker nearest = null;
        double best = Math.pow(TAP_REACH_DP * density, 2);
        for (Marker m : markers) {
            double d = Math.pow(markerCenterX(m, width) - x, 2) + Math.pow(markerCenterY(m, height) - y, 2);
            if (d <= best) {
                best = d;
                nearest = m;
            }
        }
        if (nearest != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
                nearest.showInfoWindow();
                moveCamera(new CameraUpdate(new CameraPosition(nearest.getPosition(),
                        camera.zoom, camera.tilt, camera.bearing)));
            }
        }
        else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y, width, height));
        }
    }
}
