/*
 * Runs off the UI thread to post the driver id to the FreeRed servlet and apply the returned state
 * to MainActivity's busy-state icon. The response is read whole and parsed as a JSON array, and
 * each element's state is passed to setBusyState in turn. Success and failure both end with a
 * request to stop the progress dialog; on failure a network error toast is also requested.
 */
package com.driver.logic;


import com.driver.activity.MainActivity;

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

public class FreeRedThread implements Runnable{

	private int driverId;
	private HttpClient httpClient;
	private MainActivity mainActivity;
	
	public FreeRedThread(int driverId, HttpClient httpClient, MainActivity mainActivity){
		this.driverId = driverId;
		this.httpClient = httpClient;
		this.mainActivity = mainActivity;
	}
	@Override
	public void run() {
		try {
			String pathUrl = GlobalData.SERVLET_ADDR_PREFIX+"/FreeRed";

			//建立连接
		    HttpPost request = new HttpPost(pathUrl);//创建HttpPost对象 
		    //设置连接和读取超时
		    HttpParams httpParams = httpClient.getParams();
		    // Timeouts of 5000 ms for connecting and for reading are written into the client's own
		    // params object, so they also apply to later requests on this client.
		    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		    HttpConnectionParams.setSoTimeout(httpParams, 5000);
		    
		    //建立一个NameValuePair数组
		    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		    //添加司机id
		    postParameters.add(new BasicNameValuePair("driverId", new Integer(driverId).toString()));
		    //建立一个UrlEncodedFormEntity对象
		    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	
		    //添加请求参数到请求对象
		    request.setEntity(formEntity);
		    //发送请求
		    HttpResponse res = httpClient.execute(request);
		      
		    InputStream input = res.getEntity().getContent();
		    byte[] data = StreamTool.read(input);
		    String json = new String(data);
		    // Text that is not a JSON array, or an element without a state key, throws and takes
		    // the error path below.
		    JSONArray jsonArray = new JSONArray(json);
		    JSONObject jsonObject = null;
		    int i=0;
		    int state = -1;
		    // For an array like [{"state":1},{"state":0}] the icon is set twice and ends at 0; an
		    // empty array leaves it unchanged.
		    for(i=0; i<jsonArray.length(); i++) {
		    	jsonObject = jsonArray.getJSONObject(i);
		    	//获取状态编码
		    	state = jsonObject.getInt("state");
		    	//设置司机状态显示图标
		    	mainActivity.setBusyState(state);
		    }
		      
		    //终止http请求
		    request.abort();

		    //发送消息，停止显示progress dialog
		    mainActivity.sendMsgStopProgressDlg();
		} catch (Exception e) {
			//发送消息，停止显示progress dialog
		    mainActivity.sendMsgStopProgressDlg();
		    
		    // The toast is shown by MainActivity's handler, so this worker thread ends.
		    mainActivity.sendMsgShowByToast("网络出现错误，请重试！");
			e.printStackTrace();
		}
	    
	}
}
