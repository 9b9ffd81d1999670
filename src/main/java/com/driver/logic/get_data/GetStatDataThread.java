/*
 * Loads the driver's monthly statistics after a random start delay. It posts the driver id to
 * GetStatData on the second server, parses the JSON array reply and keeps the last element's
 * values. It stores them through StatDataPref and then hands the same values to MainActivity. Any
 * exception, including a missing key in the reply, is only printed, so nothing is saved or shown
 * for that attempt.
 */
package com.driver.logic.get_data;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;
import com.driver.logic.get_data.stat_data.StatData;
import com.driver.logic.get_data.stat_data.StatDataPref;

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

public class GetStatDataThread implements Runnable {
	private MainActivity context;

	public GetStatDataThread(MainActivity context) {
		this.context = context;
	}

	/*
	 * response: [
	 * {"curMonthOnlineMin":180,"lastMonthOnlineMin":59999,"goodCommentNum":
	 * 12,"badCommentNum":0,"shareStat":"30%,10%...","budianStat":"20%,5%...", "monthIncome":400000,"effcAvgIncome":1300
	 * } ]
	 */
	@Override
	public void run() {
		try {
			//sleep a random period of less than 90 seconds 
			int sleepPeriod=(int)(Math.random()*90*1000);
			Thread.sleep(sleepPeriod);
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX+"/GetStatData";
			/* 建立HTTPPost对象 */
			HttpPost httpRequest = new HttpPost(servletAddress);
			HttpClient httpClient = ((ApplicationEx) context.getApplication()).getHttpClient();
			// time out ;
			HttpParams params = httpClient.getParams();
			// Set on the client's own params, these 10 s connect and 30 s read limits stay in
			// effect for later requests through the shared client, until another thread sets its
			// own.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			/*********** POST *********************/
			/* 组织参数 */
			List<NameValuePair> params_post = new ArrayList<NameValuePair>();
			params_post.add(new BasicNameValuePair("driverId",String.valueOf(GlobalData.DRIVER_ID)));
			/* 添加请求参数到请求对象 */
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params_post);
			httpRequest.setEntity(entity);
			/* 取得HTTP response */
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			byte[] data = StreamTool.read(httpResponse.getEntity().getContent());
			String jsonStr = new String(data);
			// Replies of three characters or fewer, such as "[]", are ignored, so the saved and
			// shown stats keep their earlier values.
			if(jsonStr.length()>3){
				JSONArray jsonArray = new JSONArray(jsonStr);
				int curMonthOnlineTime=0;
				int lastMonthOnlineTime=0;
				int goodCommentNum=0;
				int badCommentNum=0;
				String shareStat="";
				String budianStat="";
				int monthIncome=0;
				int effcAvgIncome=0;
				int subtractOnline=0;
				int addOnline=0;
				int lostClient=0;
				int newClient=0;
				String avgIncomeRankInfo="";
				// Each element overwrites every value, so only the last counts; every key,
				// including the four missing from the sample reply above, must be present or
				// getInt/getString throws.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					curMonthOnlineTime=jsonObject.getInt("curMonthOnlineMin");
					lastMonthOnlineTime=jsonObject.getInt("lastMonthOnlineMin");
					goodCommentNum=jsonObject.getInt("goodCommentNum");
					badCommentNum=jsonObject.getInt("badCommentNum");
					shareStat=jsonObject.getString("shareStat");
					budianStat=jsonObject.getString("budianStat");
					monthIncome=jsonObject.getInt("monthIncome");
					effcAvgIncome=jsonObject.getInt("effcAvgIncome");
					subtractOnline=jsonObject.getInt("subtractOnline");
					addOnline=jsonObject.getInt("addOnline");
					lostClient=jsonObject.getInt("lostClient");
					newClient=jsonObject.getInt("newClient");
					avgIncomeRankInfo=jsonObject.getString("avgIncomeRankInfo");
				}
				
				StatData statData=new StatData(curMonthOnlineTime,
						lastMonthOnlineTime,
						 goodCommentNum,badCommentNum,shareStat,budianStat,
						 monthIncome,effcAvgIncome,
						 subtractOnline,addOnline,lostClient,newClient,avgIncomeRankInfo);
				// Saving comes before setStatData, so the values are stored even if updating the
				// activity throws.
				StatDataPref.saveStatData(statData);
				context.setStatData(curMonthOnlineTime,
						 lastMonthOnlineTime,
						 goodCommentNum,badCommentNum,shareStat,budianStat,
						 monthIncome,effcAvgIncome,subtractOnline,addOnline,lostClient,newClient,avgIncomeRankInfo);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
