/*
 * Sends the driver's dispute text for one ChuzhiKoufeiRecord to the second server and reports the
 * outcome through ChuKouRecordActivity.sendShowMsg. The record is identified by driverId together
 * with its operateTime, operateType and leftMoney. The reply is a JSON array, and each element's
 * success flag produces one message. Unlike the fetch thread, it does not call
 * sendMsgStopProgressDlg or update the record list.
 */
package com.driver.logic.server_commu;


import bean.ChuzhiKoufeiRecord;

import com.driver.activity.ChuKouRecordActivity;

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

public class UploadChukouArguThread implements Runnable{
	
	private HttpClient httpClient;	
	/**
	 * Only its operateTime, operateType and leftMoney are read, to tell the server which entry is
	 * disputed.
	 */
	private ChuzhiKoufeiRecord record;
	private String arguContent;
	private ChuKouRecordActivity chukouRecordActivity = null;
	
	public UploadChukouArguThread(HttpClient httpClient,ChuzhiKoufeiRecord record,String arguContent,ChuKouRecordActivity chukouRecordActivity){
		this.httpClient = httpClient;
		this.chukouRecordActivity = chukouRecordActivity;
		this.record = record;
		this.arguContent = arguContent;
		
	}
	
	@Override
	public void run() {
		try{			
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX + "/UploadChukouArgu";
			HttpPost request = new HttpPost(servletAddress); 
			HttpParams params = httpClient.getParams(); 
			HttpConnectionParams.setConnectionTimeout(params,10000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			
			List <NameValuePair> postParameters = new ArrayList<NameValuePair>(); 
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
			postParameters.add(new BasicNameValuePair("operateTime", record.getOperateTime()));
			postParameters.add(new BasicNameValuePair("operateType", record.getOperateType()));
			// String.valueOf on a double gives, for example, "12.5" for 12.5 and "20.0" for 20.
			postParameters.add(new BasicNameValuePair("leftMoney", String.valueOf(record.getLeftMoney())));
			postParameters.add(new BasicNameValuePair("arguContent", arguContent)); 	
			// The form is encoded as UTF-8, so non-ASCII dispute text is sent as UTF-8
			// percent-escapes.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters,"UTF-8"); 
			 
			request.setEntity(formEntity); 
			HttpResponse res = httpClient.execute(request); 
			
			InputStream is = res.getEntity().getContent();
			byte[] data = StreamTool.read(is);
			String json = new String(data);			
			
			JSONArray jsonArray = new JSONArray(json);

			// One message is shown per element, so an empty array shows nothing and two elements
			// show two messages.
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);  
				int success = obj.getInt("success");
				// Only the value 1 counts as success; any other integer shows the failure message.
				if(success == 1){
					chukouRecordActivity.sendShowMsg("工作人员核实后，将在本页反馈结果");					
				}
				else{
					chukouRecordActivity.sendShowMsg("操作失败，请稍后再试");
				}
					
			}
			// The connection is released after the body has been read and handled.
			request.abort();
						
		}
		catch(Exception e){
			// The activity's handler shows the toast, so this worker thread ends.
			chukouRecordActivity.sendShowMsg("网络错误，请稍后再试！");
			e.printStackTrace();
		}		
	}
}
