/*
 * Checks 我的队伍: a team reply whose only member is the captain opens a dialog with the captain's
 * contact. A second click within the cache period is answered from the cache with no new request.
 * When the cache's update time is pushed 8 h back, a click fetches again, and a reply of ordinary
 * members opens TeamMemberActivity with their names, phones and rates.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.driver.PhoneTestBase;
import com.driver.host.PhoneHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** 更多 → 我的队伍: the captain's contact, or the member list; kept 8 h. */
public class MoreTeamTest extends PhoneTestBase {

	/**
	 * Counts /GetTeamData requests in the host log; the trailing space in the fragment keeps other
	 * paths that only start the same way out of the count.
	 */
	private long teamRequests() {
		return PhoneHost.serverLog.stream().filter(l -> l.contains("/GetTeamData ")).count();
	}

	@Test
	public void captainDialogThenFromTheCacheThenMemberListAfter8h() throws Exception {
		operator("/Operator/Set?path=/GetTeamData", "[{\"success\":1,\"members\":"
				+ "[{\"isCaptain\":1,\"name\":\"王强\",\"phone\":\"13800000000\"}]}]");
		startMain(8001);
		// Both rounds must show the captain dialog, but the request count stays 1, so the second
		// round reads the cache.
		for (int i = 1; i <= 2; i++) {
			click(main.getWindow().getDecorView(), R.id.team_data);
			assertTrue(waitFor(() -> dialog() != null && texts(dialog()).contains("[队长信息] [姓名: 王强] [电话: 13800000000]"), 10000));
			assertEquals(1, teamRequests());
			// button1 is the dialog's positive button, which closes it.
			dialog().findViewById(android.R.id.button1).performClick();
			assertTrue(waitFor(() -> dialog() == null, 1000));
		}

		// Backdating the stamp by exactly 8 h makes the cache expire, so the next click has to
		// fetch again.
		RuntimeEnvironment.getApplication().getSharedPreferences("team", 0).edit()
				.putString("updateTime", String.valueOf(System.currentTimeMillis() - 8 * 3600 * 1000L)).commit();
		operator("/Operator/Set?path=/GetTeamData", "[{\"success\":1,\"members\":["
				+ "{\"isCaptain\":0,\"name\":\"李四\",\"phone\":\"13811111111\",\"goodCmtRate\":\"95%\"},"
				+ "{\"isCaptain\":0,\"name\":\"张三\",\"phone\":\"13822222222\",\"goodCmtRate\":\"88%\"}]}]");
		click(main.getWindow().getDecorView(), R.id.team_data);
		Intent[] next = new Intent[1];
		// The array element captures the intent inside the lambda, which cannot assign a local.
		assertTrue(waitFor(() -> (next[0] = started(main)) != null, 10000));
		assertEquals(2, teamRequests());
		Intent intent = next[0];
		assertEquals(TeamMemberActivity.class.getName(), intent.getComponent().getClassName());
		// The member screen is built from the captured intent, so it shows only what the app
		// passed in it.
		TeamMemberActivity members = Robolectric.buildActivity(TeamMemberActivity.class, intent).setup().get();
		assertTrue(texts(members).contains("[李四] [13811111111] [好评率：95%] [张三] [13822222222] [好评率：88%]"));
	}
}
