package com.driver.logic.center.operate_record;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;

import common_data.GlobalData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import utils.json.StreamTool;

/**
 * Uploads pending operate records. When a reply with status 200 arrives, it clears everything up
 * to the last record sent.
 */
public class UploadOperateRecordThread implements Runnable {

	private MainActivity context = null;
	
	public UploadOperateRecordThread(MainActivity mainActivity)
	{
		this.context = mainActivity;
	}
	
	@Override
	public void run() {
		
		try {
			
			String operateRecords = OperateRecordCenter.getUploadRecords();
			
			if(operateRecords == null || operateRecords.length() == 0)
			{
				return;
			}
			
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX + "/UploadOperateRecord";		
			HttpPost request = new HttpPost(servletAddress);
			
			ApplicationEx app = (ApplicationEx)context.getApplication();
			HttpClient httpClient = app.getHttpClient();
			
			// The timeouts are the request's own, so other threads that set the shared client's
			// params don't shorten them. The read timeout is longer than the connect timeout to
			// allow for a large records body.
			HttpParams httpParams = request.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);				
			HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();	
			postParameters.add(new BasicNameValuePair("driverId", 
					String.valueOf(GlobalData.DRIVER_ID)));
			postParameters.add(new BasicNameValuePair("operateRecords", operateRecords));
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(formEntity);
			
			HttpResponse res = httpClient.execute(request);
			InputStream jsonStream = res.getEntity().getContent();
			byte[] data = StreamTool.read(jsonStream);
			String json = new String(data);
			
			// A reply with status 200 and longer than 3 characters counts as success; the body is
			// not parsed.
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK && json.length() > 3)
			{	
				String[] records = operateRecords.split("&");
				// Clearing through the last sent record keeps anything added during the request.
				// Example: "a&b" sent and "a&b&c&d" now stored leaves "c&d". A withheld close
				// record also survives this way.
				OperateRecordCenter.clearRecords(records[records.length - 1]);
				
				OperateRecordCenter.setUploadTime(System.currentTimeMillis());
			}			
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
