/*
 * Timer job that lets OperateRecordCenter move the close-app entry's time forward on each run.
 */
package com.driver.logic.center.operate_record;

import java.util.TimerTask;

public class UpdateCloseAppTimeTask extends TimerTask {

	public static long DELAY = 1 * 60 * 1000L;
	
	public static long GAP = 1 * 60 * 1000L;
	
	@Override
	public void run() {
		
		OperateRecordCenter.updateCloseAppRecord();
		
	}

}
