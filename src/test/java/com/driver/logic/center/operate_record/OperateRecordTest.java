/*
 * Follows the operation records the app keeps as '&'-joined entries of "timestamp_type" with an
 * optional position. It checks type 0 with the position, 1 on a pushed order, 2 on opening the
 * order screen, 5 on boarding, 3 on ending, and 4 as the app-close record. The upload is skipped
 * until 30 min have passed since the last one, an error page keeps everything, and a success
 * leaves only the close record. An uncaught exception in a worker thread kills the process, with a
 * report sent to /AddAppException when the server is reachable.
 */
package com.driver.logic.center.operate_record;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.driver.PhoneTestBase;
import com.driver.activity.R;
import com.driver.activity.StartOrderActivity;
import com.driver.host.PhoneHost;

import common_data.GlobalData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class OperateRecordTest extends PhoneTestBase {

	/** A pushed order comes with the next report: every 5 s, or every 10 s while the driver is busy. */
	private boolean recordsMatch(String regex) throws Exception {
		// Polls for up to 20 s because records follow the report period, not the action itself.
		return waitFor(() -> OperateRecordCenter.getRecords().matches(regex), 20000);
	}

	@Test
	public void recordsAreKeptUploadedAfterHalfAnHourAndACrashIsReported() throws Exception {
		startMain(8001);
		// Two readings a looper-second apart give the app a position for the type-0 record.
		for (int i = 0; i < 2; i++) {
			// The app asks for a fix a second; Robolectric drops fixes that come sooner on the looper's clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			PhoneHost.giveFix(PhoneHost.LAT, PhoneHost.LNG);
		}
		// Each record starts with a yyyy-MM-dd HH:mm:ss time and an underscore.
		String t = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d_";
		assertTrue(recordsMatch(t + "0_30.28,120.16"));

		operator("/Operator/Push?driverId=8001", "{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"13900000001\","
				+ "\"clientWeixinId\":\"\",\"clientFromArea\":0,\"msgType\":0,\"senderType\":\"顾客\",\"clientAddress\":\"武林广场\","
				+ "\"postwords\":\"\",\"time\":\"2026-12-15 20:00:00\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}]}");
		assertTrue(recordsMatch(".*&" + t + "1"));

		// The order screen as StartOrderThread opens it once the server gave an order id.
		Intent order = new Intent(main, StartOrderActivity.class).putExtra("orderId", "9001").putExtra("clientPhone", "13900000001");
		Activity screen = Robolectric.buildActivity(StartOrderActivity.class, order).setup().get();
		assertTrue(recordsMatch(".*&" + t + "2"));
		click(screen.getWindow().getDecorView(), R.id.clentOnBtn);
		assertTrue(recordsMatch(".*&" + t + "5"));
		type(screen.getWindow().getDecorView(), R.id.start_order_volume, "88");
		click(screen.getWindow().getDecorView(), R.id.endOrderBtn);
		assertTrue(recordsMatch(".*&" + t + "3"));

		// The close record is refreshed every minute by the centre's timer, the upload checked every 20 min.
		new UpdateCloseAppTimeTask().run();
		assertTrue(recordsMatch(".*_3&" + t + "4_30.28,120.16"));
		// The expected upload is everything before the trailing close record.
		String sent = OperateRecordCenter.getRecords().replaceAll("&[^&]*_4_[^&]*$", "");

		new UploadOperateRecordTask(main).run();
		// The last upload was under 30 min ago, so nothing is sent.
		assertNull(serverGot(2000, "/UploadOperateRecord"));
		// Moving the upload time 30 min back makes the next check due.
		OperateRecordCenter.setUploadTime(System.currentTimeMillis() - 30 * 60 * 1000L);
		// an error page from the server keeps the records for the next upload
		operator("/Operator/Set?path=/UploadOperateRecord&status=500", "<html>Internal Server Error</html>");
		new UploadOperateRecordTask(main).run();
		assertNotNull(serverGot(10000, "/UploadOperateRecord", "driverId=8001", "operateRecords=" + sent + "}"));
		// After the 500 reply the records are not cut down to the close record alone.
		assertFalse(waitFor(() -> OperateRecordCenter.getRecords().matches(t + "4_30.28,120.16"), 3000));
		// Clearing the log makes the next serverGot see only the second upload.
		PhoneHost.serverLog.clear();
		operator("/Operator/Set?path=/UploadOperateRecord", "[{\"success\":1}]");
		new UploadOperateRecordTask(main).run();
		assertNotNull(serverGot(10000, "/UploadOperateRecord", "driverId=8001", "operateRecords=" + sent + "}"));
		// After the success only the close record remains.
		assertTrue(recordsMatch(t + "4_30.28,120.16"));

		// A worker thread dies with the server out of reach: the process is killed all the same.
		String server = GlobalData.SERVLET_ADDR_PREFIX;
		GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:1";
		new Thread(() -> {
			throw new IllegalStateException("worker crashed offline");
		}).start();
		// Even with no report possible, the process is still killed.
		assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 10000));
		// Clears the recorded kill so the next check sees only the second crash.
		ShadowProcess.clearKilledProcesses();
		GlobalData.SERVLET_ADDR_PREFIX = server;

		// A worker thread dies: the report is sent, then the process is killed (Robolectric records it).
		new Thread(() -> {
			throw new IllegalStateException("worker crashed");
		}).start();
		// The report carries the driver and the exception's toString.
		assertNotNull(serverGot(10000, "/AddAppException", "driverId=8001", "java.lang.IllegalStateException: worker crashed"));
		assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
	}
}
