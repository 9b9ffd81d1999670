/*
 * Sends one driver confirmation of a client message as a form POST carrying the driver id, client
 * phone, time and a 1/0 driverClick flag. The flag picks the server: false goes to
 * SERVLET_ADDR_PREFIX, true to SECOND_SERVER_PREFIX. The reply is not read. On any exception a
 * driverClick send is queued again in ConfirmClientMsgTask, which starts it anew on its next run;
 * other sends are dropped after the stack trace is printed.
 */
package com.driver.logic.client_msg_handle;

import common_data.GlobalData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * @brief	Send comfirm task to server ;
 *
 */
public class ConfirmClientMsgThread implements Runnable {
	private HttpClient httpClient;
	private String clientPhone;
	private String time;
	private boolean driverClick;
	
	public ConfirmClientMsgThread(HttpClient httpClient,String clientPhone,String time,boolean driverClick){
		this.httpClient=httpClient;
		this.clientPhone=clientPhone;
		this.time=time;
		this.driverClick=driverClick;
	}
	
	@Override
	public void run() {
		try{
			String servletAddress="";
			if(!driverClick){
				servletAddress=GlobalData.SERVLET_ADDR_PREFIX+"/DriverConfirmClientMsg";
			}else{
				servletAddress=GlobalData.SECOND_SERVER_PREFIX+"/DriverConfirmClientMsg";
			}
	        /* 建立HTTPPost对象 */  
	        HttpPost httpRequest =new HttpPost(servletAddress);  
	 
	        // time out ;
	        HttpParams params=httpClient.getParams();
	        // These 5-second limits are set on the HttpClient's own params, so they also apply to
	        // later requests made through the same client.
	        HttpConnectionParams.setConnectionTimeout(params, 5000);//设置连接超时和 Socket 超时
            HttpConnectionParams.setSoTimeout(params, 5000);  
	        /***********POST*********************/
	        /*组织参数*/  
	        List <NameValuePair> params_post = new ArrayList <NameValuePair>();  
	       
	        params_post.add(new BasicNameValuePair("driverId",String.valueOf(GlobalData.DRIVER_ID))); 
	        params_post.add(new BasicNameValuePair("clientPhone",clientPhone));  
	        params_post.add(new BasicNameValuePair("time",time));  
	        params_post.add(new BasicNameValuePair("driverClick", String.valueOf(driverClick?1:0)));
	 
	        /* 添加请求参数到请求对象 */  
	        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(params_post);  
	        httpRequest.setEntity(entity);  
	        /*在这儿先不处理接收的信息*/
	        httpClient.execute(httpRequest);   
			httpRequest.abort(); 
		}catch(Exception e){
			if(driverClick){
					// If the task's run still holds the queue lock, this call waits for it, so the
					// message is picked up on the following run, not the current one.
					ConfirmClientMsgTask.addClientMsg(clientPhone,time);
			}
			e.printStackTrace();
		}
	}
}
