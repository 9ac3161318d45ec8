/*
 * Checks which location fixes the tracker service keeps and what it broadcasts with them. Fixes go
 * straight into onLocationChanged. A receiver on LOCATION_UPDATE then counts broadcasts or records
 * their "walking" extra. offer() compares the current location and the count before and after each
 * fix. The last test seeds last known fixes, turns GPS and the network off, and checks where
 * activation starts from.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import fr.velsara.mywonderland.map.BetterGPSTracker;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = AddPictureTest.GpsStatusShadow.class)
public class BetterGPSTrackerTest extends AppTestBase {

	private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
	/**
	 * NOW is read once, so every fix in a test shares one reference time. MINUTE is in
	 * milliseconds.
	 */
	private static final long NOW = System.currentTimeMillis(), MINUTE = 60000;
	/**
	 * JUnit builds a new test instance per test, so each test gets a fresh tracker and a broadcast
	 * count of zero.
	 */
	private BetterGPSTracker tracker = Robolectric.setupService(BetterGPSTracker.class);
	private int broadcasts;

	/**
	 * Only provider, time and accuracy are set; latitude and longitude stay at 0 unless the caller
	 * sets them.
	 */
	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	/** Hands the fix to the tracker as the location manager does, and tells whether it became the current one (and was broadcast). */
	private void offer(Location fix, boolean kept) {
		Location before = tracker.getCurrentLocation();
		int sent = broadcasts;
		// pump() comes before the asserts because LocalBroadcastManager.sendBroadcast queues
		// delivery on the main looper rather than calling receivers at once.
		tracker.onLocationChanged(fix);
		pump();
		// assertSame checks identity, so a rejected fix must leave the very same previous object
		// in place.
		assertSame(kept ? fix : before, tracker.getCurrentLocation());
		assertEquals(kept ? sent + 1 : sent, broadcasts);
	}

	@Test
	public void onlyBetterFixesAreKeptAndBroadcast() {
		LocalBroadcastManager.getInstance(tracker).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts++;
			}
		}, new IntentFilter(BetterGPSTracker.LOCATION_UPDATE));
		offer(fix(GPS, NOW, 30), true); // first one
		offer(fix(GPS, NOW - 3 * MINUTE, 5), false); // over two minutes older
		offer(fix(NET, NOW - MINUTE, 10), true); // older but more accurate
		offer(fix(GPS, NOW, 100), false); // newer, less accurate, other provider
		offer(fix(NET, NOW, 100), true); // newer, less accurate, same provider
		// The current fix is NET at NOW with 100 m; 301 m is 201 m worse, just past the 200 m
		// limit, so it is dropped.
		offer(fix(NET, NOW + 1000, 301), false); // newer but over 200 m less accurate
		offer(fix(GPS, NOW + 1000, 100), true); // newer, as accurate
		// Four minutes newer than the current NOW + 1000 fix, it wins despite 1000 m accuracy.
		offer(fix(NET, NOW + 4 * MINUTE, 1000), true); // over two minutes newer
		// It is one minute older than the NET fix at NOW + 4 minutes and less accurate, so it is
		// dropped.
		offer(fix(GPS, NOW + 3 * MINUTE, 2000), false); // older, less accurate
	}

	@Test
	public void walkingTellsWhetherTheMoveSinceThePreviousFixIsAtWalkingPace() {
		ArrayList<Boolean> walking = new ArrayList<>();
		LocalBroadcastManager.getInstance(tracker).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				walking.add(intent.getBooleanExtra("walking", false));
			}
		}, new IntentFilter(BetterGPSTracker.LOCATION_UPDATE));
		// With filtering off every fix is broadcast, so the result depends only on the walking
		// flag.
		tracker.setFilterLocations(false);
		// 0.0001° of latitude is about 11 m, about 1.1 m/s over 10 s. 0.0099° is about 1.1 km,
		// about 110 m/s. The first fix has no predecessor and is expected to report true.
		double[] latitudes = { 48.85, 48.8501, 48.86 }; // then 11 m, then 1 km, 10 s apart
		for (int i = 0; i < latitudes.length; i++) {
			Location l = fix(GPS, NOW + i * 10000, 10);
			l.setLatitude(latitudes[i]);
			tracker.onLocationChanged(l);
		}
		pump();
		assertEquals("[true, true, false]", walking.toString());
	}

	@Test
	public void activationStartsFromTheMostAccurateKnownFixAndWarnsWithoutLocation() {
		LocationManager locations = (LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE);
		// The rough fix is newer but 500 m. The fine fix is 30 minutes older but 20 m, and it must
		// win.
		Location rough = fix(NET, NOW, 500), fine = fix(GPS, NOW - 30 * MINUTE, 20);
		shadowOf(locations).setLastKnownLocation(NET, rough);
		shadowOf(locations).setLastKnownLocation(GPS, fine);
		shadowOf(locations).setProviderEnabled(GPS, false);
		// No active network together with GPS disabled is what should bring up the map warning
		// toast.
		shadowOf((ConnectivityManager) tracker.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tracker.activate();
		pump();
		assertSame(fine, tracker.getCurrentLocation());
		assertEquals(tracker.getString(R.string.gps_deactivated_alert_map), ShadowToast.getTextOfLatestToast());
	}
}
