/*
 * Checks on driver 8001's main screen, in order: the running notification, the GPS-ready dialog,
 * the network tip, and an order confirmation that is retried after the second server was
 * unreachable. It then checks the GPS-off dialog that leads to location settings and the two-press
 * back exit. GlobalData.SECOND_SERVER_PREFIX is a static that is swapped for the failing send and
 * restored before the retry. ConfirmClientMsgTask.clientMsgs is the static queue where the unsent
 * confirmation waits until the retry.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;
import com.driver.logic.center.operate_record.OperateRecordCenter;
import com.driver.logic.client_msg_handle.ConfirmClientMsgTask;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import common_data.GlobalData;

public class GpsAndExitTest extends PhoneTestBase {

	/**
	 * One 20 s wait for any dialog whose texts contain the given text.
	 */
	private boolean dialogSays(String text) throws Exception {
		return waitFor(() -> dialog() != null && texts(dialog()).contains(text), 20000);
	}

	@Test
	public void gpsRemindersRetriedConfirmationAndBackTwiceExits() throws Exception {
		startMain(8001);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification has id 1, which must be gone after the exit.
		assertEquals("姚司机正在运行", shadowOf(nm).getNotification(1).tickerText.toString());

		// Two fixes, each after one second of looper time, so neither is dropped for coming too
		// soon.
		for (int i = 0; i < 2; i++) {
			// The app asks for a fix a second; Robolectric drops fixes that come sooner on the looper's clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			PhoneHost.giveFix(PhoneHost.LAT, PhoneHost.LNG);
		}
		assertTrue(dialogSays("Gps可以工作"));
		click(dialog().getWindow().getDecorView(), R.id.dlg_positive_btn);
		View tip = main.findViewById(R.id.app_tip);
		assertEquals(View.GONE, tip.getVisibility());
		// The tip starts hidden and must appear within 12 s with the network message.
		assertTrue(waitFor(() -> tip.getVisibility() == View.VISIBLE, 12000));
		assertEquals("提示:网络连接不上", text(main.getWindow().getDecorView(), R.id.app_tip));

		// The driver's OK on an order is confirmed while the second server is out of reach.
		String second = GlobalData.SECOND_SERVER_PREFIX;
		// Points the second server at an unreachable address so the driver's confirmation cannot
		// be delivered and stays queued.
		GlobalData.SECOND_SERVER_PREFIX = "http://127.0.0.1:1";
		operator("/Operator/Push?driverId=8001", "{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"13900000002\","
				+ "\"clientWeixinId\":\"\",\"clientFromArea\":0,\"msgType\":0,\"senderType\":\"顾客\",\"clientAddress\":\"西湖\","
				+ "\"postwords\":\"\",\"time\":\"2026-12-15 21:00:00\",\"clientLatitude\":\"30.28\",\"clientLongtitude\":\"120.16\"}]}");
		assertTrue(dialogSays("订单消息"));
		click(dialog().getWindow().getDecorView(), R.id.dlg_positive_btn);
		// Exactly one confirmation is waiting in the static queue; the prefix is restored only
		// after this, so the first send fails.
		assertTrue(waitFor(() -> ConfirmClientMsgTask.clientMsgs.size() == 1, 10000));
		GlobalData.SECOND_SERVER_PREFIX = second;
		// Its timer runs 5 s after start and then every 10 min: the retry is run as the timer runs it.
		new ConfirmClientMsgTask(((ApplicationEx) main.getApplication()).getHttpClient()).run();
		assertNotNull(serverGot(10000, "/DriverConfirmClientMsg", "clientPhone=13900000002", "driverClick=1"));

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Turning the GPS provider off raises the dialog, whose OK opens the location source
		// settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(dialogSays("请先打开GPS!"));
		click(dialog().getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(main).getAction());

		// The first back press only toasts: the notification stays and the activity keeps running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertTrue(shadowOf(nm).size() == 1 && !main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The operate record must end with a date-time, operation 4 and the last fix's latitude
		// and longitude.
		assertTrue(OperateRecordCenter.getRecords().matches(".*&[-\\d]{10} [:\\d]{8}_4_30.28,120.16"));
		assertNull(shadowOf(nm).getNotification(1));
		// The second press clears notification 1, finishes the activity and kills the process.
		assertTrue(main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
	}
}
