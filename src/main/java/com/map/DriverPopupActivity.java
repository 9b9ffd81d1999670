/*
 * Shows a popup with one driver's details, taken from the launching intent, and sends a request to
 * a server to select that driver. onCreate fills the labels through initialDriverInfo and wires
 * the button. A tap checks that the phone field holds exactly 11 digits, puts the phone in front
 * of the typed note in the shared postwords field, and starts a worker thread. That thread posts a
 * UTF-8 form and reads a JSON array reply. It shows the outcome in a toast on the UI thread and
 * closes the activity if the selection succeeded.
 */
package com.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.activity.ApplicationEx;
import com.driver.activity.R;

import common_data.GlobalData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;

public class DriverPopupActivity extends Activity 
{
	/**
	 * Filled from the intent extras. If there are no extras it stays 0, and 0 is still sent to the
	 * server.
	 */
	private int driverId;
	private boolean busy;
	private EditText clientPhoneEditText;
	private EditText postwordsEditText;
	private String mDriverName=null;
    /**
     * Written on the UI thread just before the worker starts; Thread.start makes this value
     * visible to the worker's run.
     */
    private String postwords = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spec_driver_sel);
		
		initialDriverInfo();	
		
		clientPhoneEditText = (EditText)findViewById(R.id.spec_driver_clientphone);
		postwordsEditText = (EditText)findViewById(R.id.spec_driver_postwords);
		Button selBtn = (Button)findViewById(R.id.selectDriver);
		selBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String clientPhone = clientPhoneEditText.getText().toString().trim();
				// Checks the trimmed text. For example "1380013800" (10 digits) fails, shows a
				// toast and returns focus to the phone field.
				boolean legal = isPhoneLegal(clientPhone);
				if(!legal){
					Toast.makeText(DriverPopupActivity.this, "电话只能为11位的数字", Toast.LENGTH_SHORT).show();
					clientPhoneEditText.requestFocus();	
				}else{
					postwords = postwordsEditText.getText().toString();
					// For example, phone "13800138000" and note "hi" give "13800138000\nhi". The
					// phone only reaches the server this way, because the clientPhone parameter
					// carries a fixed value.
					postwords = clientPhone.trim()+"\n" + postwords;
					Thread thr = new Thread(null, new SelSpecDriverThread(), "SelSpecDriverThread");
					thr.start();
				}
			}	
		});

	}
	
	/**
	 * Returns true only for a non-null string that, once trimmed, has exactly 11 characters, each
	 * from '0' to '9'. Empty text, null, "+86..." or any other non-digit returns false.
	 */
	private boolean isPhoneLegal(String phone){
		
		boolean isLegal = false;
		if(phone != null && !"".equals(phone)){
			String clientPhone = phone.trim();
			if(clientPhone.length() == 11){
				for(int i=0; i<clientPhone.length(); ++i){
					char ch = clientPhone.charAt(i);
					if(ch >= '0' && ch <= '9'){			
					}else{
						return isLegal;
					}
				}
				return true;
			}
		}
		return isLegal;
	}
	
	/**
	 * Does nothing if the intent has no extras, so the views keep their layout text.
	 */
	private void initialDriverInfo()
	{
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			this.driverId = extras.getInt("driver_id");
			this.busy = extras.getBoolean("driver_busy");
			
			// for driver name
			this.mDriverName = extras.getString("driver_name");
			TextView nameView = (TextView)findViewById(R.id.driverName);
			// A missing "driver_name" extra gives null, and string concatenation shows it as
			// "null".
			String labelAndDriverName = "姓名:"+this.mDriverName;
			nameView.setText(labelAndDriverName);
			
			// for hometown
			String driverHometown = extras.getString("driver_hometown");
			TextView hometownView = (TextView)findViewById(R.id.hometown);
			String labelAndHometown = "籍贯:"+driverHometown;
			hometownView.setText(labelAndHometown);
			
			// for busy state
			String busyState = "状态:空闲";
			if(this.busy)
				busyState = "状态:忙碌";
			TextView driverBusyStateView = (TextView)findViewById(R.id.driverBusyState);
			driverBusyStateView.setText(busyState);
			
			// for driver image
			ImageView imgView = (ImageView)findViewById(R.id.driverImg);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Shows the same app icon for every driver.
			imgView.setImageResource(R.drawable.app_icon);
		}
	}


	class SelSpecDriverThread implements Runnable
	{
		private HttpClient httpClient;

		/**
		 * Created in the click handler, so it runs on the UI thread. It reuses the HttpClient held
		 * by the application object.
		 */
		public SelSpecDriverThread()
		{
			ApplicationEx app=(ApplicationEx)getApplicationContext();
			this.httpClient=app.getHttpClient();
		}

		@Override
		public void run()
		{
			boolean sendSuccess = false;
			String errorMsg = "";
			String servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/SelSpecDriver";
						
			try
			{
				HttpPost request = new HttpPost(servletAddress);
				request.setHeader("Content-Type",
								"application/x-www-form-urlencoded; charset=utf-8");
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();				
				String strDriverId = Integer.valueOf(driverId).toString();
				postParameters.add(new BasicNameValuePair("driverId", strDriverId));
				String fromDriverId = Integer.valueOf(GlobalData.DRIVER_ID).toString();
				postParameters.add(new BasicNameValuePair("fromDriverId", fromDriverId));
				postParameters.add(new BasicNameValuePair("clientPhone", GlobalData.CLIENT_PHONE_SUBSTITUTE_STR_FROM_SIJI_APP));
				postParameters.add(new BasicNameValuePair("clientAddress", ""));
				postParameters.add(new BasicNameValuePair("postwords", postwords));
				
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						postParameters, "UTF-8");
				request.setEntity(formEntity);

				HttpResponse res = httpClient.execute(request);				
				InputStream jsonStream = res.getEntity().getContent();
				byte[] data = StreamTool.read(jsonStream);			
				String json = new String(data);
				// Any parse error, or an object without an int "success", skips to the catch
				// blocks and leaves sendSuccess false.
				JSONArray jsonArray = new JSONArray(json);
				// sendSuccess becomes true if any entry has success 1. errorMsg keeps the "msg" of
				// the last failing entry.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int success = jsonObject.getInt("success");
					if(success == 1){
						sendSuccess = true;
					}else{
						errorMsg = jsonObject.getString("msg");
					}
				}
				// Skipped when an exception is thrown above.
				request.abort();
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// The toast is shown on the UI thread, so this worker thread ends.
			final String toastMsg = sendSuccess ? "选择司机成功！" : "选择失败！" + errorMsg;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DriverPopupActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
				}
			});
			// The popup stays open after a failure so the user can try again.
			if(sendSuccess){
				DriverPopupActivity.this.finish();
			}
		}

	}
}
