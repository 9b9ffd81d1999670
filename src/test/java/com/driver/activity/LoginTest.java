/*
 * Starts with driver id 0 so the login dialog opens over the four-tab screen, then walks through
 * the login. It asks for a code with no id, asks again with 7101, presses OK with no code, and
 * dismisses a wrong-code error back to the login dialog. Finally it logs in with the code taken
 * from the host's SMS log line, after which the title and the stored driver id change and no
 * dialog is left.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TabHost;

import com.driver.PhoneTestBase;
import com.driver.logic.local.storage.SettingInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LoginTest extends PhoneTestBase {

	@Test
	public void firstStartShowsFourTabsAndLogsInWithTheSmsCode() throws Exception {
		startMain(0);
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertTrue(texts(main).contains("[首页] [地图] [大厅] [更多]"));

		Dialog login = dialog();
		assertTrue(texts(login).contains("登录"));
		click(login.getWindow().getDecorView(), R.id.verify_code_btn);
		assertEquals("请输入司机编号", toast());

		type(login.getWindow().getDecorView(), R.id.driver_id_input, "7101");
		click(login.getWindow().getDecorView(), R.id.verify_code_btn);
		// The host logs the SMS text; its four-digit code, after ": ", is read out later by the
		// pattern.
		String sms = serverGot(10000, "verify code for driver 7101");
		assertNotNull(sms);
		assertTrue(waitFor(() -> "验证码已发送".equals(toast()), 5000));

		click(login.getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertEquals("请您输入验证码", toast());

		type(login.getWindow().getDecorView(), R.id.verify_code_edit, "wrong");
		click(login.getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("验证码错误"), 10000));
		// Closing the error brings back a login dialog, so it is fetched again and both fields are
		// typed anew.
		dialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
		assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("登录"), 5000));

		Matcher code = Pattern.compile(": (\\d{4})").matcher(sms);
		assertTrue(code.find());
		login = dialog();
		type(login.getWindow().getDecorView(), R.id.driver_id_input, "7101");
		type(login.getWindow().getDecorView(), R.id.verify_code_edit, code.group(1));
		click(login.getWindow().getDecorView(), R.id.dlg_positive_btn);
		assertTrue(waitFor(() -> text(main.getWindow().getDecorView(), R.id.app_title).equals("司机 7101"), 10000));
		// The driver id is stored under driverIdKey as the typed text.
		assertEquals("7101", SettingInfo.get(main, SettingInfo.driverIdKey));
		assertTrue(waitFor(() -> dialog() == null, 5000));
	}
}
