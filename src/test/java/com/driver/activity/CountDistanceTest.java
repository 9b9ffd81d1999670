/*
 * Feeds GPS points to CountDistance to show which steps count. A step a car could drive is added
 * to the route distance and node list. A jump is rejected and counted as invalid. A point that is
 * far from the last counted one is accepted once enough failed fixes lie between the two. Every
 * point counts toward the point total, and after stop no point is taken at all.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bean.CountDistanceInfo;

import com.driver.activity.StartOrderActivity.CountDistance;

import org.junit.Test;

/** The order's distance from GPS fixes: a step the car could drive counts, a jump does not. */
public class CountDistanceTest {

	@Test
	public void countsPlausibleStepsAndRefusesJumps() {
		CountDistanceInfo info = new CountDistanceInfo();
		// The node builder is set before start, since accepted points are appended to it.
		info.setRouteNodes(new StringBuilder());
		CountDistance.start(info);
		// The third argument is the number of failed fixes since the last point.
		CountDistance.addGpsPoint(30.28, 120.16, 0);
		CountDistance.addGpsPoint(30.2809, 120.16, 0);		// 100 m within a second: plausible
		assertEquals(0.100, CountDistance.getRouteDis(), 0.002);
		CountDistance.addGpsPoint(30.33, 120.16, 0);		// 5.5 km within a second: a jump
		CountDistance.addGpsPoint(30.2854, 120.16, 0);		// 500 m from the last counted point, no failed fix
		assertEquals(0.100, CountDistance.getRouteDis(), 0.002);
		// Both the 5.5 km jump and the 500 m point after zero failed fixes were rejected.
		assertEquals(2, info.getGpsPointInvalid());
		CountDistance.addGpsPoint(30.2854, 120.16, 10);	// the same after 10 failed fixes: plausible
		// 0.100 km plus about 0.500 km gives 0.600.
		assertEquals(0.600, CountDistance.getRouteDis(), 0.003);
		// All five points count, the rejected two included.
		assertEquals(5, info.getGpsPointNum());
		// Only accepted points appear in the route, separated by semicolons.
		assertEquals("30.28,120.16;30.2809,120.16;30.2854,120.16", info.getRouteNodes().toString());
		assertEquals(30.28, info.getFirstValidGpsLatitude(), 0);

		CountDistance.stop();
		assertFalse(CountDistance.isStartAddGpsPoint());
		// After stop the point is ignored, so the total stays at 5.
		CountDistance.addGpsPoint(30.29, 120.16, 0);
		assertEquals(5, info.getGpsPointNum());
	}
}
