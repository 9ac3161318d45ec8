/*
 * Plain latitude/longitude pairs and cheap flat arithmetic on them, for comparing and averaging
 * positions rather than measuring real distances.
 */
package fr.velsara.commons.utils;

import java.util.List;

public class MapUtils {

	public static class LatLng {
		public double lat;
		public double lng;

		public LatLng(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		public boolean sameAs(LatLng other) {
			// Exact double equality: positions that differ by any rounding are not the same.
			return lat == other.lat && lng == other.lng;
		}

		/** "lat,lng": the map splits it back on ','. */
		@Override
		public String toString() {
			return lat + "," + lng;
		}
	}

	/** Squared distance in degrees, the globe taken as flat. */
	public static double calcSquaredApproxDistance(LatLng a, LatLng b) {
		double dLat = a.lat - b.lat;
		double dLng = a.lng - b.lng;
		// Left squared, which orders distances the same way with no square root; longitude is not
		// shortened towards the poles.
		return dLat * dLat + dLng * dLng;
	}

	/** Mean of the points. */
	public static LatLng getCentralCoordinate(List<LatLng> points) {
		double lat = 0, lng = 0;
		for (LatLng p : points) {
			lat += p.lat;
			lng += p.lng;
		}
		// An empty list divides 0 by 0 and gives NaN for both values.
		return new LatLng(lat / points.size(), lng / points.size());
	}
}
