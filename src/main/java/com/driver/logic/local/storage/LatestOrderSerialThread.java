/*
 * Runnable that saves an order through LatestOrdersSerialize. If the save fails, it reports a
 * message with the order id through SendExceptionThread on a separate thread. A null order does
 * nothing.
 */
package com.driver.logic.local.storage;

import android.app.Activity;

import bean.OrderInfo;

import com.driver.logic.local.storage.serialize.LatestOrdersSerialize;

import org.apache.http.client.HttpClient;

import utils.send_exception.SendExceptionThread;

public class LatestOrderSerialThread implements Runnable {
	private OrderInfo order;
	private Activity context;
	private HttpClient httpClient;
	
	public LatestOrderSerialThread(OrderInfo order, Activity context, HttpClient httpClient){
		this.order = order;
		this.context = context;
		this.httpClient = httpClient;
	}

	@Override
	public void run() {
		if(order != null){
			boolean ret = LatestOrdersSerialize.saveOrder(order, context);
			if(!ret){
				String msg = "LatestOrdersSerialize saveOrder failed, orderId:" + order.getOrderId();
				Thread thr = new Thread(null, new SendExceptionThread(httpClient, msg, false), "SendExceptionThread");
				thr.start();
			}
		}
	}

}
