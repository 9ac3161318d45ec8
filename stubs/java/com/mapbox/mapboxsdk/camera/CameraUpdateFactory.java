// Stand-in for the Mapbox map SDK's camera.CameraUpdateFactory.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
