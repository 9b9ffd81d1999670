/*
 * Tells the server that the driver has confirmed a top-up for a client phone, on a worker thread.
 * It posts driverId, taken from GlobalData, and clientPhone as a URL-encoded form to
 * DriverConfirmBudian with 5-second connect and read timeouts. The response is not read. The
 * request is aborted right after execute returns, and any exception is only printed, so the caller
 * gets no result either way.
 */
package com.driver.logic.budian_phone;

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
 * 向服务器提交司机对客户补点的确认信息
 */
public class ConfirmBudianThread implements Runnable {
	private HttpClient httpClient;
	private String clientPhone;
	
	public ConfirmBudianThread(HttpClient httpClient, String clientPhone)
	{
		this.httpClient = httpClient;
		this.clientPhone = clientPhone;
	}

	@Override
	public void run() {
        try{
        	
    		String servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/DriverConfirmBudian";
    		HttpPost request = new HttpPost(servletAddress);
    		// The timeouts are written into the client's own parameters, so they also apply to
    		// later requests made through the same client.
    		HttpParams params = httpClient.getParams();
    		HttpConnectionParams.setConnectionTimeout(params,5000);
            HttpConnectionParams.setSoTimeout(params, 5000);
    		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    		// driverId  clientPhone
    		postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
    		postParameters.add(new BasicNameValuePair("clientPhone", clientPhone));
    		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
    		request.setEntity(formEntity);	
    		httpClient.execute(request);
    		request.abort();
       }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
}
