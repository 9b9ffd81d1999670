/*
 * Keeps at most three ClientMsg records in a static in-memory list, mirrored to SharedPreferences
 * as a Java-serialized ArrayList stored as one URL-encoded string. The list is loaded lazily from
 * preferences on first use by getlatestClientMsg, saveClientMsg or updateClientMsg. saveClientMsg
 * writes a candidate copy first and changes the in-memory list only after the commit succeeds,
 * while substituteAll replaces the list wholesale and persists it. substituteAll and saveClientMsg
 * are synchronized on the class, but getlatestClientMsg hands out the shared list itself.
 */
package com.driver.logic.local.storage.serialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import bean.ClientMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ClientMsgSerialize {
	public static final int CLIENT_MSG_SERIAL_SUCCESS=0;
	public static final int CLIENT_MSG_SERIAL_SAVED_BEFORE=1;
	public static final int CLIENT_MSG_SERIAL_FAILED=2;
	/**
	 * Cap on stored messages; every eviction path removes index 0, which after sorting or
	 * appending is the oldest entry.
	 */
	private final static int LATEST_MSG_KEEP_NUM=3;
	/**
	 * Null means not loaded yet, and it stays null when the stored string is absent or cannot be
	 * deserialized.
	 */
	private static ArrayList<ClientMsg> latestClientMsg=null;
	/**
	 * Scratch copy reused by saveClientMsg so that a failed write leaves latestClientMsg
	 * unchanged; being shared, it relies on saveClientMsg holding the class lock.
	 */
	private static ArrayList<ClientMsg> tempClientMsgs=new ArrayList<ClientMsg>();
	private static String spSavedName="ClientMsgs";
	private static String objSavedName="latestClientMsg";

	/**
	 * Returns the live cached list, or null when nothing could be loaded.
	 */
	public static ArrayList<ClientMsg> getlatestClientMsg(Activity context){
		if(latestClientMsg==null){
			getClientMsgsFromSp(context);
		}
		return latestClientMsg;
	}
	
	/**
	 * Takes ownership of msgs: it is filtered, sorted and trimmed in place, then becomes the
	 * cached list.
	 */
	public static synchronized void substituteAll(ArrayList<ClientMsg> msgs,Activity context){
		if(msgs==null){
			return;
		}
		if(latestClientMsg!=null){
			latestClientMsg.clear();
		}
		// Messages with a null time are dropped first because the comparator calls compareTo on
		// the time string.
		Iterator<ClientMsg> it=msgs.iterator();
		while(it.hasNext()){
			ClientMsg msg=it.next();
			String time=msg.getTime();
			if(time==null){
				it.remove();
			}
		}
		// Ascending string order of time, so the oldest sorts to index 0.
		Collections.sort(msgs, new Comparator<ClientMsg>(){

			@Override
			public int compare(ClientMsg record1, ClientMsg record2) {
				return record1.getTime().compareTo(record2.getTime());
			}
			
		});
		// keep only the newest messages
		if(msgs.size()>LATEST_MSG_KEEP_NUM){
			// Example: 5 messages give rem = 2, so two removals from the front leave the 3 newest.
			for(int rem=msgs.size()-LATEST_MSG_KEEP_NUM;rem>0;rem--){		
				msgs.remove(0);
			}
		}
		latestClientMsg=msgs;
		// The write result is ignored, so the cache is replaced even if the commit fails.
		ClientMsgSerialize.saveClientMsgs(context, latestClientMsg);
	}
	/**1. 判断信息是否被保存，若已保存直接返回
	 * 2.对信息进行备份，调用saveClientMsgs对所有信息进行保存
	 * 3.若保存成功保存到全局变量
	 * 4.返回是否成功
	 */
	public static synchronized int saveClientMsg(ClientMsg msg,Activity context){
		if(latestClientMsg==null){
			getClientMsgsFromSp(context);
		}
		if(latestClientMsg==null){
			latestClientMsg=new ArrayList<ClientMsg>();
		}
		// A duplicate has the same phone and time as a stored message.
		if(isMsgReceived(msg)){
			return CLIENT_MSG_SERIAL_SAVED_BEFORE;
		}
		tempClientMsgs.clear();
		for(int i=0;i<latestClientMsg.size();i++){
			tempClientMsgs.add(latestClientMsg.get(i));
		}
		// Example: with 3 stored, the oldest is dropped and the new one appended, keeping the
		// count at 3.
		if(tempClientMsgs.size()==LATEST_MSG_KEEP_NUM){
			tempClientMsgs.remove(0);
		}
		tempClientMsgs.add(msg);
		boolean success=saveClientMsgs(context, tempClientMsgs);
		if(success){
			// Same eviction applied to the live list, only once the candidate list was written.
			if(latestClientMsg.size()==LATEST_MSG_KEEP_NUM){
				latestClientMsg.remove(0);
			}
			latestClientMsg.add(msg);
			return CLIENT_MSG_SERIAL_SUCCESS;
		}
		else{
			return CLIENT_MSG_SERIAL_FAILED;
		}
	}
	
	/**
	 * A message with a null phone or time never counts as already received.
	 */
	private static boolean isMsgReceived(ClientMsg msg){
		if(latestClientMsg==null||msg.getClientPhone()==null||msg.getTime()==null){
			return false;
		}
		for(int i=0;i<latestClientMsg.size();i++){
			ClientMsg receivedMsg=latestClientMsg.get(i);
			if(msg.getClientPhone().equals(receivedMsg.getClientPhone())&&msg.getTime().equals(receivedMsg.getTime())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike saveClientMsg, it changes the cached list before writing and ignores whether the
	 * write succeeds.
	 */
	private static void updateClientMsg(ClientMsg msg,Activity context){
		if(latestClientMsg==null){
			getClientMsgsFromSp(context);
		}
		if(latestClientMsg==null){
			latestClientMsg=new ArrayList<ClientMsg>();
		}
		if(latestClientMsg.size()==LATEST_MSG_KEEP_NUM){
			latestClientMsg.remove(0);
		}
		latestClientMsg.add(msg);
		ClientMsgSerialize.saveClientMsgs(context, latestClientMsg);
	}
	
	/**1.利用序列化将ClientMsg对象信息序列化成字节数组
	 * 2.将字节数组按ISO-8859-1转成字符串后进行URL编码
	 * @param savingMsgs
	 * @throws IOException
	 */
	private static String serializeClientMsg(ArrayList<ClientMsg> savingMsgs)throws IOException{
		String serStr="";
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(savingMsgs);
		// ISO-8859-1 maps each byte to exactly one char, so the bytes survive the round trip
		// through a String; URL encoding then turns control and high characters into escapes.
		serStr=byteArrayOutputStream.toString("ISO-8859-1");
		serStr=URLEncoder.encode(serStr,"UTF-8");
		objectOutputStream.close();
		byteArrayOutputStream.close();
		return serStr;
	}
	
	/**
	 * Returns false if serialization throws or the commit fails; commit writes synchronously.
	 */
	private static boolean saveClientMsgs(Activity context,ArrayList<ClientMsg> savingMsgs){
		boolean result=false;
		String serializedClientMsgs=null;
		try {
			serializedClientMsgs=serializeClientMsg(savingMsgs);
		}catch (IOException e) {
			return result;
		}
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		result=sp.edit().putString(objSavedName, serializedClientMsgs).commit();
		return result;
	}
	
	/**
	 * On any failure the exception is printed and latestClientMsg keeps its previous value; an
	 * absent entry gives no bytes, so the stream constructor throws and the cache stays null.
	 */
	private static void deSerialization(String encoded){
		try {
			String redStr=URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream inputStream=new ObjectInputStream(byteArrayInputStream);
			@SuppressWarnings("unchecked")
			ArrayList<ClientMsg> msgs=(ArrayList<ClientMsg>)inputStream.readObject();
			latestClientMsg=msgs;
			inputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * getString falls back to an empty string when the key was never written.
	 */
	private static void getClientMsgsFromSp(Activity context){
		SharedPreferences sp=context.getSharedPreferences(spSavedName, Context.MODE_PRIVATE);
		if(sp!=null){
			String strClientMsg=sp.getString(objSavedName, "");
			deSerialization(strClientMsg);
		}
	}
}
