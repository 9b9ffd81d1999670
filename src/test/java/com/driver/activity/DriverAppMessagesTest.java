/*
 * Drives driver 8001's main screen through one long scenario. It starts the activity and keeps GPS
 * fixes coming so the 5 s location report keeps firing. It then pushes one server message type
 * after another through the operator endpoint and checks the dialog, sound, stored data and
 * follow-up server request each one causes. The helpers read the PhoneHost server log and the
 * MultiMedia static player, which is read by reflection. await wraps waitFor so fixes keep
 * arriving while it waits, and answer closes each dialog before the next push so dialog() finds
 * the right one. Steps depend on order: the toggled reminder, the saved order and the pushed
 * versions all feed later checks.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.driver.PhoneTestBase;
import com.driver.activity.extra.InformActivity;
import com.driver.activity.multi_media.MultiMedia;
import com.driver.host.PhoneHost;
import com.driver.logic.budian_phone.BudianPhoneCenter;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;
import com.driver.logic.local.storage.serialize.LatestOrdersSerialize;

import bean.OrderInfo;
import common_data.GlobalData;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The location report every 5 s and the messages in its reply, as the dispatch centre pushes them. */
public class DriverAppMessagesTest extends PhoneTestBase {

	/**
	 * Each server-log line holding this fragment is one location report from driver 8001; the
	 * list's lock is held while it is streamed.
	 */
	private int reports() {
		synchronized (PhoneHost.serverLog) {
			return (int) PhoneHost.serverLog.stream().filter(l -> l.contains("/DriverApp {id=8001")).count();
		}
	}

	/** Waits while the phone keeps its GPS fixes coming, one a second. */
	private boolean await(BooleanSupplier condition, long ms) throws Exception {
		// Each pass gives one fix, then waits up to 1 s, so a 15000 ms wait feeds about 15 fixes.
		// The condition is tried at least once even when ms is 0, and the last pass may run up to
		// a second past end.
		long end = System.currentTimeMillis() + ms;
		do {
			PhoneHost.giveFix(PhoneHost.LAT, PhoneHost.LNG);
			if (waitFor(condition, 1000)) {
				return true;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * The phone only picks this up from the reply to a later location report, which is why callers
	 * wait with await rather than checking at once.
	 */
	private void push(String msg) throws Exception {
		operator("/Operator/Push?driverId=8001", msg);
	}

	/** Waits for a dialog showing the text, closes it with its OK button and returns its texts. */
	private String answer(String text) throws Exception {
		// The assertion message is the text itself, so a failing run names the dialog that never
		// came; 20 s leaves room for several 5 s report cycles.
		assertTrue(text, await(() -> dialog() != null && texts(dialog()).contains(text), 20000));
		String shown = texts(dialog());
		click(dialog().getWindow().getDecorView(), R.id.dlg_positive_btn);
		// The result is ignored: this only gives the dialog time to close, so the next dialog()
		// call does not find the one just answered.
		waitFor(() -> dialog() == null || !texts(dialog()).contains(text), 2000);
		return shown;
	}

	private static MediaPlayer ring() {
		// A new ring puts a new player into this static field, so comparing references (before,
		// done) tells a new ring from an old one.
		return ReflectionHelpers.getStaticField(MultiMedia.class, "publicPlayer");
	}

	private static boolean ringing(MediaPlayer player, int sound) {
		// Null-safe; both the source resource and the STARTED state must match, so a completed or
		// released player does not count as ringing.
		return player != null && shadowOf(player).getSourceResId() == sound
				&& shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void reportsEveryFiveSecondsAndHandlesEachMessageOfTheReply() throws Exception {
		startMain(8001);
		View root = main.getWindow().getDecorView();
		assertEquals("司机 8001", text(root, R.id.app_title));
		// The first fixes raise the GPS dialog, which is dismissed before later dialogs are looked
		// for.
		answer("Gps可以工作");
		// isInOrder=0 because no order has been pushed yet; the empty address is what the report
		// sends for these fixes.
		assertTrue(await(() -> PhoneHost.serverLog.toString().contains("latitude=30.28, longtitude=120.16, address=, isInOrder=0"), 15000));
		// n is counted after the first report, and 7 s is one 5 s period plus margin, so a higher
		// count proves the report repeats.
		int n = reports();
		assertTrue(await(() -> reports() > n, 7000));
		assertTrue(texts(main).contains("[空 闲]"));

		// an order: kept, confirmed, dialog with ring, busy; OK confirms the driver saw it
		push("{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"13800000001\",\"clientWeixinId\":\"\",\"clientFromArea\":0,"
				+ "\"msgType\":0,\"senderType\":\"顾客\",\"clientAddress\":\"文三路\",\"postwords\":\"快\","
				+ "\"time\":\"2026-12-15 17:00:00\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}]}");
		assertTrue(await(() -> dialog() != null && texts(dialog()).contains("订单消息"), 15000));
		assertTrue(texts(dialog()).contains("[13800000001] [身份: 顾客] [文三路] [时间: 2026-12-15 17:00:00] [快]"));
		assertTrue(ringing(ring(), R.raw.client_msg_reminder));
		assertTrue(texts(main).contains("[忙 碌]"));
		assertEquals("13800000001", ClientMsgSerialize.getlatestClientMsg(main).get(0).getClientPhone());
		String confirm = "/DriverConfirmClientMsg {driverId=8001, clientPhone=13800000001, time=2026-12-15 17:00:00, driverClick=";
		// driverClick=0 is the confirmation sent on receipt, before any press; the driverClick=1
		// one checked after answer follows the OK press.
		assertNotNull(serverGot(5000, confirm + "0}"));
		answer("订单消息");
		assertFalse(ringing(ring(), R.raw.client_msg_reminder));
		assertNotNull(serverGot(5000, confirm + "1}"));

		// a hall reminder with the hall tab's reminder off, in one reply with notices: no ring;
		// the notices are kept, each shown, the newest on 更多 and first in the notice centre
		click(root, R.id.reassign_msg_remind_checkbox);
		MediaPlayer before = ring();
		push("{\"msgType\":4,\"result\":1}");
		// The notice with the larger addTime comes first in the push, and it is the one expected
		// on the inform view and first in the notice centre.
		push("{\"msgType\":7,\"msgContent\":[{\"content\":\"今晚有雨\",\"addTime\":\"1765800060000\",\"type\":1},"
				+ "{\"content\":\"明日限行\",\"addTime\":\"1765800000000\",\"type\":1}]}");
		assertTrue(answer("今晚有雨").contains("[通知]"));
		assertSame(before, ring());
		assertTrue(text(root, R.id.inform_view).endsWith(" 今晚有雨"));
		click(root, R.id.webViewTest);
		Intent informs = started(main);
		assertEquals(InformActivity.class.getName(), informs.getComponent().getClassName());
		// The activity is not started by the click itself, so it is built from the captured intent
		// to read what its WebView loaded.
		WebView list = Robolectric.buildActivity(InformActivity.class, informs).setup().get().findViewById(R.id.informWebView);
		assertTrue(shadowOf(list).getLastLoadDataWithBaseURL().data.matches("(?s).*今晚有雨.*明日限行.*"));
		click(root, R.id.reassign_msg_remind_checkbox);	// reminder on: it rings
		push("{\"msgType\":4,\"result\":1}");
		// With the reminder back on, a hall message must create a new player for the hall sound,
		// so the reference must differ from before.
		assertTrue(await(() -> ring() != before && ringing(ring(), R.raw.hall_msg_reminder), 15000));
		// that ring plays to its end; the next one releases it
		MediaPlayer done = ring();
		// Completes the current ring by hand; once the next push creates another player, the
		// completed one has been released and reaches END.
		shadowOf(done).invokeCompletionListener();
		push("{\"msgType\":4,\"result\":1}");
		assertTrue(await(() -> ring() != done, 15000));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(done).getState());

		// budian success for a 10000 order's phone: confirmed, order and list marked, dialog
		OrderInfo order = new OrderInfo();
		order.setOrderId("8001-1");
		order.setClient("10000");
		order.setStartTime(new Date());
		order.setBudianPhone("13900000002");
		LatestOrdersSerialize.saveOrder(order, main);
		BudianPhoneCenter.addBudianPhone("13900000002");
		assertTrue(text(root, R.id.budianPhones).contains("顾客13900000002:  未补点"));
		push("{\"msgType\":6,\"msgContent\":{\"clientPhone\":\"13900000002\"}}");
		assertTrue(answer("补点提示").contains("13900000002补点成功"));
		assertNotNull(serverGot(5000, "/DriverConfirmBudian", "clientPhone=13900000002"));
		assertTrue(text(root, R.id.budianPhones).contains("顾客13900000002:  已补点"));
		assertEquals("已补点", LatestOrdersSerialize.getLatestOrders(main).get(0).getBudianInfo());

		// other messages, each shown, and the report's thread ends; an update to the version the phone has shows nothing
		push("{\"msgType\":3,\"version\":\"" + GlobalData.APP_VERSION + "\",\"downloadAddr\":\"\",\"newVersionFunction\":\"\"}");
		push("{\"msgType\":9,\"msg\":\"请到公司领取发票\"}");
		push("{\"msgType\":9,\"msg\":\"明早八点开会\"}");
		// Both message dialogs are open at once, so shown() finds each by its text where dialog()
		// would return only one.
		assertTrue(await(() -> shown("请到公司领取发票") != null && shown("明早八点开会") != null, 20000));
		assertTrue(texts(shown("请到公司领取发票")).contains("[消息]"));
		click(shown("明早八点开会").getWindow().getDecorView(), R.id.dlg_positive_btn);
		click(shown("请到公司领取发票").getWindow().getDecorView(), R.id.dlg_positive_btn);
		// Once both dialogs are closed, the report thread must end, so no further reports follow.
		assertTrue(threadEnds("SendLocThread", 10000));

		// a new version: dialog, download into the app's files, the installer opens it
		operator("/Operator/Set?path=/app/driver.apk", "APK-BYTES");
		push("{\"msgType\":3,\"version\":\"25.0\",\"downloadAddr\":\"http://127.0.0.1:" + PhoneHost.port
				+ "/app/driver.apk\",\"newVersionFunction\":\"新增通知中心\"}");
		assertTrue(answer("有新版本啦").contains("新增通知中心"));
		Intent[] installer = new Intent[1];
		// A one-element array lets the lambda hand the captured intent back out; only an
		// ACTION_VIEW intent counts as the installer.
		assertTrue(await(() -> (installer[0] = started(main)) != null && Intent.ACTION_VIEW.equals(installer[0].getAction()), 10000));
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(installer[0].getData().getPath());
		// The file must sit directly in the app's external files directory and hold exactly the
		// served bytes.
		assertEquals(main.getExternalFilesDir(null), apk.getParentFile());
		assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		// a driver id the server does not know: the login dialog
		push("{\"msgType\":2}");
		assertTrue(await(() -> dialog() != null && texts(dialog()).contains("登录"), 15000));
		assertTrue(threadEnds("SendLocThread", 10000));
	}

	/** A dialog on screen showing the text, or null. */
	private static Dialog shown(String text) {
		// getShownDialogs keeps dialogs that have since closed, so isShowing filters those out.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && texts(d).contains(text)).findFirst().orElse(null);
	}
}
