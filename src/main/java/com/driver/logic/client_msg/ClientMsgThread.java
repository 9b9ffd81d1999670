/*
 * Pulls pending client messages for the driver from the server and stores them locally. The run
 * posts the driver id, parses a JSON array of entries, and handles only entries whose msgType
 * equals DRIVER_MSG_CLIENT_REQUIRE. Each such entry adds a RECEIVE_MSG operate record, sets
 * FORBIDDEN to false, and saves every message in its msgContent through ClientMsgSerialize.
 * MainActivity is told about the busy state and about the message saved last. Errors are printed
 * and the run ends.
 */
package com.driver.logic.client_msg;

import bean.ClientMsg;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;
import com.driver.logic.center.operate_record.OperateRecordCenter;
import com.driver.logic.center.operate_record.OperateRecord;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;

import common_data.GlobalData;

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

public class ClientMsgThread implements Runnable {
	private MainActivity mainActivity;
	public ClientMsgThread(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}
	
	@Override
	public void run() {
		ApplicationEx ae = (ApplicationEx)mainActivity.getApplication();
		HttpClient    httpClient = ae.getHttpClient();
		String        servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/ClientMsg";
		HttpPost      request = new HttpPost(servletAddress);
		// The header and the form entity both declare UTF-8, so the encoded id matches the charset
		// the server is told to decode with.
		request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		String strId = String.valueOf(GlobalData.DRIVER_ID);
		postParameters.add(new BasicNameValuePair("id", strId));
		try{
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters,"UTF-8");
            request.setEntity(formEntity);
            HttpResponse res = httpClient.execute(request);
            byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			// Replies of five characters or fewer, such as "[]" or "null", are treated as having
			// no messages.
			if(json.length()<=5){
				return;
			}
			
			JSONArray jsonArray = new JSONArray(json);
			int i=0;
			for(i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int msgType = jsonObject.getInt("msgType");
				if(msgType==GlobalData.DRIVER_MSG_CLIENT_REQUIRE){
					//新增操作记录
					OperateRecordCenter.addRecordByThread(OperateRecord.RECEIVE_MSG);
					
					//关掉禁令
					GlobalData.FORBIDDEN=false;
					
					JSONArray msgArray = jsonObject.getJSONArray("msgContent");
					int j=0;
					// Walking from the last index down means the element at index 0 is saved last.
					// For three messages the saves run 2, 1, 0.
					for(j=msgArray.length()-1;j>=0;j--){  //从数组末尾往前逐条保存留言
						JSONObject msgObject = msgArray.getJSONObject(j);
						String clientPhone = msgObject.getString("clientPhone");
						String clientWeixinId = msgObject.getString("clientWeixinId");
						int clientFromArea = msgObject.getInt("clientFromArea");
						String senderType = msgObject.getString("senderType");
						String clientAddress = msgObject.getString("clientAddress");
						String postwords = msgObject.getString("postwords");
						String time = msgObject.getString("time");
						String clientLatitude = msgObject.getString("clientLatitude");
						String clientLongtitude = msgObject.getString("clientLongtitude");
						ClientMsg clientMsg = new ClientMsg(clientPhone,clientWeixinId,clientFromArea,time,senderType,clientAddress,postwords,clientLatitude,clientLongtitude);
						
						if(ClientMsgSerialize.saveClientMsg(clientMsg,mainActivity)==0){//保存成功，通知主窗口
							// These checks look at the index, not at a count of successful saves.
							// If the element at the last index fails to save, this batch does not
							// set the busy state, and if index 0 fails, no dialog is shown.
							if(j==msgArray.length()-1){  //第一条保存成功时设为繁忙
								mainActivity.setBusyState(1);
							}
							if(j==0){//最后一条保存成功时弹框并响铃
								mainActivity.sendMsgShowDlgAndRing(clientMsg);
							}
						}
					}
				}
			}
			
			request.abort();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
