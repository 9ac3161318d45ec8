// Stand-in for the Mapbox map SDK's annotations.Marker: a point shown on a MapboxMap.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    LatLng position;
    String title;
    String snippet;
    Icon icon;
    float anchorU = .5f;
    float anchorV = 1f;
    private MapboxMap map;

    Marker() {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Icon getIcon() {
        return icon;
    }

    /** Fraction of the icon's width and height that sits on the position. */
    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setMapboxMap(MapboxMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
