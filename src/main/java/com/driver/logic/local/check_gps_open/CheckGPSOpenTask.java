/*
 * Timer task that, on each run, asks the activity to prompt for GPS when it is off. It also marks
 * the location as not OK when the location listener has not reported for more than GAP ms.
 */
package com.driver.logic.local.check_gps_open;

import com.driver.activity.MainActivity;

import java.util.TimerTask;

public class CheckGPSOpenTask extends TimerTask {
	private MainActivity mainActivity;
	
	/** 多长时间之后跑这个线程 */
	public final static long DELAY = 5000;
	
	
	/** 两次之间的时间间隔 */
	public final static long GAP = 5000;
	
	public CheckGPSOpenTask(MainActivity mainActivity){
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void run() {

		if(!mainActivity.isGpsOpen())
			mainActivity.sendMsgOpenGps();
		
		long lastInLocationChanged = mainActivity.getTcLocListener().getLastInLocationChanged();
		long curTime = System.currentTimeMillis();
		// Zero means no location callback yet, so the status is left unchanged until the first
		// fix. With a last callback at 10,000 and now at 15,001, the gap of 5,001 exceeds 5,000
		// and the location is flagged.
		if(lastInLocationChanged != 0){
			if(curTime - lastInLocationChanged > GAP)
				mainActivity.setLocOK(false);
		}
	}

}
