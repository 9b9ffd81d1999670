/*
 * Fetches the current driver's service records for the given time and hands both the raw fields
 * and the totals to DaijiaRecordActivity. The response is a JSON object holding "onlineStr" and a
 * "daijiaRecords" array. Each record's string fields go into ten parallel lists, while its
 * commission and order flags are summed in a DaijiaRecordStat. On any exception the progress
 * dialog is stopped and a toast is posted through runOnUiThread.
 */
package com.driver.logic.server_commu;

import android.widget.Toast;

import bean.DaijiaRecordStat;

import com.driver.activity.DaijiaRecordActivity;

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

public class GetDaijiaRecordThread implements Runnable{
	/**
	 * This value is sent as the "time" form field and is also stored as the stat's date. It is not
	 * checked here.
	 */
	private String time;
	private HttpClient httpClient;	
	private DaijiaRecordActivity daijiaRecordActivity = null;
	
	public GetDaijiaRecordThread(String time,HttpClient httpClient,DaijiaRecordActivity daijiaRecordActivity){
		this.time = time;
		this.httpClient = httpClient;
		this.daijiaRecordActivity = daijiaRecordActivity;
	}
	@Override
	public void run() {
		try{
			
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX + "/GetDaijiaRecord";
			HttpPost request = new HttpPost(servletAddress); 
			// These timeouts go into the shared client's params, so they also affect its later
			// requests.
			HttpParams params = httpClient.getParams(); 
			HttpConnectionParams.setConnectionTimeout(params,10000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			List <NameValuePair> postParameters = new ArrayList<NameValuePair>(); 
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID))); 
			postParameters.add(new BasicNameValuePair("time", time)); 
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters); 
			 
			request.setEntity(formEntity); 
			HttpResponse res = httpClient.execute(request); 
			
			// This runs before parsing, so the dialog stops even when parsing later fails.
			daijiaRecordActivity.sendMsgStopProgressDlg();
			
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			
			// The top-level value must be an object; a missing "onlineStr" or "daijiaRecords" key
			// throws and goes to the catch.
			JSONObject onlineAndArrayObj = new JSONObject(json);
			String onlineStr = onlineAndArrayObj.getString("onlineStr");
			JSONArray jsonArray = onlineAndArrayObj.getJSONArray("daijiaRecords");
			// These lists run in parallel: each list gets exactly one add per record, so index i
			// in every list belongs to the same record.
			ArrayList<String> startTimeList = new ArrayList<String>();
			ArrayList<String> endTimeList = new ArrayList<String>();
			ArrayList<String> waitingMinList = new ArrayList<String>();
			ArrayList<String> routeDisList = new ArrayList<String>();
			ArrayList<String> volumeList = new ArrayList<String>();
			ArrayList<String> voucherList = new ArrayList<String>();
			ArrayList<String> chargedVolumeList = new ArrayList<String>();
			ArrayList<String> budianInfoList = new ArrayList<String>();
			ArrayList<String> clientPhoneList = new ArrayList<String>();
			ArrayList<String> commentList = new ArrayList<String>();
			// The date and online string are set once; the loop then adds to the counts.
			DaijiaRecordStat daijiaRecordStat = new DaijiaRecordStat();
			daijiaRecordStat.setDate(time);
			daijiaRecordStat.setOnlineStr(onlineStr);
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String startTime = obj.getString("startTime");
				String endTime = obj.getString("endTime");
				String waitingMin = obj.getString("waitingMin");
				String routeDis = obj.getString("routeDis");
				String volume = obj.getString("volume");
				String chargedVolume = obj.getString("chargedVolume");
				String budianInfo = obj.getString("budianInfo");
				String voucher = obj.getString("voucher");
				String commentStr = obj.getString("commentStr");
				String clientPhone = obj.getString("clientPhone");
				
				commentList.add(commentStr);
				clientPhoneList.add(clientPhone);
				startTimeList.add(startTime);
				endTimeList.add(endTime);
				waitingMinList.add(waitingMin);
				routeDisList.add(routeDis);
				volumeList.add(volume);
				voucherList.add(voucher);
				chargedVolumeList.add(chargedVolume);
				budianInfoList.add(budianInfo);
				
				// getInt throws JSONException when a key is absent, which drops the whole result
				// into the catch.
				int commission = obj.getInt("commission");
				int legal = obj.getInt("legal");
				int charge9Order = obj.getInt("charge9Order");
				
				// The commission is added for every record, whatever its legal flag says.
				daijiaRecordStat.addCommission(commission);
				// For example, legal=1 with charge9Order=1 adds one to the charge9 count, and
				// legal=1 with charge9Order=0 adds one to the ordinary count. legal=0 adds to
				// neither count, though its commission was still summed above.
				if (legal == 1) {
					if (charge9Order == 1) {
						daijiaRecordStat.addCharge9Order(1);
					}
					else {
						daijiaRecordStat.addOrdinaryOrder(1);
					} 
				}
				     
			}
			request.abort();			
			// The lists are passed in a different order from their declarations; this order must
			// match updateRecord's parameters.
			daijiaRecordActivity.updateRecord(daijiaRecordStat, startTimeList, endTimeList, volumeList, chargedVolumeList, budianInfoList, waitingMinList, routeDisList, voucherList, commentList,clientPhoneList);			
		}
		catch(Exception e){
			daijiaRecordActivity.sendMsgStopProgressDlg();
			// The toast is shown on the UI thread, so this worker thread ends.
			daijiaRecordActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(daijiaRecordActivity, "网络错误，请重新查询！", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}		
	}

}
