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
 * Shows the loaded pictures on a map, grouped into clusters that are precomputed for every integer
 * zoom from MIN_ZOOM to MAX_ZOOM. Loading runs as a chain: marker icons, then pictures, then
 * clusters, then markers. Each step sets a flag so onCreateView can resume at the first unfinished
 * one.
 */
public class MapFragment extends PermanentViewFragment implements PicturesLoader.PicturesLoaderListener, MapboxMap.OnCameraMoveListener, MapboxMap.OnMarkerViewClickListener {
  /**
   * Zoom 3 to 20 inclusive gives 18 levels. allClusters, allAloneMarkers and Ns are indexed by
   * zoom minus MIN_ZOOM.
   */
  private static final int MAX_ZOOM = 20;
  private static final int MIN_ZOOM = 3;

  private MapView mapView;
  private MapboxMap map;
  private View clusterIconView;
  private HashMap<Integer, Bitmap> markerIcons;
  private HashMap<Integer, Bitmap> clusterIcons = new HashMap<>();

  // storing clusters for each zoom level
  @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
  private ArrayList<ArrayList<Picture>> allAloneMarkers = new ArrayList<>(MAX_ZOOM-MIN_ZOOM);
  @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
  private ArrayList<ArrayList<Cluster>> allClusters = new ArrayList<>(MAX_ZOOM-MIN_ZOOM);

  // for each zoom level, the squared distance under which pictures are grouped in a cluster
  private float[] Ns = calcNs();

  // loaded pictures, and the markers displayed on the map at one moment
  private ArrayList<Picture> pictures;
  private ArrayList<MarkerViewOptions> markers = new ArrayList<>();

  // last handled zoom level
  private int lastZ = 0;

  private boolean markersAreLoaded = false;
  private boolean picturesAreLoaded = false;
  private boolean clustersAreComputed = false;
  // a stage of the loading chain is running, and goes on by itself
  private boolean chainIsRunning = false;
  private boolean isAlive = false;

  private boolean isAuthorMap = false;
  /**
   * Stays -1 until setAuthorId or setIsCurrentUser is called, and is passed as is to
   * PicturesLoader, so one of them must be called before the view is created.
   */
  private int authorId = -1;

  public void setAuthorId(int id){
    isAuthorMap = true;
    authorId = id;
  }

  public void setIsCurrentUser(){
    isAuthorMap = true;
    authorId = CustomApplication.currentUser.getId();
  }

  SpeedTester speedTester;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("Map", "onCreateView");

    speedTester = new SpeedTester("map", true);

    isAlive = true;
    // A rootView kept from an earlier call means the map already exists, so only the loading chain
    // is resumed, unless a stage of it still runs.
    if (rootView == null) {
      Log.i("Map", "root == null");
      rootView = inflater.inflate(R.layout.fragment_map, container, false);

      // event listeners
      rootView.findViewById(R.id.btn_wall).setOnClickListener(onClickWallListener);

      initMap(rootView, savedInstanceState);
    } else if (!chainIsRunning) {
      Log.i("Map", "root != null");

      // resume the loading chain where it stopped
      if (!markersAreLoaded) {
        loadMarkerIcons();

      } else if (!picturesAreLoaded) {
        loadPictures();

      } else if (!clustersAreComputed) {
        precalculateClusters();
        updateMarkers();

      } else {
        updateMarkers();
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
    // isAlive gates updateMarkers and the wall button.
    isAlive = false;
    mapView.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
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
        map.setOnCameraMoveListener(MapFragment.this);
        map.getMarkerViewManager().setOnMarkerViewClickListener(MapFragment.this);

        // The progress indicator stays for one second after the map is ready, then the map is
        // shown.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
          }
        }, 1000);

        loadMarkerIcons();
      }
    });
  }

  int totalIterations = 0;
  int totalIterationsZoom = 0;

  /**
   * Downloads one icon per class on a worker thread, keyed by class id. An IOException stops the
   * loop, so later classes get no icon, yet the chain still goes on. loadPictures is then called
   * from the worker thread.
   */
  private void loadMarkerIcons(){
    Log.i("Map", "loadMarkerIcons");
    speedTester.step("loadMarkerIcons");
    chainIsRunning = true;

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        try {
          markerIcons = new HashMap<>(DataHolder.classes.size());
          for (int i=0; i<DataHolder.classes.size(); i++){
            Classe c = DataHolder.classes.get(i);
            L.main(c.marker);
            InputStream in = new URL(c.marker).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            markerIcons.put(DataHolder.classes.get(i).id, bmp);
          }

        } catch (IOException ex){
          ex.printStackTrace();
        }

        markersAreLoaded = true;
        loadPictures();

        return null;
      }
    }.execute();

  }

  private void loadPictures(){
    Log.i("Map", "loadPictures");
    speedTester.step("loadPictures");
    chainIsRunning = true;

    PicturesLoader.getInstance().loadPictures(getActivity(), this, authorId);

  }

  @Override
  public void onPicturesLoadComplete(ArrayList<Picture> pictures) {
    Log.i("Map", "loadComplete");
    speedTester.step("onPicturesLoadComplete");

    this.pictures = pictures;
    picturesAreLoaded = true;

    if (getActivity() == null){
      Log.i("Map", "onPicturesLoadComplete => get out because getActivity = null");
      chainIsRunning = false;

    }else{
      speedTester.step("precalculateClusters");
      precalculateClusters();
      Log.i("Map", "precalculateClusters complete");
      speedTester.step("precalculateClusters complete");

      if (getActivity() == null){
        Log.i("Map", "precalculateClusters complete => get out because getActivity = null");

      } else {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.i("Map", "precalculateClusters complete => updateMarkers");
            updateMarkers();
            Log.i("Map", "markers updated");
            speedTester.step("markers updated");
            speedTester.end();
          }
        });
      }
    }
  }

  /**
   * For each zoom, groups pictures lying within squared distance Ns[z-MIN_ZOOM] of a candidate,
   * keeping each picture only in the cluster it is nearest to. One list per zoom is appended to
   * allClusters and allAloneMarkers, so the order of appends gives the zoom index. The iteration
   * counters are only logged.
   */
  private void precalculateClusters(){
    Log.i("Map", "precalculateClusters");
    chainIsRunning = true;
    // drop what an interrupted computation left: the lists are read by zoom index
    allClusters.clear();
    allAloneMarkers.clear();
    clusterIconView = rootView.findViewById(R.id.cluster_icon);

    for (int z=MIN_ZOOM; z<=MAX_ZOOM; z++){
      totalIterationsZoom = 0;
      double N = Ns[z-MIN_ZOOM];

      ArrayList<Picture> visitedCandidates = new ArrayList<>();
      ArrayList<Picture> aloneMarkers = new ArrayList<>();
      ArrayList<Cluster> clusters = new ArrayList<>();
      HashMap<Picture, Double> distanceToCluster = new HashMap<>();
      HashMap<Picture, Cluster> itemToCluster = new HashMap<>();

      // for each mark, finds the clusters which won't overlap
      for (Picture candidate: pictures){
        Double previousDistance;

        // already in a cluster
        if (visitedCandidates.contains(candidate)){
          continue;
        }

        // find neighbours for current candidate's cluster
        Cluster cluster = getClusterForCandidate(candidate, N);
        // Stored so zoomOnCluster can find the highest zoom at which a cluster with this center
        // exists.
        cluster.zoom = z;

        if (cluster.items.size() == 1){
          // no neighbour, candidate is alone
          visitedCandidates.add(candidate);
          distanceToCluster.put(candidate, 0d);
          aloneMarkers.add(candidate);
          totalIterations++;
          totalIterationsZoom++;

        }else{
          // neighbour(s) found : keep each marker in the closest cluster only, then add current cluster
          Iterator<Map.Entry<Picture, Double>> it = cluster.items.entrySet().iterator();
          while (it.hasNext()) {
            totalIterations++;
            totalIterationsZoom++;

            Map.Entry<Picture, Double> item = it.next();
            Picture marker = item.getKey();
            double dist = item.getValue();

            // null means the marker is in no cluster yet at this zoom. On equal distances the
            // marker moves to the new cluster.
            previousDistance = distanceToCluster.get(marker);
            if (previousDistance != null) {
              if (previousDistance < dist) {
                // marker is closer to previous cluster
                it.remove();
                continue;

              }else{
                // marker is closer to new cluster, remove it from the old one
                Cluster previousCluster = itemToCluster.get(marker);
                previousCluster.items.remove(marker);
                if (previousCluster.items.size() == 1){
                  // previous cluster is now alone, remove it and add its only remaining item
                  clusters.remove(previousCluster);
                  Picture ref = previousCluster.items.keySet().iterator().next();
                  aloneMarkers.add(ref);
                }
              }
            }

            // point is either new or closer to this cluster
            distanceToCluster.put(marker, dist);
            itemToCluster.put(marker, cluster);
          }

          // The candidate itself is counted at distance 0, so size 1 means every neighbour stayed
          // in a closer earlier cluster.
          if (cluster.items.size() == 1){
            // all items left belong to another cluster ! candidate is alone now.
            visitedCandidates.add(candidate);
            distanceToCluster.put(candidate, 0d);
            aloneMarkers.add(candidate);

          } else {
            // add neighbours : they are now part of a cluster
            visitedCandidates.addAll(cluster.items.keySet());
            clusters.add(cluster);
          }
        }

      } // end of candidates loop


      // fragment detached (can stop iterations)
      if (getActivity() == null){
        // Returning here leaves clustersAreComputed false and the per-zoom lists only partly
        // filled.
        Log.i("Map", "precalculateClusters interrupted at z=" + z + " because getActivity=null");
        chainIsRunning = false;
        return;
      }

      // make the centers of clusters
      // create clusters icons
      for (Cluster c: clusters){
        c.calcCentralPoint();
        // Icons are shared by all clusters of the same size and are created later on the UI
        // thread, so an icon may not exist yet when this returns.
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

  // make a cluster with all the nearby markers
  private Cluster getClusterForCandidate(Picture candidate, double N){
    // The candidate is stored at distance 0. Neighbours need d strictly below N, so with N = 0 a
    // cluster never holds more than its candidate.
    double d;
    Cluster cluster = new Cluster();
    cluster.items.put(candidate, 0d);
    for (Picture compare: pictures){
      if (!(compare.equals(candidate))){
        d = MapUtils.calcSquaredApproxDistance(candidate.latlng, compare.latlng);
        if (d < N){
          cluster.items.put(compare, d);
        }

        totalIterations++;
        totalIterationsZoom++;
      }
    }

    return cluster;
  }

  private void createClusterIconIfNotExists(final int size){
    // One icon per item count, rendered by setting the text of the shared clusterIconView and
    // capturing it as a bitmap. The check runs before the post, so two requests for the same size
    // can both render.
    if (clusterIcons.get(size) == null) {
      // the icon is rendered from a view, so it has to be done on the UI thread
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((TextView) clusterIconView).setText(String.valueOf(size));
          clusterIcons.put(size, BitmapUtils.getBitmapFromView(clusterIconView));
        }
      });
    }
  }


  private int lastNumClusters = 0;
  private int lastNumAlones = 0;

  public void updateMarkers(){
    // Must run on the UI thread and does nothing until clusters are computed. The zoom is
    // truncated, so 5.9 uses the zoom 5 lists. Markers are redrawn only when the number of
    // clusters or alone markers differs from the last redraw. MarkerViewOptions are cached on each
    // Cluster and Picture and reused.
    if(getActivity() != null && isAlive && clustersAreComputed) {
      // insert and delete marks
      int z = (int) map.getCameraPosition().zoom;

      ArrayList<Cluster> clusters = allClusters.get(z-MIN_ZOOM);
      ArrayList<Picture> aloneMarkers = allAloneMarkers.get(z-MIN_ZOOM);

      if (!(lastNumClusters == clusters.size() && lastNumAlones == aloneMarkers.size())) {
        lastNumClusters = clusters.size();
        lastNumAlones = aloneMarkers.size();

        // remove all
        for (MarkerViewOptions m : markers) {
          m.getMarker().remove();
        }
        markers.clear();

        // clusters
        for (Cluster c : clusters) {

          // make marker if necessary
          if (c.marker == null) {
            LatLng latLng = new LatLng(c.centralPoint.lat, c.centralPoint.lng);
            // onMarkerClick treats any marker titled "cluster" as a cluster and splits its snippet
            // on ',' into latitude and longitude, so centralPoint.toString must keep that form.
            MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                    .position(latLng)
                    .icon(IconFactory.getInstance(getActivity()).fromBitmap(clusterIcons.get(c.items.size())))
                    .title("cluster")
                    .snippet(c.centralPoint.toString())
                    .anchor(.5f, .5f);
            c.marker = markerViewOptions;
          }

          // add marker to current map
          markers.add(c.marker);
          map.addMarker(c.marker);
        }

        // alone markers
        for (Picture p : aloneMarkers) {
          // make marker if necessary
          if (p.marker == null) {
            LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
            // The point at 93% of the icon height is placed on the picture's position.
            MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                    .position(latLng)
                    .title(p.getTitle())
                    .icon(IconFactory.getInstance(getActivity()).fromBitmap(markerIcons.get(p.getClasse())))
                    .snippet(p.getContent())
                    .anchor(.5f, .93f);
            p.marker = markerViewOptions;
          }

          // add marker to current map
          markers.add(p.marker);
          map.addMarker(p.marker);
        }

      }
    }
  }


  @Override
  public void onPicturesLoadError() {
    chainIsRunning = false;
  }

  @Override
  public void onCameraMove() {
    double z = map.getCameraPosition().zoom;
    // Markers change only when the integer zoom level changes.
    if ((int) z != lastZ) {
      updateMarkers();
      lastZ = (int) z;
    }
  }

  @Override
  public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view,
                               @NonNull MapboxMap.MarkerViewAdapter adapter) {
    boolean ret = false;

    // Only cluster markers are handled here, and true is returned only for them.
    if (marker.getTitle().equals("cluster")){
      String[] latlng = marker.getSnippet().split(",");
      MapUtils.LatLng point = new MapUtils.LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]));
      zoomOnCluster(point);
      ret = true;
    }

    return ret;
  }

  // zoom two levels past the highest zoom at which a cluster is centered on the given point
  private void zoomOnCluster(MapUtils.LatLng latlng){
    // If no cluster is centered on the point, this stays MIN_ZOOM and the camera goes to zoom 5. A
    // cluster last present at zoom 8 sends the camera to zoom 10.
    int maxZoom = MIN_ZOOM;

    for (ArrayList<Cluster> clustersAtCurrentZoom: allClusters){
      for (Cluster c: clustersAtCurrentZoom){
        if (c.centralPoint.sameAs(latlng) && c.zoom > maxZoom) {
          maxZoom = c.zoom;
        }
      }
    }

    maxZoom += 2;
    // Animate camera to destination location
    CameraPosition newPosition = new CameraPosition.Builder()
            .target(new LatLng(latlng.lat, latlng.lng))
            .zoom(maxZoom)
            .build();
    map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
  }


  // gives an array of N values according to each zoom level
  // (squared distance, divided by 4 at each zoom level)
  private static float[] calcNs(){
    float[] Ns;
    // Ns[0] = 4 for zoom 3, Ns[1] = 1 for zoom 4, Ns[2] = 0.25, each level a quarter of the one
    // before. Ns[17] is then set to 0, so zoom 20 has no clusters.
    float N = 2;
    Ns = new float[MAX_ZOOM-MIN_ZOOM+1];
    for (int i=0; i<Ns.length; i++) {
      Ns[i] = N * N;
      N = N / 2;
    }

    // no clustering at the highest zoom level
    Ns[Ns.length-1] = 0;

    return Ns;
  }

  private View.OnClickListener onClickWallListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // isAlive is cleared on the first tap so repeated taps don't switch twice. The parent is a
      // ProfileContainerFragment for author maps, otherwise a WallContainerFragment.
      if (isAlive) {
        Log.i("Map", "Go to WALL");
        isAlive = false;
        if (!(isAuthorMap)){
          ((WallContainerFragment) getParentFragment()).gotoWallFragment(true);
        }else{
          ((ProfileContainerFragment) getParentFragment()).gotoWallFragment(true);
        }

      }
    }
  };

}
