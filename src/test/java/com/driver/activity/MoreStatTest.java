/*
 * Checks how the 更多 screen decides between its cached statistics and a server fetch. It seeds the
 * month-statistics cache with an update time 25 h old and the week-rate cache with one 10 min in
 * the future. It then scripts the host's replies and starts the main screen. The month figures
 * must come from exactly one /GetStatData request, while the week rates come from the cache
 * without any /GetWeekData request.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;
import com.driver.logic.get_data.stat_data.StatData;
import com.driver.logic.get_data.stat_data.StatDataPref;
import com.driver.logic.get_data.week_data.WeekData;
import com.driver.logic.get_data.week_data.WeekDataPref;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * 更多: month statistics and week rates. The rule fetches when the cache is older than the last
 * 15:00: a cache of 25 h ago is older at any hour, one stamped a few minutes ahead never is.
 */
public class MoreStatTest extends PhoneTestBase {

	/**
	 * Writes the cache's update time as a decimal string of epoch milliseconds under "updateTime",
	 * the key the freshness rule reads. commit() writes synchronously, so the value is in place
	 * before the main screen starts.
	 */
	private static void stamp(String pref, long time) {
		RuntimeEnvironment.getApplication().getSharedPreferences(pref, 0).edit()
				.putString("updateTime", String.valueOf(time)).commit();
	}

	@Test
	public void staleStatsAreFetchedOnceFreshWeekRatesComeFromTheCache() throws Exception {
		long now = System.currentTimeMillis();
		StatDataPref.init(RuntimeEnvironment.getApplication());
		StatDataPref.saveStatData(new StatData(60, 0, 1, 0, "", "", 100, 0, 0, 0, 0, 0, ""));
		// Stamped 25 h back: whatever the hour now, the last 15:00 is later than this stamp, so
		// the statistics count as stale.
		stamp("statData", now - 25 * 3600 * 1000L);
		WeekDataPref.init(RuntimeEnvironment.getApplication());
		WeekDataPref.saveWeekData(new WeekData("90%", "15%", "80%"));
		// Stamped 10 min ahead: no past 15:00 can be later, so the week rates stay fresh.
		stamp("weekData", now + 600 * 1000L);
		operator("/Operator/Set?path=/GetStatData", "[{\"curMonthOnlineMin\":600,\"lastMonthOnlineMin\":1200,"
				+ "\"goodCommentNum\":12,\"badCommentNum\":1,\"shareStat\":\"30%\",\"budianStat\":\"20%\","
				+ "\"monthIncome\":4000,\"effcAvgIncome\":1300,\"subtractOnline\":60,\"addOnline\":120,"
				+ "\"lostClient\":2,\"newClient\":5,\"avgIncomeRankInfo\":\"收入排名前10%\"}]");
		// The server's week rates are all 1%; seeing 90/15/80% on screen proves the cached values
		// were shown instead.
		operator("/Operator/Set?path=/GetWeekData", "{\"goodCmtRate\":\"1%\",\"budianRate\":\"1%\",\"orderRate\":\"1%\"}");

		startMain(8001);
		fixes(30, PhoneHost.LAT, PhoneHost.LNG);
		View v = main.getWindow().getDecorView();
		assertTrue(waitFor(() -> text(v, R.id.week_order_rate).equals("周接单率: 80%"), 5000));
		assertEquals("周好评率: 90%", text(v, R.id.week_good_cmt_rate));
		assertEquals("周补点率: 15%", text(v, R.id.week_budian_rate));

		// The generous timeout allows for the statistics fetch not starting right away.
		assertTrue(waitFor(() -> text(v, R.id.month_income).equals("本月收入: 4000元"), 110000));
		// Minutes become hours: 600/60 = 10.0, 120/60 = 2.0 for the reward, 60/60 = 1.0 for the
		// deduction.
		assertEquals("上线: 10.0小时", text(v, R.id.month_online));
		assertEquals("奖励: 2.0小时", text(v, R.id.month_online_add));
		assertEquals("扣除: 1.0小时", text(v, R.id.month_online_subtract));
		assertEquals("好评: 12", text(v, R.id.good_comment));
		assertEquals("差评: 1", text(v, R.id.bad_comment));
		assertEquals("新增客户: 5", text(v, R.id.new_client));
		assertEquals("流失客户: 2", text(v, R.id.lost_client));
		assertEquals("补点率: 20%", text(v, R.id.budian_rate));
		assertEquals("分享率: 30%", text(v, R.id.share_rate));
		assertEquals("收入排名前10%", text(v, R.id.avg_income_rank));
		assertEquals(4000, StatDataPref.getStatData().getMonthIncome());
		// A completed fetch restamps the cache at or after the moment the test began.
		assertTrue(Long.parseLong(StatDataPref.getLastUpdateTime()) >= now);

		// the next check (the 201st fix) starts no second fetch, which would sleep first
		fixes(180, PhoneHost.LAT, PhoneHost.LNG);
		assertEquals(1, PhoneHost.serverLog.stream().filter(l -> l.contains("/GetStatData ")).count());
		assertNull(serverGot(0, "/GetWeekData "));
		// No thread named after either fetch is still running, so no later fetch is waiting in the
		// background.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("GetStatData") || t.getName().startsWith("GetWeekData")));
	}
}
