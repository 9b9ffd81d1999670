/*
 * Starts driver 8002 and waits for a first location report, then pushes a msgType 5 forbid message
 * and checks that the dialog shows its reason. Reports must then stop for 12 s, and must resume
 * once the activity's lastGetForbidMsg field is moved ten minutes into the past by reflection.
 */
package com.driver.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A forbidden driver: the reason shown, and no location report for ten minutes. */
public class DriverForbiddenTest extends PhoneTestBase {

	private int reports() {
		synchronized (PhoneHost.serverLog) {
			return (int) PhoneHost.serverLog.stream().filter(l -> l.contains("/DriverApp {id=8002")).count();
		}
	}

	@Test
	public void showsTheReasonAndStopsReportingForTenMinutes() throws Exception {
		startMain(8002);
		fixes(1, PhoneHost.LAT, PhoneHost.LNG);
		assertTrue(waitFor(() -> reports() > 0, 15000));
		operator("/Operator/Push?driverId=8002", "{\"msgType\":5,\"forbidMsg\":\"多次拒单\"}");
		assertTrue(waitFor(() -> dialog() != null
				&& texts(dialog()).contains("[您已被屏蔽，解除屏蔽之前，将不能接单。原因：多次拒单]"), 15000));
		int n = reports();
		assertFalse(waitFor(() -> reports() > n, 12000));

		// Backdating the field stands in for waiting ten minutes; reports must resume within 7 s,
		// one 5 s cycle plus margin.
		ReflectionHelpers.setField(main, "lastGetForbidMsg", System.currentTimeMillis() - 10 * 60 * 1000);
		assertTrue(waitFor(() -> reports() > n, 7000));
	}
}
