/*
 * Persists one in-progress order and its CountDistanceInfo in a SharedPreferences file, along with
 * an int flag marking whether such an order was interrupted. serialize writes both objects and
 * sets the flag to 1 in one commit. setNoInterruptOrder only resets the flag to 0 and leaves the
 * stored objects in place, so hasInterruptOrder depends on the flag alone. The getters deserialize
 * the stored text on each call and return null when it is missing or unreadable.
 */
package com.driver.logic.local.storage.serialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import bean.CountDistanceInfo;
import bean.OrderInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WorkingOrderSerialize {
	private static String spName="WorkingOrder";
	private static String spFlag="flag";
	private static String spOrderInfo="orderInfo";
	private static String spCountDisInfo="countDisInfo";
	
	/**
	 * All three values go through one editor and are committed together; if serializing an object
	 * throws, an empty string is stored for it and the flag still becomes 1.
	 */
	public static boolean serialize(Activity context, OrderInfo orderInfo, CountDistanceInfo countDisInfo){
		String orderInfoSerlStr=WorkingOrderSerialize.serialize(orderInfo);
		String countDisInfoSerlStr=WorkingOrderSerialize.serialize(countDisInfo);
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		return sp.edit().putString(spOrderInfo, orderInfoSerlStr)
				   .putString(spCountDisInfo, countDisInfoSerlStr)
				   .putInt(spFlag, 1).commit();
	}
	
	public static OrderInfo getOrderInfo(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		OrderInfo orderInfo=null;
		if(sp!=null){
			String strOrderInfo=sp.getString(spOrderInfo, "");
			orderInfo=(OrderInfo)WorkingOrderSerialize.deSerialization(strOrderInfo);
		}
		return orderInfo;
	}
	
	public static CountDistanceInfo getCountDistanceInfo(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		CountDistanceInfo countDistanceInfo=null;
		if(sp!=null){
			String strCountDistanceInfo=sp.getString(spCountDisInfo, "");
			countDistanceInfo=(CountDistanceInfo)WorkingOrderSerialize.deSerialization(strCountDistanceInfo);
		}
		return countDistanceInfo;
	}
	
	public static boolean setNoInterruptOrder(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		return sp.edit().putInt(spFlag, 0).commit();
	}
	
	/**
	 * Any flag value other than 1, including the default 0 when the key is absent, reads as false.
	 */
	public static boolean hasInterruptOrder(Activity context){
		boolean flag=false;
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		if(sp!=null){
			int intFlag=sp.getInt(spFlag, 0);
			if(intFlag==1){
				flag=true;
			}
			else{
				flag=false;
			}
		}
		return flag;
	}
	
	/**
	 * Returns an untyped object that callers cast; any failure, including an empty input, is
	 * printed and gives null.
	 */
	private static Object deSerialization(String encoded){
		Object obj=null;
		try {
			String redStr=URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream=new ObjectInputStream(byteArrayInputStream);
			obj=objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return obj;
	}
	
	/**
	 * Same ISO-8859-1 then URL-encoding scheme as the other serializers here; deSerialization
	 * undoes the two steps in reverse order.
	 */
	private static String serialize(Object obj){
		String serStr="";
		try {
			ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);
			serStr=byteArrayOutputStream.toString("ISO-8859-1");
			serStr=URLEncoder.encode(serStr,"UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}
}
