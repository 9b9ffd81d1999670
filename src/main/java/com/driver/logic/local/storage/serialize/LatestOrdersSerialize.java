/*
 * Keeps recent OrderInfo records in a static list, persisted to SharedPreferences as a URL-encoded
 * Java-serialized ArrayList and loaded lazily on first use. saveOrder replaces an entry with the
 * same order id or appends a new one, and only a new id triggers maintainOrders pruning.
 * setBudianSuccess flags one entry and rewrites the list. Each write serializes the whole cached
 * list.
 */
package com.driver.logic.local.storage.serialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import bean.OrderInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class LatestOrdersSerialize {
	private static final int MAX_ORDER_NUM=20;
	private static ArrayList<OrderInfo> latestOrders=null;
	private static String spSavedName="LatestOrders";
	private static String objSavedName="orders";
	
	public static ArrayList<OrderInfo> getLatestOrders(Activity context){
		if(latestOrders==null){
			getOrdersFromSp(context);
		}
		return latestOrders;
	}
	
	/**
	 * A re-saved order moves to the end of the list rather than keeping its place; stored entries
	 * need non-null order ids since equals is called on them.
	 */
	public static synchronized boolean saveOrder(OrderInfo order,Activity context){
		if(latestOrders==null){
			LatestOrdersSerialize.getOrdersFromSp(context);
		}
		if(latestOrders==null){
			latestOrders=new ArrayList<OrderInfo>();
		}
		boolean exist=false;
		for(Iterator<OrderInfo> it=latestOrders.iterator();it.hasNext();){
			OrderInfo orderInfo=it.next();
			String orderId=orderInfo.getOrderId();
			if(orderId.equals(order.getOrderId())){
				it.remove();
				exist=true;
				break;
			}
		}
		latestOrders.add(order);
		
		if(!exist){
			maintainOrders(order);
		}
		return saveOrders(context);
	}
	
	/**
	 * Scans from the end so the most recently appended matching order is flagged; only that one
	 * changes, and the write result is ignored.
	 */
	public static synchronized void setBudianSuccess(String phone,Activity context){
		if(phone==null||phone.length()==0){
			return;
		}
		if(latestOrders==null){
			getOrdersFromSp(context);
		}
		if(latestOrders==null){
			return;
		}
		for(int i=latestOrders.size()-1;i>=0;i--){
			OrderInfo orderInfo=latestOrders.get(i);
			if(phone.equals(orderInfo.getBudianPhone())){
				orderInfo.setBudian(true);
				saveOrders(context);
				break;
			}
		}
	}
	
	// Drops orders that started before the noon cut-off, then trims to MAX_ORDER_NUM oldest-first
	private static void maintainOrders(OrderInfo order){
		if(latestOrders==null){
			return;
		}
		if(order==null){
			return;
		}
		Calendar cal=Calendar.getInstance();
		Date startTime=order.getStartTime();
		cal.setTime(startTime);
		int hourOfDay=cal.get(Calendar.HOUR_OF_DAY);
		if(hourOfDay<12){
			cal.add(Calendar.DATE, -1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		long onDutyTime=cal.getTimeInMillis();
		cal.add(Calendar.DATE, -1);
		long offDutyTime=cal.getTimeInMillis();
		
		// Example: a new order starting 09:00 on day D has hour < 12, so the threshold is D-1
		// 12:00; at 15:00 the threshold is D-1 12:00 (offDuty); at 20:00 it is D 12:00. The
		// threshold never passes the new order's start, so the order just appended survives.
		long deleteThreshold=offDutyTime;
		if(hourOfDay>=19||hourOfDay<12){
			deleteThreshold=onDutyTime;
		}
		
		for(Iterator<OrderInfo> it=latestOrders.iterator();it.hasNext();){
			OrderInfo orderInfo=it.next();
			long orderBegin=orderInfo.getStartTime().getTime();
			if(orderBegin<deleteThreshold){
				it.remove();
			}
		}
		int orderSize=latestOrders.size();
		if(orderSize>MAX_ORDER_NUM){
			// Sorted by start time ascending, so the oldest orders come first and are the ones
			// removed.
			Collections.sort(latestOrders, new Comparator<OrderInfo>(){

				@Override
				public int compare(OrderInfo record1, OrderInfo record2) {
					long gap=record1.getStartTime().getTime()-record2.getStartTime().getTime();
					return (int)gap;
				}
				
			});
			// Example: 23 orders give needRemove = 3, so the first three iterations remove and the
			// fourth returns.
			int needRemove=orderSize-MAX_ORDER_NUM;
			int removed=0;
			for(Iterator<OrderInfo> it=latestOrders.iterator();it.hasNext();){
				it.next();
				if(removed++<needRemove){
					it.remove();
				}
				else{
					return;
				}
			}
		}
	}
	
	/**
	 * Returns an empty string if serialization throws, and saveOrders then stores that.
	 */
	private static String serializeOrders(){
		String serialStr="";
		try {
			ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(latestOrders);
			serialStr=byteArrayOutputStream.toString("ISO-8859-1");
			serialStr=URLEncoder.encode(serialStr,"UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serialStr;
	}
	
	/**
	 * Returns the commit result; the cached list has already changed either way.
	 */
	private static boolean saveOrders(Activity context){
		String serialOrders=serializeOrders();
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		return sp.edit().putString(objSavedName, serialOrders).commit();
	}
	
	@SuppressWarnings("unchecked")
	private static void deSerialization(String encoded){
		try {
			String readStr=URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(readStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream=new ObjectInputStream(byteArrayInputStream);
			latestOrders=(ArrayList<OrderInfo>)objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private static void getOrdersFromSp(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		if(sp!=null){
			String strOrders=sp.getString(objSavedName, "");
			deSerialization(strOrders);
		}
	}
}
