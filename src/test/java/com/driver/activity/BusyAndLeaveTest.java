/*
 * One long scenario covering the busy and leave buttons. It shortens AutoFreeRedTask's timer and
 * scripts the server's init data and latest message/order times. It then checks when the phone
 * sends /FreeRed, both on its own and by hand, and what a failed request does. Finally it runs
 * leave and end-of-leave through the confirm dialog, including the five-second lockout and a
 * request that cannot reach the server.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;
import com.driver.logic.center.auto_free_red.AutoFreeRedTask;
import com.driver.logic.local.storage.serialize.LastOrderSerialize;

import common_data.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Free from red by hand and by AutoFreeRedTask; leave and end leave. */
public class BusyAndLeaveTest extends PhoneTestBase {
	/**
	 * One minute in milliseconds.
	 */
	private static final long MIN = 60 * 1000L;

	@Test
	public void freeRedByHandAndAfterAnOrderThenLeaveAndBack() throws Exception {
		long now = System.currentTimeMillis();
		// The task's timer (1 min, then every 5 min) is shortened; the times it reads are set up.
		AutoFreeRedTask.DELAY = 1000;
		AutoFreeRedTask.GAP = 1000;
		// Busy from the server at start, no message on the phone: the task asks /LatestMsgOrder.
		operator("/Operator/Set?path=/GetInitData&driverId=8301",
				"[{\"areaAllowLeave\":1,\"driverSetBusy\":1,\"inLeaveState\":0}]");
		// The latest message, 20 minutes old, is older than the latest order, 11 minutes old.
		operator("/Operator/Set?path=/LatestMsgOrder&driverId=8301",
				"{\"latestMsgTime\":" + (now - 20 * MIN) + ",\"latestOrderTime\":" + (now - 11 * MIN) + "}");
		// Started after the scripted replies are set, so the first requests already get them.
		startMain(8301);
		View v = main.getWindow().getDecorView();
		fixes(2, PhoneHost.LAT, PhoneHost.LNG);
		// Waits up to 15 s for the task to ask for the latest message and order times for this
		// driver.
		assertNotNull(serverGot(15000, "/LatestMsgOrder", "driverId=8301"));
		assertNotNull(serverGot(10000, "/FreeRed", "driverId=8301"));
		assertTrue(waitFor(() -> "空 闲".equals(text(v, R.id.set_busy_btn)), 5000));

		// An order message (20 min old) makes the driver busy; the last order ended 9, then 11 min ago.
		order(now - 20 * MIN);
		// With the last order only 9 minutes old, no second /FreeRed is expected within 3 s; the
		// next line moves it to 11 minutes and expects one.
		LastOrderSerialize.save("8301_1", now - 9 * MIN, main);
		// assertFalse on waitFor always sits out the full 3 s.
		assertFalse(waitFor(() -> freeRedCount() > 1, 3000));
		LastOrderSerialize.save("8301_1", now - 11 * MIN, main);
		assertTrue(waitFor(() -> freeRedCount() == 2 && "空 闲".equals(text(v, R.id.set_busy_btn)), 10000));

		// A message newer than the last order: busy stays until the driver frees it by hand.
		order(now - MIN);
		// The message is now newer than the last order, so the count must stay at 2.
		assertFalse(waitFor(() -> freeRedCount() > 2, 4000));
		// With the server out of reach the request fails: a toast, the thread ends, busy stays.
		String server = GlobalData.SERVLET_ADDR_PREFIX;
		// Nothing listens on port 1, so the connection is refused at once.
		GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:1";
		click(v, R.id.set_busy_btn);
		assertTrue(waitFor(() -> "网络出现错误，请重试！".equals(toast()), 10000));
		assertTrue(threadEnds("FreeRedThread", 5000));
		assertEquals("忙 碌", text(v, R.id.set_busy_btn));
		// The real address is restored before the retry, which must reach the server and bring the
		// count to 3.
		GlobalData.SERVLET_ADDR_PREFIX = server;
		click(v, R.id.set_busy_btn);
		assertTrue(waitFor(() -> freeRedCount() == 3 && "空 闲".equals(text(v, R.id.set_busy_btn)), 10000));

		// Leave: confirm, state on the button; a second click within 5 s is ignored.
		assertEquals("请 假", text(v, R.id.leave_btn));
		click(v, R.id.leave_btn);
		assertTrue(texts(dialog()).contains("确定请假?"));
		// button1 is the dialog's positive button.
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "休 假 中".equals(text(v, R.id.leave_btn)), 10000));
		assertNotNull(serverGot(1000, "/Leave", "operate=1"));
		assertEquals("请假成功", toast());
		click(v, R.id.leave_btn);
		assertTrue(dialog() == null);
		// Sits out the five-second lockout so the next click opens a dialog again.
		waitFor(() -> false, 5000);
		click(v, R.id.leave_btn);
		assertTrue(texts(dialog()).contains("确定结束休假?"));
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "请 假".equals(text(v, R.id.leave_btn)), 10000));
		assertNotNull(serverGot(1000, "/Leave", "operate=0"));

		// A leave that can't reach the server: a toast, the thread ends, the state stays.
		waitFor(() -> false, 5000);
		// Points at the dead port again so that ending the leave fails.
		GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:1";
		click(v, R.id.leave_btn);
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "网络出现错误，请重试！".equals(toast()), 10000));
		assertTrue(threadEnds("LeaveOperateThread", 5000));
		assertEquals("请 假", text(v, R.id.leave_btn));
	}

	/** The dispatch centre sends an order; the phone shows it (busy) and the driver takes note. */
	private void order(long time) throws Exception {
		// Formatted the way the phone shows the order, so the wait below can find it in the
		// dialog.
		String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		// The last four digits of the phone number come from the order time in seconds modulo
		// 10000, e.g. 1,700,000,123 s gives 0123, so each order differs.
		operator("/Operator/Push?driverId=8301", "{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"1380000"
				+ String.format("%04d", time / 1000 % 10000) + "\",\"clientWeixinId\":\"\",\"clientFromArea\":10000,\"msgType\":1,"
				+ "\"senderType\":\"顾客\",\"clientAddress\":\"文三路\",\"postwords\":\"\",\"time\":\"" + t
				+ "\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}]}");
		View v = main.getWindow().getDecorView();
		// Waits until a showing dialog contains the order's time, which proves this order is the
		// one on screen.
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains(t), 15000));
		assertEquals("忙 碌", text(v, R.id.set_busy_btn));
		// Closes the order dialog through its own positive button.
		dialog().findViewById(R.id.dlg_positive_btn).performClick();
	}

	private static int freeRedCount() {
		synchronized (PhoneHost.serverLog) {
			// Counts logged requests whose line contains /FreeRed, under the log's lock.
			return (int) PhoneHost.serverLog.stream().filter(l -> l.contains("/FreeRed")).count();
		}
	}
}
