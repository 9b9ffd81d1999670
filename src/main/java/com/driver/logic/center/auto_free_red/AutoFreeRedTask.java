/*
 * Periodic timer job that, while the driver is in the red state and not executing an order,
 * decides whether to trigger the free-from-red action. It works from the client messages stored on
 * the device and the stored last order time. When no messages are stored, it hands the check to
 * LatestMsgOrderThread, which fetches both times from the server and then calls back
 * checkIfFreeRed. checkIfFreeRed posts MSG_CLICKED_FREE_RED_BTN to the activity's handler.
 */
package com.driver.logic.center.auto_free_red;

import bean.ClientMsg;

import com.driver.activity.MainActivity;
import com.driver.activity.StartOrderActivity;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;
import com.driver.logic.local.storage.serialize.LastOrderSerialize;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

public class AutoFreeRedTask extends TimerTask {

	public static long GAP = 5 * 60 * 1000L;
	
	public static long DELAY = 1 * 60 * 1000L;
	
	//the duration between an order is finished and the drive decides to go on line
	private final long RED_THRESHOLD_AFTER_ORDER = 10 * 60 * 1000L;
	
	private MainActivity mainActivity = null;
	
	public AutoFreeRedTask(MainActivity activity)
	{
		this.mainActivity = activity;
	}

	@Override
	public void run() {
		
		if(mainActivity != null)
		{
			if(!mainActivity.isInRed())
			{
				return;
			}
		}
		
		if(StartOrderActivity.isInOrder())
		{
			return;
		}
		
		// Set when the stored message list is null or empty, so both times come from the server
		// instead.
		boolean queryFromServer = false;
		
		ArrayList<ClientMsg> msgList = ClientMsgSerialize.getlatestClientMsg(mainActivity);
		if(msgList == null)
		{
			queryFromServer = true;
		} else {
			if(msgList.size() == 0)
			{
				queryFromServer = true;
			}
		}
		
		if(queryFromServer)
		{
			Thread thr = new Thread(null, new LatestMsgOrderThread(mainActivity), 
					"LatestMsgOrderThread");
			thr.start();
		} else {
			
			long latestOrderTime = LastOrderSerialize.getLastOrderTime(mainActivity);
			
			// A stored order time of 0 or less means no finished order is known, so this run does
			// nothing.
			if(latestOrderTime > 0)
			{
				long latestMsgTime = getLatestMsgTime(msgList);
				checkIfFreeRed(latestOrderTime, latestMsgTime);
			}
		}	
		
	}
	
	public void checkIfFreeRed(long latestOrderTime, long latestMsgTime)
	{
		// A 0 from either side, such as an empty list or an unparseable time, skips the check.
		if(latestOrderTime > 0 && latestMsgTime > 0)
		{
			// The order must be newer than every message, meaning no client message arrived after
			// the order finished.
			if(latestOrderTime > latestMsgTime)
			{
				long curTime = System.currentTimeMillis();
				// Example: order at 10:00, last message at 9:50. From 10:10 on, MSG_CLICKED_FREE_RED_BTN is
				// sent on every run.
				if(curTime - latestOrderTime >= RED_THRESHOLD_AFTER_ORDER)
				{
					mainActivity.sendMsgToHanlder(MainActivity.MSG_CLICKED_FREE_RED_BTN);
				}
			}
		}
	}
	
	/**
	 * Finds the newest message time by comparing the time strings, which for the fixed-width
	 * yyyy-MM-dd HH:mm:ss pattern matches chronological order; e.g. "2020-01-02 09:00:00" sorts
	 * after "2020-01-01 23:59:59". Returns that time in epoch milliseconds, or 0 when the list is
	 * empty or parsing fails.
	 */
	private long getLatestMsgTime(ArrayList<ClientMsg> msgs)
	{
		String latestMsgTime = null;
		
		for(ClientMsg msg : msgs)
		{
			if(latestMsgTime == null)
			{
				latestMsgTime = msg.getTime();
			} else {
				
				int compRet = msg.getTime().compareTo(latestMsgTime);
				if(compRet > 0)
				{
					latestMsgTime = msg.getTime();
				}
			}
		}
		
		long ret = 0;
		
		if(latestMsgTime != null)
		{
			// Parsed in the default time zone, so the result is comparable to the stored order
			// time only if that value was produced the same way.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date msgDate = sdf.parse(latestMsgTime);
				ret = msgDate.getTime();
			} catch (ParseException e) {
				
			}
		}
		
		return ret;
		
	}

}
