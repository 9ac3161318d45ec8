// Stand-in for the Mapbox map SDK's annotations.MarkerOptions.
package com.mapbox.mapboxsdk.annotations;

public class MarkerOptions extends BaseMarkerOptions<MarkerOptions> {
}
