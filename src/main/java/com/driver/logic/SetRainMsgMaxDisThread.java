/*
 * Sends the driver's chosen maximum distance to the server's SetHallMsgMaxDis endpoint on a worker
 * thread, then reports the outcome to MainActivity. The request carries driverId and hallMsgMaxDis
 * as form fields and sets 5-second connect and read timeouts. A JSON array reply with success 1
 * makes MainActivity store the new distance and show a toast. An error, a short reply or any other
 * flag makes MainActivity put the spinner back.
 */
package com.driver.logic;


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

/**
 * 设置可接接机雨儿单的最大距离
 */
public class SetRainMsgMaxDisThread implements Runnable {
	
	/**
	 * The distance is sent as the decimal text of this double, so 2.5 is posted as "2.5".
	 */
	private int driverId;
	private HttpClient httpClient;
	private double maxDis;
	private MainActivity mainActivity;
	
	public SetRainMsgMaxDisThread(int driverId, HttpClient httpClient,
			double maxDis, MainActivity mainActivity)
	{
		this.driverId = driverId;
		this.httpClient = httpClient;
		this.maxDis = maxDis;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
       try{
    	   
   		// The endpoint path differs from this class's name, but the form fields below match it.
   		String servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/SetHallMsgMaxDis";
		HttpPost request = new HttpPost(servletAddress);
		// These timeouts are written into the client's own parameters, so they stay set for later
		// requests made through the same client.
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params,5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		// driverId  hallMsgMaxDis
		postParameters.add(new BasicNameValuePair("driverId", String.valueOf(driverId)));
		postParameters.add(new BasicNameValuePair("hallMsgMaxDis", String.valueOf(maxDis)));
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
		request.setEntity(formEntity);	
		HttpResponse res = httpClient.execute(request);
		InputStream jsonStream = res.getEntity().getContent();
        byte[] data = StreamTool.read(jsonStream);
      	// The bytes are decoded with the platform default charset.
      	String json = new String(data);
      	// A reply of three characters or fewer, such as "[]" (2) or an empty body, is taken as
      	// failure and the spinner is reverted.
      	if(json.length() > 3)
      	{
      		JSONArray jsonArray = new JSONArray(json);
      		boolean success = false;
      		for(int i=0;i<jsonArray.length();i++)
      		{
      			JSONObject jsonObject = jsonArray.getJSONObject(i);
      			int flag = jsonObject.getInt("success");
      			// Each element is judged on its own, so one array can both store the distance and
      			// revert the spinner. The toast only shows if at least one element had success 1.
      			if(flag == 1)
      			{
      				// 设置成功
      				mainActivity.setHallMsgMaxDis(maxDis);
      				success = true;
      			}
      			else
      				mainActivity.sendMsgSetRainMsgSpinnerBack();
      		}
      		// The request is aborted once the reply has been read, which releases its connection.
      		request.abort();
      		if(success)
      			mainActivity.sendMsgShowByToast("修改成功");
      	}
      	else
      	{
      		mainActivity.sendMsgSetRainMsgSpinnerBack();
      	}
       }
        catch (Exception e)
        {
        	// Any failure, including a JSON parse error after the request, reverts the spinner and
        	// shows a failure toast.
        	e.printStackTrace();
        	// 防止出现错误向MainActivity发出消息，防止下拉框陷入混沌状态
        	mainActivity.sendMsgSetRainMsgSpinnerBack();
        	mainActivity.sendMsgShowByToast("网络出现错误,修改失败！");
        }
	}

}
