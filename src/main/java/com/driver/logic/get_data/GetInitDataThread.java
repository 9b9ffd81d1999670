/*
 * Fetches the driver's starting state two seconds after being started. It posts the driver id and
 * the RAIN_MSG_MAX_DIS setting to GetInitData. For a reply longer than three characters, it reads
 * each array element's flags, marks the activity's data as loaded and applies the busy and leave
 * flags to MainActivity. GetInitData starts this thread only while the activity reports no data
 * loaded, so a reply that never reaches setDataInited leads to further attempts.
 */
package com.driver.logic.get_data;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;

import common_data.GlobalData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

public class GetInitDataThread implements Runnable{
	private MainActivity context;
	public GetInitDataThread(MainActivity context){
		this.context=context;
	}
	/*
	 response:
	 [
	 {"areaAllowLeave": 0, "driverSetBusy": 0, "inLeaveState": 0}
	 ]
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(2000);
			ApplicationEx app=(ApplicationEx)context.getApplication();
			HttpClient httpClient = app.getHttpClient();
			String servletAddress=GlobalData.SERVLET_ADDR_PREFIX+"/GetInitData";
			/* 建立HTTPPost对象 */  
	        HttpPost httpRequest =new HttpPost(servletAddress);  
			/***********POST*********************/
	        /*组织参数*/  
	        List <NameValuePair> params_post = new ArrayList <NameValuePair>();  
	        params_post.add(new BasicNameValuePair("driverId",String.valueOf(GlobalData.DRIVER_ID)));
	        params_post.add(new BasicNameValuePair("hallMsgMaxDis",String.valueOf(GlobalData.RAIN_MSG_MAX_DIS)));
	        /* 添加请求参数到请求对象 */  
	        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(params_post);  
	        httpRequest.setEntity(entity);  
	        /* 取得HTTP response */  
	        HttpResponse httpResponse= httpClient.execute(httpRequest);   
	        
	        byte[]data=StreamTool.read(httpResponse.getEntity().getContent());
	        String jsonStr =  new String(data);

	        // Short replies such as "[]" are skipped, leaving both states and the loaded flag
	        // untouched.
	        if(jsonStr.length()>3){
				JSONArray jsonArray = new JSONArray(jsonStr);
				int driverSetBusy=0;
				int inLeaveState=0;
		        for (int i = 0; i < jsonArray.length(); i++) {  
					JSONObject jsonObject = jsonArray.getJSONObject(i);  
					driverSetBusy=jsonObject.getInt("driverSetBusy");
					// The value is discarded, but a missing key still throws here, before
					// setDataInited is reached.
					jsonObject.getInt("areaAllowLeave");
					inLeaveState=jsonObject.getInt("inLeaveState");
					context.setDataInited();
				}
		        // With several elements the last one's values win; an empty array that passes the
		        // length check sets both states to 0.
		        context.setLeaveState(inLeaveState);
		        context.setBusyState(driverSetBusy);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
