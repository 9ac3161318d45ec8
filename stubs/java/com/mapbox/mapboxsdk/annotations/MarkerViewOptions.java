// Stand-in for the Mapbox map SDK's annotations.MarkerViewOptions: marker options with an anchor.
package com.mapbox.mapboxsdk.annotations;

public class MarkerViewOptions extends BaseMarkerOptions<MarkerViewOptions> {
    public MarkerViewOptions anchor(float u, float v) {
        marker.anchorU = u;
        marker.anchorV = v;
        return this;
    }
}
