/*
 * Drives the 更多 tab's hall-order distance spinner, its budian list and its user guide. A change is
 * sent to /SetHallMsgMaxDis and stored only on success. A second change within 10 s is refused in
 * the app with a toast, and the spinner jumps back. A server reply with success 0 also reverts the
 * spinner and keeps the stored distance.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;
import com.driver.logic.local.storage.SettingInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import common_data.GlobalData;

/** 更多: the hall orders' max distance, the budian phones and the user guide. */
public class MoreTabTest extends PhoneTestBase {

	@Test
	public void maxDistanceGoesToTheServerOnceIn10sBudianPhonesAndGuideShow() throws Exception {
		// Seeds two budian phones joined by '&', each with a suffix _0 or _1 that the list renders
		// as 未补点 or 已补点.
		RuntimeEnvironment.getApplication().getSharedPreferences("budian_phone", 0).edit()
				.putString("budianPhones", "13900000001_0&13900000002_1").commit();
		startMain(8001);
		// Tab index 3 is the 更多 tab.
		main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		// Waits 1 s so the tab's views and any initial spinner callback settle before anything is
		// checked.
		waitFor(() -> false, 1000);
		View v = main.getWindow().getDecorView();
		Spinner dis = v.findViewById(R.id.rainMsgMaxDis);
		// Position 1 is the distance shown before any change, and loading it sends nothing.
		assertEquals(1, dis.getSelectedItemPosition());
		assertNull(serverGot(0, "/SetHallMsgMaxDis"));

		// Position 0 maps to 1.5 km, which must reach the server, the settings store and
		// GlobalData.
		dis.setSelection(0);
		assertNotNull(serverGot(5000, "/SetHallMsgMaxDis", "driverId=8001", "hallMsgMaxDis=1.5"));
		assertTrue(waitFor(() -> "修改成功".equals(toast()), 5000));
		assertEquals("1.5", SettingInfo.get(main, SettingInfo.rainMsgDisKey));
		assertEquals(1.5, GlobalData.RAIN_MSG_MAX_DIS, 0);

		dis.setSelection(1);
		waitFor(() -> false, 1000);
		// A second change inside 10 s is refused without a request, and only one /SetHallMsgMaxDis
		// appears in the log.
		assertEquals("修改失败，您的操作过于频繁", toast());
		assertEquals(0, dis.getSelectedItemPosition());
		assertEquals(1, PhoneHost.serverLog.stream().filter(l -> l.contains("/SetHallMsgMaxDis")).count());
		assertEquals("1.5", SettingInfo.get(main, SettingInfo.rainMsgDisKey));

		// 10 s later the server refuses: the spinner goes back, the distance stays, no success toast.
		waitFor(() -> false, 10000);
		// After the 10 s gap the request goes out (2.0 for position 1), but this reply rejects it.
		operator("/Operator/Set?path=/SetHallMsgMaxDis", "[{\"success\":0}]");
		dis.setSelection(1);
		assertNotNull(serverGot(5000, "/SetHallMsgMaxDis", "hallMsgMaxDis=2.0"));
		assertTrue(waitFor(() -> dis.getSelectedItemPosition() == 0, 5000));
		assertEquals("修改失败，您的操作过于频繁", toast());
		assertEquals("1.5", SettingInfo.get(main, SettingInfo.rainMsgDisKey));

		// The entry with suffix _1 is listed first as 已补点, then the _0 entry as 未补点.
		assertEquals("顾客13900000002:  已补点\n顾客13900000001:  未补点", text(v, R.id.budianPhones));
		assertTrue(text(v, R.id.user_guide).startsWith("一.均值派单规则\n1.在距离顾客300米内"));
	}
}
