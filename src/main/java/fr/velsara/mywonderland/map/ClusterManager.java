/*
 * Precomputes, for each zoom level from 3 to 20, which pictures are grouped into clusters and
 * which stand alone, and builds one count icon per cluster size. Every picture is compared with
 * every other picture, using a squared-distance threshold that shrinks as the zoom grows. Each
 * picture ends up in at most one cluster, the nearest one found. The lists built per zoom are then
 * used by zoomOnCluster to choose how far to zoom into a tapped cluster.
 */
package fr.velsara.mywonderland.map;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.commons.utils.MapUtils;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.fragments.WallFragment;
import fr.velsara.mywonderland.models.data.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClusterManager {

    private MapboxMap map;
    private WallFragment fragment;
    private ArrayList<Picture> pictures;
    /**
     * Index i holds the result for zoom i + 3; both lists get one entry per zoom that finishes.
     */
    public ArrayList<ArrayList<Picture>> allAloneMarkers = new ArrayList<>(17);
    public ArrayList<ArrayList<Cluster>> allClusters = new ArrayList<>(17);
    public HashMap<Integer, Bitmap> clusterIcons = new HashMap<>();
    /**
     * Squared-distance thresholds, one per zoom from 3 to 20.
     */
    private float[] Ns = calcNs();
    private View clusterIconView;

    int totalIterations=0;
    int totalIterationsZoom=0;

    public ClusterManager(WallFragment fragment, MapboxMap map, ArrayList<Picture> pictures) {
        this.map = map;
        this.fragment = fragment;
        this.pictures = pictures;
        clusterIconView = fragment.rootView.findViewById(R.id.cluster_icon);
    }

    public void precalculateClusters() {

        Log.i("Map", "precalculateClusters");

        for(int z=3; z<=20; z++) {
            totalIterationsZoom=0;

            // For example, zoom 3 uses 4, zoom 4 uses 1 and zoom 5 uses 0.25.
            double N = Ns[z-3];

            ArrayList<Picture> visitedCandidates = new ArrayList<>();
            ArrayList<Picture> aloneMarkers = new ArrayList<>();
            ArrayList<Cluster> clusters = new ArrayList<>();

            /** Hold a relation between markers and distance. If a marker is part of 2 clusters, keeps the smallest */
            HashMap<Picture, Double> distanceToCluster = new HashMap<>();

            /** Contrary to distanceToCluster, holds a relation between a marker and its cluster */
            HashMap<Picture, Cluster> itemToCluster = new HashMap<>();

            for (Picture candidate : pictures) {

                if (visitedCandidates.contains(candidate)) continue;

                // Every picture within the threshold of the candidate joins this cluster, even if
                // an earlier cluster already claimed it.
                Cluster cluster = getClusterForCandidate(candidate, N);
                cluster.zoom = z;

                // alone marker
                if(cluster.items.size() == 1) {
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0d);
                    aloneMarkers.add(candidate);
                    totalIterations++;
                    totalIterationsZoom++;
                    continue;
                }

                // Settles pictures claimed twice: the cluster with the smaller distance keeps the
                // picture, and on a tie the newer cluster takes it.
                for (Iterator<Map.Entry<Picture, Double>> it = cluster.items.entrySet().iterator(); it.hasNext();) {
                    totalIterations++;
                    totalIterationsZoom++;
                    Map.Entry<Picture, Double> item = it.next();
                    Picture marker = item.getKey();
                    double dist = item.getValue();
                    Double existingDist = distanceToCluster.get(marker);

                    if(existingDist != null) {
                        // An earlier cluster is nearer, so the picture is dropped from this one.
                        if(existingDist < dist) {
                            it.remove();
                            continue;
                        }
                        else {
                            Cluster previousCluster = itemToCluster.get(marker);
                            previousCluster.items.remove(marker);
                            // It may be the last picture of a cluster dropped before, then alone.
                            aloneMarkers.remove(marker);

                            // A cluster left with one picture is no longer a cluster, and its
                            // remaining picture becomes a lone marker.
                            if(previousCluster.items.size() == 1) {
                                clusters.remove(previousCluster);
                                Picture ref = previousCluster.items.keySet().iterator().next();
                                // TODO précalculer l'icône qu'il va falloir afficher ?
                                aloneMarkers.add(ref);
                            }
                        }
                    }

                    distanceToCluster.put(marker, dist);
                    itemToCluster.put(marker, cluster);

                }

                // alone marker
                if(cluster.items.size() == 1) {
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0d);
                    aloneMarkers.add(candidate);
                    continue;
                }

                // Every member is marked visited, so members are not used as candidates again at
                // this zoom.
                visitedCandidates.addAll(cluster.items.keySet());
                clusters.add(cluster);

            }

            // Without an activity, icons cannot be rendered, and the remaining zooms are skipped.
            if(fragment.getActivity()==null)
            {
                Log.i("Map", "precalculateClusters interrupted at z="+z+" because getActivity=null");
                return;
            }

            for (Cluster c : clusters) {
                c.calcCentralPoint();
                createClusterIconIfNotExists(c.items.size());
                totalIterations++;
            }

            allClusters.add(clusters);
            allAloneMarkers.add(aloneMarkers);
        }

        L.main("totalIterations = "+totalIterations);
    }

    private Cluster getClusterForCandidate(Picture candidate, double N) {
        Cluster cluster = new Cluster();
        cluster.items.put(candidate, 0d);

        for(Picture compare : pictures) {
            if (!compare.equals(candidate)) {
                double d = MapUtils.calcSquaredApproxDistance(candidate.latlng, compare.latlng);
                if (d < N) {
                    cluster.items.put(compare, d);
                }
                totalIterations++;
                totalIterationsZoom++;
            }
        }
        return cluster;
    }

    private void createClusterIconIfNotExists(final int size) {
        if(clusterIcons.get(size) == null) {
            // The shared icon view is filled and captured on the UI thread, so the bitmap appears
            // in the map only once that task has run.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) clusterIconView).setText(String.valueOf(size));
                    clusterIcons.put(size, BitmapUtils.getBitmapFromView(clusterIconView));
                }
            });
        }
    }

    /**
     * Finds the highest zoom at which a cluster is centred on the tapped point and goes two levels
     * deeper. For example, a match at zoom 7 gives 9, and no match gives 5.
     */
    public void zoomOnCluster(MapUtils.LatLng latlng) {
        int zoom = 3;

        for (ArrayList<Cluster> clustersAtCurrentZoom : allClusters) {
            for (Cluster c : clustersAtCurrentZoom) {
                if(c.centralPoint.sameAs(latlng) && c.zoom > zoom) {
                    zoom = c.zoom;
                }
            }
        }

        zoom += 2;

        CameraPosition newPosition = new CameraPosition.Builder().target(new LatLng(latlng.lat, latlng.lng)).zoom(zoom).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));

    }

    private static float[] calcNs() {
        float N = 2;
        float[] Ns = new float[(20 - 3) + 1];

        for (int i = 0; i < Ns.length; i++) {
            Ns[i] = N*N;
            N /= 2;
        }

        // At zoom 20, a picture joins a cluster only if its distance is below 0.
        Ns[Ns.length-1] = 0;

        return Ns;
    }
}
