/*
 * Runnable with two modes chosen by its constructor: serialize the working order together with its
 * distance info, or mark that there is no interrupted order. A failed write is reported through
 * SendExceptionThread on a separate thread.
 */
package com.driver.logic.local.storage;

import android.app.Activity;

import bean.CountDistanceInfo;
import bean.OrderInfo;

import com.driver.logic.local.storage.serialize.WorkingOrderSerialize;

import org.apache.http.client.HttpClient;

import utils.send_exception.SendExceptionThread;

public class WorkingOrderSerialThread implements Runnable {
	private boolean serialOrder = false;
	private boolean setNoSerialOrder = false;
	
	private Activity context;
	private HttpClient httpClient;
	private OrderInfo orderInfo;
	private CountDistanceInfo countDisInfo;
	
	public WorkingOrderSerialThread(Activity context, HttpClient httpClient,
			OrderInfo orderInfo, CountDistanceInfo countDisInfo) {
		super();
		// This constructor always sets serialOrder, which takes precedence in run.
		this.serialOrder = true;
		this.context = context;
		this.httpClient = httpClient;
		this.orderInfo = orderInfo;
		this.countDisInfo = countDisInfo;
	}
	
	public WorkingOrderSerialThread(Activity context, HttpClient httpClient, boolean setNoSerialOrder){
		this.context = context;
		this.httpClient = httpClient;
		this.setNoSerialOrder = setNoSerialOrder;
	}
	
	@Override
	public void run() {
		// ret starts true, so when neither flag is set, as with the second constructor given
		// false, nothing runs and nothing is reported.
		boolean ret = true;
		String msg = null;
		if(serialOrder){
			ret = WorkingOrderSerialize.serialize(context, orderInfo, countDisInfo);
			msg = "WorkingOrderSerialize.serialize failed";
		} else if(setNoSerialOrder){
			ret = WorkingOrderSerialize.setNoInterruptOrder(context);
			msg = "WorkingOrderSerialize.setNoInterruptOrder failed";
		}
		
		if(!ret){
			Thread thr = new Thread(null, new SendExceptionThread(httpClient, msg, false), "SendExceptionThread");
			thr.start();
		}
	}

}
