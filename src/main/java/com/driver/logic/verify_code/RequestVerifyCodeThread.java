/*
 * Runs on a worker thread and asks the login server to send a verification code for one driver. It
 * posts the driver id and the app's login key as a UTF-8 form. It reads the whole reply through
 * StreamTool and parses it as a JSON array. It shows each element's msg through
 * MainActivity.sendMsgShowByToast. Any failure, from connecting to parsing, ends in one generic
 * network-error toast, so the caller never sees an exception.
 */
package com.driver.logic.verify_code;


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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

/**
 * 向登录服务器请求验证码，服务器返回的提示用Toast显示
 */
public class RequestVerifyCodeThread implements Runnable {

	private int driverId;
	private HttpClient httpClient;
	private MainActivity mainActivity;

	public RequestVerifyCodeThread(int driverId, HttpClient httpClient, MainActivity mainActivity) {
		this.driverId = driverId;
		this.httpClient = httpClient;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		try {
			String pathUrl = GlobalData.LOGIN_SERVLET_ADDR_PREFIX + "/RequestVerifyCode";
			HttpPost request = new HttpPost(pathUrl);
			HttpParams httpParams = httpClient.getParams();
			// These five-second timeouts are set on the client's own params, so they also apply to
			// later requests made through the same client.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(driverId)));
			postParameters.add(new BasicNameValuePair("singal_login_key", GlobalData.APP_SINGAL_LOGIN_KEY));
			request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

			HttpResponse res = httpClient.execute(request);
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			JSONArray jsonArray = new JSONArray(json);
			// Every element shows a toast; an empty array shows nothing at all.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// getString throws when msg is missing, which sends control to the catch block and
				// its network-error toast.
				String msg = jsonObject.getString("msg");
				mainActivity.sendMsgShowByToast(msg);
			}
			// Aborting releases the connection back to the client after the body has been read.
			request.abort();
		} catch (Exception e) {
			e.printStackTrace();
			mainActivity.sendMsgShowByToast("网络出现错误，请重试！");
		}
	}
}
