/*
 * Forwards a client message to the server's DriverAddReassignMsg endpoint and tells the driver how
 * it went. The POST carries the message's fields plus the driver id and app version, UTF-8
 * encoded, and the reply is read as a JSON array of objects with a "success" field. The result
 * text is shown as a toast on the activity's UI thread, and a sound plays only when the forward
 * was accepted.
 */
package com.driver.logic.client_msg_handle;

import android.widget.Toast;

import bean.ClientMsg;

import com.driver.activity.LatestClientMsgsActivity;
import com.driver.activity.multi_media.MultiMedia;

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

public class ForwardClientMsgThread implements Runnable {
	LatestClientMsgsActivity latestClientMsgsActivity;
	private HttpClient httpClient;
	private ClientMsg clientMsg;
	
	public ForwardClientMsgThread(LatestClientMsgsActivity context,HttpClient httpClient,ClientMsg clientMsg){
		this.latestClientMsgsActivity=context;
		this.httpClient=httpClient;
		this.clientMsg=clientMsg;
	}
	@Override
	public void run() {
		try{
			String servletAddress="";
		    servletAddress=GlobalData.SERVLET_ADDR_PREFIX+"/DriverAddReassignMsg";
	        /* 建立HTTPPost对象 */  
	        HttpPost httpRequest =new HttpPost(servletAddress);  
	           
	        // time out ;
	        HttpParams params=httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, 5000);//设置连接超时和 Socket 超时
            HttpConnectionParams.setSoTimeout(params, 5000);  
	        /***********POST*********************/
	        /*组织参数*/  
	        List <NameValuePair> params_post = new ArrayList <NameValuePair>();  
	        params_post.add(new BasicNameValuePair("clientPhone",clientMsg.getClientPhone()));
	        params_post.add(new BasicNameValuePair("senderType",clientMsg.getSenderType()));
	        params_post.add(new BasicNameValuePair("clientAddress",clientMsg.getClientAddress()));  
	        params_post.add(new BasicNameValuePair("time",clientMsg.getTime()));  
	        params_post.add(new BasicNameValuePair("postwords",clientMsg.getPostwords()));  
	        params_post.add(new BasicNameValuePair("clientLatitude",clientMsg.getClientLatitude()));  
	        params_post.add(new BasicNameValuePair("clientLongtitude",clientMsg.getClientLongtitude()));  
	        params_post.add(new BasicNameValuePair("driverId",String.valueOf(GlobalData.DRIVER_ID)));
	        params_post.add(new BasicNameValuePair("app_version",GlobalData.APP_VERSION));
	        params_post.add(new BasicNameValuePair("clientWeixinId",clientMsg.getClientWeixinId()));
	        params_post.add(new BasicNameValuePair("clientFromArea",
	        		Integer.valueOf(clientMsg.getClientFromArea()).toString()));
	        /* 添加请求参数到请求对象 */  
	        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(params_post,"UTF-8");  
	        httpRequest.setEntity(entity);  
	        HttpResponse httpResponse= httpClient.execute(httpRequest);   
			InputStream input =
					httpResponse.getEntity().getContent();
	        byte[]streamData=StreamTool.read(input);
	        
	        // The bytes are decoded with the platform's default charset, while the request body
	        // was sent as UTF-8.
	        String jsonStr =  new String(streamData);
			JSONArray jsonArray = new JSONArray(jsonStr);
	        boolean voice=true;
	        String msg="转发成功";
			// Starts from the success text with sound; any element whose success is "0" switches
			// to the no-repeat-forward text and mutes the sound, and later elements can't switch
			// it back. Example: [{"success":"1"},{"success":"0"}] gives the no-repeat text and no
			// sound, while an empty array keeps the success text.
			for (int i = 0; i < jsonArray.length(); i++) {  
				JSONObject jsonObject = jsonArray.getJSONObject(i);  
			    // getString throws if an element has no success key, which lands in the catch and
			    // shows the failure text.
			    String res=jsonObject.getString("success");
			    if("0".equals(res)){
			    	msg="消息不能多次转发";
			    	voice=false;
			    }
			}
			httpRequest.abort(); 
			showMsg(msg,voice);
		}catch(Exception e){
			e.printStackTrace();
			// Network errors, non-JSON replies and missing keys all end here, shown without sound.
			showMsg("转发失败，网络错误或者消息过时",false);
		}
	}
	/**
	 * The toast is shown on the UI thread, so this worker thread ends after the call.
	 */
	private void showMsg(final String msg,boolean voice){
		latestClientMsgsActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(latestClientMsgsActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	    // The sound is started from this worker thread, right after the toast is posted, not from
	    // the UI thread.
	    if(voice){
	    	MultiMedia.playMusic(latestClientMsgsActivity, MultiMedia.MusicType.ForwordMsg);
	    }
	}
}
