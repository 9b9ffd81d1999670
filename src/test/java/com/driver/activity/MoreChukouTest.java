/*
 * Seeds two stored-value records for driver 8001 on the host, opens the record screen from 更多, and
 * checks they are listed newest first with amounts shown as decimals. It then files an objection
 * on the top record, first empty, which is refused, then with text, which is uploaded once. A
 * rebuilt screen shows that objection as pending. Finally it makes the record fetch return an HTML
 * page to get the network-error toast.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 更多 → 储值扣费记录: the driver's records, newest on top, and an objection on one. */
public class MoreChukouTest extends PhoneTestBase {

	@Test
	public void recordsAreListedAndAnEmptyObjectionIsRefused() throws Exception {
		// The deduction is added after the top-up but has the later operate time, and it is listed
		// first.
		operator("/Operator/AddChukouRecord", "driverId=8001&operateType=充值&operateMoney=100&leftMoney=150"
				+ "&operateTime=2024-05-01 10:00:00&recordNote=网点充值&arguFeedback=");
		operator("/Operator/AddChukouRecord", "driverId=8001&operateType=扣费&operateMoney=9&leftMoney=141"
				+ "&operateTime=2024-05-02 23:10:00&recordNote=10000订单&arguFeedback=");
		startMain(8001);
		click(main.getWindow().getDecorView(), R.id.chuzhikoufei_record);
		Intent intent = started(main);
		assertEquals(ChuKouRecordActivity.class.getName(), intent.getComponent().getClassName());
		ChuKouRecordActivity records = Robolectric.buildActivity(ChuKouRecordActivity.class, intent).setup().get();
		ViewGroup list = records.findViewById(R.id.chukou_record_list);
		// Two seeded records give four children in the list.
		assertTrue(waitFor(() -> list.getChildCount() == 4, 10000));
		assertTrue(texts(records).contains("[操作：扣费] [金额：9.0] [余额：141.0] [时间：2024-05-02 23:10:00] [备注：10000订单]"
				+ " [操作：充值] [金额：100.0] [余额：150.0] [时间：2024-05-01 10:00:00] [备注：网点充值]"));

		// Child 0 is the newest record, the deduction, whose type, amount, balance and time head
		// the objection dialog.
		list.getChildAt(0).performClick();
		Dialog argu = dialog();
		assertTrue(texts(argu).contains("[储值扣费异议] [记录: 扣费/9.0/141.0/2024-05-02 23:10:00]"));
		argu.findViewById(android.R.id.button1).performClick();
		// An empty objection gives the toast and closes the dialog within 1 s.
		assertTrue(waitFor(() -> "意见不能为空！".equals(toast()) && dialog() == null, 1000));

		list.getChildAt(0).performClick();
		argu = dialog();
		type(argu.getWindow().getDecorView(), R.id.chukou_argu_content, "这单不是10000订单");
		argu.findViewById(android.R.id.button1).performClick();
		assertNotNull(serverGot(10000, "/UploadChukouArgu", "driverId=8001", "operateTime=2024-05-02 23:10:00",
				"operateType=扣费", "leftMoney=141.0", "arguContent=这单不是10000订单"));
		assertTrue(waitFor(() -> "工作人员核实后，将在本页反馈结果".equals(toast()), 5000));
		// Exactly one upload, so the empty objection sent nothing.
		assertEquals(1, PhoneHost.serverLog.stream().filter(l -> l.contains("/UploadChukouArgu")).count());

		// A new screen from the same intent fetches again and shows the objection with a pending
		// reply.
		ChuKouRecordActivity again = Robolectric.buildActivity(ChuKouRecordActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> texts(again).contains("[备注：10000订单] [异议：这单不是10000订单] [回复：正在处理中..]"), 10000));

		// records that can't be read: a toast, and the fetch's thread ends
		operator("/Operator/Set?path=/GetChukouRecord", "<html>Bad Gateway</html>");
		Robolectric.buildActivity(ChuKouRecordActivity.class, intent).setup();
		assertTrue(waitFor(() -> "网络错误，请稍后再试！".equals(toast()), 10000));
		assertTrue(threadEnds("Chukou Record", 5000));
	}
}
