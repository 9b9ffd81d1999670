/*
 * Loads the driver's weekly rates after a random delay of under 90 seconds. It posts the driver id
 * to GetWeekData on the second server and reads a single JSON object with goodCmtRate, budianRate
 * and orderRate. It saves them through WeekDataPref and passes the same WeekData to MainActivity.
 * A failure at any step is only printed.
 */
package com.driver.logic.get_data;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;
import com.driver.logic.get_data.week_data.WeekData;
import com.driver.logic.get_data.week_data.WeekDataPref;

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
import org.json.JSONObject;

import utils.json.StreamTool;

public class GetWeekDataThread implements Runnable {
	private MainActivity context;

	public GetWeekDataThread(MainActivity context) {
		this.context = context;
	}

	/*
	 * response: 
	 * {"goodCmtRate":10,"budianRate":10,"orderRate":10}
	 */
	@Override
	public void run() {
		try {
			// sleep a random period of less than 90 seconds
			int sleepPeriod = (int) (Math.random() * 90 * 1000);
			Thread.sleep(sleepPeriod);
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX
					+ "/GetWeekData";
			/* 建立HTTPPost对象 */
			HttpPost httpRequest = new HttpPost(servletAddress);
			HttpClient httpClient = ((ApplicationEx) context.getApplication())
					.getHttpClient();
			// time out ;
			HttpParams params = httpClient.getParams();
			// As in the stats request, these limits are written to the shared client's params and
			// apply to its later requests too.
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
			// Unlike the other fetches, the reply is one object, not an array; replies of three
			// characters or fewer are skipped and nothing is saved.
			if(jsonStr.length()>3){
				JSONObject jsonObj = new JSONObject(jsonStr);
				// The rates are kept as strings; a missing key throws and nothing is saved or
				// shown.
				String goodCmtRate=jsonObj.getString("goodCmtRate");
				String budianRate=jsonObj.getString("budianRate");
				String orderRate=jsonObj.getString("orderRate");
				WeekData weekData=new WeekData( goodCmtRate,budianRate, orderRate);
				WeekDataPref.saveWeekData(weekData);
				context.setWeekData(weekData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
