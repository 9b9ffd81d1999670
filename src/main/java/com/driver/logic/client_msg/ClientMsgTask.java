/*
 * Timer task that starts a ClientMsgThread to pull client messages, but only once a driver id
 * other than INIT_DRIVER_ID is set and no order is in progress. Each run returns at once after
 * starting the thread.
 */
package com.driver.logic.client_msg;

import com.driver.activity.MainActivity;
import com.driver.activity.StartOrderActivity;

import common_data.GlobalData;

import java.util.TimerTask;

public class ClientMsgTask extends TimerTask {
	//司机已登录且当前不在接单时，每隔一定时间拉取后台的客户留言
	public static final long DELAY = 60000;
	public static final long GAP =   90000;
	
	private MainActivity mainActivity;
	public ClientMsgTask(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}
	@Override
	public void run() {
		if(GlobalData.DRIVER_ID==GlobalData.INIT_DRIVER_ID){
			return;
		}
		if(StartOrderActivity.isInOrder()){
			return;
		}
		
		mainActivity.getTcLocListener().getLastValidLocTime();
		System.currentTimeMillis();

        Thread thr = new Thread(null, new ClientMsgThread(mainActivity), "ClientMsgThread");
        thr.start();
	}
}
