/*
 * String settings kept in the private SharedPreferences file "SETTING_Infos" under the public key
 * names. get returns "" for a key that has never been saved.
 */
package com.driver.logic.local.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingInfo {
	
	private static String spName = "SETTING_Infos";
	
	public static String rainMsgDisKey = "RAIN_MSG_MAX_DIS";
	public static String singalLoginKey = "APP_SINGAL_LOGIN_KEY";
	public static String ifRemindHallMsg = "IF_REMIND_HALL_MSG";
	public static String driverIdKey = "DRIVER_ID";
	public static String GPS_CAN_WORK = "GPS_CAN_WORK";
	public static String LAST_STOP_SEND_LOC = "LAST_STOP_SEND_LOC";
	
	public static String get(Context context, String key){
		SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// "" is also returned when "" was stored, so callers cannot tell an empty value from a
		// missing one.
		return settings.getString(key, "");
	}

	public static void save(Context context, String key, String value){
		SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the caller until the write finishes; its success
		// result is ignored.
		settings.edit().putString(key, value).commit();
	}
}
