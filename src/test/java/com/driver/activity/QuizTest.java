/*
 * Runs the periodic quiz with its timer cut to 1 s before the first fetch and 3 s between fetches.
 * Four questions whose right answers are A, B, C and D are served. Three right of four pass and
 * the result is uploaded. A second run with two misses shows the ban dialog. That result, sent
 * while the server is unreachable, is kept under answerPref_key_time until a later attempt reaches
 * the server, and the key is then emptied.
 */
package com.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.driver.PhoneTestBase;
import com.driver.logic.center.question.QuestionTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import common_data.GlobalData;

public class QuizTest extends PhoneTestBase {

	/**
	 * Builds one question whose correctAnswer is an index 0–3, matching answers A–D.
	 */
	private static String q(int id, int right) {
		return "{\"id\":" + id + ",\"question\":\"第" + id + "题\",\"correctAnswer\":" + right
				+ ",\"answerA\":\"甲\",\"answerB\":\"乙\",\"answerC\":\"丙\",\"answerD\":\"丁\"}";
	}

	/**
	 * Selects a radio button, then confirms.
	 */
	private static void answer(Activity a, int radio) {
		click(a.getWindow().getDecorView(), radio);
		click(a.getWindow().getDecorView(), R.id.confirm_answer);
	}

	@Test
	public void threeRightPassFailingBansAndAnUnsentResultIsResent() throws Exception {
		// The first fetch is due 1 min after start and then every 30 min: the app's timer is given 1 s and 3 s.
		QuestionTask.DELAY = 1000;
		QuestionTask.GAP = 3000;
		// Question n's right answer has index n−1: A, B, C, D.
		operator("/Operator/Set?path=/DriverGetQuestion", "[" + q(1, 0) + "," + q(2, 1) + "," + q(3, 2) + "," + q(4, 3) + "]");
		startMain(8001);
		Intent[] got = new Intent[1];
		assertTrue(waitFor(() -> (got[0] = started(main)) != null, 10000));
		assertEquals(AnswerQuestionActivity.class.getName(), got[0].getComponent().getClassName());

		Activity quiz = Robolectric.buildActivity(AnswerQuestionActivity.class, got[0]).setup().get();
		assertTrue(texts(quiz).contains("[1. 第1题] [甲] [乙] [丙] [丁]"));
		click(quiz.getWindow().getDecorView(), R.id.confirm_answer);
		assertEquals("您未选择答案", toast());
		// B on question 1 is wrong (A is right), and the app moves on to the next question.
		answer(quiz, R.id.answer_B);
		assertEquals("回答错误，请看下一题", toast());
		answer(quiz, R.id.answer_B);
		answer(quiz, R.id.answer_C);
		assertTrue(texts(quiz).contains("[4. 第4题]"));
		// B, C, D on questions 2–4 are right: three of four pass, and wrongAnswers 1_1 records
		// question 1 answered with index 1.
		answer(quiz, R.id.answer_D);
		assertEquals("回答正确", toast());
		assertTrue(quiz.isFinishing());
		assertNotNull(serverGot(5000, "/DriverQuestionFeedback", "driverId=8001", "answerCorrect=1",
				"wrongAnswers=1_1", "answerQuestionNum=4", "answerWrongNum=1"));

		// The same questions again, with the server out of reach: two misses of four ban the driver.
		String server = GlobalData.SERVLET_ADDR_PREFIX;
		// Port 1 on localhost refuses connections, so the feedback upload fails.
		GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:1";
		quiz = Robolectric.buildActivity(AnswerQuestionActivity.class, got[0]).setup().get();
		// C on question 1 and A on question 2 are both wrong, recorded as 1_2&2_0; two misses end
		// the quiz after two questions.
		answer(quiz, R.id.answer_C);
		answer(quiz, R.id.answer_A);
		assertTrue(texts(dialog()).contains("回答错误，您将被禁止服务，请自行联系地管处理"));
		Activity banned = quiz;
		// A non-empty answerPref_key_time marks a result still waiting to be sent.
		assertTrue(waitFor(() -> banned.getSharedPreferences("answerPref", 0).getString("answerPref_key_time", "").length() > 0, 5000));
		GlobalData.SERVLET_ADDR_PREFIX = server;
		assertNotNull(serverGot(10000, "/DriverQuestionFeedback", "answerCorrect=0", "wrongAnswers=1_2&2_0",
				"answerQuestionNum=2", "answerWrongNum=2"));
		// The "x" default makes the check pass only once the key is present and emptied, not
		// merely absent.
		assertTrue(waitFor(() -> banned.getSharedPreferences("answerPref", 0).getString("answerPref_key_time", "x").isEmpty(), 5000));
	}
}
