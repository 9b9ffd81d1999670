/*
 * Singleton that throttles retrieval of the week statistics. getWeekData is meant to be called
 * repeatedly, and only one call in every 180 checks whether the stored data predates the latest
 * 15:00 boundary. If it does, the data is fetched on a new thread; otherwise the cached data is
 * pushed to the activity. Once setDataObtained has been called, every call does nothing.
 */
package com.driver.logic.get_data.week_data;

import com.driver.activity.MainActivity;
import com.driver.logic.get_data.GetWeekDataThread;

import java.util.Calendar;

public class GetWeekData {
	private static GetWeekData instance = null;
	
	private boolean dataObtained = false;  // 一周的数据已经获取到了
	private int step = 0;
	private MainActivity context;

	public static GetWeekData getInstance(MainActivity context){
		// A new instance for a live activity once its own is destroyed, as when it is recreated.
		if(instance == null || (instance.context.isDestroyed() && !context.isDestroyed()))
			instance = new GetWeekData(context);
		return instance;
	}
	
	private GetWeekData(MainActivity context){
		this.context = context;
	}
	
	//一周的数据已经获取到了
	public void setDataObtained(){
		this.dataObtained = true;
	}

	// 每调用180次，在第25步时尝试获取一次数据
	public void getWeekData(){
		if(!dataObtained){
			// step starts at 0, so the first check runs on the 26th call and then every 180 calls
			// after that.
			if(step == 25){
				goGetData();
			}
			// The assignment overwrites the pre-increment, giving (step + 1) % 180, so 179 wraps
			// to 0.
			step = ++step % 180;
		}
	}

	private void goGetData(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		// Before 15:00 the threshold is 15:00 yesterday: at 10:30 it is yesterday's 15:00, and at
		// 16:00 it is today's 15:00.
		if(hourOfDay < 15)
			calendar.add(Calendar.DATE, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 15);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long thresholdTime = calendar.getTimeInMillis();

		boolean getFromServer = false;
		WeekDataPref.init(context);
		String lastUpdateTime = WeekDataPref.getLastUpdateTime();
		if(lastUpdateTime != null && lastUpdateTime.length() > 0){
			long lastUpdate = Long.valueOf(lastUpdateTime);
			// Data saved before the threshold counts as stale.
			if(lastUpdate < thresholdTime){
				getFromServer = true;
			} else {  // 在阈值之后获取到的数据
				getFromServer = false;
			}
		} else {  // 没有之前的保存的数据
			getFromServer = true;
		}

		if(getFromServer){
			Thread thread = new Thread(null, new GetWeekDataThread(context), "GetWeekDataThread");
			thread.start();
		} else {
			WeekData weekData = WeekDataPref.getWeekData();
			// Applying cached data does not set dataObtained, so the check still repeats every 180
			// calls.
			if(weekData != null)
				context.setWeekData(weekData);
		}
	}
}
