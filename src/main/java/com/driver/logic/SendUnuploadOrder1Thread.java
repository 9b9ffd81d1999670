/*
 * Uploads the one finished order saved in the unupload_order preferences file to the FinishOrder
 * servlet, then, if a client message was given, starts StartOrderThread for that client. Every
 * order field is read from the preferences with a default and posted as a form, and the stored
 * flag is set to 0 only after an HTTP 200 reply. A non-200 reply or an I/O failure stops the
 * progress dialog and shows an alert whose confirm button reopens the start-order dialog, so the
 * driver can retry.
 */
package com.driver.logic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;

import bean.ClientMsg;

import com.driver.activity.ApplicationEx;
import com.driver.activity.LatestClientMsgsActivity;

import common_data.GlobalData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/** 
 * 描述：上传一个未上传的订单并开始接收订单线程
 */
public class SendUnuploadOrder1Thread implements Runnable{
	private String clientPhone;
	private HttpClient httpClient;
	private DialogInterface dialog;
	private ClientMsg clientMsg;
	private LatestClientMsgsActivity latestClientMsgsActivity;
	
	public SendUnuploadOrder1Thread(String clientPhone, HttpClient httpClient, DialogInterface dialog,
			ClientMsg clientMsg, LatestClientMsgsActivity latestClientMsgsActivity){
		this.clientPhone = clientPhone;
		this.httpClient = httpClient; 
		this.dialog = dialog;
		this.clientMsg = clientMsg;
		this.latestClientMsgsActivity = latestClientMsgsActivity;
	}

	public void run() {
		// The file is private to the app; each key read below holds one field of the pending
		// order.
		SharedPreferences  settings = latestClientMsgsActivity.getSharedPreferences("unupload_order", Context.MODE_PRIVATE);
		
		//读取未上传订单信息
		int driverId = settings.getInt("driverId", -1);
		String orderId = settings.getString("orderId", "");
		float volume = settings.getFloat("volume", -1);
		String lastOrderClientPhone = settings.getString("clientPhone", "");
		String startTime = settings.getString("startTime", "");
		String onboardTime = settings.getString("onboardTime", "");
		String endTime = settings.getString("endTime", "");
		int drivingTime = settings.getInt("drivingTime", -1);
		int waitingTime = settings.getInt("waitingTime", -1);

		//从文件中获取路径总距离和路径节点信息
		float routeTotalDis = settings.getFloat("routeTotalDis", 0);
		String routeNodeInfo = settings.getString("routeNodeInfo", "");
		String gps_seg_choose = settings.getString("gps_seg_choose", "");

		String startLatitude = settings.getString("startLatitude", "");
		String startLongtitude = settings.getString("startLongtitude", "");
		String onBoardLatitude = settings.getString("onBoardLatitude", "");
		String onBoardLongtitude = settings.getString("onBoardLongtitude", "");
		String endLatitude = settings.getString("endLatitude", "");
		String endLongtitude = settings.getString("endLongtitude", "");
		String budianPhone = settings.getString("budianPhone", "");
		
		try {
			// This local httpClient, taken from the application object, shadows the field for the
			// rest of run and is the client handed to StartOrderThread.
			ApplicationEx appEx = (ApplicationEx)latestClientMsgsActivity.getApplicationContext();
			HttpClient httpClient = appEx.getHttpClient();
			
			/* 发送POST请求 */
			String pathUrl = GlobalData.SERVLET_ADDR_PREFIX+"/FinishOrder";
	
			//建立连接
		    HttpPost request = new HttpPost(pathUrl);//创建HttpPost对象 
		    //建立一个NameValuePair数组	    
		    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		    //添加订单参数
		    postParameters.add(new BasicNameValuePair("driverId", new Integer(driverId).toString()));
		    postParameters.add(new BasicNameValuePair("orderId", orderId));
		    // Float.toString renders numbers with a decimal point, so a default volume of -1 is
		    // sent as -1.0 and a distance of 12.5 as 12.5.
		    postParameters.add(new BasicNameValuePair("volume", new Float(volume).toString()));
		    postParameters.add(new BasicNameValuePair("clientPhone", lastOrderClientPhone));
		    
		    postParameters.add(new BasicNameValuePair("start_time", startTime));
		    postParameters.add(new BasicNameValuePair("onboard_time", onboardTime));
		    postParameters.add(new BasicNameValuePair("end_time", endTime));
		    // Integer values go out as plain digits, so a missing driving time is sent as -1.
		    postParameters.add(new BasicNameValuePair("driving_time", new Integer(drivingTime).toString()));
		    postParameters.add(new BasicNameValuePair("waiting_time", new Integer(waitingTime).toString()));
		    postParameters.add(new BasicNameValuePair("routeTotalDis", new Float(routeTotalDis).toString()));
		    postParameters.add(new BasicNameValuePair("routeNodeInfo", routeNodeInfo));
		    postParameters.add(new BasicNameValuePair("gps_seg_choose", gps_seg_choose));
		    
			postParameters.add(new BasicNameValuePair("startLatitude", startLatitude));
			postParameters.add(new BasicNameValuePair("startLongtitude", startLongtitude));
			postParameters.add(new BasicNameValuePair("onBoardLatitude", onBoardLatitude));
			postParameters.add(new BasicNameValuePair("onBoardLongtitude", onBoardLongtitude));
			postParameters.add(new BasicNameValuePair("endLatitude", endLatitude));
			postParameters.add(new BasicNameValuePair("endLongtitude", endLongtitude));
			postParameters.add(new BasicNameValuePair("budianPhone", budianPhone));
			
		    //建立一个UrlEncodedFormEntity对象
		    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	
		    //添加请求参数到请求对象
		    request.setEntity(formEntity);
	
		    //发送请求
		    HttpResponse res = httpClient.execute(request);
		    // An error status leaves the flag set, so the order is sent again next time.
		    if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
		    	dealWithNetworkError();
		    	// Returning here skips the flag reset and the start of the next order.
		    	return;
		    }
			
			//如果操作成功，就把上传标记设置为0
		    settings.edit().putInt("flag", 0).commit();

			// Without a client message the work ends here and no order is started.
			if(clientMsg != null){
				
				//开始下一个订单
				new Thread(null, new StartOrderThread(clientPhone, httpClient,  clientMsg, false, latestClientMsgsActivity), "StartOrderThread").start();
			}
			
		} catch (UnsupportedEncodingException e) {
			// Only these three checked exception types reach the alert; unchecked ones, such as a
			// failed cast of the application context, propagate out of run without stopping the
			// progress dialog.
			e.printStackTrace();

			//处理网络异常
			dealWithNetworkError();
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			//处理网络异常
			dealWithNetworkError();
		} catch (IOException e) {
			e.printStackTrace();

			//处理网络异常
			dealWithNetworkError();
		}
	}

	/**
	 * Stops the progress dialog, then shows a retry alert on the UI thread. Confirming the
	 * alert reopens the start-order dialog for the same client message.
	 */
	private void dealWithNetworkError(){
		//发送消息，停止显示progress dialog
		latestClientMsgsActivity.sendMsgStopProgressDlg();
		
		// Dialogs must be built on the UI thread, so the alert is posted there and this worker
		// thread ends.
		latestClientMsgsActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The builder takes the activity as its context, so the alert shows over
				// LatestClientMsgsActivity.
				AlertDialog.Builder builder = new AlertDialog.Builder(latestClientMsgsActivity);
				builder.setMessage("网络出现错误，请重试！");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reopens the dialog with the same clientMsg, which is null when the
						// thread was started without one.
						latestClientMsgsActivity.showStartOrderDialog(clientMsg);
					}

				});
				//Create the AlertDialog  
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
