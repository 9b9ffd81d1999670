package com.driver.logic.get_data.stat_data;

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
 * 统计数据缓存，保存在偏好设置中
 */
public class StatDataPref {
	private static final String PREF_NAME = "statData";
	private static final String DATA_KEY = "data";
	private static final String UPDATE_TIME_KEY = "updateTime"; // 毫秒数
	private static SharedPreferences statDataPref = null;

	public static synchronized void init(Context context) {
		if (statDataPref == null) {
			statDataPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}

	public static synchronized void saveStatData(StatData statData) {
		if (statDataPref != null) {
			statDataPref.edit().putString(DATA_KEY, serialize(statData))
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
		return deSerialization(statDataPref.getString(DATA_KEY, ""));
	}

	public static synchronized String getLastUpdateTime() {
		if (statDataPref == null) {
			return "";
		}
		return statDataPref.getString(UPDATE_TIME_KEY, "");
	}

	private static String serialize(StatData statData) {
		String serStr = "";
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(statData);
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
			serStr = URLEncoder.encode(serStr, "UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}

	private static StatData deSerialization(String encoded) {
		StatData statData = null;
		if (encoded == null || encoded.length() == 0) {
			return null;
		}
		try {
			String redStr = URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			statData = (StatData) objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statData;
	}
}
