/*
 * Reports the result of a finished quiz to the server and keeps an unsent result for a later
 * retry. The run posts the driver id, a 1 or 0 correctness flag, the wrong answers string and the
 * two counts. On success it clears answerPref_key_time in the "answerPref" preferences. On any
 * exception it stores the current time and every field under answerPref keys, which QuestionTask
 * reads to resend the same report within 24 hours.
 */
package com.driver.logic.center.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.driver.activity.ApplicationEx;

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

import utils.json.StreamTool;

public class QuestionFeedbackThread implements Runnable {
	private Activity context;
	private boolean answerCorrect;
	private String wrongAnswers;
	private int answerQuestionNum;
	private int answerWrongNum;
	public QuestionFeedbackThread(Activity activity,boolean answerCorrect,String wrongAnswers,int answerQuestionNum,int answerWrongNum){
		this.context=activity;
		this.answerCorrect=answerCorrect;
		this.wrongAnswers=wrongAnswers;
		this.answerQuestionNum=answerQuestionNum;
		this.answerWrongNum=answerWrongNum;
	}
	
	@Override
	public void run() {
		try{
			ApplicationEx ae = (ApplicationEx)context.getApplication();
			HttpClient    httpClient = ae.getHttpClient();
			String        servletAddress = GlobalData.SERVLET_ADDR_PREFIX+"/DriverQuestionFeedback";
			HttpPost      request = new HttpPost(servletAddress);
			
			HttpParams httpParameters = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
	        
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("driverId", String.valueOf(GlobalData.DRIVER_ID)));
			// The boolean goes out as "1" or "0". The retry path in QuestionTask turns the stored
			// string back into true only when it equals "1".
			postParameters.add(new BasicNameValuePair("answerCorrect", String.valueOf(answerCorrect?1:0)));
			postParameters.add(new BasicNameValuePair("wrongAnswers", wrongAnswers));
			postParameters.add(new BasicNameValuePair("answerQuestionNum", String.valueOf(answerQuestionNum)));
			postParameters.add(new BasicNameValuePair("answerWrongNum", String.valueOf(answerWrongNum)));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	        request.setEntity(formEntity);
	        HttpResponse res = httpClient.execute(request);
	        InputStream jsonStream = res.getEntity().getContent();
	        // The reply body is read fully, but its contents are not inspected, so any response
	        // that does not throw counts as delivered.
	        byte[] data = StreamTool.read(jsonStream);
			request.abort();
			
			SharedPreferences sp = context.getSharedPreferences("answerPref", Activity.MODE_PRIVATE);
			// QuestionTask treats an empty time string as nothing pending, so the stored report
			// stops being resent.
			sp.edit().putString("answerPref_key_time", "").commit();
		}
		catch(Exception e){
			// Saving the current time here restarts the 24-hour window that QuestionTask measures
			// against. A resend that fails again therefore pushes the window forward from the
			// moment of that failure.
			SharedPreferences sp = context.getSharedPreferences("answerPref", Activity.MODE_PRIVATE);
			sp.edit().putString("answerPref_key_time", String.valueOf(System.currentTimeMillis()))
					 .putString("answerPref_key_Feedback", String.valueOf(answerCorrect?1:0))
					 .putString("answerPref_key_WrongAnswers", wrongAnswers)
					 .putInt("answerPref_key_AnswerQuestionNum", answerQuestionNum)
					 .putInt("answerPref_key_AnswerWrongNum", answerWrongNum)
					 .commit();
			e.printStackTrace();
		}
	}
	
	private void showToastMsg(final String msg){
		// Looper.prepare lets a worker thread create the toast, and Looper.loop then blocks this
		// thread so its message queue keeps running.
		Looper.prepare();
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
	private void showDlgMsg(final String msg){
		Looper.prepare();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(msg);
    	b.setTitle("提示");
    	b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	AlertDialog ad = b.create();
    	ad.show();
    	Looper.loop();
	}
}
