/*
 * Background task that posts the driver id to the team-data endpoint on the second server and
 * turns the JSON array reply into lists of TeamMember. Each list is handed to the main activity
 * for display through its sendMsg methods. The HttpClient comes from the application object, so it
 * is shared with other requests made through it. The progress dialog is stopped as soon as the
 * response arrives. On any exception the dialog is stopped and a network-error toast is shown
 * instead.
 */
package com.driver.logic.get_data.team;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;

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

public class GetTeamDataThread implements Runnable {
	private MainActivity mainActivity;
	
	public GetTeamDataThread(MainActivity context){
		this.mainActivity = context;
	}

	@Override
	public void run() {
		try {
			ApplicationEx app = (ApplicationEx) mainActivity.getApplication();
			HttpClient httpClient = app.getHttpClient();
			String servletAddress = GlobalData.SECOND_SERVER_PREFIX
					+ "/GetTeamData";
			HttpPost request = new HttpPost(servletAddress);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// 添加请求参数
			postParameters.add(new BasicNameValuePair(
					"driverId", String.valueOf(GlobalData.DRIVER_ID)));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					postParameters);
			request.setEntity(formEntity);
			HttpResponse res = httpClient.execute(request);
			// The dialog is stopped before the body is read, so if reading or parsing then fails,
			// the catch block stops it a second time.
			mainActivity.sendMsgStopProgressDlg();
			
			// second server
			byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			// Replies of three characters or fewer, such as "[]", are dropped silently, with no
			// toast and no team update.
			if(json.length() > 3){
				JSONArray jsonArray = new JSONArray(json);
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int success = jsonObject.getInt("success");
					// A success value other than 1 ends the whole run: that entry's info text is
					// toasted and any later array entries are skipped.
					if(success != 1){
						String info = jsonObject.getString("info");
						mainActivity.sendMsgShowByToast(info);
						return;
					}
					
					JSONArray memberAry = jsonObject.getJSONArray("members");
					ArrayList<TeamMember> teamMembers = new ArrayList<TeamMember>();
					for(int j=0; j<memberAry.length(); j++){
						JSONObject memberObj = memberAry.getJSONObject(j);
						// Only non-captain entries carry a good comment rate; the captain gets
						// just a name and phone.
						int isCaptain = memberObj.getInt("isCaptain");
						if(isCaptain != 1){
							String name = memberObj.getString("name");
							String phone = memberObj.getString("phone");
							String goodCmtRate = memberObj.getString("goodCmtRate");
							TeamMember member = new TeamMember();
							member.setCaptain(false);
							member.setDriverName(name);
							member.setDriverPhone(phone);
							member.setGoodCmtRate(goodCmtRate);
							teamMembers.add(member);
						} else {    // 队长
							String name = memberObj.getString("name");
							String phone = memberObj.getString("phone");
							TeamMember captain = new TeamMember();
							captain.setCaptain(true);
							captain.setDriverName(name);
							captain.setDriverPhone(phone);
							teamMembers.add(captain);
							// The captain ends the scan of this member array, so any members
							// listed after it are not added and the captain is the last element of
							// the list.
							break;
						}
					}
					// Called once per entry in the outer array, each time with that entry's own
					// list.
					this.mainActivity.sendMsgShowTeamInfo(teamMembers);
				}
			}
		} catch (Exception e) {
			mainActivity.sendMsgStopProgressDlg();
			mainActivity.sendMsgShowByToast("网络错误，请稍后查询");
			e.printStackTrace();
		}
	}

}
