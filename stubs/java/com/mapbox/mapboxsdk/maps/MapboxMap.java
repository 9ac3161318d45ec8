// Stand-in for the Mapbox map SDK's maps.MapboxMap: keeps the camera and the markers of a MapView. Each marker is
// placed by a linear (equirectangular) projection around the camera target, 256 px per 360 degrees at zoom 0.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapboxMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerViewClickListener {
        /** Returns true when the tap is handled, false to let the map show the marker's info window. */
        boolean onMarkerClick(Marker marker, View view, MarkerViewAdapter adapter);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public static class MarkerViewAdapter {
    }

    private final MapView view;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final MarkerViewManager markerViewManager = new MarkerViewManager();
    private final MarkerViewAdapter markerViewAdapter = new MarkerViewAdapter();
    private final HashMap<Marker, View> markerViews = new HashMap<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private OnCameraMoveListener onCameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoWindow;

    MapboxMap(MapView view) {
        this.view = view;
    }

    public void setMinZoomPreference(double zoom) {
        minZoom = zoom;
        moveCamera(camera);
    }

    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
        moveCamera(camera);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public MarkerViewManager getMarkerViewManager() {
        return markerViewManager;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once, on the UI thread's next turn, then tells the camera-move listener. */
    public void animateCamera(final CameraUpdate update) {
        // Mapbox animates the move over a duration and calls the listener on each frame; this stub
        // jumps in one step and calls it once.
        ui.post(new Runnable() {
            @Override
            public void run() {
                moveCamera(update.getCameraPosition());
                if (onCameraMoveListener != null)
                    onCameraMoveListener.onCameraMove();
            }
        });
    }

    public void addMarkers(List<MarkerOptions> options) {
        for (MarkerOptions o : options)
            addMarker(o);
    }

    /** Like the other map calls, only from the UI thread, as the real map requires. */
    public void addMarker(BaseMarkerOptions<?> options) {
        // Returns nothing here, unlike Mapbox, whose addMarker returns the added Marker; callers
        // reach it through options.getMarker() instead.
        final Marker marker = options.getMarker();
        marker.setMapboxMap(this);
        onUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView v = new ImageView(view.getContext());
                v.setImageBitmap(marker.getIcon().getBitmap());
                v.setTag(marker);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMarkerTap(marker, v);
                    }
                });
                markerViews.put(marker, v);
                view.addView(v, wrap());
            }
        });
    }

    public void removeMarker(final Marker marker) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                view.removeView(markerViews.remove(marker));
                if (marker == infoMarker)
                    closeInfoWindow();
            }
        });
    }

    private void onMarkerTap(Marker marker, View v) {
        OnMarkerViewClickListener listener = markerViewManager.listener;
        if (listener != null && listener.onMarkerClick(marker, v, markerViewAdapter))
            return;
        closeInfoWindow();
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow != null) {
                infoMarker = marker;
                view.addView(infoWindow, wrap());
            }
        }
    }

    private void closeInfoWindow() {
        view.removeView(infoWindow);
        infoWindow = null;
        infoMarker = null;
    }

    private void moveCamera(CameraPosition to) {
        camera = new CameraPosition.Builder().target(to.target).zoom(Math.max(minZoom, Math.min(maxZoom, to.zoom))).build();
        view.requestLayout();
    }

    private static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    private void onUiThread(Runnable r) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("map calls must come from the UI thread");
        r.run();
    }

    /** Called by the MapView's layout: puts each marker's view on its point and the info window above its marker. */
    void placeViews(int width, int height) {
        // Mapbox projects with Web Mercator, so away from the equator, latitudes here sit closer
        // together than on the real map.
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        for (Map.Entry<Marker, View> e : markerViews.entrySet()) {
            Marker m = e.getKey();
            View v = e.getValue();
            int x = (int) (width / 2 + (m.getPosition().getLongitude() - camera.target.getLongitude()) * scale - m.getAnchorU() * v.getMeasuredWidth());
            int y = (int) (height / 2 - (m.getPosition().getLatitude() - camera.target.getLatitude()) * scale - m.getAnchorV() * v.getMeasuredHeight());
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
        if (infoWindow != null) {
            View mv = markerViews.get(infoMarker);
            int x = mv.getLeft() + (mv.getWidth() - infoWindow.getMeasuredWidth()) / 2;
            int y = mv.getTop() - infoWindow.getMeasuredHeight();
            infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
        }
    }
}
