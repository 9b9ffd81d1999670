/*
 * Worker that posts a leave operation, made of the driver id and an operate code, to the /Leave
 * servlet and reports the result to MainActivity. The reply is read as a JSON array whose objects
 * each carry success and msg. When the reply has more than 3 characters, every object is passed to
 * leaveOperateResult. Otherwise only the progress dialog is dismissed. Any exception dismisses the
 * dialog and queues a network-error toast.
 */
package com.driver.logic.center.leave;


import com.driver.activity.MainActivity;

import common_data.GlobalData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

public class LeaveOperateThread implements Runnable {

	private int driverId = 0;
	
	private HttpClient httpClient = null;
	
	private int operate = 0;
	
	private MainActivity mainActivity = null;
	
	/**
	 * The caller supplies the HTTP client, and this runnable changes its timeout params.
	 */
	public LeaveOperateThread(int driverId, HttpClient httpClient, int operate,
			MainActivity mainActivity)
	{
		this.driverId = driverId;
		this.httpClient = httpClient;
		this.operate = operate;
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void run() {
		
		try {
			String servletAddress = GlobalData.SERVLET_ADDR_PREFIX + "/Leave";
			
			HttpPost request = new HttpPost(servletAddress);		
			
			HttpParams httpParams = httpClient.getParams();
			// The 10 s connect and read timeouts are set on the client's shared params, so other
			// requests through the same client see them too.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);				
			HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", new Integer(driverId).toString()));
			postParameters.add(new BasicNameValuePair("operate", new Integer(operate).toString()));
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(formEntity);
			
			HttpResponse res = httpClient.execute(request);
			InputStream jsonStream = res.getEntity().getContent();
			byte[] data = StreamTool.read(jsonStream);
			String json = new String(data);
			
			// A reply of 3 characters or fewer, such as "[]", is treated as having no result.
			if(json.length() > 3)
			{
				JSONArray jsonArray = new JSONArray(json);
				// leaveOperateResult is called once per array element, so a reply with two objects
				// reports twice.
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					// A missing success or msg key throws, which skips the remaining elements and
					// shows the network-error toast below.
					int success = jsonObject.getInt("success");
					String msg = jsonObject.getString("msg");
					
					mainActivity.leaveOperateResult(success, msg);
				}
				
				request.abort();
				
			} else {
				mainActivity.sendMsgStopProgressDlg();
			}
			
		} catch(Exception e)
		{
			mainActivity.sendMsgStopProgressDlg();
			// MainActivity's handler shows the toast, so this worker thread ends.
			mainActivity.sendMsgShowByToast("网络出现错误，请重试！");
			e.printStackTrace();
		}
		
	}

}
