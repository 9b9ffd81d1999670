/*
 * Checks that InformCenter refuses a notice whose add time and content both match one it holds. A
 * differing content or a differing add time is accepted, so three of the four notices are stored.
 */
package com.driver.logic.center.inform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformCenterTest {

	/**
	 * Builds a type-1 notice; only add time and content vary between calls.
	 */
	private static Inform inform(long addTime, String content) {
		Inform inform = new Inform();
		inform.setType(1);
		inform.setContent(content);
		inform.setAddTimeLong(addTime);
		return inform;
	}

	@Test
	public void refusesANoticeWithTheSameAddTimeAndContent() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(InformCenter.updateInform(inform(2000, "明日限行"), context));
		// Same time and same content: refused with false.
		assertFalse(InformCenter.updateInform(inform(2000, "明日限行"), context));
		assertTrue(InformCenter.updateInform(inform(2000, "今晚有雨"), context));
		assertTrue(InformCenter.updateInform(inform(1000, "明日限行"), context));
		// The refused duplicate is not stored.
		assertEquals(3, InformCenter.getInforms(context).size());
	}
}
