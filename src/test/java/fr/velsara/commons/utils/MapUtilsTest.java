package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

	@Test
	public void squaredDistanceIsInSquaredDegrees() {
		assertEquals(25, MapUtils.calcSquaredApproxDistance(new MapUtils.LatLng(1, 2), new MapUtils.LatLng(-2, 6)), 1e-9);
	}

	@Test
	public void centreIsTheMeanOfThePoints() {
		MapUtils.LatLng c = MapUtils.getCentralCoordinate(Arrays.asList(
				new MapUtils.LatLng(0, 0), new MapUtils.LatLng(2, 4), new MapUtils.LatLng(4, 2)));
		assertEquals(2, c.lat, 1e-9);
		assertEquals(2, c.lng, 1e-9);
	}

	@Test
	public void snippetSplitOnCommaGivesTheSamePoint() {
		MapUtils.LatLng p = new MapUtils.LatLng(48.8566137, -2.3522219);
		String[] parts = p.toString().split(",");
		assertTrue(p.sameAs(new MapUtils.LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]))));
	}
}
