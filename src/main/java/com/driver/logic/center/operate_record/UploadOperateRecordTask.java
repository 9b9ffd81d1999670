/*
 * Timer job that starts an UploadOperateRecordThread once the stored last upload time is 30
 * minutes or more in the past. When no upload time is stored yet, it only saves the current time,
 * so the first upload comes at least 30 minutes later. Example: last upload at 10:00 means the
 * runs from 10:30 onward start a thread.
 */
package com.driver.logic.center.operate_record;

import com.driver.activity.MainActivity;

import java.util.TimerTask;

public class UploadOperateRecordTask extends TimerTask {

	private MainActivity context = null;
	
	public static final long DELAY = 3 * 60 * 1000L;
	
	public static final long GAP = 20 * 60 * 1000L;
	
	public UploadOperateRecordTask(MainActivity mainActivity)
	{
		context = mainActivity;
	}
	
	@Override
	public void run() {
		
		long curTime = System.currentTimeMillis();
		
		boolean needNewThread = false;
		
		String lastUploadTime = OperateRecordCenter.getLastUploadTime();
		if(lastUploadTime != null && lastUploadTime.length() > 0)
		{
			// The stored value is written with Long.toString, so it parses back here.
			long lastUpload = Long.valueOf(lastUploadTime);
			
			if(curTime - lastUpload >= 30 * 60 * 1000L)
			{
				needNewThread = true;
			}
		} else {
			needNewThread = false;
			OperateRecordCenter.setUploadTime(curTime);
		}		
			
		if(needNewThread)
		{
			Thread thr = new Thread(null, new UploadOperateRecordThread(context), "OperateRecordUpload");
			thr.start();
		}
		
	}

}
