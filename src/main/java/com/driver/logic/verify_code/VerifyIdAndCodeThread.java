/*
 * Checks a driver id and a verification code with the login server on a worker thread, then acts
 * on the answer. It sends the id, the code and the login key, and reads success and msg from the
 * reply array. On success it stores the id in SettingInfo, in GlobalData and in the activity's
 * driver info, and puts the id in the title on the UI thread. On failure it closes the dialog and
 * lets MainActivity.remindDriverIdError show the server's message. A network or parse error only
 * shows a toast and leaves the dialog open.
 */
package com.driver.logic.verify_code;


import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;
import com.driver.logic.local.storage.SettingInfo;
import com.lordara.MyAlertDlg;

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
 * 校验司机编号和验证码。成功则保存司机编号并更新标题，失败则提示并重新打开登录框
 */
public class VerifyIdAndCodeThread implements Runnable {

	private int driverId;
	private String verifyCode;
	private MyAlertDlg dlg;
	private MainActivity mainActivity;

	public VerifyIdAndCodeThread(int driverId, String verifyCode, MyAlertDlg dlg, MainActivity mainActivity) {
		this.driverId = driverId;
		this.verifyCode = verifyCode;
		this.dlg = dlg;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		// success stays 0 unless the server returns 1, so an empty reply array counts as a failed
		// check.
		int success = 0;
		String msg = "";
		try {
			// Uses the application-wide client from ApplicationEx instead of one passed in by the
			// caller.
			HttpClient httpClient = ((ApplicationEx) mainActivity.getApplication()).getHttpClient();
			String pathUrl = GlobalData.LOGIN_SERVLET_ADDR_PREFIX + "/VerifyIdAndCode";
			HttpPost request = new HttpPost(pathUrl);
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(driverId)));
			postParameters.add(new BasicNameValuePair("verifyCode", verifyCode));
			postParameters.add(new BasicNameValuePair("singal_login_key", GlobalData.APP_SINGAL_LOGIN_KEY));
			request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

			HttpResponse res = httpClient.execute(request);
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			JSONArray jsonArray = new JSONArray(json);
			// When the array holds several elements, the last one decides the result.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				success = jsonObject.getInt("success");
				// optString gives an empty string when msg is missing, so a failure may be shown
				// without text; a missing success field throws instead.
				msg = jsonObject.optString("msg");
			}
			request.abort();
		} catch (Exception e) {
			e.printStackTrace();
			mainActivity.sendMsgShowByToast("网络出现错误，请重试！");
			// Returning here skips both branches below, so the dialog stays open for another try.
			return;
		}

		if (success == 1) {
			// The id is saved to storage before the in-memory copies, so a later start reads it
			// back as a logged-in driver.
			SettingInfo.save(mainActivity, SettingInfo.driverIdKey, String.valueOf(driverId));
			GlobalData.DRIVER_ID = driverId;
			mainActivity.getDriverInfo().setId(driverId);
			// The title view belongs to the UI thread, so the text is set through runOnUiThread.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.getAppTitleTextview().setText(
							GlobalData.APP_TITLE_PREFIX + " " + driverId);
				}
			});
			dlg.dismiss();
		} else {
			dlg.dismiss();
			// 提示框在UI线程中显示
			final String error = msg;
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.remindDriverIdError(error);
				}
			});
		}
	}
}
