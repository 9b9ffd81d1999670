/*
 * Runs whole orders through the app from a pushed client message and from 直接开单, with GPS readings
 * fed one second apart. It checks what /FinishOrder receives, the budian request for a 10000
 * client, which orders the latest-orders list counts, and a day's record search. Finally a pushed
 * budian success updates the list. The static helpers root, dlg, direct, opened and drive are
 * shared with OrderUploadTest, which imports them.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;

import common_data.GlobalData;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Orders from a message and for a 10000 client, budian, the latest orders, a day's records.
 * An order whose client never got on counts only if it ended 1 km or more from its start.
 */
public class OrderJobsTest extends PhoneTestBase {

	/**
	 * The decor view lets the shared helpers find any view by id, dialogs' views excepted.
	 */
	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Only valid while a dialog is showing: dialog() returning null makes this throw.
	 */
	static View dlg() {
		return dialog().getWindow().getDecorView();
	}

	/** The order screen the server's /StartOrder reply opens from the messages screen. */
	static ActivityController<StartOrderActivity> opened(Activity msgs) throws Exception {
		// One-element array so the lambda can hand back the intent it found.
		Intent[] in = new Intent[1];
		// The order screen opens only after the server answers /StartOrder, so its intent is
		// awaited for up to 10 s.
		assertTrue(PhoneHost.waitFor(() -> (in[0] = started(msgs)) != null, 10000));
		// setup() runs the full create/start/resume cycle, so the returned controller can later
		// pause, stop and destroy the screen.
		return Robolectric.buildActivity(StartOrderActivity.class, in[0]).setup();
	}

	/** 直接开单 with a typed phone. */
	static ActivityController<StartOrderActivity> direct(Activity msgs, String phone) throws Exception {
		// Opens the direct-order dialog, types the phone and confirms; the screen then opens like
		// any other order.
		click(root(msgs), R.id.direct_start_order_btn);
		type(dlg(), R.id.start_order_client_phone, phone);
		dlg().findViewById(android.R.id.button1).performClick();
		return opened(msgs);
	}

	/**
	 * GPS fixes a second apart, the i-th 22 m * i north of the start point. Robolectric drops a fix
	 * sooner than the app's 1-s interval by the looper's clock, so that clock moves on first.
	 */
	static void drive(int from, int to) throws Exception {
		for (int i = from; i <= to; i++) {
			// The looper clock is advanced before each reading so Robolectric does not drop it for
			// coming too soon.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// 0.0002° of latitude is about 22 m, so step i is i × 22 m north: step 8 lies 0.0016°
			// north, at 30.2816.
			PhoneHost.giveFix(PhoneHost.LAT + 0.0002 * i, PhoneHost.LNG);
			PhoneHost.waitFor(() -> false, 1000);
		}
	}

	@Test
	public void ordersEndUploadedAndListedWithBudian() throws Exception {
		startMain(8001);
		// Two readings at the start point give the app its position, which the first order later
		// reports as startLatitude 30.28.
		drive(0, 0);
		drive(0, 0);
		// The message's time is now in the app's own format, so it counts as a fresh client
		// message.
		operator("/Operator/Push?driverId=8001", "{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"13912345678\","
				+ "\"clientWeixinId\":\"\",\"clientFromArea\":1,\"msgType\":1,\"senderType\":\"乘客\",\"clientAddress\":\"西湖\","
				+ "\"postwords\":\"\",\"time\":\"" + GlobalData.SDF_FORMAT.format(new Date())
				+ "\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}]}");
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("订单消息"), 15000));
		click(dlg(), R.id.dlg_positive_btn);
		click(root(main), R.id.lastest_client_msgs_btn);
		LatestClientMsgsActivity msgs = Robolectric.buildActivity(LatestClientMsgsActivity.class, started(main)).setup().get();
		click(root(msgs), R.id.start_order_btn1);
		dlg().findViewById(android.R.id.button1).performClick();
		StartOrderActivity order = opened(msgs).get();
		String orderId = order.getIntent().getStringExtra("orderId");
		assertEquals("13912345678", text(root(order), R.id.clientPhone));
		// Back is refused while an order runs, and a toast explains why.
		order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("订单进行中，请先结束订单", toast());

		// Steps 0–4 are driven before the client boards, and 5–8 after.
		drive(0, 4);
		click(root(order), R.id.clentOnBtn);
		assertFalse(root(order).findViewById(R.id.clentOnBtn).isEnabled());
		drive(5, 8);
		// Eight steps of 0.0002° come to about 178 m, shown rounded as 0.18 km. The upload below
		// only checks the prefix 0.17.
		assertEquals("0.18公里", text(root(order), R.id.route_dis));
		click(root(order), R.id.endOrderBtn);
		// Ending without a meter amount shows a toast and keeps the screen open.
		assertEquals("请输入打表金额", toast());
		assertFalse(order.isFinishing());
		type(root(order), R.id.start_order_volume, "58");
		click(root(order), R.id.endOrderBtn);
		assertTrue(order.isFinishing());
		// The fragments pin the order's fields: start at 30.28, end at step 8 (30.2816), and an
		// empty budian phone for a known client.
		String fin = serverGot(10000, "/FinishOrder", "orderId=" + orderId + ", volume=58.0, clientPhone=13912345678",
				"startLatitude=30.28,", "endLatitude=30.2816,", "routeTotalDis=0.17", "moneyDecreased=0",
				"clientFromArea=1", "budianPhone=, gps_seg_choose=}");
		assertNotNull(fin);
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		// The time ranges leave room for thread timing around fifteen one-second steps. The route
		// nodes begin with the start point and step 1.
		assertTrue(fin, fin.matches(".*start_time=" + time + ", onboard_time=" + time + ", end_time=" + time
				+ ", driving_time=[3-6], waiting_time=[4-7], .*routeNodeInfo=30.28,120.16;30.2802,120.16;.*"));

		// the server doesn't know the client: 10000, and a phone for budian; never on board, standing still: not counted
		StartOrderActivity order2 = direct(msgs, "88886666").get();
		assertEquals("10000", text(root(order2), R.id.clientPhone));
		// Standing at step 8 again: this order never boards and never moves, so it is not counted
		// later.
		drive(8, 8);
		type(root(order2), R.id.start_order_volume, "30");
		click(root(order2), R.id.endOrderBtn);
		type(dlg(), R.id.start_order_client_phone, "139");
		click(dlg(), R.id.dlg_positive_btn);
		// A 3-digit phone is refused; the dialog stays open for an 11-digit one.
		assertEquals("请输入11位手机号码", toast());
		type(dlg(), R.id.start_order_client_phone, "13987654321");
		click(dlg(), R.id.dlg_positive_btn);
		assertTrue(order2.isFinishing());
		assertNotNull(serverGot(10000, "/FinishOrder", "clientPhone=10000", "budianPhone=13987654321"));
		assertEquals("顾客13987654321:  未补点", text(root(main), R.id.budianPhones));
		// never on board either, but the car went 1.2 km: counted
		StartOrderActivity order3 = direct(msgs, "13400002222").get();
		drive(8, 8);
		// From step 8 the jump to 60 is refused; step 61 is then taken, about 53 × 22 m ≈ 1.2 km
		// from this order's start.
		drive(60, 61);		// a jump the app refuses, then a fix it takes
		type(root(order3), R.id.start_order_volume, "35");
		click(root(order3), R.id.endOrderBtn);
		assertTrue(order3.isFinishing());

		// Newest first: the 1.2 km order is not a 10000 order, then the 10000 order waits for
		// budian.
		String rows = ".*\\[打表：35.0元\\] \\[补点：非10000订单\\].*\\[打表：30.0元\\] \\[补点：未补点\\].*";
		click(root(main), R.id.daijia_record_btn);
		LatestOrderActivity latest = Robolectric.buildActivity(LatestOrderActivity.class, started(main)).setup().get();
		// Only the first and third orders count: the standing 10000 order is listed but not
		// counted.
		assertTrue(texts(latest), texts(latest).contains("[普通订单: 2] [加9元单: 0]"));
		assertTrue(texts(latest).matches(rows));

		click(root(latest), R.id.more_order_search);
		DaijiaRecordActivity day = Robolectric.buildActivity(DaijiaRecordActivity.class, started(latest)).setup().get();
		click(root(day), R.id.daijia_record_search);
		// Searching before a date is chosen is refused.
		assertEquals("时间格式不合法，请重新选择", toast());
		click(root(day), R.id.daijia_record_time);
		Calendar today = Calendar.getInstance();
		((DatePickerDialog) dialog()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		dlg().findViewById(android.R.id.button1).performClick();
		// %tF gives yyyy-MM-dd, the form the date field must show and the request must carry.
		String date = String.format("%tF", today);
		assertTrue(waitFor(() -> text(root(day), R.id.daijia_record_time).equals(date), 2000));
		click(root(day), R.id.daijia_record_search);
		assertNotNull(serverGot(10000, "/GetDaijiaRecord", "driverId=8001, time=" + date));
		assertTrue(waitFor(() -> texts(day).contains("[普通订单: 2] [加9元单: 1]"), 10000));
		assertTrue(texts(day).matches(rows));
		click(root(day), R.id.daijia_record_search);
		// A second search right after the first is refused as too frequent.
		assertEquals("您查询太频繁，请稍后再试", toast());

		// msgType 6 carries a budian success for the phone entered on the second order.
		operator("/Operator/Push?driverId=8001", "{\"msgType\":6,\"msgContent\":{\"clientPhone\":\"13987654321\"}}");
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("13987654321补点成功"), 15000));
		assertEquals("顾客13987654321:  已补点", text(root(main), R.id.budianPhones));
		// A freshly built latest-orders screen reads the updated budian state too.
		assertTrue(texts(Robolectric.buildActivity(LatestOrderActivity.class).setup().get()).contains("[打表：30.0元] [补点：已补点]"));
	}
}
