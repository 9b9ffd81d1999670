/*
 * Asks the server's StartOrder endpoint to open an order for a client message, then opens
 * StartOrderActivity with the result. run builds a form body from the driver id, the given phone,
 * the direct flag and fields of the ClientMsg. It posts the body through ConnectServer and tells
 * LatestClientMsgsActivity to stop its progress dialog once a reply or null comes back. Each
 * element of the JSON array reply starts one StartOrderActivity, carrying the order id, sale,
 * allDeduction9 and client details. Empty replies and exceptions go to networkError, which shows a
 * dialog on the UI thread.
 */
package com.driver.logic;

import android.content.Intent;

import bean.ClientMsg;

import com.lordara.MyAlertDlg;
import com.driver.activity.LatestClientMsgsActivity;
import com.driver.activity.StartOrderActivity;

import common_data.GlobalData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.net.ConnectServer;

/**
 * 向云服服务器获取开单，开单信息由StartOrderActivity展示
 */
public class StartOrderThread implements Runnable {
	
	private String clientPhone;
	private HttpClient httpClient;
	private ClientMsg clientMsg;
	/**
	 * Sent to the server as "1" or "0" and also passed to StartOrderActivity unchanged.
	 */
	private boolean direct;
	private LatestClientMsgsActivity latestClientMsgsActivity;
	
	public StartOrderThread(String clientPhone, HttpClient httpClient, ClientMsg clientMsg, boolean direct,
			LatestClientMsgsActivity latestClientMsgsActivity)
	{
		this.clientPhone = clientPhone;
		this.httpClient = httpClient;
		this.clientMsg = clientMsg;
		this.direct = direct;
		this.latestClientMsgsActivity = latestClientMsgsActivity;
	}
	
	@Override
	public void run() {
        try {
        	ConnectServer connectServer = new ConnectServer();
    		String servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/StartOrder";
    		// The body is joined by hand as key=value pairs separated by '&'. Values are appended
    		// as they are, without URL encoding.
    		StringBuilder postDataBuff = new StringBuilder();
    		String strDirect;
    		if(direct)
    			strDirect = "1";
    		else
    			strDirect = "0";
    		// driverId
    		postDataBuff.append("driverId").append("=").append(String.valueOf(GlobalData.DRIVER_ID)).append("&");
    		postDataBuff.append("clientPhone").append("=").append(clientPhone).append("&");
    		// 消息里的客户手机号
    		postDataBuff.append("msg_clientPhone").append("=").append(clientMsg.getClientPhone()).append("&");
    		// 消息里的msg_time
    		postDataBuff.append("msg_time").append("=").append(clientMsg.getTime()).append("&");
    		postDataBuff.append("direct").append("=").append(strDirect).append("&");
    		// 出发经纬度
    		postDataBuff.append("clientLatitude").append("=").append(clientMsg.getClientLatitude()).append("&");
    		postDataBuff.append("clientLongtitude").append("=").append(clientMsg.getClientLongtitude());
            // 消息里的客户微信号
            postDataBuff.append("&");
            postDataBuff.append("clientWeixinId").append("=").append(clientMsg.getClientWeixinId());
            // 消息里的客户来源区域
            postDataBuff.append("&");
            postDataBuff.append("clientFromArea").append("=").append(clientMsg.getClientFromArea());
    		// doPost is given the UTF-8 charset name and the finished body. Its result may be
    		// null, which the check below treats like an empty reply.
    		String json = connectServer.doPost(servletAddress, "UTF-8", postDataBuff.toString());
    		// 向LatestClientMsgsActivity发送取消显示菊花msg
    		latestClientMsgsActivity.sendMsgStopProgressDlg();
          	if(json != null && json.length() > 3)
          	{
          		JSONArray jsonArray = new JSONArray(json);
          		for(int i=0;i<jsonArray.length();i++)
          		{
          			JSONObject jsonObject = jsonArray.getJSONObject(i);
          			// 云服passenger是否存在
          			int flag = jsonObject.getInt("clientPhoneExist");
          			// A flag of 0 overwrites the clientPhone field with GlobalData.PHONE_10000.
          			// The change stays for later elements of the array, and that value is what
          			// StartOrderActivity receives.
          			if(flag == 0)
          			{
          				// 如果不存在，则赋值10000
          				clientPhone = GlobalData.PHONE_10000;
          			}
          			String orderId = jsonObject.getString("orderId");
          			int sale = jsonObject.getInt("sale");
          			int allDeduction9 = jsonObject.getInt("allDeduction9");
          			// 跳转至下单互动Activity
          			Intent intent = new Intent(latestClientMsgsActivity, StartOrderActivity.class);
          			intent.putExtra("orderId", orderId);
          			intent.putExtra("sale", sale);
          			intent.putExtra("allDeduction9", allDeduction9);
          			intent.putExtra("senderType", clientMsg.getSenderType());
          			intent.putExtra("clientPhone", clientPhone);
          			intent.putExtra("direct", direct);
          			intent.putExtra("clientWeixinId", clientMsg.getClientWeixinId());
          			intent.putExtra("clientFromArea", clientMsg.getClientFromArea());
          			latestClientMsgsActivity.startActivity(intent);
          		}
          	}
          	else
          	{
          		networkError(false, "后台正忙，请稍后重试");
          	}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Exception paths pass true because the failure may have happened before the progress
			// dialog was stopped.
			networkError(true, "网络出现错误，请重试！");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			networkError(true, "网络出现错误，请重试！");
		} catch (IOException e) {
			e.printStackTrace();
			networkError(true, "网络出现错误，请重试！");
		} catch(Exception e) {
			e.printStackTrace();
			networkError(true, "网络出现错误，请重试！");
		}
	}
	
	/**
	 * Shows msg in a dialog on the UI thread, so this worker thread ends.
	 */
	private void networkError(boolean sendProgessMsg, final String msg)
	{
		// 向LatestClientMsgsActivity发送取消显示菊花msg
		if(sendProgessMsg)
			latestClientMsgsActivity.sendMsgStopProgressDlg();
		// The dialog is built inside runOnUiThread because networkError is called from the worker
		// thread. msg is final so the anonymous Runnable can capture it.
		latestClientMsgsActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyAlertDlg dlg = new MyAlertDlg(latestClientMsgsActivity);
				dlg.setMessage(msg);
				dlg.setTitle("提示");
				dlg.show();
			}
		});
	}
}
