/*
 * A TimerTask that, on each run, sends a broadcast with the action "com.service.receiver" through
 * MainActivity. DELAY is 5000 ms and GAP is 10000 ms.
 */
package com.driver.logic.broadcast_to_service;

import android.content.Intent;

import com.driver.activity.MainActivity;

import java.util.TimerTask;

/**
 * 用于向服务程序发送广播消息
 */
public class BroadcastToServiceTask extends TimerTask {
	
	public final static long DELAY = 1000 * 5;
	public final static long GAP = 1000 * 10;
	
	private MainActivity mainActivity;
	
	public BroadcastToServiceTask(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
	    Intent intent = new Intent();
	    intent.setAction("com.service.receiver");
	    mainActivity.sendBroadcast(intent);
	}

}
