/*
 * Exercises the hall tab (tab index 2) for driver 8401. It covers the two grids, for other
 * drivers' forwards and for the driver's own, the filter and reminder checkboxes, and the sound
 * for own forwards left unanswered too long. It also grabs an order from a list row and from a map
 * marker. Other drivers are simulated by posting straight to the server with forward and grab;
 * both use fmt, so the time string a grab sends matches the one forwarded. Each MediaPlayer
 * created is recorded through a create listener into players, and overtimeSounds counts those
 * using the overtime sound. Each step's server state feeds the next refresh, so the order matters.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.GridView;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;
import com.driver.logic.local.storage.SettingInfo;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The 大厅 tab. */
public class HallTest extends PhoneTestBase {
	/**
	 * One minute in milliseconds, for the forward ages below.
	 */
	private static final long MIN = 60 * 1000L;
	/**
	 * Filled by the ShadowMediaPlayer create listener set at the start of the test, one entry per
	 * player created.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Test
	public void othersForwardsGrabMyForwardsFilterReminderAndOvertimeSound() throws Exception {
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		long now = System.currentTimeMillis();
		startMain(8401);
		// Twelve fixes give the location listener a valid location, which the distance in the
		// others' list is measured from.
		fixes(12, PhoneHost.LAT, PhoneHost.LNG);
		assertTrue(main.getTcLocListener().getLastValidLoc().getLatitude() > 0);
		main.getTabHost().setCurrentTab(2);
		View v = main.getWindow().getDecorView();
		GridView others = main.findViewById(R.id.reassign_msg_list);
		GridView mine = main.findViewById(R.id.my_forward_msg_list);

		// An empty hall says so, and the refresh's thread ends.
		click(v, R.id.reassign_msg_list_refresh_btn);
		assertTrue(waitFor(() -> "没有他人转发的消息".equals(toast()), 10000));
		assertTrue(threadEnds("GetReassignMsgListThread", 5000));
		// The condition is never true, so this is a plain 10 s pause before the next refresh.
		waitFor(() -> false, 10000);

		// Driver 8402 forwards an order 0.01° north, and another; I forwarded three, one taken by 8402.
		String t1 = forward(8402, "13900000001", now - MIN, PhoneHost.LAT + 0.01);
		String t5 = forward(8402, "13900000005", now - MIN, PhoneHost.LAT + 0.02);
		// Of the driver's three forwards, only this 6-minute-old one is both unanswered and over 5
		// min; the 2-minute one is grabbed at once by 8402.
		forward(8401, "13700000001", now - 6 * MIN, PhoneHost.LAT);
		forward(8401, "13700000002", now - MIN, PhoneHost.LAT);
		grab(8402, "13700000003", forward(8401, "13700000003", now - 2 * MIN, PhoneHost.LAT));

		click(v, R.id.reassign_msg_list_refresh_btn);
		assertTrue(waitFor(() -> others.getCount() == 2, 10000));
		String row = texts(main);
		// The row shows the forward time, the distance and the postwords, with the phone in the
		// postwords masked after its first seven digits.
		assertTrue(row, row.contains("[" + t1 + "] [1.11") && row.contains("千米] [1390000**** 文三路口]"));

		click(v, R.id.my_forward_msg_list_refresh_btn);
		assertTrue(waitFor(() -> mine.getCount() == 3, 10000));
		// A grabbed forward of the driver's own shows its time and the id of the driver who took
		// it.
		assertTrue(texts(main).contains("[13700000003] [" + fmt(now - 2 * MIN) + "] [8402]"));
		// The unanswered forward older than 5 min sounds once.
		assertTrue(waitFor(() -> overtimeSounds() == 1, 8000));

		// With the filter on, only the 6-minute unanswered forward is kept; the 1-minute one and
		// the grabbed one are hidden, and the filter is then turned off again.
		click(v, R.id.filter_mytransfer_checkbox);
		assertTrue(waitFor(() -> mine.getCount() == 1, 3000));
		assertTrue(texts(main).contains("[13700000001]"));
		click(v, R.id.filter_mytransfer_checkbox);
		assertTrue(waitFor(() -> mine.getCount() == 3, 3000));

		// The reminder off is kept; a newer overtime forward then plays nothing.
		click(v, R.id.reassign_msg_remind_checkbox);
		assertEquals("0", SettingInfo.get(main, SettingInfo.ifRemindHallMsg));
		// This forward is 5.5 min old, past the limit, yet with the reminder off no second
		// overtime sound may play.
		forward(8401, "13700000004", now - 5 * MIN - 30000, PhoneHost.LAT);
		waitFor(() -> false, 10000);
		click(v, R.id.my_forward_msg_list_refresh_btn);
		assertTrue(waitFor(() -> mine.getCount() == 4, 10000));
		assertFalse(waitFor(() -> overtimeSounds() > 1, 6000));
		click(v, R.id.reassign_msg_remind_checkbox);
		assertEquals("1", SettingInfo.get(main, SettingInfo.ifRemindHallMsg));

		// The second row is clicked, then 8403 takes it and a refresh drops it before I confirm: nothing is grabbed.
		others.performItemClick(null, 1, 1);
		Dialog confirm = dialog();
		assertTrue(texts(confirm).contains("抢单?"));
		grab(8403, "13900000005", t5);
		click(v, R.id.reassign_msg_list_refresh_btn);
		// Time of this refresh, so the map step later waits until more than 10.5 s have passed.
		long refreshed = System.currentTimeMillis();
		assertTrue(waitFor(() -> others.getCount() == 1, 10000));
		confirm.findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
		Dialog grabbing = ShadowDialog.getLatestDialog();
		assertTrue(waitFor(() -> !grabbing.isShowing(), 5000));
		// Confirming a row that the refresh has dropped shows progress and closes, but no grab
		// request from 8401 reaches the server.
		assertNull(serverGot(1000, "/DriverRequestReassignMsg", "driverId=8401"));

		// Grab from the list: the order comes to me.
		others.performItemClick(null, 0, 0);
		assertTrue(texts(dialog()).contains("抢单?"));
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "抢单成功".equals(toast()), 10000));
		assertNotNull(serverGot(1000, "/DriverRequestReassignMsg", "driverId=8401", "clientPhone=13900000001"));
		assertEquals(0, others.getCount());
		// After a successful grab, the order arrives as a dialog showing the client phone, which
		// is closed with OK.
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("13900000001"), 15000));
		dialog().findViewById(R.id.dlg_positive_btn).performClick();

		// Grab from the map marker an order 8403 took first; one before it has no position, so no marker.
		operator("/DriverAddReassignMsg", "driverId=8402&clientPhone=13900000009&senderType=&clientAddress=&time="
				+ URLEncoder.encode(fmt(now), "UTF-8") + "&postwords=&clientLatitude=&clientLongtitude=&clientWeixinId=&clientFromArea=10000");
		String t2 = forward(8402, "13900000002", now, PhoneHost.LAT - 0.01);
		waitFor(() -> System.currentTimeMillis() - refreshed > 10500, 11000);
		click(v, R.id.reassign_msg_list_refresh_btn);
		MapView map = main.findViewById(R.id.bmapView);
		Marker[] hall = new Marker[1];
		// A copy of the marker list is scanned, and the marker within 1e-6° of LAT − 0.01 is the
		// forward just made.
		assertTrue(waitFor(() -> {
			for (Marker m : new ArrayList<>(map.getMarkers()))
				if (Math.abs(m.getPosition().getLatitude() - (PhoneHost.LAT - 0.01)) < 1e-6)
					hall[0] = m;
			return hall[0] != null;
		}, 10000));
		// 8403 takes the order after its marker is shown, so the press still sends a request but
		// gets the already-taken toast.
		grab(8403, "13900000002", t2);
		map.pressMarker(hall[0]);
		assertTrue(texts(dialog()).contains("抢单?"));
		dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> "该单已被接走".equals(toast()), 10000));
		assertNotNull(serverGot(1000, "/DriverRequestReassignMsg", "driverId=8401", "clientPhone=13900000002"));
	}

	private int overtimeSounds() {
		// Counts every player created with the overtime sound, whatever its state.
		return (int) players.stream().filter(s -> s.getSourceResId() == R.raw.mytransfer_overtime_reminder).count();
	}

	private static String fmt(long time) {
		// The pattern is the one the server's time fields use, so the returned string serves as
		// the key for a later grab.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** A driver's phone forwards a client message to the hall; returns its time. */
	private static String forward(int driver, String phone, long time, double lat) throws Exception {
		String t = fmt(time);
		// The postwords start with the phone, giving the masked phone in the row; the client
		// address is empty and the area is 10000.
		operator("/DriverAddReassignMsg", "driverId=" + driver + "&clientPhone=" + phone + "&senderType="
				+ URLEncoder.encode("顾客", "UTF-8") + "&clientAddress=&time=" + URLEncoder.encode(t, "UTF-8")
				+ "&postwords=" + URLEncoder.encode(phone + " 文三路口", "UTF-8") + "&clientLatitude=" + lat
				+ "&clientLongtitude=" + PhoneHost.LNG + "&clientWeixinId=&clientFromArea=10000");
		return t;
	}

	/** Another driver's phone grabs a hall order. */
	private static void grab(int driver, String phone, String time) throws Exception {
		// A grab names the order by client phone and forward time, which must match the forward's
		// time string exactly.
		operator("/DriverRequestReassignMsg", "driverId=" + driver + "&clientPhone=" + phone + "&time="
				+ URLEncoder.encode(time, "UTF-8"));
	}
}
