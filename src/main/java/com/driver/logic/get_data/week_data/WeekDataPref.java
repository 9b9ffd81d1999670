/*
 * Stores one serialized WeekData object with its save time in a private preferences file. Unlike
 * the team cache, it keeps no copy in memory: every getWeekData reads and deserializes the stored
 * string again. init must run first, or saves are dropped and reads return null or an empty
 * string.
 */
package com.driver.logic.get_data.week_data;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.logic.local.storage.serialize.PrefSerialize;


/**
 * 一周数据缓存，保存在偏好设置中
 */
public class WeekDataPref {
	private static final String PREF_NAME = "weekData";
	private static final String DATA_KEY = "data";
	private static final String UPDATE_TIME_KEY = "updateTime"; // 毫秒数
	private static SharedPreferences weekDataPref = null;

	public static synchronized void init(Context context) {
		if (weekDataPref == null) {
			weekDataPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}

	public static synchronized void saveWeekData(WeekData weekData) {
		// Without init the data is silently discarded and nothing is written.
		if (weekDataPref != null) {
			weekDataPref.edit().putString(DATA_KEY, PrefSerialize.serialize(weekData))
					.putString(UPDATE_TIME_KEY, String.valueOf(System.currentTimeMillis())).commit();
		}
	}

	/**
	 * 没有保存的数据时返回null
	 */
	public static synchronized WeekData getWeekData() {
		if (weekDataPref == null) {
			return null;
		}
		// An unsaved key or a string that cannot be restored both give null through
		// deSerialization.
		return (WeekData) PrefSerialize.deSerialization(weekDataPref.getString(DATA_KEY, ""));
	}

	public static synchronized String getLastUpdateTime() {
		if (weekDataPref == null) {
			return "";
		}
		return weekDataPref.getString(UPDATE_TIME_KEY, "");
	}
}
