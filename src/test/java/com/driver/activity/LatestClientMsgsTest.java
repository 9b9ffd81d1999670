/*
 * Works with driver 8301's kept client messages. A four-message push fills the latest-messages
 * screen; the test then forwards one to the hall, refuses one with a note, and starts an order
 * from one, with an older unuploaded order finished first. Finally it starts an order directly
 * from a typed phone. msg builds each message from a digit. logIndex gives the first server-log
 * line holding a fragment, so request order can be checked. nextStarted waits for the next intent
 * and checks that it opens StartOrderActivity.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LatestClientMsgsTest extends PhoneTestBase {

	/**
	 * i must be a single digit: it is appended to make an 11-digit phone and the seconds of the
	 * time, so 4 gives phone ending 4 and seconds 04.
	 */
	private static String msg(int i) {
		return "{\"clientPhone\":\"1380000000" + i + "\",\"clientWeixinId\":\"\",\"clientFromArea\":1,\"msgType\":1,"
				+ "\"senderType\":\"乘客\",\"clientAddress\":\"地址" + i + "\",\"postwords\":\"留言" + i + "\","
				+ "\"time\":\"2024-05-01 10:00:0" + i + "\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}";
	}

	/**
	 * Scans the log under its lock and returns the first matching index, or -1 when no line
	 * matches.
	 */
	private static int logIndex(String fragment) {
		synchronized (PhoneHost.serverLog) {
			for (int i = 0; i < PhoneHost.serverLog.size(); i++) {
				if (PhoneHost.serverLog.get(i).contains(fragment)) {
					return i;
				}
			}
		}
		return -1;
	}

	private Intent nextStarted(LatestClientMsgsActivity a) throws Exception {
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda; waitFor retries until an
		// intent has been started.
		assertTrue(waitFor(() -> (next[0] = started(a)) != null, 10000));
		assertEquals(StartOrderActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void keptMessagesForwardRefuseAndStartOrders() throws Exception {
		startMain(8301);
		fixes(3, PhoneHost.LAT, PhoneHost.LNG);
		// index 0 is the newest message of a push
		operator("/Operator/Push?driverId=8301", "{\"msgType\":1,\"msgContent\":[" + msg(4) + "," + msg(3) + ","
				+ msg(2) + "," + msg(1) + "]}");
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("订单消息"), 20000));
		click(dialog().getWindow().getDecorView(), R.id.dlg_positive_btn);

		click(main.getWindow().getDecorView(), R.id.lastest_client_msgs_btn);
		LatestClientMsgsActivity a = Robolectric.buildActivity(LatestClientMsgsActivity.class, started(main)).setup().get();
		View root = a.getWindow().getDecorView();
		String shown = texts(a);
		assertTrue(shown, shown.indexOf("13800000004") < shown.indexOf("13800000003")
				&& shown.indexOf("13800000003") < shown.indexOf("13800000002") && shown.contains("地址4"));
		assertFalse(shown.contains("13800000001"));

		// forward the newest: another driver finds it in the hall
		click(root, R.id.forward_msg_btn1);
		assertNotNull(serverGot(10000, "/DriverAddReassignMsg", "clientPhone=13800000004", "time=2024-05-01 10:00:04"));
		assertTrue(waitFor(() -> "转发成功".equals(toast()), 5000));
		assertTrue(threadEnds("ForwardClientMsgThread", 5000));
		// Another driver's hall list read straight from the server must now contain the forwarded
		// phone.
		assertTrue(operator("/DriverGetReassignMsgList", "driverId=8302").contains("\"clientPhone\":\"13800000004\""));

		// refuse the second: an empty note only warns
		click(root, R.id.refuse_msg_btn2);
		Dialog refuse = dialog();
		click(refuse.getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertEquals("请输入拒绝理由", toast());
		type(refuse.getWindow().getDecorView(), R.id.refuse_msg_note, "太远了");
		click(refuse.getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertNotNull(serverGot(10000, "/RefuseClientMsg", "refuseNote=太远了", "clientPhone=13800000003"));
		assertTrue(waitFor(() -> !refuse.isShowing() && "发送成功".equals(toast()), 5000));
		assertTrue(threadEnds("RefuseClientMsgThread", 5000));
		// No refuse request with an empty note ever reached the server.
		assertNull(serverGot(0, "refuseNote=,"));

		// start the newest, with an order of an earlier version kept unuploaded
		a.getSharedPreferences("unupload_order", 0).edit().putInt("flag", 1).putInt("driverId", 8301)
				.putString("orderId", "8301_old").putString("clientPhone", "13900000000").commit();
		operator("/Operator/Set?path=/StartOrder", "[{\"clientPhoneExist\":1,\"orderId\":\"8301_new\",\"sale\":0,\"allDeduction9\":0}]");
		// the server first fails the kept order with an error page: it stays kept, the driver retries
		operator("/Operator/Set?path=/FinishOrder&driverId=8301&status=500", "<html>Internal Server Error</html>");
		click(root, R.id.start_order_btn1);
		assertEquals("13800000004", text(dialog().getWindow().getDecorView(), R.id.start_order_client_phone));
		dialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("网络出现错误，请重试！"), 10000));
		assertEquals(1, a.getSharedPreferences("unupload_order", 0).getInt("flag", -1));
		assertNull(serverGot(0, "/StartOrder {"));
		// The next FinishOrder succeeds; OK on the error dialog retries and brings back the start
		// dialog with the same phone.
		operator("/Operator/Set?path=/FinishOrder&driverId=8301", "[{\"success\":1}]");
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.start_order_client_phone) != null, 5000));
		assertEquals("13800000004", text(dialog().getWindow().getDecorView(), R.id.start_order_client_phone));
		dialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		Intent order = nextStarted(a);
		assertEquals("8301_new", order.getStringExtra("orderId"));
		assertEquals("13800000004", order.getStringExtra("clientPhone"));
		int finish = logIndex("/FinishOrder {driverId=8301, orderId=8301_old");
		// The old order must be finished before the new one is started, and the flag is then
		// cleared to 0.
		assertTrue(finish >= 0 && finish < logIndex("/StartOrder {driverId=8301, clientPhone=13800000004"));
		assertEquals(0, a.getSharedPreferences("unupload_order", 0).getInt("flag", -1));
		// The progress dialog shows the starting message and closes once the order has started.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals("正在开单..", shadowOf(progress).getMessage());
		assertTrue(waitFor(() -> !progress.isShowing(), 5000));

		// start directly: a phone is needed
		click(root, R.id.direct_start_order_btn);
		dialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "请输入顾客电话".equals(toast()), 5000));
		click(root, R.id.direct_start_order_btn);
		type(dialog().getWindow().getDecorView(), R.id.start_order_client_phone, "13911112222");
		dialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		// A direct start sends the typed phone as both clientPhone and msg_clientPhone with
		// direct=1, and the next screen gets the direct extra.
		assertNotNull(serverGot(10000, "/StartOrder", "clientPhone=13911112222", "msg_clientPhone=13911112222", "direct=1"));
		assertTrue(nextStarted(a).getBooleanExtra("direct", false));
	}
}
