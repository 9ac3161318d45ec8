/*
 * Groups pictures that lie close together at one zoom level and can compare itself with other
 * groups. Its centre is derived from the pictures' coordinates.
 */
package fr.velsara.mywonderland.map;

import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

import fr.velsara.commons.utils.MapUtils;
import fr.velsara.mywonderland.models.data.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Cluster {
    public MapUtils.LatLng centralPoint;
    public int zoom;
    /**
     * Maps each picture to its squared approximate distance from the picture the cluster was built
     * around, which is stored with 0; the keys are the members.
     */
    public HashMap<Picture, Double> items = new HashMap<>();
    public MarkerViewOptions marker;

    /**
     * Must run before isSameAs, since centralPoint stays null until it is set.
     */
    public void calcCentralPoint() {
        ArrayList<MapUtils.LatLng> latlngs = new ArrayList<>();

        for (Map.Entry<Picture, Double> entry : items.entrySet()) {
            latlngs.add(new MapUtils.LatLng(entry.getKey().getLatitude(), entry.getKey().getLongitude()));
        }

        centralPoint = MapUtils.getCentralCoordinate(latlngs);
    }

    public boolean isSameAs(Cluster other) {
        // Two clusters match when their centres are exactly equal and they hold the same number of
        // pictures, whichever pictures those are.
        return other.centralPoint.lat == this.centralPoint.lat && other.centralPoint.lng == this.centralPoint.lng && other.items.size() == this.items.size();
    }

    public boolean hasIdenticalCluster(ArrayList<Cluster> clusters) {
        for (Cluster c : clusters) {
            if(this.isSameAs(c)) return true;
        }
        return false;
    }

    /**
     * Scans in list order and returns the first match, or null when none matches.
     */
    public Cluster findIdenticalCluster(ArrayList<Cluster> clusters) {
        for (Cluster c : clusters) {
            if(this.isSameAs(c)) return c;
        }
        return null;
    }
}
