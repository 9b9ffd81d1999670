/*
 * Runs on a worker thread and fetches the drivers near one point from the server, then refreshes
 * the map. It posts the current driver id and the coordinates and parses the JSON array into
 * DriverInfo objects. It reads the extra state and shuttle flags for each driver too. The list
 * goes to NearDriverList, and mapMng is then asked to redraw. Both steps happen only after the
 * whole reply has parsed, so a bad reply leaves the previous list in place and shows a
 * network-error toast through the main activity.
 */
package com.map;

import android.content.Context;

import bean.DriverInfo;

import com.driver.activity.ApplicationEx;

import common_data.GlobalData;
import common_data.NearDriverList;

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
 * 获取某点附近的司机，更新NearDriverList后通知地图刷新
 */
public class UpdateNearDriverThread implements Runnable {

	private double latitude;
	private double longtitude;
	private Context context;
	private MapMng mapMng;

	public UpdateNearDriverThread(double latitude, double longtitude, Context context, MapMng mapMng) {
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.context = context;
		this.mapMng = mapMng;
	}

	@Override
	public void run() {
		try {
			// The application context is cast to ApplicationEx to reach the client shared by the
			// app.
			HttpClient httpClient = ((ApplicationEx) context.getApplicationContext()).getHttpClient();
			String pathUrl = GlobalData.SERVLET_ADDR_PREFIX + "/GetNearDrivers";
			HttpPost request = new HttpPost(pathUrl);
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// The id comes from GlobalData, so it is the driver logged in at the moment the
			// request runs.
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
			postParameters.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
			postParameters.add(new BasicNameValuePair("longtitude", String.valueOf(longtitude)));
			// No charset is given here, unlike the verify-code requests, but every value sent is a
			// plain number.
			request.setEntity(new UrlEncodedFormEntity(postParameters));

			HttpResponse res = httpClient.execute(request);
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			JSONArray jsonArray = new JSONArray(json);
			ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();
			// A missing or mistyped field in any element throws JSONException, which drops the
			// whole update.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Coordinates are read as strings, as the DriverInfo constructor takes them.
				DriverInfo driverInfo = new DriverInfo(jsonObject.getInt("id"),
						jsonObject.getString("name"), jsonObject.getInt("state"),
						jsonObject.getString("latitude"), jsonObject.getString("longtitude"),
						jsonObject.getString("hometown"), jsonObject.getString("photoAddr"));
				driverInfo.getDriverExtraData().setDriverState(jsonObject.getInt("driverSetState"));
				driverInfo.getDriverExtraData().setNeedShuttle(jsonObject.getInt("needShuttle"));
				drivers.add(driverInfo);
			}
			request.abort();

			// Replaced only after the loop has finished, so a partly parsed reply never reaches
			// NearDriverList.
			NearDriverList.updateNearDriver(drivers);
			mapMng.sendMsgRefreshNearDriversInMap();
		} catch (Exception e) {
			e.printStackTrace();
			mapMng.getMainActivity().sendMsgShowByToast("网络出现错误，请重试！");
		}
	}
}
