/*
 * Runs on a worker thread to load the current driver's account records from the second server and
 * hand them to ChuKouRecordActivity. run posts driverId from GlobalData, reads the response body
 * as a JSON array, builds one ChuzhiKoufeiRecord per element and passes the list to updateRecord.
 * The activity's sendMsgStopProgressDlg is called once the response arrives and again in the catch
 * block, where sendShowMsg reports the failure.
 */
package com.driver.logic.server_commu;


import bean.ChuzhiKoufeiRecord;

import com.driver.activity.ChuKouRecordActivity;

import common_data.GlobalData;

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

public class GetChukouRecordThread implements Runnable{
	
	/**
	 * The timeouts set in run are written into this client's params, so they also apply to later
	 * requests made through the same client.
	 */
	private HttpClient httpClient;	
	private ChuKouRecordActivity chukouRecordActivity = null;
	
	public GetChukouRecordThread(HttpClient httpClient,ChuKouRecordActivity chukouRecordActivity){
		this.httpClient = httpClient;
		this.chukouRecordActivity = chukouRecordActivity;
		
	}
	
	@Override
	public void run() {
		try{			
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX + "/GetChukouRecord";
			HttpPost request = new HttpPost(servletAddress); 
			HttpParams params = httpClient.getParams(); 
			// The connection timeout is 10000 ms (10 s) and the read timeout is 30000 ms (30 s).
			HttpConnectionParams.setConnectionTimeout(params,10000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			List <NameValuePair> postParameters = new ArrayList<NameValuePair>(); 
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID))); 	
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters); 
			 
			request.setEntity(formEntity); 
			HttpResponse res = httpClient.execute(request); 
			
			// This is called as soon as execute returns and before parsing, so the dialog stops
			// even when parsing later throws.
			chukouRecordActivity.sendMsgStopProgressDlg();
			
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			
			// The body must be a top-level JSON array; an object or an empty body throws
			// JSONException and goes to the catch.
			JSONArray jsonArray = new JSONArray(json); 
			ArrayList<ChuzhiKoufeiRecord> records = new ArrayList<ChuzhiKoufeiRecord>();
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);  
				// getString throws when a key is absent, so one incomplete element drops the whole
				// list.
				String operateType = obj.getString("operateType");
				String operateMoney = obj.getString("operateMoney");
				String operateTime = obj.getString("operateTime");
				String leftMoney = obj.getString("leftMoney");
				String recordNote = obj.getString("recordNote");
				String arguContent = obj.getString("arguContent");
				String arguFeedback = obj.getString("arguFeedback");
				
				ChuzhiKoufeiRecord record = new ChuzhiKoufeiRecord();
				record.setOperateType(operateType);
				// For example, "12.5" becomes 12.5; a non-numeric string throws
				// NumberFormatException, which the catch handles.
				record.setOperateMoney(Double.valueOf(operateMoney));
				record.setOperateTime(operateTime);
				record.setLeftMoney(Double.valueOf(leftMoney));
				record.setRecordNote(recordNote);
				record.setArguContent(arguContent);
				record.setArguFeedback(arguFeedback);				
				
				records.add(record);				
			}
			// The connection is released only after the whole body has been read.
			request.abort();			
			// An empty array yields an empty list here.
			chukouRecordActivity.updateRecord(records);
		}
		catch(Exception e){
			chukouRecordActivity.sendMsgStopProgressDlg();
			// The activity's handler shows the toast, so this worker thread ends.
			chukouRecordActivity.sendShowMsg("网络错误，请稍后再试！");
			e.printStackTrace();
		}		
	}
}
