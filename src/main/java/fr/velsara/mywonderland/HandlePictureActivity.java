/*
 * Lets the user place, move, rotate and scale illustrations over a photo, apply a colour filter,
 * then flatten everything into one bitmap that is either posted to the server with the user's
 * position or written as a JPEG to external storage. Work runs through three steps held in
 * currentStep, and the Valider and back buttons move between them. gotoStepSending renders
 * renderedBitmap, which both sendPicture and saveOnDisk need. Positions come from a bound
 * BetterGPSTracker service whose listener keeps lastUserLocation up to date. A background thread
 * waits for a recent fix before posting; a successful post reloads pictures through DataHolder,
 * and onDataLoaded returns to NavActivity.
 */
package fr.velsara.mywonderland;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.commons.utils.DeviceUtils;
import fr.velsara.commons.utils.NetworkUtils;
import fr.velsara.commons.utils.RunnableStoppable;
import fr.velsara.mywonderland.adapters.IllustrationsAdapter;
import fr.velsara.mywonderland.map.BetterGPSTracker;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Illustration;
import fr.velsara.mywonderland.params.CustomApplication;
import fr.velsara.mywonderland.utils.Loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activité gérant l'insertion des illustrations sur l'image prise,
 * les différents filtres et l'envoi au serveur, la sauvegarde sur le disque.
 *
 */
public class HandlePictureActivity extends BaseActivity implements HttpSimpleRequest.HttpSimpleRequestListener, DataHolder.DataLoadedListener {


    /**
     * Request code for the location settings screen; onActivityResult checks the providers again
     * when that screen returns.
     */
    private static final int REQUEST_GPS_SETTINGS = 0;
    /**
     * Key handed to NewHttpRequester for the upload; onRequestResult does not look at the key it
     * receives back.
     */
    private static final int CREATE_MEDIA_REQUEST = 1;

    /**
     * currentStep always holds one of these; onClickBack and onClickValider branch on it to pick
     * the next transition.
     */
    private static final int STEP_DECORATING = 1, STEP_FILTERING = 2, STEP_SENDING = 3;
    /**
     * Passed to the tracker service as the "gps_update_delay" extra in setupGPSTracker.
     */
    private static long GPS_UPDATE_DELAY = 50;

    // older than this (in milliseconds), the user location data is 'stale' and not valid
    private static final long LOCATION_MAX_AGE = 10 * 60 * 1000;
    /**
     * isLocationAccurate requires getAccuracy() to be strictly below this value; the warning toast
     * in sendPicture also quotes it.
     */
    private static final long LOCATION_MAX_ACCURACY = 50; // in meters
    /**
     * With the check in updateListener, a fix that is not accurate is refused while
     * numRefusedLocations is 0 to 10, which makes eleven refusals; the twelfth is accepted and
     * flagged as inaccurate.
     */
    private static final int MAX_NUM_REFUSED_LOCATIONS = 10;

    /**
     * Path of the photo file, read from the "path" intent extra and decoded once in onCreate.
     */
    private String picturePath;
    private ImageView picturePreview;
    /**
     * Selected illustration, or null. It changes only through setActiveIllustration and
     * releaseCurrentIllustration, and it is what both drag listeners move and what trash removes.
     */
    private ImageView currentIllustration;
    /**
     * Mirrors the illustration views added to illustrationsContainer. Hit-testing walks this list,
     * so every add or remove has to touch both the list and the container.
     */
    private ArrayList<ImageView> illustrations = new ArrayList<>();
    private RelativeLayout illustrationsContainer;
    /**
     * Result of the last checkGPSIsEnabled call.
     */
    private boolean gpsEnabled;

    // only set when passing to step 3
    private Bitmap renderedBitmap;

    /**
     * Read from the EditText on the UI thread before the waiter thread starts, so the thread never
     * touches the view.
     */
    private String imageTitle;
    // Written on the UI thread, read by the waiter thread of sendPicture.
    private volatile Location lastUserLocation;
    private int currentStep = STEP_DECORATING;
    /**
     * True when lastUserLocation was accepted even though it failed the accuracy test; the waiter
     * thread reads it to decide whether to warn the user.
     */
    private boolean lastUserLocationWasInaccurate = false;

    // localisation
    private BetterGPSTracker gpsTracker;
    /**
     * Becomes true in onServiceConnected. Until then gpsTracker is null, so the lifecycle methods
     * must check this flag before using the tracker.
     */
    private boolean gpsBound = false;
    /**
     * onResume sets it when the binder has not arrived yet, and onServiceConnected reads it to
     * decide whether to activate the tracker as soon as it connects.
     */
    private boolean gpsShouldBeActive = false; // to listen for location after resume
    /**
     * Kept so that onDestroy can stop the polling loop of a send that is still in progress.
     */
    private RunnableStoppable gpsWaiterThread = null;
    /**
     * Counts inaccurate fixes refused since the last reset. Accurate fixes do not reset it; only
     * going above MAX_NUM_REFUSED_LOCATIONS does.
     */
    private int numRefusedLocations = 0;

    /**
     * Listener de déplacement d'une illustration, basé sur les coordonnées brutes de l'écran.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {

        // Offset between the view's top-left corner and the finger, in raw screen coordinates,
        // captured on ACTION_DOWN so the view does not jump under the finger. Example: view x =
        // 100 and rawX = 130 give xDelta = -30; moving the finger to 180 puts the view at 150.
        private float xDelta, yDelta;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events with more than one pointer are ignored and reported as unhandled.
            boolean handled = false;
            if (event.getPointerCount() <= 1) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press selects the touched view first, so startDrag reads the position
                        // of that same view from currentIllustration.
                        setActiveIllustration((ImageView) v);
                        startDrag(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        setActiveIllustration((ImageView) v);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveDrag(x, y);
                        handled = true;
                        break;
                }
            }
            return handled;
        }

        // Records the offset from the selected view's position to the finger.
        private void startDrag(int x, int y) {
            xDelta = currentIllustration.getX() - x;
            yDelta = currentIllustration.getY() - y;
        }

        private void moveDrag(int x, int y) {
            // An animation with zero duration sets the position at once; the same idiom is used
            // wherever illustrations are placed.
            currentIllustration.animate().x(x + xDelta).y(y + yDelta).setDuration(0).start();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // set type avant le onCreate du parent !!
        setContentView(R.layout.activity_handle_picture);
        showBackBtn = true;
        showValiderBtn = true;

        super.onCreate(savedInstanceState);

        // Key "path" must be supplied by the launching intent.
        picturePath = getIntent().getStringExtra("path");

        L.main(picturePath);

        picturePreview = (ImageView)findViewById(R.id.picture_preview);
        illustrationsContainer = (RelativeLayout) findViewById(R.id.illustrations_container);
        final View scaleRotateOverlay = findViewById(R.id.scale_rotate_overlay);

        // Every touch on the picture area goes to this overlay, which hit-tests the illustrations
        // itself instead of relying on touch listeners on each view.
        scaleRotateOverlay.setOnTouchListener(scaleAndRotateTouchListener);

        // on définit la hauteur du container à la largeur de l'image dès qu'elle a été chargée
        picturePreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Makes the preview, the illustration container and the overlay square, with a
                // height equal to the preview width. This runs again on every layout pass.
                int h = picturePreview.getWidth();
                picturePreview.getLayoutParams().height = h;
                illustrationsContainer.getLayoutParams().height = h;
                scaleRotateOverlay.getLayoutParams().height = h;
            }
        });

        try {
            // Decodes the file through CameraPictureActivity's sampling and rotation helper. On
            // IOException the activity finishes, but finish() does not end onCreate, so the list
            // and GPS setup below still run.
            picturePreview.setImageBitmap(CameraPictureActivity.handleSamplingAndRotationBitmap(this, Uri.fromFile(new File(picturePath))));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Désolé, l'image n'a pas pu être ouverte.", Toast.LENGTH_SHORT).show();
            finish();
        }


        initListeIllustrations();

        checkGPSIsEnabled();

        // Binding is asynchronous, so onResume usually runs before onServiceConnected;
        // gpsShouldBeActive covers that gap.
        setupGPSTracker();

    }

    @Override
    public void onResume() {
        L.main("onResume");

        if (gpsBound) {
            // tout est déjà setup
            L.main("gpsBound");
            // The tracker was deactivated and its listener cleared in onPause, so both are
            // restored here and new updates are requested.
            gpsTracker.activate();
            gpsTracker.requestNewLocationUpdates();
            gpsTracker.setLocationUpdateListener(updateListener);
        } else {
            L.main("gps not bound...");
            // Defers activation until onServiceConnected.
            gpsShouldBeActive = true;
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (gpsBound) {
            // Mirrors onResume: no updates reach updateListener while the activity is paused.
            gpsTracker.deactivate();
            gpsTracker.setLocationUpdateListener(null);
        } else {
            // Cleared so a connection that arrives while paused does not activate the tracker.
            gpsShouldBeActive = false;
        }
        super.onPause();
    }

    /**
     * Pour bien nettoyer la destruction de l'activité.
     */
    @Override
    protected void onDestroy() {
        // bindService was called in onCreate, so the binding is released whether or not the
        // connection has arrived; the service, also started there, is stopped.
        unbindService(gpsTrackerConnection);
        stopService(new Intent(this, BetterGPSTracker.class));
        if (gpsWaiterThread != null) {
            // Ends the polling loop of sendPicture's waiter thread; a stopped waiter sends
            // nothing.
            gpsWaiterThread.stop();
        }
        super.onDestroy();
    }

    /**
     * Callback appelé au retour des paramètres de localisation.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_GPS_SETTINGS) {
            // Shows the alert again if both providers are still off.
            checkGPSIsEnabled();
        }
    }

    @Override
    public void onClickBack(View v) {

        // Back walks the steps in reverse: it leaves the activity from decorating, and otherwise
        // moves back one step.
        if (currentStep == STEP_DECORATING) {
            finish();
        } else if (currentStep == STEP_FILTERING) {
            backToStepDecorating();
        } else if (currentStep == STEP_SENDING) {
            backToStepFiltering();
        }

    }

    public void onClickValider(View v) {
        // No branch for STEP_SENDING is needed because gotoStepSending hides the Valider button.
        if (currentStep == STEP_DECORATING) {
            gotoStepFiltering();
        } else if (currentStep == STEP_FILTERING) {
            gotoStepSending();
        }
    }

    private void gotoStepFiltering() {

        // Deselecting removes the selection border and disables trash targeting for the filtering
        // step.
        setActiveIllustration(null);

        findViewById(R.id.form_filtering).setVisibility(View.VISIBLE);
        findViewById(R.id.bg_filters).setVisibility(View.VISIBLE);

        findViewById(R.id.liste_illustrations_container).setVisibility(View.GONE);
        findViewById(R.id.btn_trash).setVisibility(View.GONE);

        currentStep = STEP_FILTERING;
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_filtering));
    }

    private void gotoStepSending() {

        // Must run before drawing, otherwise the selection border background would be captured in
        // the rendered bitmap.
        setActiveIllustration(null);

        // Both views are drawn at the canvas origin, the preview with its colour filter and then
        // the container on top, so the bitmap is the preview's size with the illustrations layered
        // over it.
        renderedBitmap = Bitmap.createBitmap(picturePreview.getWidth(), picturePreview.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(renderedBitmap);
        picturePreview.draw(c);
        illustrationsContainer.draw(c);

        // The live views are hidden and the flattened bitmap is shown in their place, so further
        // touches cannot change what will be sent.
        picturePreview.setVisibility(View.GONE);
        illustrationsContainer.setVisibility(View.GONE);

        findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.bitmap_preview)).setImageBitmap(renderedBitmap);

        findViewById(R.id.form_filtering).setVisibility(View.GONE);
        findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
        findViewById(R.id.bg_filters).setVisibility(View.GONE);
        findViewById(R.id.header_btn_valider).setVisibility(View.GONE);

        currentStep = STEP_SENDING;
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_sending));

    }

    private void backToStepFiltering() {
        findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.bitmap_preview)).setImageBitmap(null);
        // Drops the rendered bitmap; the next gotoStepSending renders a fresh one that includes
        // any filter change.
        renderedBitmap = null;
        findViewById(R.id.form_filtering).setVisibility(View.VISIBLE);
        findViewById(R.id.bg_filters).setVisibility(View.VISIBLE);
        findViewById(R.id.form_sending).setVisibility(View.GONE);
        findViewById(R.id.header_btn_valider).setVisibility(View.VISIBLE);

        picturePreview.setVisibility(View.VISIBLE);
        illustrationsContainer.setVisibility(View.VISIBLE);

        currentStep = STEP_FILTERING;
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_filtering));

    }

    private void backToStepDecorating() {
        // The colour filter stays on the preview, so it is kept when the user comes back to
        // filtering.
        findViewById(R.id.form_filtering).setVisibility(View.GONE);
        findViewById(R.id.bg_filters).setVisibility(View.GONE);
        findViewById(R.id.liste_illustrations_container).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_trash).setVisibility(View.VISIBLE);
        currentStep = STEP_DECORATING;
        ((TextView)findViewById(R.id.header_title)).setText(getTitle());
    }

    private boolean checkGPSIsEnabled() {

        LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on; the flag
        // is false and the alert appears only when both are off.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
            gpsEnabled = false;
            buildAlertMessageNoGps();
        } else {
            gpsEnabled = true;
        }

        return gpsEnabled;

    }

    private void buildAlertMessageNoGps() {

        new AlertDialog.Builder(this)
                .setTitle("PAS DE GPS")
                .setMessage(R.string.gps_deactivated_alert_geoloc)
                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Launched for a result so that onActivityResult runs checkGPSIsEnabled
                        // again when the user returns.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTINGS);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Démarre la géoloc et la lie à l'acitivité.
     */
    private void setupGPSTracker() {

        L.main("setupGPSTracker");

        Intent gpsIntent = new Intent(this, BetterGPSTracker.class);
        // The same intent is used to bind and to start, so both calls carry the delay extra.
        gpsIntent.putExtra("gps_update_delay", GPS_UPDATE_DELAY);

        // The binder arrives later through gpsTrackerConnection. The service is also started, so
        // onDestroy stops it as well as unbinding.
        bindService(gpsIntent, gpsTrackerConnection, BIND_AUTO_CREATE);
        // Starting as well as binding is why onDestroy both unbinds and stops the service.
        startService(gpsIntent);

    }

    /**
     * Tracker le service GPS.
     * Appelé dans setupGPSTracker.
     * @see this.setupGPSTracker
     */
    private ServiceConnection gpsTrackerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            L.main("onServiceConnected");

            // We've bound to BetterGPSTracker, cast the IBinder and get the service instance
            BetterGPSTracker.GPSTrackerBinder binder = (BetterGPSTracker.GPSTrackerBinder) service;
            gpsTracker = binder.getService();
            gpsBound = true;

            // Filtering in the tracker is turned off; accuracy screening happens in updateListener
            // instead.
            gpsTracker.setFilterLocations(false);

            // Applies an activation requested by onResume before the binder arrived. Unlike
            // onResume, this path does not call requestNewLocationUpdates.
            if (gpsShouldBeActive) {
                gpsTracker.activate();
                gpsTracker.setLocationUpdateListener(updateListener);
            }

        }

        public void onServiceDisconnected(ComponentName name) {

            L.main("onServiceDisconnected");

            // nettoyage, plus jamais de listener depuis notre classe
            gpsTracker.removeLocationUpdateListener();
        }
    };

    /**
     * Listener appelé à chaque fois qu'une géolocalisation est émise sur le service de géoloc.
     * Met à jour la localisation si celle-ci est assez précise, ou après trop de localisations refusées.
     */
    private BetterGPSTracker.LocationUpdateListener updateListener = new BetterGPSTracker.LocationUpdateListener() {
        @Override
        public void onAttach(Context context) {

        }

        @Override
        public void onLocationUpdate(Location location) {
            L.main("onLocationUpdate " + location);

            // A fix is accepted when it is accurate or when the refusal budget is used up;
            // otherwise it is counted and dropped, and lastUserLocation keeps its previous value.
            boolean isAccurate = isLocationAccurate(location);

            if (!isAccurate && numRefusedLocations <= MAX_NUM_REFUSED_LOCATIONS) {
                L.gps("localisation pas assez précise");
                ++numRefusedLocations;
            } else {
                // lastUserLocation is volatile, so the waiter thread sees this write.
                lastUserLocation = location;

                // The flag describes lastUserLocation, so a refused fix leaves it as it is.
                lastUserLocationWasInaccurate = false;
                if (!isAccurate) {
                    lastUserLocationWasInaccurate = true;
                }

                // Resets the budget only after a forced acceptance, so the next run of refusals
                // starts from zero.
                if (numRefusedLocations > MAX_NUM_REFUSED_LOCATIONS) {
                    numRefusedLocations = 0;
                }
            }

        }
    };

    /******************* FILTERS *********************/

    public void onClickFilterOriginal(View v) {
        // Removes any colour filter on the preview.
        picturePreview.setColorFilter(null);
    }
    public void onClickFilterBW(View v) {
        float contrast = -0.2f;
        float r_level = 0.5f;
        float g_level = 0.5f;
        float b_level = 0.5f;

        // Each output channel is 0.5 R + 0.5 G + 0.5 B - 0.2 A, with alpha unchanged. For an
        // opaque grey of 100 this gives 150 - 51 = 99; pure white gives 331.5, which clamps to
        // 255.
        float[] matrix = new float[] {
                r_level,g_level,b_level,contrast,0,
                r_level,g_level,b_level,contrast,0,
                r_level,g_level,b_level,contrast,0,
                0,0,0,1,0,
                0,0,0,0,1
        };
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

        // The filter is set on the preview view only; it reaches the output because
        // gotoStepSending draws that view into renderedBitmap.
        picturePreview.setColorFilter(cf);
    }

    /***************** SENDING *****************/

    public void onClickPublish(View v) {
        sendPicture();
    }

    public void onClickSaveOnDisk(View v) {
        saveOnDisk();
    }

    /*************** ILLUSTRATIONS *****************/

    /**
     * Supprime une illustration qui a été sélectionnée préalablement.
     * @param v
     */
    public void onClickTrash(View v) {
        if (currentIllustration != null) {
            // The view is removed from both the list and the container so hit-testing and
            // rendering stay in step.
            illustrations.remove(currentIllustration);
            illustrationsContainer.removeView(currentIllustration);
            setActiveIllustration(null);
        }
    }

    private void sendPicture() {
        // The branch is empty because checkGPSIsEnabled has already shown its alert when it
        // returns false.
        if (!checkGPSIsEnabled()) {
            // l'alerte a déjà été affichée dans la fct appelée
        } else if (!NetworkUtils.networkIsAvailable(this)) {
            AlertDialog.Builder builder;
            // On Lollipop and later the dialog uses the Material alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Pas de connexion")
                    .setMessage(getString(R.string.no_internet))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK retries the whole send, including the GPS and network checks, so
                            // the dialog comes back while the device is still offline.
                            sendPicture();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {

            // Replaces the sending form with the loader; onRequestResult restores the form on
            // failure.
            findViewById(R.id.header).setVisibility(View.GONE);
            findViewById(R.id.form_sending).setVisibility(View.GONE);
            findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
            Loader.configureLoader(this, findViewById(R.id.loader));

            imageTitle = ((EditText) findViewById(R.id.imageTitle)).getText().toString();

            if (lastUserLocation != null && !isLocationRecent(lastUserLocation)) {
            }

            // Polls every 40 ms until lastUserLocation is set and is younger than
            // LOCATION_MAX_AGE, or until doRun turns false. A send made without a fresh fix
            // therefore waits here with the loader showing.
            gpsWaiterThread = new RunnableStoppable() {
                @Override
                public void run() {
                    boolean hasWaited = false;
                    while (doRun && (lastUserLocation == null || !isLocationRecent(lastUserLocation))) {
                        hasWaited = true;
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    L.main("hasWaited ? " + hasWaited);

                    // A stopped thread sends nothing.
                    if (doRun) {
                        if (lastUserLocationWasInaccurate) {
                            // Toasts must be shown on the UI thread, so the warning is posted
                            // there from this background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HandlePictureActivity.this,
                                            "L'application n'a pas pu vous localiser avec précision (> " + LOCATION_MAX_ACCURACY +
                                            " m). Pour de meilleurs résultats, veuillez activer la localisation \"haute précision\" (GPS) et vous assurer que vous vous trouvez dans un endroit où la couverture GPS est correcte.",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG quality 70, Base64 encoded on this background thread;
                        // renderedBitmap was set when the activity entered the sending step.
                        renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        byte[] byteArray = baos.toByteArray();
                        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                        L.main("ready ! " + lastUserLocation);

                        // Endpoint is the server_api_url string resource followed by "add_media".
                        String url = getString(R.string.server_api_url) + "add_media";

                        // The title fills both the title and the content fields, and the
                        // coordinates come from the fix the loop waited for. The response arrives
                        // in onRequestResult as a string.
                        new NewHttpRequester(CREATE_MEDIA_REQUEST, url, "POST", HandlePictureActivity.this)
                                .addParam("title", imageTitle)
                                .addParam("content", imageTitle)
                                .addParam("lat", String.valueOf(lastUserLocation.getLatitude()))
                                .addParam("lng", String.valueOf(lastUserLocation.getLongitude()))
                                .addParam("classe", String.valueOf(CustomApplication.currentUser.getClasse()))
                                .addParam("lieu", "NC")
                                .addParam("file", encoded)
                                .addParam("encoded", "yes")
                                .addParam("author", String.valueOf(CustomApplication.currentUser.getId()))
                                .addParam("access_token", CustomApplication.currentUserToken.getAccessToken())
                                .setResponseType(HttpSimpleRequest.TYPE_STRING).execute();
                    }
                }
            };
            new Thread(gpsWaiterThread).start();

        }
    }

    private void saveOnDisk() {
        // sauvegarde l'image sur le disque de l'appareil

        try {

            // Shows the loader, as sendPicture does; the catch below brings the form back on
            // failure.
            findViewById(R.id.header).setVisibility(View.GONE);
            findViewById(R.id.form_sending).setVisibility(View.GONE);
            findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
            Loader.configureLoader(this, findViewById(R.id.loader));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            Base64.encodeToString(byteArray, Base64.DEFAULT);

            // Writes to the external storage root. The name is "mywonder_" followed by the current
            // time in milliseconds, with no file extension.
            String path = Environment.getExternalStorageDirectory().toString();
            OutputStream os = null;

            Date d = new Date();

            try {
                File f = new File(path, "mywonder_" + d.getTime());
                os = new FileOutputStream(f);
                // Saved at JPEG quality 85.
                renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);

                os.flush();
                os.close();

                Toast.makeText(this,
                        "L'image a bien été enregistrée dans votre appareil mais ne sera pas publiée sur la Wondercarte.",
                        Toast.LENGTH_SHORT).show();

                // On success the task is cleared and NavActivity becomes its root.
                backToNavActivity();

            } catch (IOException e) {
                e.printStackTrace();

                Toast.makeText(this,
                        "Désolé, il y a eu une erreur lors de l'enregistrement de l'image.",
                        Toast.LENGTH_SHORT).show();

                // Restores the sending form so the user can retry or publish instead.
                findViewById(R.id.header).setVisibility(View.VISIBLE);
                findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
                findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
                findViewById(R.id.loader).setVisibility(View.GONE);

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Throwable t) {
            throw t;
        }

    }

    private void initListeIllustrations() {
        RecyclerView list = (RecyclerView) findViewById(R.id.liste_illustrations);
        list.setAdapter(new IllustrationsAdapter(this));
        // Illustration picker laid out as a grid of five columns.
        GridLayoutManager glm = new GridLayoutManager(this, 5);
        list.setLayoutManager(glm);
    }

    public void addIllustration(Illustration illustration) {

        // The new illustration is centred in the container. Example: a 1080 px container and a 140
        // dp size that converts to 420 px give x = (1080 - 420) / 2 = 330.
        final int containerWidth = illustrationsContainer.getWidth();
        final int containerHeight = illustrationsContainer.getHeight();

        int w = DeviceUtils.convertDpsToPixels(this, 140);
        int h = DeviceUtils.convertDpsToPixels(this, 140);

        int x = (containerWidth - w) / 2;
        int y = (containerHeight - h) / 2;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

        // Padding leaves room for the selected_border background to show around the image.
        int padding = DeviceUtils.convertDpsToPixels(this, 7);

        ImageView img = new ImageView(this);
        img.setLayoutParams(params);
        img.setPadding(padding, padding, padding, padding);

        // The image is loaded asynchronously by Universal Image Loader into the already sized
        // view.
        ImageLoader.getInstance().displayImage(illustration.path, img, CustomApplication.imageLoaderOptions);

        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);

        img.animate().x(x).y(y).setDuration(0).start();

        illustrationsContainer.addView(img);
        // The view is added to both the container and the list, then selected so it can be dragged
        // at once.
        illustrations.add(img);
        setActiveIllustration(img);

    }

    private void setActiveIllustration(ImageView img) {
        // The previous selection loses its border before the new one is set; passing null only
        // deselects.
        releaseCurrentIllustration();
        currentIllustration = img;
        if (img != null) {
            // Selection is shown only by this background drawable, and releaseCurrentIllustration
            // resets it to transparent.
            currentIllustration.setBackground(getResources().getDrawable(R.drawable.selected_border));
        }
    }

    private void releaseCurrentIllustration() {
        if (currentIllustration != null) {
            currentIllustration.setBackgroundColor(Color.TRANSPARENT);
            currentIllustration = null;
        }
    }

    private void startLongClickTimeout() {}

    /**
     * Listener principal pour le dragging/resizing etc...
     */
    private View.OnTouchListener scaleAndRotateTouchListener = new View.OnTouchListener() {

        // Drag offset, starting scale and rotation, and the finger-derived baselines taken when
        // the second finger lands.
        float xDelta, yDelta;
        float startScale, deltaScale;
        float startAngle, deltaAngle;
        // isDragging is set only when ACTION_DOWN hits an illustration; a second finger switches
        // to isRotating. ACTION_UP clears both.
        boolean isDragging = false, isRotating = false;
        long touchDownStarted = 0;
        private boolean timeoutRunning = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Coordinates are relative to the overlay and are compared directly with the
            // illustrations' getX and getY inside illustrationsContainer.
            int x = (int) event.getX();
            int y = (int) event.getY();

            // getAction() is not masked, so it carries the pointer index; ACTION_POINTER_2_DOWN is
            // what matches a second finger landing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    tryStartDrag(x, y);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // One finger drags; two or more fingers rotate and scale, using pointers 0 and
                    // 1.
                    if (event.getPointerCount() == 1) {
                        moveDrag(x, y);
                    } else {
                        updateRotationScale(event);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN: {
                    // A second finger ends any drag, and its start values become the baseline for
                    // updateRotationScale.
                    isDragging = false;
                    isRotating = true;
                    startRotationScale(event);
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // A tap that neither dragged nor rotated, and lifted over no illustration,
                    // clears the selection.
                    if (!isDragging && !isRotating && getPotentialActiveIllustration(x, y) == null) {
                        setActiveIllustration(null);
                    }
                    isDragging = false;
                    isRotating = false;
                    return false;
                // ACTION_POINTER_UP sera appelé si on lache une des deux pointing fingers
            }
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }

        // Selects the illustration under the finger and records the finger-to-corner offset, as
        // startDrag does in dragTouchListener.
        private void tryStartDrag(int x, int y) {
            ImageView potentialActiveIllustration = getPotentialActiveIllustration(x, y);
            if (potentialActiveIllustration != null) {
                setActiveIllustration(potentialActiveIllustration);
                isDragging = true;
                xDelta = currentIllustration.getX() - x;
                yDelta = currentIllustration.getY() - y;

            } else {
                isDragging = false;
            }
        }

        // The last match in list order wins. Views are appended to both the list and the
        // container, so this is the one drawn on top.
        private ImageView getPotentialActiveIllustration(int x, int y) {
            ImageView potentialActiveIllustration = null;
            for (ImageView img : illustrations) {
                if (isPointInside(x, y, img)) {
                    potentialActiveIllustration = img;
                }
            }
            return potentialActiveIllustration;
        }

        private void moveDrag(int x, int y) {
            // Does nothing unless ACTION_DOWN landed on an illustration.
            if (isDragging && currentIllustration != null) {
                currentIllustration.animate().x(x + xDelta).y(y + yDelta).setDuration(0).start();
            }
        }

        // Records the view's current scale and rotation, the initial finger angle in degrees, and
        // the finger distance as a fraction of the view's diagonal.
        private void startRotationScale(MotionEvent evt) {

            if (currentIllustration != null) {

                startScale = currentIllustration.getScaleX();
                startAngle = currentIllustration.getRotation();

                float x1 = evt.getX(0);
                float y1 = evt.getY(0);
                float x2 = evt.getX(1);
                float y2 = evt.getY(1);
                float dx = x2 - x1;
                float dy = y2 - y1;
                float dist = (float)Math.sqrt(dx*dx + dy*dy);
                float radians = (float)Math.atan2(dy, dx);
                deltaAngle = (float)(radians * 180 / Math.PI);

                float currentW = currentIllustration.getWidth();
                float currentH = currentIllustration.getHeight();
                float currentD = (float)Math.sqrt(currentW*currentW + currentH*currentH);
                deltaScale = dist / currentD;

            }

        }

        // Rotation adds the change in finger angle to the starting rotation. Scale adds the change
        // in the distance-to-diagonal ratio. Example: with a 300x400 view (diagonal 500) at scale
        // 1, fingers moving from 250 to 500 px apart give 1 + 1.0 - 0.5 = 1.5.
        private void updateRotationScale(MotionEvent evt) {

            if (currentIllustration != null) {

                float x1 = evt.getX(0);
                float y1 = evt.getY(0);
                float x2 = evt.getX(1);
                float y2 = evt.getY(1);
                float dx = x2 - x1;
                float dy = y2 - y1;
                float dist = (float)Math.sqrt(dx*dx + dy*dy);
                float radians = (float)Math.atan2(dy, dx);
                float angle = (float)(radians * 180 / Math.PI);

                currentIllustration.setRotation(startAngle + angle - deltaAngle);

                // getWidth and getHeight return the unscaled layout size, so the diagonal stays
                // the same throughout the gesture.
                float currentW = currentIllustration.getWidth();
                float currentH = currentIllustration.getHeight();
                float currentD = (float)Math.sqrt(currentW*currentW + currentH*currentH);
                float scale = dist / currentD;

                float newScale = startScale + scale - deltaScale;
                // The scale never drops below 0.1, so a pinch cannot shrink a view to nothing or
                // flip it.
                if (newScale <= 0.1) {
                    newScale = 0.1f;
                }
                currentIllustration.setScaleX(newScale);
                currentIllustration.setScaleY(newScale);

            }

        }

        // Removes children tagged "debug"; after a removal i steps back so the child that moved
        // into index i is checked too.
        private void removeDebugViews() {
            for(int i = 0; i < illustrationsContainer.getChildCount(); ++i) {
                if ("debug".equals(illustrationsContainer.getChildAt(i).getTag())) {
                    illustrationsContainer.removeViewAt(i);
                    --i;
                }
            }
        }

        // Undoes the view's rotation by turning the touch point by -angle about the view's centre,
        // then tests it against the scaled box around that same centre. Example: a 100x100 view at
        // (0,0) with scale 2 spans -50 to 150; edges are excluded.
        private boolean isPointInside(int x, int y, ImageView img) {

            float angle = (float) (img.getRotation() * Math.PI / 180);

            int imgW =  img.getWidth();
            int imgH =  img.getHeight();

            int scaledW = (int) (img.getWidth() * img.getScaleX());
            int scaledH = (int) (img.getHeight() * img.getScaleY());

            int imgX =  (int)img.getX();
            int imgY =  (int)img.getY();

            int scaledX = imgX - (scaledW - imgW)/2;
            int scaledY = imgY - (scaledH - imgH)/2;

            Point rotationPt = new Point(imgW/2 + imgX, imgH/2 + imgY);

            Point pt = new Point(x, y);

            rotatePoint(pt, rotationPt, -angle);

            return pt.x > scaledX && pt.x < scaledX + scaledW
                    && pt.y > scaledY && pt.y < scaledY + scaledH;
        }

        // Rotates pt in place about rotationPt by angle in radians, truncating to int. Example:
        // (10,0) rotated by pi/2 about (0,0) becomes (0,10).
        private void rotatePoint(Point pt, Point rotationPt, float angle) {

            double s = Math.sin(angle);
            double c = Math.cos(angle);

            int x = pt.x, y = pt.y;

            // translate point back to origin:
            x -= rotationPt.x;
            y -= rotationPt.y;

            // rotate point
            int xnew = (int)(x * c - y * s);
            int ynew = (int)(x * s + y * c);

            // translate point back:
            x = xnew + rotationPt.x;
            y = ynew + rotationPt.y;

            pt.x = x;
            pt.y = y;

        }

    };

    /**
     * Callback de la requête d'envoi de l'image.
     * @param requestKey
     * @param resultCode
     * @param stringResponse
     */
    @Override
    public void onRequestResult(int requestKey, int resultCode, String stringResponse) {
        // Any status other than 200 counts as a failure.
        L.main("onRequestResult " + stringResponse);
        if (resultCode != HttpURLConnection.HTTP_OK) {
            // Not published: the sending form comes back so the user can try again or save.
            Toast.makeText(this, "Désolé, il y a eu une erreur lors de la publication de l'image.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
            findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
            findViewById(R.id.loader).setVisibility(View.GONE);
            return;
        }
        // This activity is passed as the DataLoadedListener, so the flow ends in onDataLoaded.
        DataHolder.reloadPictures(this, this);
    }

    @Override
    public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {

    }

    @Override
    public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {

    }

    @Override
    public void onDataLoaded(boolean success) {

        // The toast and navigation happen whatever the success flag says, because the upload
        // itself has already succeeded.
        Toast.makeText(this, "Votre image a bien été publiée, merci !", Toast.LENGTH_SHORT).show();

        backToNavActivity();

    }

    /**
     * Revient à NavActivity dans une nouvelle pile après l'enregistrement ou la publication de l'image.
     */
    private void backToNavActivity() {

        Intent intent = new Intent(this, NavActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so back cannot
        // return to the editor.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    private boolean isLocationAccurate(Location location) {
        // Strict comparison: a fix reported at exactly 50 m is treated as inaccurate.
        return location.getAccuracy() < LOCATION_MAX_ACCURACY;
    }

    private boolean isLocationRecent(Location location) {

        // Age is the device wall clock minus the fix time, so a fix stamped in the future gives a
        // negative age and counts as recent.
        long age = System.currentTimeMillis() - location.getTime();

        if (age > LOCATION_MAX_AGE) {
            // Only used for the log line. Example: an age of 3,725,000 ms is logged as 1h 2m 5s.
            int secs = (int)(age / 1000) % 60 ;
            int mins = (int)((age / (1000*60)) % 60);
            int hours = (int)((age / (1000*60*60)) % 24);
            String strAge = hours + "h "+mins+"m "+secs+"s";
            L.main("localisation trop âgee (" + strAge + ")");
        }

        // plus vieux que 10 mins: pas bon
        return age < LOCATION_MAX_AGE;

    }

}
