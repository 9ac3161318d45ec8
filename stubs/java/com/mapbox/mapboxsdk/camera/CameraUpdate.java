// Stand-in for the Mapbox map SDK's camera.CameraUpdate: where MapboxMap.animateCamera moves the camera.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
