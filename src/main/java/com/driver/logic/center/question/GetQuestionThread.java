/*
 * Fetches a batch of quiz questions for the current driver from the server and, when the driver is
 * free, opens the answering screen with them. The run posts the driver id and parses the JSON
 * array reply into Question objects. It launches AnswerQuestionActivity only when at least one
 * question arrived and the driver is not in an order, not in the red state, and not already
 * answering. Any failure is printed and dropped, so the caller gets no result back.
 */
package com.driver.logic.center.question;

import android.content.Intent;

import com.driver.activity.AnswerQuestionActivity;
import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;
import com.driver.activity.StartOrderActivity;

import common_data.GlobalData;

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

public class GetQuestionThread implements Runnable {
	private MainActivity mainActivity;
	public GetQuestionThread(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}
	
	@Override
	public void run() {
		try{
			ApplicationEx ae = (ApplicationEx)mainActivity.getApplication();
			HttpClient    httpClient = ae.getHttpClient();
			String        servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/DriverGetQuestion";
			HttpPost      request = new HttpPost(servletAddress);
			
			// Timeouts of 5000 ms for connecting and for reading are written into the client's own
			// parameter set rather than into this request, so they stay in force for later calls
			// made through the same client.
			HttpParams httpParameters = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
	        
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	        request.setEntity(formEntity);
	        HttpResponse res = httpClient.execute(request);
	        byte[] data = StreamTool.read(res.getEntity().getContent());
			String json = new String(data);
			// A reply shorter than three characters, such as the empty array "[]", carries no
			// question and ends the run without opening anything.
			if(json==null || json.length()<3){
				return;
			}
			JSONArray jsonArray = new JSONArray(json);
			ArrayList<Question> questions = new ArrayList<Question>();
			int i=0;
			// Each element must hold all seven keys. A missing key throws JSONException, which the
			// outer catch swallows, so one bad entry drops the whole batch.
			for(i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String question = jsonObject.getString("question");
				int id = jsonObject.getInt("id");
				int correctAnswer = jsonObject.getInt("correctAnswer");
				String answerA = jsonObject.getString("answerA");
				String answerB = jsonObject.getString("answerB");
				String answerC = jsonObject.getString("answerC");
				String answerD = jsonObject.getString("answerD");
				questions.add(new Question(id,question,answerA,answerB,answerC,answerD,correctAnswer));
			}
			request.abort();
			
			if(questions.size()>0){
				// The driver's state is checked again here because the fetch runs on its own
				// thread, and the driver may have started an order or opened the quiz while the
				// request was in flight.
				if(!StartOrderActivity.isInOrder() && !mainActivity.isInRed() && !AnswerQuestionActivity.isInAnswerActivity()){
					Intent intent = new Intent(mainActivity,AnswerQuestionActivity.class);  
	                intent.putExtra("questions", questions);  
	                mainActivity.startActivity(intent);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
