/*
 * Shows a set of pictures as a grid and, on demand, as map markers: either every picture or one
 * author's pictures with a profile header. The mode is fixed by the setters, which must run before
 * the first onCreateView, because the view is built only once and then kept. onCreateView copies
 * the picture list and starts the map chain. That chain runs in order: map ready, marker icons
 * built on a worker thread, clusters computed, then markers built off the UI thread and added on
 * it. Flags record how far the chain got so a later onCreateView can resume it, and isAlive, set
 * between onResume and onPause, gates marker updates.
 */
package fr.velsara.mywonderland.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.DeviceUtils;
import fr.velsara.commons.utils.EventUtils;
import fr.velsara.commons.utils.MapUtils;
import fr.velsara.commons.utils.ViewUtils;
import fr.velsara.mywonderland.ChangeAvatarActivity;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.ViewPictureActivity;
import fr.velsara.mywonderland.adapters.WallAdapter;
import fr.velsara.mywonderland.map.Cluster;
import fr.velsara.mywonderland.map.ClusterManager;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.models.data.Profile;
import fr.velsara.mywonderland.params.CustomApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to app bar scrolling to shrink the logo, and to marker-view clicks to zoom into
 * clusters; camera moves are received but ignored.
 */
public class WallFragment extends PermanentViewFragment implements AppBarLayout.OnOffsetChangedListener, MapboxMap.OnMarkerViewClickListener, MapboxMap.OnCameraMoveListener {

    /**
     * Fired once, at the end of the first onCreateView, after the grid and map have been set up.
     */
    public interface LoadedCallback {
        void onLoaded();
    }

    ////////////
    //// USEFUL STUFF FOR AUTHOR-WALLS ONLY
    ////////////
    private boolean isAuthorWall = false;
    /**
     * Stays -1 until one of the three author setters below runs.
     */
    private int authorId = -1;
    private Profile profile;
    /**
     * Classe id last drawn in the header; onResume compares it with the profile's current classe
     * to know when to redraw.
     */
    private int currentAuthorClasse;
    /**
     * True only between onResume and onPause; updateMarkers does nothing while it is false.
     */
    private boolean isAlive = false;
    private boolean shouldHideProfileButtons = false;

    /**
     * Must be set before the first onCreateView, since the callback is only checked while the view
     * is first built.
     */
    public void setLoadedCallback(WallFragment.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
    }

    private LoadedCallback loadedCallback;

    /**
     * Shows the given author's pictures, but the header data comes from the current user's
     * profile, not from that author.
     */
    public void setAuthorId(int aid){
        isAuthorWall = true;
        authorId = aid;
        profile = CustomApplication.currentUser;
    }

    /**
     * Author wall whose header and pictures both come from the given profile.
     */
    public void setProfile(Profile pro){
        isAuthorWall = true;
        authorId = pro.getId();
        profile = pro;
    }

    /**
     * Author wall for the signed-in user, so the avatar and classe buttons stay visible unless
     * hidden.
     */
    public void setIsCurrentUser(){
        isAuthorWall = true;
        authorId = CustomApplication.currentUser.getId();
        profile = CustomApplication.currentUser;
    }

    /**
     * Read only while the view is first built, so it must be called before then.
     */
    public void hideProfileButtons(){
        shouldHideProfileButtons = true;
    }

    /**
     * 3 columns on phones and 5 on tablets; shared by the adapter and by the grid spacing below.
     */
    private int numCols;
    private WallAdapter adapter;
    private RecyclerView gridView;

    /**
     * Private copy of the DataHolder list, so the grid only changes when this reference is
     * replaced and handed to the adapter.
     */
    private ArrayList<Picture> pictures;

    private MapboxMap map;
    private MapView mapView;
    /**
     * Keyed by classe id; filled on a worker thread by loadMarkerIcons.
     */
    private HashMap<Integer, Icon> markerIcons;
    private ClusterManager clusterManager;

    private SwipeRefreshLayout swipeRefreshLayout;

    public WallFragment() {
        // Required empty public constructor
    }

    /**
     * Switches to the map, hiding the grid and collapsing the app bar to give the map the space.
     */
    private View.OnClickListener onClickMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapContainer.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            AppBarLayout appbar = (AppBarLayout)rootView.findViewById(R.id.app_bar_layout);
            appbar.setExpanded(false, true);
        }
    };

    /**
     * Reverse of the map listener: hides the map, shows the grid again and expands the app bar.
     */
    private View.OnClickListener onClickWallListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            AppBarLayout appbar = (AppBarLayout)rootView.findViewById(R.id.app_bar_layout);
            appbar.setExpanded(true, true);
        }
    };

    private ImageView logo;
    private View logoContainer;
    private boolean logoContainerHeightSet=false;
    private float logoRatio = -1;

    private ViewGroup mapContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is kept for the fragment's whole life, so only the first call builds anything;
        // later calls only resume the map chain.
        if (rootView == null) {
            // The layout depends on isAuthorWall, which is why the author setters must come first.
            rootView = inflater.inflate(isAuthorWall ? R.layout.fragment_wall_user : R.layout.fragment_wall, container, false);

            pictures = isAuthorWall ? DataHolder.getAuthorPictures(this.authorId) : DataHolder.pictures;
            // ArrayList.clone is shallow: the list is new, but the Picture objects are shared with
            // DataHolder.
            pictures = (ArrayList<Picture>) pictures.clone();
            L.main("isAuthorWall ? " + isAuthorWall);
            L.main("id " + this.authorId);
            L.main(pictures);
            L.main(profile);

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            numCols = !isTablet ? 3 : 5;

            adapter = new WallAdapter(getActivity(), this, pictures, numCols);

            // The adapter needs the grid width to size its cells, so pictures are handed over
            // again once the view has been measured.
            ViewUtils.setupViewReadyListener(rootView, new ViewUtils.ViewReadyListener() {
                @Override
                public void viewReady(View v, int width, int height) {
                    adapter.setViewWidth(width);
                    adapter.setPictures(pictures);
                    adapter.notifyDataSetChanged();
                }
            });

            gridView = (RecyclerView)rootView.findViewById(R.id.grid);
            gridView.setAdapter(adapter);
            gridView.setHasFixedSize(true);
            // 2 dp between cells, converted to pixels for this device.
            gridView.addItemDecoration(new GridSpacesItemDecoration(DeviceUtils.convertDpsToPixels(getActivity(), 2)));
            final GridLayoutManager glm = new GridLayoutManager(getActivity(), numCols);
            gridView.setLayoutManager(glm);

            // Only the main wall layout has the logo; onOffsetChanged touches these views only
            // when this is not an author wall.
            if (!isAuthorWall) {
                logo = (ImageView) rootView.findViewById(R.id.logo);
                logoContainer = rootView.findViewById(R.id.logo_container);
            }

            if (isAuthorWall) {
                if (profile.getHasAvatar())
                    CustomApplication.loadRoundedImage(getActivity(),
                        CustomApplication.buildAvatarUrl(getActivity(), authorId),
                        (ImageView) rootView.findViewById(R.id.avatar));
                ((TextView)rootView.findViewById(R.id.name)).setText(profile.getDisplayName());
                currentAuthorClasse = profile.getClasse();
                updateAuthorClasse();

                // The avatar and classe buttons appear only on the signed-in user's own wall, and
                // only if hideProfileButtons was not called.
                if (profile.getId() != CustomApplication.currentUser.getId() || shouldHideProfileButtons) {
                    rootView.findViewById(R.id.btnChangeAvatar).setVisibility(View.GONE);
                    rootView.findViewById(R.id.btnChangeClasse).setVisibility(View.GONE);
                }
            }

            ((AppBarLayout) rootView.findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(this);

            rootView.findViewById(R.id.btn_map).setOnClickListener(onClickMapListener);
            rootView.findViewById(R.id.btn_wall).setOnClickListener(onClickWallListener);

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshPictures();
                }
            });

            initMap(rootView, savedInstanceState);

            if(loadedCallback != null)
                loadedCallback.onLoaded();

        } else {
            // Reused view: if a previous run stopped before the icons loaded, the whole chain
            // restarts; if only the clusters are missing, they alone are computed.
            if(!markerIconsAreLoaded) {
                loadMarkerIcons();
            } else if(!clustersAreComputed){
                precalculateClusters();
            }
        }

        return rootView;
    }

    /**
     * Pull-to-refresh: reloads from DataHolder, then rebuilds the private copy and stops the
     * spinner whether or not the reload succeeded.
     */
    private void refreshPictures(){

        DataHolder.reloadPictures(getActivity(), new DataHolder.DataLoadedListener() {
            @Override
            public void onDataLoaded(boolean success) {
                pictures = isAuthorWall ? DataHolder.getAuthorPictures(authorId) : DataHolder.pictures;
                pictures = (ArrayList<Picture>) pictures.clone();
                adapter.setPictures(pictures);
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * A NullClasse hides the acronym and name views; otherwise it shows the acronym image (when
     * there is one), the name and the background image.
     */
    private void updateAuthorClasse(){
        Classe c = DataHolder.getClasse(currentAuthorClasse);
        if (! (c instanceof Classe.NullClasse)) {
            if (c.imgAccronyme != null)
                ImageLoader.getInstance().displayImage(c.imgAccronyme, (ImageView) rootView.findViewById(R.id.classe_accronyme), CustomApplication.imageLoaderOptions);
            ((TextView) rootView.findViewById(R.id.classe_name)).setText(c.name);
            L.main(c.background);
            ImageLoader.getInstance().displayImage(c.background, (ImageView) rootView.findViewById(R.id.classe_bg), CustomApplication.imageLoaderOptions);
        } else {
            rootView.findViewById(R.id.classe_accronyme).setVisibility(View.GONE);
            rootView.findViewById(R.id.classe_name).setVisibility(View.GONE);
        }
    }

    // The map view is told of each step of the fragment's life, as the map SDK asks; the view is
    // kept for the fragment's whole life, so it is destroyed with the fragment.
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

    /**
     * Refreshes the author header after returning from another screen: a changed classe redraws
     * the classe views, and otherwise a changed avatar reloads the avatar image.
     */
    @Override
    public void onResume() {
        super.onResume();
        isAlive = true;
        mapView.onResume();

        if (isAuthorWall) {
            if (profile.getClasse() != currentAuthorClasse) {
                currentAuthorClasse = profile.getClasse();
                updateAuthorClasse();
            } else if (ChangeAvatarActivity.avatarWasChanged) {
                L.main("avatar changé");
                // Reset here so the avatar is reloaded only once per change.
                ChangeAvatarActivity.avatarWasChanged = false;
                ((ImageView) rootView.findViewById(R.id.avatar)).setImageBitmap(null);
                CustomApplication.loadRoundedImage(getActivity(),
                        CustomApplication.buildAvatarUrl(getActivity(), authorId),
                        (ImageView) rootView.findViewById(R.id.avatar));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isAlive = false;
        mapView.onPause();
    }

    public void onClickPicture(Picture picture, ImageView img){
        this.launchViewPictureActivity(getActivity(), picture.getId(), img);
    }

    /**
     * Static, needing only an activity, so the map info window can also use it; the picture id
     * goes in the "id" extra.
     */
    public static void launchViewPictureActivity(Activity activity, int pid, ImageView img){
        final Intent i = new Intent(activity, ViewPictureActivity.class);
        i.putExtra("id", pid);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the tapped thumbnail is shared with the next screen through
            // its transition name.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, img, img.getTransitionName());
            activity.startActivity(i, options.toBundle());
        } else {
            activity.startActivity(i);
        }
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only the main wall has a logo to scale.
        if (! isAuthorWall) {
            // Freezes the container at the logo's first height, so the container does not shrink
            // as the logo gets narrower.
            if (!logoContainerHeightSet) {
                logoContainer.getLayoutParams().height = logo.getHeight();
                logoContainer.requestLayout();
                logoContainerHeightSet = true;
            }

            // Offset 0 gives 1 and full collapse gives 0.5. Example: a scroll range of 200 and an
            // offset of -100 give 0.75, so a 1080 px wide root makes the logo 810 px wide.
            float ratio = 1 - .5f * (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
            logo.getLayoutParams().width = (int) (rootView.getWidth() * ratio);
            // The layout request is posted to run later rather than made inside the offset
            // callback.
            logo.post(new Runnable() {
                @Override
                public void run() {
                    logo.requestLayout();
                }
            });
        }
    }


    ////////////////
    // MAP
    ////////////////

    private boolean markerIconsAreLoaded = false;
    /**
     * The map view must get onCreate with the saved state before getMapAsync; everything that
     * needs the map starts from its ready callback.
     */
    private void initMap(View view, Bundle savedInstanceState) {
        Log.i("Map", "initMap");

        mapContainer = (ViewGroup) view.findViewById(R.id.mapContainer);
        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                Log.i("Map", "map loaded");
                map = mapboxMap;
                // A minimum zoom of 3 matches the z - 3 index into the cluster levels in
                // updateMarkersOLD.
                map.setMinZoomPreference(3.0D);
                map.setMaxZoomPreference(20.0D);
                map.setOnCameraMoveListener(WallFragment.this);
                map.getMarkerViewManager().setOnMarkerViewClickListener(WallFragment.this);

                loadMarkerIcons();

                map.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter(){
                    @Nullable
                    @Override
                    public View getInfoWindow(@NonNull Marker marker) {
                        // Picture markers carry the picture id as their title (see updateMarkers),
                        // parsed back here to find the picture.
                        final int id = Integer.valueOf(marker.getTitle());
                        final Picture p = DataHolder.getPicture(id);
                        // A new info view is inflated for each marker asked about.
                        final ViewGroup mapInfo = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.map_info, null, false);
                        ((TextView) mapInfo.findViewById(R.id.title)).setText(p.getContent());
                        final ImageView img = (ImageView) mapInfo.findViewById(R.id.img);
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            img.setTransitionName("image_" + p.getId());
                        }
                        ImageLoader.getInstance().displayImage(CustomApplication.buildImageUrl(getActivity(), p.getId(), true), img, CustomApplication.imageLoaderOptions);
                        // Tapping the info image opens the picture, with the same shared
                        // transition as from the grid.
                        EventUtils.setClickByTouchListener(img, new EventUtils.ClickByTouchListener() {
                            @Override
                            public void onClick() {
                                launchViewPictureActivity(getActivity(), id, img);
                            }
                        });
                        return mapInfo;
                    }
                });
            }
        });
    }

    /**
     * Builds one map icon per classe on a worker thread, then carries on with the chain from that
     * same thread.
     */
    private void loadMarkerIcons() {
        Log.i("Map", "loadMarkerIcons");
        // Taken now: the user may leave the screen, and the fragment lose its activity, while the
        // icons load.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                markerIcons = new HashMap<>(DataHolder.classes.size());

                final BitmapFactory.Options options = new BitmapFactory.Options();

                for (int i = 0; i < DataHolder.classes.size(); i++) {
                    Classe classe = DataHolder.classes.get(i);
                    // The drawable is looked up by name, "marker_" plus the classe acronym in
                    // lower case; getIdentifier returns 0 when no such drawable exists.
                    int rid = activity.getResources().getIdentifier("marker_" + classe.accronyme.toLowerCase(), "drawable", activity.getPackageName());
                    markerIcons.put(classe.id, IconFactory.getInstance(activity).fromResource(rid));
                }
                // Set before continuing, so a later onCreateView skips straight to clustering if
                // that step is what is left.
                markerIconsAreLoaded = true;
                continueMapLoading();
                return null;
            }
        }.execute();
    }

    /**
     * Runs on the worker thread. The activity is checked again after clustering because the
     * fragment can lose it during that work, and the markers are then started from the UI thread.
     */
    private void continueMapLoading(){
        if (getActivity() != null) {
            precalculateClusters();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMarkers();
                    }
                });
            }
        }
    }


    private boolean clustersAreComputed = false;
    /**
     * Clusters are built from the map and the current private picture list, so a refresh does not
     * feed new pictures into them.
     */
    private void precalculateClusters(){
        clusterManager = new ClusterManager(this, map, pictures);
        clustersAreComputed = true;
    }

    /**
     * Markers on screen after the last updateMarkersOLD run, kept so the next run adds and removes
     * only the difference.
     */
    private ArrayList<Cluster> visibleClusters = new ArrayList<>();
    private ArrayList<Picture> visibleAlones = new ArrayList<>();
    private int lastZ = 0;
    /**
     * Adds one plain marker per picture with no clustering. It does nothing while the fragment is
     * paused, since isAlive is then false.
     */
    public void updateMarkers(){
        if (getActivity() != null && isAlive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The options are built on a plain thread, and only the finished list is
                    // handed to the map.
                    final ArrayList<MarkerOptions> markers = new ArrayList<>();
                    for (Picture p : pictures) {
                        LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
                        Icon icon = markerIcons.get(p.getClasse());
                        // unknown classes fall back to the first class's icon
                        if (icon == null)
                            icon = markerIcons.get(DataHolder.classes.get(0).id);
                        // The title holds the picture id, which the info window adapter parses
                        // back.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(latLng)
                                .title(String.valueOf(p.getId()))
                                .icon(icon)
                                .snippet(p.getContent());
                        markers.add(markerOptions);
                    }
                    // The map is only touched on the UI thread.
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            map.addMarkers(markers);
                        }
                    });
                }
            }).start();
        }

    }

    private int lastNumClusters = 0;
    private int lastNumAlones = 0;
    /**
     * Clustered variant: takes the clusters and lone pictures for the current whole zoom level and
     * swaps in only the markers that changed. Example: zoom 7.8 truncates to 7, which reads level
     * index 4.
     */
    public void updateMarkersOLD(){
        if (getActivity() != null) {
            if(isAlive) {
                int z = (int) map.getCameraPosition().zoom;
                // cluster levels are indexed from the minimum zoom (3)
                final ArrayList<Cluster> clusters = clusterManager.allClusters.get(z - 3);
                final ArrayList<Picture> aloneMarkers = clusterManager.allAloneMarkers.get(z - 3);

                // The markers are rebuilt only when a count changes; a new zoom level with the
                // same counts leaves the map as it is.
                if (lastNumClusters != clusters.size() || lastNumAlones != aloneMarkers.size()) {


                    lastNumClusters = clusters.size();
                    lastNumAlones = aloneMarkers.size();

                    final ArrayList<Cluster> oldVisibleClusters = new ArrayList<>();
                    oldVisibleClusters.addAll(visibleClusters);
                    final ArrayList<Picture> oldVisibleAlones = new ArrayList<>();
                    oldVisibleAlones.addAll(visibleAlones);

                    visibleClusters.clear();
                    visibleAlones.clear();

                    // Marker options are built once and cached on the cluster; the icon bitmap is
                    // chosen by how many items the cluster holds.
                    for (Cluster c : clusters) {
                        if (c.marker == null) {
                            LatLng latLng = new LatLng(c.centralPoint.lat, c.centralPoint.lng);
                            MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                                    .position(latLng)
                                    .icon(IconFactory.getInstance(getActivity()).fromBitmap(clusterManager.clusterIcons.get(c.items.size())))
                                    .title("cluster")
                                    .snippet(c.centralPoint.toString())
                                    .anchor(0.5f, 0.5f)
                            ;
                            c.marker = markerViewOptions;
                        }

                        // A cluster already on screen keeps its existing marker instead of a
                        // duplicate being added.
                        final Cluster existing = c.findIdenticalCluster(oldVisibleClusters);

                        if (existing == null) {
                            map.addMarker(c.marker);
                            visibleClusters.add(c);
                        } else {
                            // The old instance is kept, because its marker options own the marker
                            // that is on the map.
                            visibleClusters.add(existing);
                        }


                    }

                    for (Picture p : aloneMarkers) {
                        if (p.marker == null) {
                            LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
                            MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                                    .position(latLng)
                                    .title(p.getTitle())
                                    .icon(markerIcons.get(p.getClasse()))
                                    .snippet(p.getContent())
                                    .anchor(0.5f, 0.93f)
                            ;
                            p.marker = markerViewOptions;
                        }
                        visibleAlones.add(p);
                        // The contains check relies on Picture's equals.
                        if (!oldVisibleAlones.contains(p)){
                            map.addMarker(p.marker);
                        }
                    }


                    // Old clusters with no identical cluster in the new set lose their markers;
                    // the same goes for old lone pictures below.
                    for (Cluster c : oldVisibleClusters) {
                        if (!c.hasIdenticalCluster(visibleClusters)) {
                            map.removeMarker(c.marker.getMarker());
                        }
                    }
                    for (Picture p : oldVisibleAlones) {

                        if (!visibleAlones.contains(p)) {
                            map.removeMarker(p.marker.getMarker());
                        }
                    }

                }
            }
        }
    }

    /**
     * Camera moves do not redraw markers.
     */
    @Override
    public void onCameraMove() {
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
        // Only cluster markers are handled here; returning false leaves other markers to the map's
        // own click handling.
        if (marker.getTitle().equals("cluster")) {
            // cluster markers carry their central point as "lat,lng" in the snippet
            final String[] latlng = marker.getSnippet().split(",");
            clusterManager.zoomOnCluster(new MapUtils.LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1])));
            return true;
        }
        return false;
    }


    /**
     * Spaces grid cells by space pixels: no top inset on the first row, no left inset on the first
     * column, and no bottom inset on the last row.
     */
    public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public GridSpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            //We can supply forced insets for each item view here in the Rect
            int position = parent.getChildLayoutPosition(view);
            // Example with 3 columns and a space of 6: position 4 gets a top of 6 and a left of 6
            // (4 % 3 = 1), while position 0 gets neither.
            outRect.top=space;

            if (position < numCols){
                outRect.top = 0;
            }

            if((position % numCols)!=0){
                outRect.left = space;
            }

            // Compared against the number of child views the grid currently holds, not the
            // adapter's item count.
            if ((position + numCols) >= parent.getChildCount()) {
                outRect.bottom = 0;
            }


        }
    }
}
