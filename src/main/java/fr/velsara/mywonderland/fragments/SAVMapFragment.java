package fr.velsara.mywonderland.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.commons.utils.MapUtils;
import fr.velsara.commons.utils.SpeedTester;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.map.Cluster;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.PicturesLoader;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.params.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows pictures on a map, grouped into clusters precomputed for each integer zoom level from
 * MIN_ZOOM to MAX_ZOOM. The loading flags let a recreated view resume the chain (icons, then
 * pictures, then clusters, then markers) where it stopped.
 */
public class SAVMapFragment extends PermanentViewFragment implements PicturesLoader.PicturesLoaderListener, MapboxMap.OnCameraMoveListener, MapboxMap.OnMarkerViewClickListener {

    private static final int MAX_ZOOM = 20;
    private static final int MIN_ZOOM = 3;

    private MapboxMap map;
	private MapView mapView;

    private View clusterIconView;
    private HashMap<Integer, Bitmap> clusterIcons = new HashMap<>();
    private HashMap<Integer, Bitmap> markerIcons;

    /**
     * Both lists are indexed by z - MIN_ZOOM and get one entry per zoom level, 18 in all for zoom
     * 3 to 20. The constructor value is only an initial capacity.
     */
    private ArrayList<ArrayList<Picture>> allAloneMarkers = new ArrayList<>(MAX_ZOOM - MIN_ZOOM);
    private ArrayList<ArrayList<Cluster>> allClusters = new ArrayList<>(MAX_ZOOM - MIN_ZOOM);

	private ArrayList<MarkerViewOptions> markers = new ArrayList<>();
	private ArrayList<Picture> pictures;


    /**
     * Squared clustering threshold for each zoom level, also indexed by z - MIN_ZOOM.
     */
    private float[] Ns = calcNs();
    private int lastZ = 0;

    private boolean markersAreLoaded = false;
    private boolean picturesAreLoaded = false;
    private boolean clustersAreComputed = false;
    // a stage of the loading chain is running, and goes on by itself
    private boolean chainIsRunning = false;

    private boolean isAlive = false;

    private boolean isAuthorMap = false;
    private int authorId = -1; //in case of singleautor map -> get pictures from that author, -1 is default value

    public void setAuthorId(int authorId) {
        isAuthorMap = true;
        this.authorId = authorId;
    }

    public void setIsCurrentUser() {
        isAuthorMap = true;
        authorId = CustomApplication.currentUser.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Map", "onCreateView");

        speedTester = new SpeedTester("map", true);
        isAlive = true;

        // The root view outlives the view lifecycle, so the map is set up only once. A later call
        // resumes the pipeline at the first stage that has not finished, unless one still runs.
        if(rootView == null) {
            Log.i("Map", "root == null");
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
            rootView.findViewById(R.id.btn_wall).setOnClickListener(onClickWallListener);

            initMap(rootView, savedInstanceState);
        }
        else if (!chainIsRunning) {
            Log.i("Map", "root != null");
            //acknowledge that map is already initialized
            if (!markersAreLoaded) { //markers are not loaded yet
                loadMarkerIcons();
                //load markers -> will trigger loading pictures -> compute clusters -> update markers once done
            }
            else if (!picturesAreLoaded) { //markers are loaded, pictures are not
                loadPictures();
                //load pictures -> markers already loaded, so once done markers will be updated
            }
            else if (!clustersAreComputed) { //markers and pictures are loaded, clusters not
                precalculateClusters();
                updateMarkers();
            }
            else { //map is ready to be used
                updateMarkers();
                //display map
            }
        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        isAlive = true;
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        isAlive = false;
        mapView.onPause();
    }

    // The map view is told of each step of the fragment's life; it is kept with rootView for the
    // fragment's whole life, so it is destroyed with the fragment.
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

	private void initMap(View view, Bundle savedInstanceState) {
        Log.i("Map", "initMap");
        speedTester.step("initMap");

        mapView = (MapView) view.findViewById(R.id.mapView);
		mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				Log.i("Map", "map loaded");

				map = mapboxMap;
				map.setMinZoomPreference(MIN_ZOOM);
				map.setMaxZoomPreference(MAX_ZOOM);
				map.setOnCameraMoveListener(SAVMapFragment.this);
				map.getMarkerViewManager().setOnMarkerViewClickListener(SAVMapFragment.this);


                //hide the progress indicator and show the map after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);
                    }
                }, 1000);

                // Marker icons are loaded only once the map exists, since everything later in the
                // chain ends up drawing on map.
                loadMarkerIcons();
            }
        });
	}

    private void loadMarkerIcons() {
        Log.i("Map", "loadMarkerIcons");
        speedTester.step("loadMarkerIcons");
        chainIsRunning = true;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Icons are fetched over the network here, off the UI thread. An IOException ends
                // the loop, so classes after the failing one get no entry in markerIcons, and the
                // chain still goes on to the pictures.
                try {
                    markerIcons = new HashMap<>(DataHolder.classes.size());

                    Bitmap bmp = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    for (int i = 0; i < DataHolder.classes.size(); i++) {
                        Classe c = DataHolder.classes.get(i);
                        L.main(c.marker);
                        InputStream in = new URL(c.marker).openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // Keyed by class id. updateMarkers looks icons up with
                        // Picture.getClasse().
                        markerIcons.put(DataHolder.classes.get(i).id, bmp);
                    }

                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }

                // Set even after a failure, so onCreateView does not restart icon loading.
                markersAreLoaded = true;
                
                loadPictures();

                return null;
            }
        }.execute();
    }

    private View.OnClickListener onClickWallListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // isAlive is cleared before navigating, so further taps are ignored until the fragment
            // resumes.
            if(isAlive) {
                Log.i("Map", "Go to WALL");
                isAlive = false;

                // The parent container type follows the map kind: wall container for the general
                // map, profile container for an author map.
                if(!isAuthorMap)
                    ((WallContainerFragment) getParentFragment()).gotoWallFragment(true);
                else
                    ((ProfileContainerFragment) getParentFragment()).gotoWallFragment(true);

            }
        }
    };

    SpeedTester speedTester;

    private void loadPictures() {
        Log.i("Map", "loadPictures");
        speedTester.step("loadPictures");
        chainIsRunning = true;

        // authorId is -1 unless setAuthorId or setIsCurrentUser was called first.
        PicturesLoader.getInstance().loadPictures(getActivity(), this, authorId);
    }

    /**
     * Called when the picture load is complete
     * We need to compute clusters for this set of pictures
     * @param pictures
     */
    @Override
    public void onPicturesLoadComplete(ArrayList<Picture> pictures) {
        Log.i("Map", "loadComplete");
        speedTester.step("onPicturesLoadComplete");

        this.pictures = pictures;
        // Set before the activity check, so a later onCreateView goes straight to computing
        // clusters.
        picturesAreLoaded = true;

        if(getActivity() == null) {
            Log.i("Map", "onPicturesLoadComplete => get out because getActivity = null");
            chainIsRunning = false;
            return;
        }

        speedTester.step("precalculateClusters");
        precalculateClusters();
        Log.i("Map", "precalculateClusters complete");
        speedTester.step("precalculateClusters complete");

        // The cluster computation is long, and the fragment may have been detached meanwhile.
        if(getActivity() == null) {
            Log.i("Map", "precalculateClusters complete => get out because getActivity = null");
            return;
        }

        //now that all the clusters have been computed, update markers
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i("Map", "precalculateClusters complete => updateMarkers");
                // Markers are map objects, so they are changed on the UI thread.
                updateMarkers();
                Log.i("Map", "markers updated");
                speedTester.step("markers updated");

                speedTester.end();
            }
        });

    }

    @Override
    public void onPicturesLoadError() {
        chainIsRunning = false;
	}

    /**
     * Pre-calculates the clusters for all zoom levels in the map.
     * Iterate over all zoom levels and all candidate pictures which don't belong to a cluster yet
     * --> For each candidate, create a set of all other pictures within given distance
     * For each set with >1 item, create a cluster. For sets with only 1 item, store that item in aloneMarkers
     * When cross-clustering conflicts happen (ie items belonging to multiple clusters), keep only the one with closest distance to center
     * The first picture in each cluster is considered the center.
     */
    private void precalculateClusters() {
        Log.i("Map", "precalculateClusters");
        chainIsRunning = true;

        //drop results of a previously interrupted computation
        allClusters.clear();
        // Results are appended per zoom level and read back by index z - MIN_ZOOM, so leftovers
        // from an interrupted run must be removed first.
        allAloneMarkers.clear();

        clusterIconView = rootView.findViewById(R.id.cluster_icon);

        for(int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {

            totalIterationsZoom = 0;
            // N is compared with squared distances. Example: zoom 3 gives 4, zoom 4 gives 1, zoom
            // 5 gives 0.25.
            final double N = Ns[z - MIN_ZOOM];

            ArrayList<Picture> visitedCandidates = new ArrayList<>(); //all pictures which belong to a cluster
			ArrayList<Picture> aloneMarkers = new ArrayList<>();
            ArrayList<Cluster> clusters = new ArrayList<>();

            //helpers to handle conflicts
            /*
            * if 2 clusters share the same set of notes, we need to remove one
            * To pick the cluster to discard, we keep track of the distance of each item to its cluster center
            * The following hashmaps allow us to keep track of this info
            * when a conflict happens:
            * - check if we have already registered the item
            * - if yes:
            *       - compare the registered distance d1 with the current distance d2
            *       - if d2 < d1 then previous cluster must be discarded
            *           - remove item from previous assigned cluster
            *           - record new distance
            *       - else current item must be removed from current cluster
            * - if no: record distance from item to cluster center
            * */
            HashMap<Picture, Double> distanceToCluster = new HashMap<>(); //stores the distance of each item to the center of its cluster
            HashMap<Picture, Cluster> itemToCluster = new HashMap<>();

            //iterate over all photos which don't belong to a cluster yet
            for(Picture candidate : pictures) {
                // A picture already placed in a cluster at this zoom level is not used as a
                // candidate again.
                if(visitedCandidates.contains(candidate)) continue;

                //create a set containing the candidate...
                Cluster cluster = getClusterForCandidate(candidate, N);
				cluster.zoom = z;

                if(cluster.items.size() == 1) { //...but if we didn't find anything around, they the candidate is alone
					visitedCandidates.add(candidate);
					distanceToCluster.put(candidate, 0.0);
                    aloneMarkers.add(candidate);
                    totalIterations++;
                    totalIterationsZoom++;
                    continue;
                }

                //handle conflicts : if an item of the current set belongs to an existing cluster, remove one of them depending on which one has nearest center
                Iterator<Map.Entry<Picture, Double>> it = cluster.items.entrySet().iterator();
                while(it.hasNext()) {
                    totalIterations++;
                    totalIterationsZoom++;
                    Map.Entry<Picture, Double> item = it.next();

                    Picture marker = item.getKey();
                    double dist = item.getValue();

                    Double existingDist = distanceToCluster.get(marker);
                    if(existingDist != null) { //item has already been visited : we have a conflict
                        // A distance equal to the registered one falls into the else branch, so on
                        // a tie the item moves to the current cluster.
                        if(existingDist < dist) { //new marker too far from center -> discard it
                            it.remove();
                            continue;
                        }
                        else { //previous marker was too far from existing center -> replace it
                            Cluster previousCluster = itemToCluster.get(marker);
                            previousCluster.items.remove(marker); //no need to iterate, we can directly remove it since we have the pointer
                            // A cluster left with one item is no longer a cluster. Its last item
                            // becomes an alone marker so that it stays on the map.
                            if(previousCluster.items.size() == 1) { //previous cluster has become alone -> remove it
                                clusters.remove(previousCluster);
                                //also add a new alone marker in order for the photo not to disappear
                                Picture ref = previousCluster.items.keySet().iterator().next();
                                aloneMarkers.add(ref);
                            }
                        }
                    }

                    //register new marker
                    distanceToCluster.put(marker, dist);
                    itemToCluster.put(marker, cluster);
                }

                //handle the case where the set becomes smaller than 2 after conflict handling
                if(cluster.items.size() == 1) {
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0.0);
                    aloneMarkers.add(candidate);
                }
                else { //ok, this set is a real cluster
					visitedCandidates.addAll(cluster.items.keySet()); //register all cluster items as visitedCandidates
	                clusters.add(cluster);
				}
            }

            // Checked once per zoom level. Returning here leaves clustersAreComputed false, so
            // onCreateView recomputes later.
            if(getActivity() == null) {
                Log.i("Map", "precalculateClusters interrupted at z=" + z + " because getActivity=null");
                chainIsRunning = false;
                return;
            }

            for(Cluster c : clusters) {
                // updateMarkers and zoomOnCluster read centralPoint, so it is computed here for
                // every kept cluster, and an icon is requested for each cluster size.
                c.calcCentralPoint();

                //put cluster icon in global collection if not already exists
                createClusterIconIfNotExists(c.items.size());
                totalIterations++;
            }

            speedTester.step("zoom " + z + " iterations=" + totalIterationsZoom);
            allClusters.add(clusters);
            allAloneMarkers.add(aloneMarkers);
        }

        L.main("totalIterations = " + totalIterations);

        clustersAreComputed = true;
        chainIsRunning = false;
    }

    int totalIterations = 0;
    int totalIterationsZoom = 0;

    /**
     * Compute the set of all items within given distance from a reference point
     * @param candidate the reference
     * @param N the distance
     * @return the cluster
     */
    private Cluster getClusterForCandidate(Picture candidate, double N) {
        // Starts with the candidate at distance 0. The comparison is strict, so a picture at
        // exactly distance N is left out.
        Cluster cluster = new Cluster();
        cluster.items.put(candidate, 0.0);
        for(Picture compare : pictures) {
            if(compare.equals(candidate)) {
                continue;
            }
            double d = MapUtils.calcSquaredApproxDistance(candidate.latlng, compare.latlng);
            if(d < N) {
                cluster.items.put(compare, d);
            }
            totalIterations++;
            totalIterationsZoom++;
        }

        return cluster;
    }

    private void createClusterIconIfNotExists(final int size) {
        // The bitmap is produced later on the UI thread, so the same size can be queued more than
        // once before the first render. Each render just writes the same entry again. One shared
        // view is used for all sizes, but its text is set and captured in the same runnable, so
        // renders do not mix.
        if(clusterIcons.get(size) == null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((TextView) clusterIconView).setText(String.valueOf(size));

                    clusterIcons.put(size, BitmapUtils.getBitmapFromView(clusterIconView));
                }
            });

        }
    }

	public void updateMarkers() {

        // Skipped while paused or detached, or until the clusters are computed. onCreateView redraws
        // when the view comes back.
        if(getActivity() == null || !isAlive || !clustersAreComputed) return;

        // Zoom is truncated to its integer level. The zoom preferences keep it between MIN_ZOOM
        // and MAX_ZOOM, so the index stays within 0 to 17.
        int z = (int)map.getCameraPosition().zoom;
        ArrayList<Cluster> clusters = allClusters.get(z - MIN_ZOOM);
  		ArrayList<Picture> aloneMarkers = allAloneMarkers.get(z - MIN_ZOOM);

       // Markers are redrawn only when the cluster count or the alone-marker count differs from
       // the last drawn level. A level with the same two counts keeps the current markers.
       if(!(lastNumClusters != clusters.size() || lastNumAlones != aloneMarkers.size())) return;

        lastNumClusters = clusters.size();
        lastNumAlones = aloneMarkers.size();


        //clear previous
        for(MarkerViewOptions m : markers)
           m.getMarker().remove();
        markers.clear();


        //cluster markers
        for(Cluster c : clusters) {
            MarkerViewOptions markerViewOptions;
            // Marker options are cached on the cluster or picture, so each is built once and
            // reused on every redraw.
            if(c.marker == null) {

                LatLng latLng = new LatLng(c.centralPoint.lat, c.centralPoint.lng);
                // The title "cluster" and the snippet are read back by onMarkerClick, which splits
                // the snippet on a comma into latitude and longitude, so centralPoint.toString()
                // must keep that form.
                markerViewOptions = new MarkerViewOptions()
                        .position(latLng)
                        .icon(IconFactory.getInstance(getActivity()).fromBitmap(clusterIcons.get(c.items.size())))
                        .title("cluster")
                        .snippet(c.centralPoint.toString())
                        .anchor(0.5f, 0.5f);

                c.marker = markerViewOptions;
            }

            markers.add(c.marker);
            map.addMarker(c.marker);
        }



        //alone markers
        for(Picture p : aloneMarkers) {
            MarkerViewOptions markerViewOptions;
            if(p.marker == null) {

                LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
                // An anchor of 0.93 places the position near the bottom edge of the icon.
                markerViewOptions = new MarkerViewOptions()
                        .position(latLng)
                        .title(p.getTitle())
                        .icon(IconFactory.getInstance(getActivity()).fromBitmap(markerIcons.get(p.getClasse())))
                        .snippet(p.getContent())
                        .anchor(0.5f, .93f);

                p.marker = markerViewOptions;
            }

            markers.add(p.marker);
            map.addMarker(p.marker);
        }
	}

    private int lastNumClusters = 0;
    private int lastNumAlones = 0;

    @Override
    public void onCameraMove() {
        double z = map.getCameraPosition().zoom;
        // lastZ starts at 0, below MIN_ZOOM, so the first camera move always redraws.
        if((int)z != lastZ) { //update only if zoom has changed
            updateMarkers();
            lastZ = (int)z;
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter markerViewAdapter) {
        // Only cluster markers are consumed here. Other markers get the map's default click
        // handling.
        if(marker.getTitle().equals("cluster")) {

            String[] latlng = marker.getSnippet().split(",");
            MapUtils.LatLng point = new MapUtils.LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]));
            zoomOnCluster(point);

            return true;
        }

        return false;
    }

    private void zoomOnCluster(MapUtils.LatLng latlng) {
        // Finds the highest zoom level holding a cluster with this centre and zooms two levels
        // past it. Example: found at 9 and 10, so the camera goes to 12. With no match the camera
        // goes to zoom 5. The max zoom preference caps anything above 20.
        int zoom = MIN_ZOOM;

        for(ArrayList<Cluster> clustersAtCurrentZoom : allClusters) {
            for(Cluster c : clustersAtCurrentZoom) {
                if(c.centralPoint.sameAs(latlng)) {
                    if(c.zoom > zoom) {
                        zoom = c.zoom;
                    }
                }
            }
        }

        zoom += 2;

        CameraPosition newPosition = new CameraPosition.Builder()
                .target(new LatLng(latlng.lat, latlng.lng))
                .zoom(zoom)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
    }

    /**
     * Precalculate all possible values of the squared clustering distance, one per zoom level :
     * N(MIN_ZOOM) = 2, N(z+1) = N(z) / 2, and the stored value is N*N
     * The value for MAX_ZOOM is 0 (no clustering).
     *
     * This function returns an array containing all the values according to zoom level
     */
    private static float[] calcNs() {
        // Example: Ns[0] = 4, Ns[1] = 1, Ns[2] = 0.25; each level divides the threshold by 4.
        float N = 2;
        float[] Ns = new float[MAX_ZOOM - MIN_ZOOM + 1];

        for (int i = 0 ; i < Ns.length; i++) {
            Ns[i] = N*N;
            N /= 2;
        }

        // A squared distance is never below 0, so with d < 0 no picture clusters at MAX_ZOOM.
        Ns[Ns.length - 1] = 0;

        return Ns;
    }
}
