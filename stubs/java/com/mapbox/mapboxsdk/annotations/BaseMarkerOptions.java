// Stand-in for the Mapbox map SDK's annotations.BaseMarkerOptions: chained settings of one marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public abstract class BaseMarkerOptions<T extends BaseMarkerOptions<T>> {
    final Marker marker = new Marker();

    public T position(LatLng position) {
        marker.position = position;
        return self();
    }

    public T title(String title) {
        marker.title = title;
        return self();
    }

    public T snippet(String snippet) {
        marker.snippet = snippet;
        return self();
    }

    public T icon(Icon icon) {
        marker.icon = icon;
        return self();
    }

    /** The marker these options make; the same one each time, so it can be removed after being added. */
    public Marker getMarker() {
        return marker;
    }

    @SuppressWarnings("unchecked")
    T self() {
        return (T) this;
    }
}
