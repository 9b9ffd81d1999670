/*
 * Caches statistics in one preference file. init must be called with a context first. After that,
 * saveStatData stores the serialized data together with the current time in milliseconds as a
 * string, and the getters read both back. Before init, every method does nothing or returns null
 * or an empty string.
 */
package com.driver.logic.get_data.stat_data;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.logic.local.storage.serialize.PrefSerialize;


/**
 * 统计数据缓存，保存在偏好设置中
 */
public class StatDataPref {
	private static final String PREF_NAME = "statData";
	private static final String DATA_KEY = "data";
	private static final String UPDATE_TIME_KEY = "updateTime"; // 毫秒数
	private static SharedPreferences statDataPref = null;

	public static synchronized void init(Context context) {
		// Only the first context is used; later init calls do nothing.
		if (statDataPref == null) {
			statDataPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}

	public static synchronized void saveStatData(StatData statData) {
		if (statDataPref != null) {
			// Data and time are put in one edit, so they are committed together.
			statDataPref.edit().putString(DATA_KEY, PrefSerialize.serialize(statData))
					.putString(UPDATE_TIME_KEY, String.valueOf(System.currentTimeMillis())).commit();
		}
	}

	/**
	 * 没有保存的数据时返回null
	 */
	public static synchronized StatData getStatData() {
		if (statDataPref == null) {
			return null;
		}
		return (StatData) PrefSerialize.deSerialization(statDataPref.getString(DATA_KEY, ""));
	}

	public static synchronized String getLastUpdateTime() {
		if (statDataPref == null) {
			return "";
		}
		return statDataPref.getString(UPDATE_TIME_KEY, "");
	}
}
