/*
 * Runs a quiz screen from a list of Question objects passed in the intent extras under
 * "questions". Questions show one at a time; the confirm button checks the chosen radio against
 * the question's correct index. Three right answers pass, and failure comes as soon as the
 * remaining questions can no longer reach three. Either outcome starts a QuestionFeedbackThread on
 * its own thread and marks answering finished. A Timer also closes the screen when the main
 * activity is in red, an order is running, or the last order ended within five minutes, and the
 * back key is blocked until answering is finished.
 */
package com.driver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.logic.center.question.Question;
import com.driver.logic.center.question.QuestionFeedbackThread;
import com.driver.logic.center.question.QuestionTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AnswerQuestionActivity extends Activity {
	/**
	 * Static, so other classes can query it through isInAnswerActivity; it is set in initQuestions
	 * and cleared in quitAnswerActivity.
	 */
	private static boolean isInAnswerQuestion = false;

	private ArrayList<Question> questions;
	/**
	 * Once true, confirm clicks are ignored and the back key closes the screen instead of being
	 * refused.
	 */
	private boolean answerFinished = false;
	private int curQuestionIndex = -1;
	private int answerRightNum = 0;
	private final int Need_Answer_Right_Num = 3;

	/**
	 * Entries are "questionId_choiceIndex" joined by '&': question 12 answered with C gives
	 * "12_2", and a later wrong answer A on question 15 makes it "12_2&15_0".
	 */
	private StringBuilder wrongAnswerBuilder = new StringBuilder();
	/**
	 * Position in this array is the answer index, so Question.getCorrectAnswer must return 0 to 3
	 * to be used as an index here.
	 */
	int[] radiosId = new int[] { R.id.answer_A, R.id.answer_B, R.id.answer_C,
			R.id.answer_D };
	private Timer checkTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_answer_layout);

		initQuestions();
		initClickEvent();
		initCheckTimer();
	}

	private void initCheckTimer() {
		checkTimer = new Timer();
		// First check runs 2000 ms after creation, then every 8000 ms, on the Timer's own thread
		// rather than the UI thread.
		checkTimer.schedule(new TimerTask() {
			public void run() {
				needStopAnswerQuestion();
			}
		}, 2000, 8000);
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops the timer from calling needStopAnswerQuestion after the screen is
		// gone.
		stopCheckTimer();
		super.onDestroy();
	}

	private void stopCheckTimer() {
		try {
			if (checkTimer != null)
				checkTimer.cancel();
		} catch (Exception e) {
		}
	}

	private void needStopAnswerQuestion() {
		ApplicationEx app = (ApplicationEx) getApplication();
		MainActivity mainActivity = app.getMainActivity();
		boolean stop = false;
		if (mainActivity != null && mainActivity.isInRed())
			stop = true;
		if (StartOrderActivity.isInOrder())
			stop = true;
		StartOrderActivity startOrderActivity = app.getStartOrderActivity();
		if (startOrderActivity != null) {
			Date lastOrderEndTime = startOrderActivity.getOrderEndTime();
			if (lastOrderEndTime != null) {
				// Example: an order that ended 4 minutes ago gives 240000 ms, which is at most
				// 300000 ms, so the quiz closes.
				if (System.currentTimeMillis() - (lastOrderEndTime.getTime()) <= 5 * 60 * 1000)
					stop = true;
			}
		}
		if (stop)
			quitAnswerActivity();
	}

	private void quitAnswerActivity() {
		stopCheckTimer();
		isInAnswerQuestion = false;
		finish();
	}

	private void initQuestions() {
		isInAnswerQuestion = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			questions = (ArrayList<Question>) extras
					.getSerializable("questions");
			curQuestionIndex = 0;
			setQuestionDataOnView();
		}
	}

	private void setQuestionDataOnView() {
		TextView questionView = (TextView) findViewById(R.id.question);
		RadioButton answerARadio = (RadioButton) findViewById(R.id.answer_A);
		RadioButton answerBRadio = (RadioButton) findViewById(R.id.answer_B);
		RadioButton answerCRadio = (RadioButton) findViewById(R.id.answer_C);
		RadioButton answerDRadio = (RadioButton) findViewById(R.id.answer_D);

		// Requires curQuestionIndex to be inside the list; the confirm logic only advances when a
		// further question is counted as left.
		Question curQuestion = questions.get(curQuestionIndex);
		questionView
				.setText((curQuestionIndex + 1) + ". " + curQuestion.getQuestion());
		answerARadio.setText(curQuestion.getAnswerA());
		answerBRadio.setText(curQuestion.getAnswerB());
		answerCRadio.setText(curQuestion.getAnswerC());
		answerDRadio.setText(curQuestion.getAnswerD());
		// Each radio and the group are both cleared so the previous question's choice does not
		// carry over.
		answerARadio.setChecked(false);
		answerBRadio.setChecked(false);
		answerCRadio.setChecked(false);
		answerDRadio.setChecked(false);

		((RadioGroup) findViewById(R.id.answers_group)).clearCheck();
	}

	private void initClickEvent() {
		TextView confirmView = (TextView) findViewById(R.id.confirm_answer);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answerFinished) {
					onConfirmClicked();
				}
			}
		});
	}
	
	private int getSelIndex(int selRadioId) {
		for (int i = 0; i < radiosId.length; i++) {
			if (radiosId[i] == selRadioId)
				return i;
		}
		return -1;
	}

	private void onConfirmClicked() {
		RadioGroup answersGroup = (RadioGroup) this
				.findViewById(R.id.answers_group);
		int selectId = answersGroup.getCheckedRadioButtonId();
		// RadioGroup returns -1 when nothing is checked.
		if (selectId < 0)
			Toast.makeText(this, "您未选择答案", Toast.LENGTH_SHORT).show();
		else {

			Question curQuestion = questions.get(curQuestionIndex);
			int correctRadioId = radiosId[curQuestion.getCorrectAnswer()];
			if (selectId == correctRadioId) {
				answerRightNum++;
				// Tested with ==, so the pass branch runs once, at the moment the third right
				// answer comes in.
				if (answerRightNum == Need_Answer_Right_Num) {
					Toast.makeText(this, "回答正确", Toast.LENGTH_SHORT).show();
					sendFeedbackToServer(true);
					quitAnswerActivity();
				} else {
					Toast.makeText(this, "回答正确，请看下一题", Toast.LENGTH_SHORT).show();
					curQuestionIndex++;
					setQuestionDataOnView();
				}
			} else {
				int selIndex = getSelIndex(selectId);
				if (wrongAnswerBuilder.length() > 0)
					wrongAnswerBuilder.append("&");
				wrongAnswerBuilder.append(curQuestion.getId()).append("_")
						.append(selIndex);
				int leftQuestionNum = questions.size() - (curQuestionIndex + 1);
				// Example: 5 questions, wrong on index 2 with 1 right so far leaves 5-3=2
				// questions, and 1+2=3 meets the target so the quiz goes on; with 0 right, 0+2<3
				// ends it as failed.
				if (answerRightNum + leftQuestionNum >= Need_Answer_Right_Num) {
					Toast.makeText(this, "回答错误，请看下一题", Toast.LENGTH_SHORT)
							.show();
					curQuestionIndex++;
					setQuestionDataOnView();
				} else {
					// On failure the screen stays open; answerFinished is now true, so the back
					// key closes it.
					showMsg("回答错误，您将被禁止服务，请自行联系地管处理");
					sendFeedbackToServer(false);
				}
			}
		}
	}

	/**
	 * Also reports completion to QuestionTask, so the state is shared beyond this screen.
	 */
	public void setAnswerFinished() {
		answerFinished = true;
		QuestionTask.setAnswerFinished();
	}

	private void sendFeedbackToServer(boolean answerCorrect) {
		setAnswerFinished();
		// Example: passing on the third question with no mistakes gives 3 answered and 0 wrong;
		// failing at index 3 with 1 right gives 4 answered and 3 wrong.
		int answerQuestionNum = curQuestionIndex + 1;
		int answerWrongNum = answerQuestionNum - answerRightNum;

		Thread thr = new Thread(null, new QuestionFeedbackThread(this,answerCorrect, 
				wrongAnswerBuilder.toString(),answerQuestionNum, answerWrongNum), "FeedbackThread");
		thr.start();
	}

	private void showMsg(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	
	public static boolean isInAnswerActivity() {
		return isInAnswerQuestion;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, so the default back handling never runs for it.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!answerFinished)
					Toast.makeText(this, "答题未结束，不能退出！", Toast.LENGTH_SHORT)
							.show();
				else
					quitAnswerActivity();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
