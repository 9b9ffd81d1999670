/*
 * Shows team information from stored data, or starts a server fetch on a new thread when TeamPref
 * has no update time or the stored time is at least eight hours old.
 */
package com.driver.logic.get_data.team;

import com.driver.activity.MainActivity;

public class ShowTeamData {
	
	/**
	 * 显示团队信息
	 * @param mainActivity 调用此方法的Activity
	 */
	public static void showTeamInfo(MainActivity mainActivity){
		TeamPref.init(mainActivity);
		long curTime = System.currentTimeMillis();
		boolean needUpdate = false;
		String lastUpdateTime = TeamPref.getLastUpdateTime();
		if(lastUpdateTime != null && lastUpdateTime.length() > 0){
			// A stored value that is not a number makes Long.valueOf throw NumberFormatException,
			// which is not caught here.
			long lastUpdate = Long.valueOf(lastUpdateTime);
			// Eight hours is 28,800,000 ms; with a last update at 09:00, the cached data is shown
			// until 16:59:59 and refetched from 17:00.
			if((curTime - lastUpdate) >= 8 * 60 * 60 * 1000)  // 8 hours
				needUpdate = true;
			else
				needUpdate = false;
		} else {
			needUpdate = true;
		}
		
		if(needUpdate){
			mainActivity.showProgressDlg("正在查询..");
			Thread thread = new Thread(null, new GetTeamDataThread(mainActivity), "GetTeamDataThread");
			thread.start();
		} else {
			mainActivity.showTeamInfo();
		}
	}
}
