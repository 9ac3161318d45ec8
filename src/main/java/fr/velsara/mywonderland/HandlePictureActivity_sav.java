/*
 * Lets the user decorate a photo, read from the file named by the "path" extra, with overlays that
 * can be moved, rotated and resized, then apply a color filter. It then renders the preview and
 * overlays into one bitmap, which it either publishes with the user's location through an HTTP
 * POST or writes as a JPEG to external storage. currentStep moves through decorating, filtering
 * and sending, driven by the header back and validate buttons. A GPS tracker service, both bound
 * and started, feeds fixes to updateListener, which screens them into lastUserLocation.
 * sendPicture starts a background thread that waits there for a recent fix before uploading; after
 * a 200 response the data is reloaded and onDataLoaded returns to NavActivity on a cleared task.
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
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
 * Serves as the listener for the upload response (onRequestResult) and for the data reload that
 * follows a successful upload (onDataLoaded).
 */
public class HandlePictureActivity_sav extends BaseActivity implements HttpSimpleRequest.HttpSimpleRequestListener, DataHolder.DataLoadedListener {
    /**
     * The selected overlay frame, or null when none is selected; dragging, rotating, scaling and
     * trash all act on it, and setActiveIllustration is what sets it.
     */
    private View currentIllustration;
    private ImageView picturePreview;
    private RelativeLayout illustrationsContainer;
    /**
     * Every overlay frame still on screen, in the order added; onClickTrash removes from this list
     * and from illustrationsContainer together so hit tests match what is drawn.
     */
    private ArrayList<View> illustrations = new ArrayList<>();

    /**
     * Always one of the three STEP_ constants; onClickBack and onClickValider choose their
     * transition from it.
     */
    private int currentStep = STEP_DECORATING;
    private static final int CREATE_MEDIA_REQUEST = 1;
    /**
     * Snapshot made by gotoStepSending and dropped by backToStepFiltering; sendPicture's thread
     * and saveOnDisk read it, and both are reached only from the sending form.
     */
    private Bitmap renderedBitmap;
    private String picturePath;
    private String imageTitle;
    private static final int STEP_DECORATING = 1;
    private static final int STEP_FILTERING = 2;
    private static final int STEP_SENDING = 3;
    /**
     * True when lastUserLocation was accepted only because too many fixes had been refused; the
     * waiter thread then warns the user.
     */
    private boolean lastUserLocationWasInaccurate = false;

    /**
     * gpsBound becomes true once onServiceConnected runs; until then gpsShouldBeActive records
     * whether the activity is resumed, so the tracker can be activated late.
     */
    private boolean gpsBound = false;
    private boolean gpsShouldBeActive = false;

    private static long GPS_UPDATE_DELAY = 50;
    /**
     * Compared with Location.getAccuracy(), a radius in meters, so a fix is accurate only if that
     * radius is below 50 m.
     */
    private static final long LOCATION_MAX_ACCURACY = 50;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long LOCATION_MAX_AGE = 10 * 60 * 1000;

    // Written on the UI thread, read by the waiter thread of sendPicture.
    private volatile Location lastUserLocation;
    /**
     * Null until onServiceConnected hands over the service instance.
     */
    private BetterGPSTracker gpsTracker;

    private boolean gpsEnabled;
    /**
     * Request code for the location settings screen; onActivityResult checks the providers again
     * when that screen returns.
     */
    private static final int REQUEST_GPS_SETTINGS = 0;
    /**
     * The waiter from the latest sendPicture call; onDestroy stops it so that a pending wait ends
     * without uploading.
     */
    private RunnableStoppable gpsWaiterThread = null;

    /**
     * Counts refused fixes; it is reset only when an inaccurate fix gets accepted, not when an
     * accurate one arrives.
     */
    private int numRefusedLocations = 0;
    private static final int MAX_NUM_REFUSED_LOCATIONS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and the two header flags are set before super.onCreate, so they are already
        // in place when the base class's onCreate runs.
        setContentView(R.layout.activity_handle_picture);

        showBackBtn = true;
        showValiderBtn = true;
        super.onCreate(savedInstanceState);

        // The photo's file path comes from the "path" extra of the starting intent.
        picturePath = getIntent().getStringExtra("path");
        L.main(picturePath);

        picturePreview = (ImageView)findViewById(R.id.picture_preview);
        illustrationsContainer = (RelativeLayout)findViewById(R.id.illustrations_container);

        final View scaleRotateOverlay = findViewById(R.id.scale_rotate_overlay);
        scaleRotateOverlay.setOnTouchListener(scaleAndRotateTouchListener);

        // Runs on every layout pass, so the preview, overlay container and touch overlay follow
        // the preview's current width.
        picturePreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = picturePreview.getWidth();

                // keep the preview and its overlays square
                picturePreview.getLayoutParams().height = h;
                illustrationsContainer.getLayoutParams().height = h;
                scaleRotateOverlay.getLayoutParams().height = h;
            }
        });

        try {
            L.main(picturePath);
            // If the image cannot be read, finish() does not end onCreate: the list, GPS check and
            // tracker binding below still run, and onDestroy releases the binding.
            picturePreview.setImageBitmap(CameraPictureActivity.handleSamplingAndRotationBitmap(this, Uri.fromFile(new File(picturePath))));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Désolé, l'image n'a pas pu être ouverte.", Toast.LENGTH_SHORT).show();
            finish();
        }

        initListeIllustrations();
        // Checking the providers first shows the "no GPS" dialog at once, while the tracker
        // service is still being bound.
        checkGPSIsEnabled();
        setupGPSTracker();
    }

    @Override
    public void onResume() {
        L.main("onResume");
        if (gpsBound) {
            L.main("gpsBound");
            gpsTracker.activate();
            gpsTracker.requestNewLocationUpdates();
            gpsTracker.setLocationUpdateListener(updateListener);

        } else {
            L.main("gps not bound...");
            gpsShouldBeActive = true;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (gpsBound) {
            gpsTracker.deactivate();
            gpsTracker.setLocationUpdateListener(null);
        } else {
            gpsShouldBeActive = false;
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // bindService was called in onCreate, so the binding is released whether or not the
        // connection has arrived; the service, also started there, is stopped.
        unbindService(gpsTrackerConnection);
        stopService(new Intent(this, BetterGPSTracker.class));
        if (gpsWaiterThread != null) {
            gpsWaiterThread.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GPS_SETTINGS) {
            checkGPSIsEnabled();
        }
    }

    @Override
    public void onClickBack(View view) {
        if (currentStep == STEP_DECORATING) {
            finish();
        } else if (currentStep == STEP_FILTERING) {
            backToStepDecorating();
        } else if (currentStep == STEP_SENDING) {
            backToStepFiltering();
        }
    }
    /**
     * Goes one step forward; in the sending step the validate button is hidden, so no branch
     * applies.
     */
    public void onClickValider(View view) {
        if (currentStep == STEP_DECORATING) {
            gotoStepFiltering();
        } else if (currentStep == STEP_FILTERING) {
            gotoStepSending();
        }
    }
    private void gotoStepFiltering() {
        // Deselecting removes the selection border; the illustration list and trash button are
        // hidden because overlays are not edited in this step.
        setActiveIllustration(null);
        findViewById(R.id.form_filtering).setVisibility(View.VISIBLE);
        findViewById(R.id.liste_illustrations_container).setVisibility(View.GONE);
        findViewById(R.id.btn_trash).setVisibility(View.GONE);

        currentStep = STEP_FILTERING;
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_filtering));
    }

    private void gotoStepSending() {
        // Deselecting first keeps the selected_border background out of the rendered snapshot.
        setActiveIllustration(null);

        // Both views are drawn onto one canvas at its origin, the overlays after the photo so they
        // end up on top; the preview's color filter is applied when it draws, so the chosen filter
        // is baked in.
        renderedBitmap = Bitmap.createBitmap(picturePreview.getWidth(), picturePreview.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(renderedBitmap);
        picturePreview.draw(c);
        illustrationsContainer.draw(c);

        // The live views are hidden and replaced by an ImageView showing the snapshot.
        picturePreview.setVisibility(View.GONE);
        illustrationsContainer.setVisibility(View.GONE);

        findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.bitmap_preview)).setImageBitmap(renderedBitmap);
        findViewById(R.id.form_filtering).setVisibility(View.GONE);

        findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
        findViewById(R.id.header_btn_valider).setVisibility(View.GONE);
        currentStep = STEP_SENDING;

        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_sending));
    }

    /**
     * Dropping the snapshot means the next gotoStepSending renders again, picking up a changed
     * filter.
     */
    private void backToStepFiltering() {
        findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.bitmap_preview)).setImageBitmap(null);
        renderedBitmap = null;

        findViewById(R.id.form_filtering).setVisibility(View.VISIBLE);
        findViewById(R.id.form_sending).setVisibility(View.GONE);
        findViewById(R.id.header_btn_valider).setVisibility(View.VISIBLE);
        currentStep = STEP_FILTERING;
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.title_step_filtering));
    }
    /**
     * Restores the views gotoStepFiltering and gotoStepSending hid, and resets the header to the
     * activity title.
     */
    private void backToStepDecorating() {
        findViewById(R.id.form_filtering).setVisibility(View.GONE);
        picturePreview.setVisibility(View.VISIBLE);
        illustrationsContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.liste_illustrations_container).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_trash).setVisibility(View.VISIBLE);
        currentStep = STEP_DECORATING;

        ((TextView)findViewById(R.id.header_title)).setText(getTitle());
    }


    /**
     * Either the GPS or the network provider is enough; with both off, gpsEnabled is cleared, the
     * dialog is shown and false is returned, which stops sendPicture.
     */
    private boolean checkGPSIsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            gpsEnabled = true;
            return true;
        }
        gpsEnabled = false;
        buildAlertMessageNoGps();
        return false;
    }
    /**
     * "Yes" opens the system location settings with REQUEST_GPS_SETTINGS, so returning from them
     * triggers a new check in onActivityResult; "No" only closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        new AlertDialog.Builder(this)
                .setTitle("PAS DE GPS")
                .setMessage(R.string.gps_deactivated_alert_geoloc)
                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTINGS);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void setupGPSTracker() {
        L.main("setupGPSTracker");

        Intent gpsIntent = new Intent(this, BetterGPSTracker.class);
        // The update delay is handed to the service as the "gps_update_delay" extra.
        gpsIntent.putExtra("gps_update_delay", GPS_UPDATE_DELAY);

        // The service is both bound, to get its binder, and started. A started service keeps
        // running after unbindService until it is stopped, which onDestroy does.
        bindService(gpsIntent, gpsTrackerConnection, Context.BIND_AUTO_CREATE);
        startService(gpsIntent);

    }
    private ServiceConnection gpsTrackerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            L.main("onServiceConnected");
            // The cast relies on the service returning its own GPSTrackerBinder; the service
            // instance is then used directly.
            BetterGPSTracker.GPSTrackerBinder binder = (BetterGPSTracker.GPSTrackerBinder) service;
            gpsTracker = binder.getService();
            gpsBound = true;
            gpsTracker.setFilterLocations(false);
            // Applies a resume that happened before the connection arrived; if onPause has since
            // run, the flag is false and the tracker stays idle.
            if (gpsShouldBeActive == true) {
                gpsTracker.activate();
                gpsTracker.setLocationUpdateListener(updateListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.main("onServiceDisconnected");
            // Detaches the listener; gpsBound and gpsTracker keep their values.
            gpsTracker.removeLocationUpdateListener();
        }
    };
    private BetterGPSTracker.LocationUpdateListener updateListener = new BetterGPSTracker.LocationUpdateListener() {
        @Override
        public void onAttach(Context context) {}
        @Override
        public void onLocationUpdate(Location location) {
            L.main("onLocationUpdate " + location);
            // Example with MAX_NUM_REFUSED_LOCATIONS at 10: if every fix is inaccurate, the first
            // 11 are refused, bringing the count to 11; the 12th is accepted, marked inaccurate,
            // and the count restarts at 0.
            boolean isAccurate = isLocationAccurate(location);
            // after too many refused locations, accept an inaccurate one
            if (isAccurate || numRefusedLocations > MAX_NUM_REFUSED_LOCATIONS) {
                lastUserLocation = location;
                // the flag describes lastUserLocation, so a refused fix leaves it as it is
                lastUserLocationWasInaccurate = false;
                if (!isAccurate) {
                    lastUserLocationWasInaccurate = true;
                }
                // Resetting here makes a later run of bad fixes wait through another 11 refusals
                // before one is accepted.
                if (numRefusedLocations > MAX_NUM_REFUSED_LOCATIONS) {
                    numRefusedLocations = 0;
                }

            } else {
                L.gps("localisation pas assez précise");

                numRefusedLocations++;
            }
        }
    };
    

    /**
     * Strictly below the limit: 49.9 m passes, 50 m fails. Android returns 0.0 for a fix with no
     * accuracy, which counts as accurate here.
     */
    private boolean isLocationAccurate(Location location) {
        return location.getAccuracy() < LOCATION_MAX_ACCURACY;
    }
    private boolean isLocationRecent(Location location) {
        // Age is measured from the fix's UTC time to the device clock in milliseconds.
        long locationAge = System.currentTimeMillis() - location.getTime();
        if (locationAge > LOCATION_MAX_AGE) {
            // Breaks the age down only for the log; example: 3725000 ms gives 5 s, 2 m and 1 h,
            // printed "1h 2m 5s". Hours wrap at 24, so whole days are not shown.
            int seconds = (int) (locationAge / 1000) % 60 ;
            int minutes = (int) ((locationAge / (1000*60)) % 60);
            int hours   = (int) ((locationAge / (1000*60*60)) % 24);

            String strAge = hours + "h " + minutes + "m " + seconds + "s";
            L.main("localisation trop âgee (" + strAge + ")");
        }
        // Strictly below ten minutes; a fix exactly 600000 ms old is neither logged nor recent.
        return locationAge < LOCATION_MAX_AGE;
    }

    public void onClickFilterOriginal(View view) {
        // Removing the filter shows the photo's own colors again.
        picturePreview.setColorFilter(null);
    }
    public void onClickFilterBW(View view) {
        float r_level = 0.5f;
        float g_level = 0.5f;
        float b_level = 0.5f;
        float contrast = -0.2f;
        // ColorMatrixColorFilter reads the first 20 values as a 4x5 matrix, so the fifth row plays
        // no part. Each of R, G and B becomes 0.5R + 0.5G + 0.5B - 0.2A, clamped to 0..255: an
        // opaque pixel (100, 50, 0) gives 75 - 51 = 24 on every channel, and white gives 331,
        // clamped to 255. Alpha is unchanged.
        float[] matrixGrayScale = new float[]{
                r_level, g_level,  b_level, contrast, 0,
                r_level, g_level,  b_level, contrast, 0,
                r_level, g_level,  b_level, contrast, 0,
                0f,      0f,       0f,      1f,      0,
                0f,      0f,       0f,      0f,      1f};

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrixGrayScale);
        picturePreview.setColorFilter(cf);
    }

    public void onClickPublish(View view) {
        sendPicture();
    }
    public void onClickSaveOnDisk(View view) {
        saveOnDisk();
    }

    public void onClickTrash(View view) {
        // Does nothing when no overlay is selected.
        if (currentIllustration != null) {
            illustrations.remove(currentIllustration);
            illustrationsContainer.removeView(currentIllustration);
            setActiveIllustration(null);
        }
    }

    private void sendPicture() {
        // With both providers off, checkGPSIsEnabled has already shown its dialog and nothing is
        // sent.
        if (checkGPSIsEnabled()) {
            if (!NetworkUtils.networkIsAvailable(this)) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle("Pas de connexion")
                        .setMessage(getString(R.string.no_internet))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendPicture();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // The form is swapped for the loader until onRequestResult or onDataLoaded runs.
                findViewById(R.id.header).setVisibility(View.GONE);
                findViewById(R.id.form_sending).setVisibility(View.GONE);
                findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
                findViewById(R.id.loader).setVisibility(View.VISIBLE);
                Loader.configureLoader(this, findViewById(R.id.loader));

                // The title is read here on the UI thread, before the waiter thread starts,
                // because that thread does not touch views.
                imageTitle = ((EditText) findViewById(R.id.imageTitle)).getText().toString();

                if (lastUserLocation != null && !isLocationRecent(lastUserLocation)) {
                }

                // start waiting for a new location
                gpsWaiterThread = new RunnableStoppable() {
                    @Override
                    public void run() {
                        boolean hasWaited = false;
                        // Polls every 40 ms until a fix younger than ten minutes exists, or doRun
                        // becomes false; lastUserLocation is volatile, so the updateListener's
                        // writes are seen here.
                        while (doRun && (lastUserLocation == null || !isLocationRecent(lastUserLocation))) {
                            hasWaited = true;
                            try {
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        L.main("hasWaited ? " + hasWaited);

                        // A stopped waiter ends here without uploading.
                        if (doRun) {
                            if (lastUserLocationWasInaccurate) {
                                // The toast is posted to the UI thread, since this code runs on
                                // the waiter thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HandlePictureActivity_sav.this, "L'application n'a pas pu vous localiser avec précision (> " + LOCATION_MAX_ACCURACY +  " m). Pour de meilleurs résultats, veuillez activer la localisation \"haute précision\" (GPS) et vous assurer que vous vous trouvez dans un endroit où la couverture GPS est correcte.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }


                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The snapshot is sent as JPEG at quality 70, Base64-encoded with the
                            // DEFAULT flags, which wrap lines.
                            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                            byte[] byteArray = baos.toByteArray();
                            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                            L.main("ready ! " + lastUserLocation);
                            String url = getString(R.string.server_api_url) + "add_media";
                            // CREATE_MEDIA_REQUEST is the request key handed back to the result
                            // callbacks; the title fills both "title" and "content", and a string
                            // response type routes the reply to onRequestResult.
                            new NewHttpRequester(CREATE_MEDIA_REQUEST, url, "POST", HandlePictureActivity_sav.this)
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
                                    .setResponseType(HttpSimpleRequest.TYPE_STRING)
                                    .execute();
                        }

                    }
                };
                // Each call starts a new thread and replaces the reference that onDestroy stops.
                new Thread(gpsWaiterThread).start();
            }
        }
    }

    /**
     * Writes the snapshot to the external storage root and returns to NavActivity; if writing
     * fails, the sending form comes back in place of the loader.
     */
    private void saveOnDisk() {

        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.form_sending).setVisibility(View.GONE);
        findViewById(R.id.bitmap_preview_container).setVisibility(View.GONE);
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        Loader.configureLoader(this, findViewById(R.id.loader));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        String path = Environment.getExternalStorageDirectory().toString();
        OutputStream out = null;
        Date d = new Date();

        try {
            // The name holds the current time in milliseconds, so successive saves get distinct
            // files.
            File f = new File(path, "mywonder_" + d.getTime());
            out = new FileOutputStream(f);
            renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

            out.flush();
            out.close();

            Toast.makeText(this, "L'image a bien été enregistrée dans votre appareil mais ne sera pas publiée sur la Wondercarte.", Toast.LENGTH_SHORT).show();
            backToNavActivity();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Désolé, il y a eu une erreur lors de l'enregistrement de l'image.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
            findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
            findViewById(R.id.loader).setVisibility(View.GONE);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     ILLUSTRATIONS
     */
    private void initListeIllustrations() {
        RecyclerView list = (RecyclerView) findViewById(R.id.liste_illustrations);

        list.setAdapter(new IllustrationsAdapter(this));

        // The illustration picker is a grid of five columns.
        GridLayoutManager glm = new GridLayoutManager(this, 5);
        list.setLayoutManager(glm);
    }

    /**
     * Adds a new overlay centred in the container and selects it; example: with a 1080 px
     * container and 125 dp at 375 px, x = (1080 - 375) / 2 = 352.
     */
    public void addIllustration(Illustration illustration) {
        int containerWidth = illustrationsContainer.getWidth();
        int containerHeight = illustrationsContainer.getHeight();

        int w = DeviceUtils.convertDpsToPixels(this, 125);
        int h = DeviceUtils.convertDpsToPixels(this, 125);

        int x = (containerWidth - w) / 2;
        int y = (containerHeight - h) / 2;

        // The 7 dp padding around the image is where the selected_border background shows.
        int padding = DeviceUtils.convertDpsToPixels(this, 7);

        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        container.setPadding(padding, padding, padding, padding);

        ImageView img = new ImageView(this);
        img.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        ImageLoader.getInstance().displayImage(illustration.path, img, CustomApplication.imageLoaderOptions);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);

        // A zero-length animation places the frame at once and sets its translation, which
        // getX/getY report when dragging and hit testing.
        container.animate().x(x).y(y).setDuration(0).start();
        container.addView(img);
        illustrationsContainer.addView(container);

        illustrations.add(container);

        setActiveIllustration(container);

    }

    /**
     * Passing null only deselects; the previous selection always loses its border first.
     */
    private void setActiveIllustration(View img) {
        releaseCurrentIllustration();
        currentIllustration = img;
        if (currentIllustration != null)
            currentIllustration.setBackground(getResources().getDrawable(R.drawable.selected_border));
    }
    private void releaseCurrentIllustration() {
        if (currentIllustration != null) {
            currentIllustration.setBackgroundColor(Color.TRANSPARENT);
            currentIllustration = null;
        }
    }
    private void startLongClickTimeout() {

    }


    /**
     * Drags the touched view by its raw screen coordinates, one pointer only; a multi-touch event
     * is passed on by returning false.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        private float xDelta;
        private float yDelta;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean returnValue = false;
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            if (event.getPointerCount() > 1) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setActiveIllustration(view);
                    startDrag(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    setActiveIllustration(view);
                    returnValue = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    returnValue = true;
                    moveDrag(x, y);
                    break;
            }

            return returnValue;
        }

        // Stores the offset between view and finger, so the view keeps that offset instead of
        // jumping; example: view at x 200 and finger at 260 give -60, and a finger at 300 puts the
        // view at 240.
        private void startDrag(int x, int y) {
            xDelta = currentIllustration.getX() - x;
            yDelta = currentIllustration.getY() - y;
        }
        private void moveDrag(int x, int y) {
            currentIllustration.animate().x(x + xDelta).y(y + yDelta).setDuration(0).start();
        }
    };

    /**
     * Attached to the overlay above the preview: one finger drags the overlay under it, two
     * fingers rotate and resize the selected one. Coordinates from getX/getY are local to this
     * overlay and are compared with positions in illustrationsContainer, which onCreate keeps at
     * the same height.
     */
    private View.OnTouchListener scaleAndRotateTouchListener = new View.OnTouchListener() {

        float xDelta;
        float yDelta;
        float startScale;
        float startAngle;
        float deltaAngle;
        float deltaScale;

        boolean isDragging = false;
        boolean isRotating = false;

        long touchDownStarted = 0;

        private boolean timeoutRunning = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true keeps the rest of the gesture coming to this listener.
            boolean returnValue = true;
            int x = (int) event.getX();
            int y = (int) event.getY();

            // getAction() is not masked, so a second finger arrives as ACTION_POINTER_2_DOWN
            // (0x105), while ACTION_POINTER_DOWN (5) matches only pointer index 0; both cases
            // start rotation and scaling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tryStartDrag(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // After a two-finger gesture isDragging stays false, so lifting one finger
                    // does not turn the motion into a drag.
                    if (event.getPointerCount() == 1) {
                        moveDrag(x, y);
                    } else {
                        updateRotationScale(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A plain tap on empty space deselects; the end of a drag or rotation keeps
                    // the selection.
                    if (!isDragging && !isRotating && getPotentialActiveIllustration(x, y) == null) {
                        setActiveIllustration(null);
                    }
                    isDragging = false;
                    isRotating = false;
                    returnValue = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    isDragging = false;
                    isRotating = true;
                    startRotationScale(event);
                    break;
            }

            return returnValue;
        }

        private void tryStartDrag(int x, int y) {
            // A touch on an overlay selects it and starts a drag with the same offset rule as
            // dragTouchListener; a touch elsewhere starts none.
            View potentialActiveIllustration = getPotentialActiveIllustration(x, y);
            if (potentialActiveIllustration != null) {
                setActiveIllustration(potentialActiveIllustration);
                isDragging = true;
                xDelta = currentIllustration.getX() - x;
                yDelta = currentIllustration.getY() - y;
            } else {
                isDragging = false;
            }
        }

        // Keeps the last match, so among overlapping overlays the one added latest, drawn on top,
        // is chosen.
        private View getPotentialActiveIllustration(int x, int y) {
            View potentialActiveIllustration = null;
            for (View ill : illustrations) {
                if (isPointInside(x, y, ill)) {
                    potentialActiveIllustration = ill;
                }
            }

            return potentialActiveIllustration;
        }
        private void moveDrag(int x, int y) {
            if (isDragging && currentIllustration != null) {
                currentIllustration.animate().x(x + xDelta).y(y + yDelta).setDuration(0).start();
            }
        }


        // Records the starting image scale and rotation, the starting finger angle, and the finger
        // distance as a fraction of the frame's diagonal; updateRotationScale applies the changes
        // of these against them.
        private void startRotationScale(MotionEvent event) {
            if (currentIllustration != null) {
                // The size is set on the image inside the frame, so the frame's scale stays 1: the
                // start scale is the image's width over its default 125 dp.
                startScale = ((FrameLayout) currentIllustration).getChildAt(0).getLayoutParams().width / (float) DeviceUtils.convertDpsToPixels(HandlePictureActivity_sav.this, 125);
                startAngle = currentIllustration.getRotation();

                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                float dx = x2 - x1;
                float dy = y2 - y1;

                // atan2 gives the angle of the line from finger 0 to finger 1, in radians, then
                // turned into degrees.
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float rad = (float) Math.atan2(dy, dx);
                deltaAngle = (float) (180 * rad / Math.PI);

                float currentW = currentIllustration.getWidth();
                float currentH = currentIllustration.getHeight();

                float currentD = (float) Math.sqrt(currentW * currentW + currentH * currentH);
                deltaScale = dist / currentD;
            }
        }

        private void updateRotationScale(MotionEvent event) {
            // Rotation is startAngle plus the change in finger angle: starting at 10 degrees, with
            // fingers moving from 30 to 75 degrees, the overlay turns to 55.
            if (currentIllustration != null) {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                float dx = x2 - x1;
                float dy = y2 - y1;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float rad = (float) Math.atan2(dy, dx);
                float angle = (float) (180 * rad / Math.PI);

                currentIllustration.setRotation(startAngle + angle - deltaAngle);

                // The diagonal is measured from the frame's current size each time, and that size
                // follows the image as it is resized.
                float currentW = currentIllustration.getWidth();
                float currentH = currentIllustration.getHeight();
                float currentD = (float) Math.sqrt(currentW * currentW + currentH * currentH);
                float scale = dist / currentD;
                // Scale changes additively: with a 589.7 px diagonal, fingers moving from 295 to
                // 590 px apart give 0.5 and 1.0, so a start scale of 1 becomes 1.5, about if the
                // frame size has not changed yet.
                float newScale = startScale + scale - deltaScale;
                // The floor of 0.1 keeps the image from collapsing to zero or negative size; with
                // 125 dp at 375 px it is never under 37 px.
                if (newScale <= .1) {
                    newScale = .1f;
                }

                int width = DeviceUtils.convertDpsToPixels(HandlePictureActivity_sav.this, 125);
                int height = DeviceUtils.convertDpsToPixels(HandlePictureActivity_sav.this, 125);

                FrameLayout currentIllustrationFrame = (FrameLayout) currentIllustration;
                View currentIllustrationImage = currentIllustrationFrame.getChildAt(0);
                // The image itself is resized, not the frame's scale, and requestLayout makes the
                // frame wrap the new size.
                currentIllustrationImage.getLayoutParams().width = (int) (width * newScale);
                currentIllustrationImage.getLayoutParams().height = (int) (height * newScale);
                currentIllustrationImage.requestLayout();

            }
        }



        private void removeDebugViews() {
            for (int i = 0; i < illustrationsContainer.getChildCount(); i++) {
                if ("debug".equals(illustrationsContainer.getChildAt(i).getTag())) {
                    // Removing a child shifts the later ones down by one, so the same index is
                    // checked again.
                    illustrationsContainer.removeViewAt(i);
                    i -= 1;
                }
            }
        }

        // RECTANGLE / POINT COLLISION DETECTION
        private boolean isPointInside(int x, int y, View img) {
            float angle = (float) ((img.getRotation() * Math.PI) / 180);

            int imgW = img.getWidth();
            int imgH = img.getHeight();
            int scaledW = (int) (img.getWidth() * img.getScaleX());
            int scaledH = (int) (img.getHeight() * img.getScaleY());
            int imgX = (int) img.getX();
            int imgY = (int) img.getY();
            // Centres the scaled box on the unscaled one; example: 100 px wide at scale 1.2 gives
            // 120 px, so the box starts 10 px further left.
            int scaledX = imgX - ((scaledW - imgW) / 2);
            int scaledY = imgY - ((scaledH - imgH) / 2);

            Point rotationPt = new Point((imgW / 2) + imgX, (imgH / 2) + imgY);
            Point pt = new Point(x, y);

            // Turning the touch point by the negative angle moves it into the overlay's unrotated
            // frame.
            rotatePoint(pt, rotationPt, -angle);

            return (pt.x > scaledX && pt.x < scaledX + scaledW)
                && (pt.y > scaledY && pt.y < scaledY + scaledH);
        }

        private void rotatePoint(Point pt, Point rotationPt, float angle) {
            // Standard 2D rotation about rotationPt, done in place with the results truncated to
            // int; with y pointing down, a positive angle turns clockwise on screen. Example:
            // (110, 100) about (100, 100) by pi/2 becomes (100, 110).
            double s = Math.sin(angle);
            double c = Math.cos(angle);

            // translate point back to origin:
            pt.x -= rotationPt.x;
            pt.y -= rotationPt.y;

            // rotate point
            int xnew = (int) (pt.x * c - pt.y * s);
            int ynew = (int) (pt.x * s + pt.y * c);

            // translate point back:
            pt.x = rotationPt.x + xnew;
            pt.y = rotationPt.y + ynew;
        }

    };


    @Override
    public void onRequestResult(int requestKey, int resultCode, String stringResponse) {
        L.main("onRequestResult " + stringResponse);
        // Only HTTP 200 counts as success; any other code restores the sending form.
        if (resultCode != HttpURLConnection.HTTP_OK) {
            // Not published: the sending form comes back so the user can try again or save.
            Toast.makeText(this, "Désolé, il y a eu une erreur lors de la publication de l'image.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.form_sending).setVisibility(View.VISIBLE);
            findViewById(R.id.bitmap_preview_container).setVisibility(View.VISIBLE);
            findViewById(R.id.loader).setVisibility(View.GONE);
            return;
        }
        // The activity is both context and listener, so onDataLoaded runs once the reload
        // completes.
        DataHolder.reloadPictures(this, this);
    }
    /**
     * The upload asks for a string response, so these JSON callbacks do nothing.
     */
    @Override
    public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {

    }
    @Override
    public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {

    }

    @Override
    public void onDataLoaded(boolean dataLoaded) {
        // The dataLoaded flag is not checked; the success message follows any completed reload,
        // since the upload itself already returned 200.
        Toast.makeText(this, "Votre image a bien été publiée, merci !", Toast.LENGTH_SHORT).show();
        backToNavActivity();
    }

    private void backToNavActivity() {
        Intent intent = new Intent(this, NavActivity.class);
        // NEW_TASK with CLEAR_TASK finishes this activity and its back stack, so back does not
        // return here, and onDestroy releases the GPS service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
