/*
 * Keeps a list of UnuploadOrder records in SharedPreferences with no in-memory cache: each call
 * reads and deserializes the list, edits it and rewrites it whole. serialize adds an order unless
 * one with the same id is stored, and remove deletes the first match. Both drop null entries and
 * entries with a null id that they pass while scanning. Reads return null when nothing is stored
 * or the text cannot be deserialized.
 */
package com.driver.logic.local.storage.serialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import bean.UnuploadOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class UnuploadSerialize {
	private static String spName="unupload_orders";
	private static String orderKey="orders";
	
	/**
	 * Returns true without writing when the id already exists, and false for a null order.
	 */
	public static boolean serialize(Activity context,UnuploadOrder unuploadOrder){
		if(unuploadOrder!=null){
			ArrayList<UnuploadOrder> unuploadOrders=getUnuploadOrders(context);
			if(unuploadOrders==null){
				unuploadOrders=new ArrayList<UnuploadOrder>();
			}
			boolean exist=false;
			// Null entries passed before a match are removed from the local copy, but this only
			// reaches storage when the new order is appended.
			for(Iterator<UnuploadOrder> it=unuploadOrders.iterator();it.hasNext();){
				UnuploadOrder unupload=it.next();
				if(unupload==null||unupload.getOrderId()==null){
					it.remove();
				}
				else{
					if(unupload.getOrderId().equals(unuploadOrder.getOrderId())){
						exist=true;
						break;
					}
				}
			}
			if(exist){
				return true;
			}
			unuploadOrders.add(unuploadOrder);
			String serialStr=serialize(unuploadOrders);
			SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			return sp.edit().putString(orderKey, serialStr).commit();
		}
		return false;
	}
	
	/**
	 * Rewrites the list even when no id matched, which still stores the removal of null entries;
	 * the write result is ignored, and nothing happens if the list cannot be read.
	 */
	public static void remove(Activity context,String orderId){
		if(orderId!=null){
			ArrayList<UnuploadOrder> unuploadOrders=getUnuploadOrders(context);
			if(unuploadOrders==null)
				return;
			for(Iterator<UnuploadOrder> it=unuploadOrders.iterator();it.hasNext();){
				UnuploadOrder unupload=it.next();
				if(unupload==null||unupload.getOrderId()==null){
					it.remove();
				}
				else{
					if(unupload.getOrderId().equals(orderId)){
						it.remove();
						break;
					}
				}
			}
			String serialStr=serialize(unuploadOrders);
			SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			sp.edit().putString(orderKey, serialStr).commit();	
		}
	}
	
	/**
	 * Deserializes a new list on each call, so a caller's edits reach storage only through
	 * serialize or remove.
	 */
	public static ArrayList<UnuploadOrder> getUnuploadOrders(Activity context){
		ArrayList<UnuploadOrder> unuploadOrders=null;
		SharedPreferences sp=context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		if(sp!=null){
			String strOrders=sp.getString(orderKey, "");
			unuploadOrders=deSerialization(strOrders);
		}
		return unuploadOrders;
	}
	
	/**
	 * Returns an empty string if writing the objects throws.
	 */
	private static String serialize(ArrayList<UnuploadOrder> unuploadOrders){
		String serStr="";
		try {
			ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(unuploadOrders);
			serStr=byteArrayOutputStream.toString("ISO-8859-1");
			serStr=URLEncoder.encode(serStr,"UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<UnuploadOrder> deSerialization(String encoded){
		ArrayList<UnuploadOrder> unuploadOrders=null;
		try {
			String redStr=URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream=new ObjectInputStream(byteArrayInputStream);
			unuploadOrders=(ArrayList<UnuploadOrder>)objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unuploadOrders;
	}
}
