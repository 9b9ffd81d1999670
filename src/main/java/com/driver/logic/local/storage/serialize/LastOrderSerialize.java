/*
 * Caches one order id and its end time in static fields backed by a SharedPreferences file. save
 * writes both values in a single commit and updates the cache only on success, while
 * getLastOrderTime reloads from preferences as long as orderId is still null.
 */
package com.driver.logic.local.storage.serialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LastOrderSerialize {
	private static String spSavedName="LastOrder";
	private static String orderIdKey="orderId";
	private static String endTimeKey="endTime";
	private static String orderId=null;
	private static long lastOrderTime=0;
	
	/**
	 * If no order was ever saved, orderId stays null, so preferences are reread on each call and 0
	 * is returned.
	 */
	public static long getLastOrderTime(Activity context){
		if(orderId==null){
			getValueFromSp(context);
		}
		return lastOrderTime;
	}
	
	public static void save(String anOrderId,long endTime,Activity context){
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		if(sp==null){
			return;
		}
		boolean success=sp.edit().putString(orderIdKey, anOrderId).putLong(endTimeKey, endTime).commit();
		if(success){
			orderId=anOrderId;
			lastOrderTime=endTime;
		}
	}
	
	private static void getValueFromSp(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		if(sp==null){
			return;
		}
		orderId=sp.getString(orderIdKey, null);
		lastOrderTime=sp.getLong(endTimeKey, 0);
	}
}
