/*
 * Checks, under Robolectric, Polygon's point-in-polygon test on an L-shaped outline,
 * ServerDistrict's lookup of a server address by point, and GeoDistanceCount's distances in
 * kilometres. The helper stores vertices scaled by Polygon.coorCoefficient, but the queries pass
 * plain degrees, so isPointInPolygon must apply that scale itself.
 */
package utils.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.driver.host.PhoneHost;
import com.driver.logic.local.driving_speed.GeoDistanceCount;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.server_district.ServerDistrict;

@RunWith(RobolectricTestRunner.class)
public class PolygonAndDistanceTest {

	/** Vertices stored as ServerDistrict stores them: degrees times coorCoefficient. */
	private static Polygon polygon(double... latLngs) {
		// Even positions are latitudes and odd positions are longitudes; an odd count fails at
		// latLngs[i + 1].
		ArrayList<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
		for (int i = 0; i < latLngs.length; i += 2) {
			xs.add(latLngs[i] * Polygon.coorCoefficient);
			ys.add(latLngs[i + 1] * Polygon.coorCoefficient);
		}
		return new Polygon(xs, ys);
	}

	@Test
	public void polygonTakesRawDegreesInsideOutsideAndOnTheEdge() {
		// an L: the square 30.0-30.4 x 120.0-120.4 without its north-east quarter
		Polygon l = polygon(30.0, 120.0, 30.0, 120.4, 30.2, 120.4, 30.2, 120.2, 30.4, 120.2, 30.4, 120.0);
		assertTrue(l.isPointInPolygon(30.1, 120.3));
		assertTrue(l.isPointInPolygon(30.3, 120.1));
		// This point lies in the removed north-east quarter, outside both arms.
		assertFalse(l.isPointInPolygon(30.3, 120.3));
		assertFalse(l.isPointInPolygon(30.5, 120.1));
		assertFalse(l.isPointInPolygon(30.1, 119.9));
		// Points on an outer edge, on the inner edges and at the reflex corner (30.2, 120.2) all
		// count as inside.
		assertTrue(l.isPointInPolygon(30.4, 120.1));
		assertTrue(l.isPointInPolygon(30.1, 120.4));
		assertTrue(l.isPointInPolygon(30.3, 120.2));
		assertTrue(l.isPointInPolygon(30.2, 120.2));
	}

	@Test
	public void theShippedDistrictGivesItsServerForThePhonesPoint() {
		ServerDistrict district = ServerDistrict.getServerDistrict(RuntimeEnvironment.getApplication());
		// The point that PhoneHost gives the phone must fall in the district served at 127.0.0.1.
		assertEquals("127.0.0.1", district.getPointBelongServerIp(PhoneHost.LAT, PhoneHost.LNG));
		assertEquals("203.0.113.10", district.getPointBelongServerIp(31.23, 121.47));
	}

	@Test
	public void distanceInKilometres() {
		// One degree along a meridian gives 111.3195 km, which is π/180 times 6378.137 km.
		assertEquals(111.3195, GeoDistanceCount.GetDistance(30, 120, 31, 120), 1e-4);
		// A delta of 0 demands exact equality, so these values pin GetDistance3Deml's results to
		// three decimals.
		assertEquals(1068.506, GeoDistanceCount.GetDistance3Deml(39.9042, 116.4074, 31.2304, 121.4737), 0);
		assertEquals(1.471, GeoDistanceCount.GetDistance3Deml(30.28, 120.16, 30.29, 120.17), 0);
	}
}
