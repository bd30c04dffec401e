// Stand-in for the Google Maps Android API v2: Google Play services, its renderer, is not on these machines.
// It keeps what the code gives it and draws its markers, circles and open info window on a plain view
// (Web Mercator around the camera); a tap on a marker or on the open info window goes to the listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    Context context;
    private View view;
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Marker infoWindowMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
        paint.setTextSize(14 * density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    /**
     * The type is only stored. This stub draws no map tiles at all, whereas the library switches
     * the base map it renders.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
        changed();
    }

    /**
     * The callback is posted to the main thread at once, unlike the library, which calls it once
     * the map has finished rendering.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, m -> {
            markers.remove(m);
            if (infoWindowMarker == m) infoWindowMarker = null;
            changed();
        });
        markers.add(marker);
        changed();
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        changed();
    }

    public void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.bounds == null ? new CameraPosition(update.target, update.zoom) : fit(update.bounds, update.padding);
        changed();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /**
     * This stub jumps straight to the new camera, unlike the library, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The device's most recent last known location from any enabled provider, while the my-location layer is on. */
    public Location getMyLocation() {
        if (!myLocationEnabled || context == null) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void changed() {
        if (view != null) view.invalidate();
    }

    private int size(boolean horizontal) {
        // Without a laid-out view, this stub falls back to the screen size. The library's bounds
        // update instead throws IllegalStateException when the map has no size yet.
        if (view != null && view.getWidth() > 0) return horizontal ? view.getWidth() : view.getHeight();
        return horizontal ? Resources.getSystem().getDisplayMetrics().widthPixels : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private double world(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private CameraPosition fit(LatLngBounds bounds, int pad) {
        double width = Math.max(1, size(true) - padding[0] - padding[2] - 2 * pad);
        double height = Math.max(1, size(false) - padding[1] - padding[3] - 2 * pad);
        double zoomX = Math.log(width / (world(0) * (bounds.northeast.longitude - bounds.southwest.longitude) / 360)) / Math.log(2);
        double zoomY = Math.log(height / (world(0) * (mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude)))) / Math.log(2);
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY))));
    }

    private PointF toScreen(LatLng point) {
        double scale = world(camera.zoom);
        float x = (padding[0] + size(true) - padding[2]) / 2f;
        float y = (padding[1] + size(false) - padding[3]) / 2f;
        return new PointF((float) (x + (point.longitude - camera.target.longitude) / 360 * scale),
                (float) (y + (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * scale));
    }

    /** Where a marker's icon sits: its bottom centre on the marker's position. */
    private RectF iconRect(Marker marker) {
        PointF p = toScreen(marker.getOptions().getPosition());
        Bitmap icon = marker.getOptions().getIcon() == null ? null : marker.getOptions().getIcon().getBitmap();
        float w = icon == null ? 16 * density : icon.getWidth(), h = icon == null ? 16 * density : icon.getHeight();
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    private RectF infoWindowRect(Marker marker) {
        RectF icon = iconRect(marker);
        String title = marker.getOptions().getTitle(), snippet = marker.getOptions().getSnippet();
        float w = Math.max(paint.measureText(title), snippet == null ? 0 : paint.measureText(snippet)) + 16 * density;
        float h = (snippet == null ? 1 : 2) * paint.getTextSize() * 1.4f + 8 * density;
        return new RectF(icon.centerX() - w / 2, icon.top - h, icon.centerX() + w / 2, icon.top);
    }

    View newView(Context viewContext) {
        view = new View(viewContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(0xFFE8E4D8);
                for (CircleOptions circle : circles) {
                    PointF c = toScreen(circle.getCenter());
                    float r = (float) (circle.getRadius() * world(camera.zoom)
                            / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(circle.getCenter().latitude))));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(circle.getFillColor());
                    canvas.drawCircle(c.x, c.y, r, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(circle.getStrokeWidth());
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(c.x, c.y, r, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                Location me = getMyLocation();
                if (me != null) {
                    PointF p = toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
                    paint.setColor(Color.BLUE);
                    canvas.drawCircle(p.x, p.y, 6 * density, paint);
                }
                for (Marker marker : markers) {
                    RectF r = iconRect(marker);
                    if (marker.getOptions().getIcon() != null) {
                        canvas.drawBitmap(marker.getOptions().getIcon().getBitmap(), null, r, null);
                    } else {
                        paint.setColor(Color.RED);
                        canvas.drawOval(r, paint);
                    }
                }
                if (infoWindowMarker != null) {
                    RectF r = infoWindowRect(infoWindowMarker);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(r, paint);
                    paint.setColor(Color.BLACK);
                    float line = paint.getTextSize() * 1.4f;
                    canvas.drawText(infoWindowMarker.getOptions().getTitle(), r.left + 8 * density, r.top + line, paint);
                    if (infoWindowMarker.getOptions().getSnippet() != null) {
                        canvas.drawText(infoWindowMarker.getOptions().getSnippet(), r.left + 8 * density, r.top + 2 * line, paint);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only a finished tap is handled. This stub has no drag or pinch gestures, so
                // unlike the library the user cannot pan or zoom.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                if (infoWindowMarker != null && infoWindowRect(infoWindowMarker).contains(event.getX(), event.getY())) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                    return true;
                }
                Marker hit = null;
                for (Marker marker : markers) {
                    if (iconRect(marker).contains(event.getX(), event.getY())) hit = marker;
                }
                boolean consumed = hit != null && markerClickListener != null && markerClickListener.onMarkerClick(hit);
                // When no listener consumes the tap, the library also moves the camera to the
                // marker; this stub only opens the info window.
                infoWindowMarker = hit != null && !consumed && markers.contains(hit) && hit.getOptions().getTitle() != null ? hit : null;
                invalidate();
                return true;
            }
        };
        return view;
    }
}
