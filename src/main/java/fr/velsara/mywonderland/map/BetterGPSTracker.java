package fr.velsara.mywonderland.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.velsara.commons.utils.NetworkUtils;
import fr.velsara.commons.utils.ViewUtils;
import fr.velsara.mywonderland.R;

import java.util.Iterator;
import java.util.List;

public class BetterGPSTracker extends Service implements LocationListener, GpsStatus.Listener {

    private static long GPS_UPDATE_DELAY = 2000; // 2 seconds
    private static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0f; // 0 meters
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final double MAX_WALK_SPEED = 1.6666666666666667; // 6 km/h in m/s

    private LocationManager locationManager;
    private Location currentLocation = null;
    private final IBinder binder = new GPSTrackerBinder();
    private boolean active = false;
    private LocationUpdateListener locationUpdateListener;
    private boolean gpsAvailable = false;
    private boolean networkAvailable = true;
    private boolean filterLocations = true; // Filter locations by the time and accuracy. If set to false, every raw location update is accepted

    public static final String LOCATION_UPDATE = "location_update";
    public static final String GPS_STATUS_UPDATE = "gps_status_update";
    public static final String PROVIDER_ENABLED = "provider_enabled";
    public static final String PROVIDER_DISABLED = "provider_disabled";

    public interface LocationUpdateListener {
        public void onAttach(Context context);
        public void onLocationUpdate(Location location);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These fields are static, so new values apply to every instance and outlive this service.
        // They only take effect on the next requestNewLocationUpdates().
        GPS_UPDATE_DELAY = intent.getLongExtra("gps_update_delay", GPS_UPDATE_DELAY);
        MIN_DISTANCE_CHANGE_FOR_UPDATES = intent.getFloatExtra("min_distance_change_for_updates", MIN_DISTANCE_CHANGE_FOR_UPDATES);
        return START_NOT_STICKY; // If it gets killed, don't restart
    }

    public void activate() {
        if(active) {
            Log.e("GPS", "Trying to activate the GPSTracker but it is already active");
        }
        else {
            Log.i("GPS", "activate");
            locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
            locationManager.addGpsStatusListener(this);
            // locationManager must be assigned first, because requestNewLocationUpdates() uses it.
            // active is set last, so a second call made during activation still counts as a first
            // activation.
            requestNewLocationUpdates();
            // Seeds the fix from the providers' cached locations, so a listener attached right
            // away gets a position before any live update arrives.
            currentLocation = getLastBestLocation();
            if(!isGPSEnabled() && !isNetworkAvailable()) {
                showGPSDeactivatedAlert();
            }
            active = true;
        }
    }

    private void showGPSDeactivatedAlert() {
        ViewUtils.showLongToast(getBaseContext(), R.string.gps_deactivated_alert_map, 3500);
    }

    public void setLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        this.locationUpdateListener = locationUpdateListener;

        // A non-null listener is attached and then immediately sent the current fix, if there is
        // one, so it does not wait for the next update.
        if(locationUpdateListener != null) {
            this.locationUpdateListener.onAttach(this);

            if(currentLocation != null) {
                this.locationUpdateListener.onLocationUpdate(currentLocation);
            }
        }
    }

    public void removeLocationUpdateListener() {
        this.locationUpdateListener =  null;
    }

    public void requestNewLocationUpdates() {

        // Removing first makes the method safe to call again. Repeated calls reapply the current
        // delay and distance instead of stacking registrations.
        locationManager.removeUpdates(this); // Ensure no location listener is already set (to avoid duplicates)

        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // A minimum distance of 0 means updates are driven by time only, roughly every
            // GPS_UPDATE_DELAY ms.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_DELAY, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_UPDATE_DELAY, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }
    }

    public void deactivate() {
        // This only logs. Updates are still removed, and the null check covers a tracker that was
        // never activated.
        if(!active) {
            Log.e("GPS", "Trying to DEactivate the GPSTracker but it is not active at the moment");
        }
        Log.i("GPS", "deactivate");
        active = false;
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }


    public float distanceBetween(float lat1, float lon1, float lat2, float lon2) {
        float[] results = new float[3];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        // results[0] is the distance in metres. The other slots hold bearings and are not used.
        return results[0];
    }

    public void setFilterLocations(boolean filterLocations) {
        this.filterLocations = filterLocations;
    }

    public boolean isGPSEnabled() {
        return locationManager == null ? false : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager == null ? false : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGPSAvailable() {
        return this.gpsAvailable;
    }

    public boolean isNetworkAvailable() {
        // Side effect: refreshes the cached networkAvailable flag on every call.
        networkAvailable = NetworkUtils.getConnectivityStatus(this) != NetworkUtils.TYPE_NOT_CONNECTED;
        return networkAvailable;
    }

    @Override
    public void onLocationChanged(Location location) {

        // With filtering off, every raw update replaces the current fix.
        if(filterLocations && !isBetterLocation(location, currentLocation)) {
            Log.i("GPS", "Got a location but it doesn't seem to be \"better\" than the previous one...");
            return;
        }

        // This logs the previous fix, because it runs before the assignment.
        Log.i("GPS", "onLocationChanged : "+currentLocation);
        // The move is measured from the previous fix; the first one counts as walking.
        Location previousLocation = currentLocation;
        currentLocation = location;

        boolean walking = true;
        if(previousLocation != null && isFasterThanWalk(location, previousLocation)) {
            walking = false;
        }
        Intent intent = new Intent(LOCATION_UPDATE);
        intent.putExtra("walking", walking);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if(locationUpdateListener != null) {
            locationUpdateListener.onLocationUpdate(currentLocation);
        }
    }

    @Override
    public void onProviderDisabled(String providerName) {
        Log.i("GPS", "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String providerName) {
        Log.i("GPS", "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onGpsStatusChanged(int event) {

        int numSatellites = 0;
        int numSatellitesInFix = 0;

        // On demande l'état du récepteur GPS.
        GpsStatus status = locationManager.getGpsStatus(null);

        // On compte les satellites visibles et ceux utilisés pour le fix.
        Iterator<GpsSatellite> it = status.getSatellites().iterator();

        while (it.hasNext()) {
            GpsSatellite sat = it.next();
            if(sat.usedInFix()) numSatellitesInFix++;
            numSatellites++;
        }

        // GPS counts as available only when at least one satellite is used in the fix. Satellites
        // that are visible but unused do not count.
        gpsAvailable = numSatellitesInFix > 0 ? true : false;

        Intent intent = new Intent(GPS_STATUS_UPDATE);
        intent.putExtra("numSatellites", numSatellites);
        intent.putExtra("numSatellitesInFix", numSatellitesInFix);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Picks the cached fix with the smallest accuracy radius, whatever its age. On a tie the first
     * provider wins. Returns null when no provider has a cached fix.
     */
    private Location getLastBestLocation() {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();

        for (String provider : matchingProviders) {
            Location loc = locationManager.getLastKnownLocation(provider);

            if(loc != null) {
                float acc = loc.getAccuracy();

                if (acc < bestAccuracy) {
                    bestResult = loc;
                    bestAccuracy = acc;
                }
            }
        }

        return bestResult;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        boolean result;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        }
        else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A fix 150000 ms newer is accepted without looking at
            // accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                result = true;
            }
            // If the new location is more than two minutes older, it must be worse
            else if (isSignificantlyOlder) {
                result = false;
            }
            else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a new fix at 250 m against 40 m gives a delta of 210. That is rejected
                // even when it is newer and from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    result = true;
                }
                else if(isNewer && !isLessAccurate) {
                    result = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result = true;
                }
                else {
                    result =  false;
                }

            }
        }

        return result;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private boolean isFasterThanWalk(Location locationA, Location locationB) {
        float distance = locationA.distanceTo(locationB);
        long elapsedTime = locationA.getTime()-locationB.getTime();
        // The absolute time difference makes the result independent of argument order.
        if(elapsedTime < 0) elapsedTime *= -1;
        // elapsedTime is in milliseconds and the speed in metres per second.
        return distance > elapsedTime / 1000.0 * MAX_WALK_SPEED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public class GPSTrackerBinder extends Binder {
        public BetterGPSTracker getService() {
            return BetterGPSTracker.this; // Return this instance so clients can call public methods
        }
    }
}
