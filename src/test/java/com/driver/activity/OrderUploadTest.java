/*
 * Checks that an order survives the app dying mid-way and that an order ended offline is uploaded
 * later. The order screen is destroyed after its 10-s snapshot, and a new MainActivity must reopen
 * it from storage with its phone, start time, boarded state and route. Ending it while the server
 * address points at a closed port keeps the order in UnuploadSerialize. Once the address is
 * restored, it is resent and the queue empties.
 */
package com.driver.activity;

import static com.driver.activity.OrderJobsTest.direct;
import static com.driver.activity.OrderJobsTest.drive;
import static com.driver.activity.OrderJobsTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.logic.local.storage.serialize.UnuploadSerialize;

import common_data.GlobalData;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** An order killed mid-way reopens on the next start; ended with the server down it is kept and resent. */
public class OrderUploadTest extends PhoneTestBase {

	@Test
	public void killedOrderReopensAndIsSentWhenTheServerIsBack() throws Exception {
		// Driver 8002 keeps this test's orders apart from those of driver 8001.
		startMain(8002);
		drive(0, 0);
		drive(0, 0);
		click(root(main), R.id.lastest_client_msgs_btn);
		LatestClientMsgsActivity msgs = Robolectric.buildActivity(LatestClientMsgsActivity.class, started(main)).setup().get();
		ActivityController<StartOrderActivity> first = direct(msgs, "13911112222");
		String orderId = first.get().getIntent().getStringExtra("orderId");
		String startTime = text(root(first.get()), R.id.startTime);
		click(root(first.get()), R.id.clentOnBtn);
		// Eleven one-second steps take the order past the 10-s snapshot, so a saved state exists
		// when the screen dies.
		drive(1, 11);						// past the 10-s snapshot
		first.pause().stop().destroy();		// the app dies here

		// The intent the new main screen starts has no extras, so the reopened order must come
		// from stored state alone.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent again = started(next);
		assertEquals(StartOrderActivity.class.getName(), again.getComponent().getClassName());
		assertNull(again.getExtras());
		StartOrderActivity order = Robolectric.buildActivity(StartOrderActivity.class, again).setup().get();
		View screen = root(order);
		assertEquals("13911112222", text(screen, R.id.clientPhone));
		assertEquals(startTime, text(screen, R.id.startTime));
		assertFalse(screen.findViewById(R.id.clentOnBtn).isEnabled());
		// The route covers about 11 steps of 22 m; the range allows for how many steps the
		// snapshot caught.
		assertTrue(text(screen, R.id.route_dis).matches("0\\.(1[5-9]|2\\d)公里"));
		drive(12, 13);

		String server = GlobalData.SERVLET_ADDR_PREFIX;
		// Binding port 0 picks a free port; closing the socket leaves a port nobody listens on, so
		// the upload fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:" + s.getLocalPort();
		}
		type(screen, R.id.start_order_volume, "45");
		click(screen, R.id.endOrderBtn);
		assertTrue(order.isFinishing());
		waitFor(() -> false, 2000);
		// The failed upload leaves the order in the unuploaded store under its original id.
		assertEquals(orderId, UnuploadSerialize.getUnuploadOrders(next).get(0).getOrderId());
		assertNull(serverGot(0, "/FinishOrder"));
		GlobalData.SERVLET_ADDR_PREFIX = server;

		// The resend carries the data as ended: volume 45.0 and end latitude 30.28 + 13 × 0.0002 =
		// 30.2826.
		assertNotNull(serverGot(20000, "/FinishOrder", "orderId=" + orderId + ", volume=45.0, clientPhone=13911112222",
				"driving_time=1", "endLatitude=30.2826"));
		assertTrue(waitFor(() -> UnuploadSerialize.getUnuploadOrders(next).isEmpty(), 5000));
		// A further start finds no stored order and opens nothing.
		assertNull(started(Robolectric.buildActivity(MainActivity.class).setup().get()));	// the start after: nothing to reopen
	}
}
