/*
 * Periodic task that either resends a stored quiz result or starts a new question fetch. It reads
 * the "answerPref" preferences written by QuestionFeedbackThread. A time under 24 hours old starts
 * a QuestionFeedbackThread with the saved fields and ends the run, so no new questions are fetched
 * while a report is pending, and an older time is cleared. Otherwise a GetQuestionThread starts
 * unless answering is finished, the driver is in the red, or an order is running.
 */
package com.driver.logic.center.question;

import android.app.Activity;
import android.content.SharedPreferences;

import com.driver.activity.MainActivity;
import com.driver.activity.StartOrderActivity;

import java.util.TimerTask;

public class QuestionTask extends TimerTask {
	public static long GAP =  1800000;
	public static long DELAY = 60000;
	/**
	 * Static and only ever set to true, so once setAnswerFinished is called no further question
	 * fetch starts from this task in the process.
	 */
	private static boolean answerFinished=false;
	
	public static void setAnswerFinished(){
		answerFinished = true;
	}
	
	private MainActivity mainActivity;
	public QuestionTask(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}
	
	@Override
	public void run() {
		SharedPreferences sp = mainActivity.getSharedPreferences("answerPref", Activity.MODE_PRIVATE);
		String time = sp.getString("answerPref_key_time","");
		if(time!=null && time.length()>0){
			// Only digits or "" are written to this key, so the parse sees a
			// millisecond timestamp.
			long lastAnswerTime = Long.valueOf(time);
			long curTime = System.currentTimeMillis();
			if(curTime-lastAnswerTime<86400000){ //如果上一次回答距离今天不到24小时
				//补发提交试题回答
				String feedback = sp.getString("answerPref_key_Feedback","");
				boolean answerCorrect = "1".equals(feedback);
				String wrongAnswers = sp.getString("answerPref_key_WrongAnswers","");
				int answerQuestionNum =  sp.getInt("answerPref_key_AnswerQuestionNum",0);
				int answerWrongNum =  sp.getInt("answerPref_key_AnswerWrongNum",0);
				Thread thr = new Thread(null, new QuestionFeedbackThread(mainActivity,answerCorrect,wrongAnswers,answerQuestionNum,answerWrongNum), "FeedbackThread");
				thr.start();
				return;
			}
			else{
				//上一次提交距离今日已超过24小时,忽略上一次提交
				sp.edit().putString("answerPref_key_time", "").commit();
			}
		}
		
		if(!answerFinished && !mainActivity.isInRed() && !StartOrderActivity.isInOrder()){
			Thread thr = new Thread(null, new GetQuestionThread(mainActivity), "GetQuestionThread");
			thr.start();
		}
	}

}
