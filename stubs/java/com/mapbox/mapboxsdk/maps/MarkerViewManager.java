// Stand-in for the Mapbox map SDK's MarkerViewManager: holds the listener told of taps on markers.
package com.mapbox.mapboxsdk.maps;

public class MarkerViewManager {
    MapboxMap.OnMarkerViewClickListener listener;

    MarkerViewManager() {
    }

    public void setOnMarkerViewClickListener(MapboxMap.OnMarkerViewClickListener listener) {
        this.listener = listener;
    }
}
