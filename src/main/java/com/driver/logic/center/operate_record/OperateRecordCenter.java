/*
 * Keeps the driver's operation log as a single '&'-joined string in the operate_record
 * preferences. Each entry is a time and a record code joined by '_', with an optional _lat,lng
 * suffix. Until init runs, the record methods return early or empty. An open-app entry without a
 * location stays pending until addOpenLoc patches it. A static timer keeps a close-app entry with
 * the current time at the end of the log; getUploadRecords leaves that entry out, and clearRecords
 * removes uploaded entries.
 */
package com.driver.logic.center.operate_record;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.activity.MainActivity;
import com.tencent.mapsdk.raster.model.LatLng;

import common_data.GlobalData;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OperateRecordCenter {

	/**
	 * Set by init and read by updateCloseAppRecord to get the last valid location.
	 */
	private static MainActivity context = null;
	
	private static SharedPreferences operateRecordPref = null;
	
	private static final String OPERATE_RECORD_PREF_NAME = "operate_record";
	
	private static final String RECORD_KEY = "records";
	
	private static final String LAST_UPLOAD_TIME = "lastUploadTime";
	
	static {
		// Runs when the class is first used: updateCloseAppRecord first fires 60 s later and then
		// every 60 s, and it returns at once while init has not set the preferences.
		Timer timer = new Timer();
		TimerTask task = new UpdateCloseAppTimeTask();
		timer.schedule(task, UpdateCloseAppTimeTask.DELAY, UpdateCloseAppTimeTask.GAP);
	}
	
	/**
	 * An open-app entry still waiting for a location, and the epoch ms at which it was made.
	 */
	private static String openAppRecord = null;	
	private static long openAppTime = 0L;		
	/**
	 * The last fix cached by addOpenLoc while no open-app entry was pending.
	 */
	private static double openLat = 0;
	private static double openLng = 0;
	
	public static void init(MainActivity activity)
	{
		// The preferences are opened once; the latest activity is kept for its location.
		context = activity;
		if(operateRecordPref == null)
		{
			operateRecordPref = activity.getSharedPreferences(OPERATE_RECORD_PREF_NAME, Context.MODE_PRIVATE);
		}
	}
	
	public static String getLastUploadTime()
	{
		if(operateRecordPref == null)
		{
			return "";
		} else {
			return operateRecordPref.getString(LAST_UPLOAD_TIME, "");
		}
	}
	
	public static void setUploadTime(long time)
	{
		if(operateRecordPref != null)
		{
			operateRecordPref.edit().putString(LAST_UPLOAD_TIME, Long.toString(time)).commit();
		}
	}
		
	/**
	 * When nothing is pending, caches the fix for the next OPEN_APP entry. Otherwise the fix is
	 * used only if its time is within 60 s of the pending entry: the stored string has that entry
	 * rewritten as entry_lat,lng, and the entry stops being pending. Example: opened at 10:00:00,
	 * a fix at 10:00:40 is attached, while a fix at 10:01:30 is not.
	 */
	public static synchronized void addOpenLoc(double lat, double lng, long locTime)
	{
		if(openAppRecord == null || openAppRecord.length() == 0)
		{
			openLat = lat;
			openLng = lng;
			return;
		}
				
		//the operate record of open app must follow the record of a loc success
		//otherwise, it's wrong
		//sometimes a user may open the driver app for a very long time without moving
		if(Math.abs(locTime - openAppTime) <= 60 * 1000L)
		{
			String records = operateRecordPref.getString(RECORD_KEY, "");
			
			if(records == null || records.length() == 0)
			{
				return;
			}
			
			String openAppOper = openAppRecord + "_" + lat + "," + lng;
			String newRecords = records.replace(openAppRecord, openAppOper);
			operateRecordPref.edit().putString(RECORD_KEY, newRecords).commit();
			openAppRecord = null;
		}
	}
	
	/**
	 * Each call starts its own thread; the method is synchronized, so writes don't interleave, but
	 * two quick calls may be stored in either order.
	 */
	public static void addRecordByThread(int record)
	{
		AddOperateRecordThread addRecordRunnable = new AddOperateRecordThread(record);
		Thread thr = new Thread(null, addRecordRunnable, "addRecordRunnable");
		thr.start();
	}
	
	public static synchronized void addRecordInThread(int record)
	{
		if(operateRecordPref == null)
		{
			return;
		}
	
		Date date = new Date();
		String time = GlobalData.SDF_FORMAT.format(date);
		
		String operateRecord = time + "_" + record;
		
		//if the operate record is open app, we must log the last location or
		//the following point distance data might be wrong
		if(record == OperateRecord.OPEN_APP)
		{
			// openLat > 0 serves as the test for a cached fix; without one, the entry is stored
			// bare and left pending for addOpenLoc.
			if(openLat > 0)
			{
				operateRecord += "_" + openLat + "," + openLng;
			} else {
				openAppRecord = operateRecord;
				openAppTime = date.getTime();
			}
		}
				
		String records = operateRecordPref.getString(RECORD_KEY, "");
		
		// The first entry gets no leading '&'.
		if("".equals(records))
		{
			records = operateRecord;
		} else {
			records += ("&" + operateRecord);
		}
		
		operateRecordPref.edit().putString(RECORD_KEY, records).commit();
	}
	
	/**
	 * The close entry written on the previous timer run, so this run can find and replace it; it
	 * is null before the first run.
	 */
	public static String preCloseRecord = null;
	
	//replaces the previous close app record with one carrying the current time
	public static synchronized void updateCloseAppRecord()
	{
		if(operateRecordPref == null)
		{
			return;
		}
		
		String srcRecords = operateRecordPref.getString(RECORD_KEY, "");
		
		Date date = new Date();
		String time = GlobalData.SDF_FORMAT.format(date);
		
		String thisCloseRecord = time + "_" + OperateRecord.CLOSE_APP;
		
		// The location suffix is added only when the listener exists and its last latitude is
		// non-zero.
		if(context.getTcLocListener() != null && context.getTcLocListener().getLastValidLoc().getLatitude() != 0.00)
		{
			LatLng loc = context.getTcLocListener().getLastValidLoc();
			thisCloseRecord += ("_" + loc.getLatitude() + "," + loc.getLongitude());
		}
		
		String updatedRecords = "";
		
		if(preCloseRecord == null)	//first time come in
		{
			updatedRecords = getMergedRecords(srcRecords, thisCloseRecord);
		} else {
			
			// Example: with stored "A&C1&B" and C1 as the previous close entry, the index is
			// greater than 0, so "&C1" is removed and C2 is appended, giving "A&B&C2".
			int index = srcRecords.indexOf(preCloseRecord);
			
			int splitCharIndex = srcRecords.indexOf("&");
						
			// The previous close entry leads a longer list, so it is removed together with its
			// trailing '&'.
			if(index == 0 && splitCharIndex >= 0)
			{
				String preDeleted = srcRecords.replace(preCloseRecord + "&", "");
				updatedRecords = getMergedRecords(preDeleted, thisCloseRecord);
			} else if(index == 0 && splitCharIndex < 0) {
				updatedRecords = thisCloseRecord;			
			} else if(index > 0) {
				String preDeleted = srcRecords.replace("&" + preCloseRecord, "");
				updatedRecords = getMergedRecords(preDeleted, thisCloseRecord);
			} else {
				updatedRecords = getMergedRecords(srcRecords, thisCloseRecord);
			}
		}
		preCloseRecord = thisCloseRecord;
		
		operateRecordPref.edit().putString(RECORD_KEY, updatedRecords).commit();
	}
	
	private static String getMergedRecords(String srcRecords, String thisCloseRecord)
	{
		String mergedRecords = thisCloseRecord;
		
		if(srcRecords != null && srcRecords.length() > 0)
		{
			mergedRecords = srcRecords + "&" + thisCloseRecord;
		} 
		
		return mergedRecords;
	}
	
	public static synchronized String getRecords()
	{
		if(operateRecordPref == null)
		{
			return "";
		} else {
			return operateRecordPref.getString(RECORD_KEY, "");
		}
	}
	
	/**
	 * Returns the log cut just before the pending close entry; index - 1 also drops its '&'.
	 * Example: "A&B&C" with C pending gives "A&B", and C alone gives "".
	 */
	public static synchronized String getUploadRecords()
	{
		if(operateRecordPref == null)
		{
			return "";
		} else {
			String records = operateRecordPref.getString(RECORD_KEY, "");
			
			if(preCloseRecord != null)
			{
				int index = records.indexOf(preCloseRecord);
				if(index > 0)
				{
					records = records.substring(0, index - 1);
				} else if(index == 0)
				{
					records = "";
				}
			}
			
			return records;
		}
	}
	
	/**
	 * Keeps only the entries after the first one equal to aRecord, so entries added during an
	 * upload survive. Example: "A&B&C" cleared at B leaves "C". If aRecord is not found, the log
	 * is unchanged.
	 */
	public static synchronized void clearRecords(String aRecord)
	{
		if(operateRecordPref == null)
		{
			return;
		}
		
		String records = operateRecordPref.getString(RECORD_KEY, "");
		String[] recordArray = records.split("&");
		
		if(recordArray == null || recordArray.length == 0)
		{
			return;
		}
		
		int clearPos = -1;
		for(int i = 0; i < recordArray.length; i++)
		{
			if(recordArray[i].equals(aRecord))
			{
				clearPos = i;
				break;
			}
		}
		
		if(clearPos < 0)
		{
			return;
		}
		
		if(clearPos == recordArray.length - 1)
		{
			//if this record is the latest one
			operateRecordPref.edit().putString(RECORD_KEY, "").commit();
		} else {
			
			StringBuilder nextUploadRecords = new StringBuilder();
			
			for(int i = clearPos + 1; i < recordArray.length; i++)
			{
				if(i == clearPos + 1)
				{
					nextUploadRecords.append(recordArray[i]);
				} else {
					nextUploadRecords.append("&").append(recordArray[i]);
				}
			}
			
			operateRecordPref.edit().putString(RECORD_KEY, 
					nextUploadRecords.toString()).commit();
		}
	}
	
}
