/*
 * Background job that posts the driver id to the /LatestMsgOrder servlet and reads back the
 * driver's latest message time and latest order time. It passes both to the activity's
 * AutoFreeRedTask.checkIfFreeRed, so the same ten-minute rule applies as for stored messages.
 * AutoFreeRedTask starts it when no client messages are stored locally.
 */
package com.driver.logic.center.auto_free_red;

import com.driver.activity.ApplicationEx;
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
import org.json.JSONObject;

import utils.json.StreamTool;

public class LatestMsgOrderThread implements Runnable {

	private MainActivity mainActivity = null;
	
	public LatestMsgOrderThread(MainActivity activity)
	{
		this.mainActivity = activity;
	}
	
	@Override
	public void run() {

		try {
			
			ApplicationEx app = (ApplicationEx)mainActivity.getApplication();
			HttpClient httpClient = app.getHttpClient();
			
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX + "/LatestMsgOrder";		
			HttpPost request = new HttpPost(servletAddress);
			
			HttpParams httpParams = httpClient.getParams();
			// These 5 s timeouts are written into the shared client's params, so they also apply
			// to any other request that client sends until something changes them.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);				
			HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(
					GlobalData.DRIVER_ID)));
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(formEntity);
			
			HttpResponse res = httpClient.execute(request);
			InputStream jsonStream = res.getEntity().getContent();
			byte[] data = StreamTool.read(jsonStream);
			String json = new String(data);
			
			if(json != null)
			{
				// Replies under 3 characters are ignored, since they cannot carry the two fields.
				if(json.length() >= 3)
				{
					JSONObject jsonObject = new JSONObject(json);
					// getLong throws if a field is missing or not numeric; that lands in the catch
					// below, and no check happens this round.
					long latestMsgTime = jsonObject.getLong("latestMsgTime");
					long latestOrderTime = jsonObject.getLong("latestOrderTime");
					
					request.abort();
					// checkIfFreeRed runs on this worker thread; it only posts a message, so UI
					// work stays on the activity's handler.
					mainActivity.getAutoFreeRedTask().checkIfFreeRed(latestOrderTime, latestMsgTime);
				}
			}
			
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
