/*
 * Sends a driver's refusal of a client message to the RefuseClientMsg servlet from a worker thread
 * and reports the result as a toast in LatestClientMsgsActivity. The form carries the global
 * driver id, the note, and the client phone and time taken from the message. The reply is a JSON
 * array of objects whose success field decides the toast; on success the dialog is dismissed.
 */
package com.driver.logic;

import android.widget.Toast;

import bean.ClientMsg;

import com.lordara.MyAlertDlg;
import com.driver.activity.LatestClientMsgsActivity;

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
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

/** 
 * 描述：拒绝客户信息thread
 */
public class RefuseClientMsgThread implements Runnable{
	
	private String refuseNote;
	private HttpClient httpClient;
	private MyAlertDlg dialog;
	private ClientMsg clientMsg;
	private LatestClientMsgsActivity latestClientMsgsActivity;
	
	public RefuseClientMsgThread(String refuseNote, HttpClient httpClient,
			MyAlertDlg dialog, ClientMsg clientMsg, LatestClientMsgsActivity latestClientMsgsActivity){
		this.refuseNote = refuseNote;
		this.httpClient = httpClient;
		this.dialog = dialog;
		this.clientMsg = clientMsg;
		this.latestClientMsgsActivity = latestClientMsgsActivity;
	}

	@Override
	public void run() {
		try {
			//组合完整servlet地址
			String pathUrl = GlobalData.SERVLET_ADDR_PREFIX+"/RefuseClientMsg";
			//建立连接
		    HttpPost request = new HttpPost(pathUrl);//创建HttpPost对象 
		    //建立一个NameValuePair数组	    
		    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		    //添加请求参数
		    postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
		    postParameters.add(new BasicNameValuePair("refuseNote", refuseNote));
		    postParameters.add(new BasicNameValuePair("clientPhone", clientMsg.getClientPhone()));
		    postParameters.add(new BasicNameValuePair("time", clientMsg.getTime()));

		    //建立一个UrlEncodedFormEntity对象
		    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
	
		    //添加请求参数到请求对象
		    request.setEntity(formEntity);
		    //发送请求
		    HttpResponse res = httpClient.execute(request);

		    InputStream input = res.getEntity().getContent();
			byte[] data = StreamTool.read(input);
			String json = new String(data);
			// Replies of three characters or fewer, such as an empty array [], are skipped, so no
			// toast appears at all.
			if(json.length() > 3){
				
				JSONArray jsonArray = new JSONArray(json);
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					//获取发送结果，0为失败，1为成功
					int success = jsonObject.getInt("success");
					// Values other than 0 and 1 produce no toast.
					if(success == 0){
						showMsg("发送失败，请重试", false);
					}else if(1 == success){
						dialog.dismiss();
						showMsg("发送成功", true);
					}
				}
			}
		} catch (Exception e) {
	        e.printStackTrace();
	        // Any failure, from sending to JSON parsing, ends here with a retry toast and leaves
	        // the dialog open.
	        showMsg("网络错误，请重试", false);
		}
	}
	
	/**
	 * The dialog is dismissed only for a success message and only when one was given.
	 */
	private void showMsg(final String msg, boolean isSuccess){
		if(isSuccess && dialog != null){
			dialog.dismiss();
		}
		// The toast is shown on the UI thread, so this worker thread goes on and ends.
		latestClientMsgsActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(latestClientMsgsActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
