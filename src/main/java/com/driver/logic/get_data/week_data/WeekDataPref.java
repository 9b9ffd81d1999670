package com.driver.logic.get_data.week_data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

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
		if (weekDataPref != null) {
			weekDataPref.edit().putString(DATA_KEY, serialize(weekData))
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
		return deSerialization(weekDataPref.getString(DATA_KEY, ""));
	}

	public static synchronized String getLastUpdateTime() {
		if (weekDataPref == null) {
			return "";
		}
		return weekDataPref.getString(UPDATE_TIME_KEY, "");
	}

	private static String serialize(WeekData weekData) {
		String serStr = "";
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(weekData);
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
			serStr = URLEncoder.encode(serStr, "UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}

	private static WeekData deSerialization(String encoded) {
		WeekData weekData = null;
		if (encoded == null || encoded.length() == 0) {
			return null;
		}
		try {
			String redStr = URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			weekData = (WeekData) objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return weekData;
	}
}
