/*
 * Serializable multiple-choice question with four answer texts and the index of the correct one.
 * Every field is set in the constructor and only read afterwards.
 */
package com.driver.logic.center.question;

import java.io.Serializable;

/**
 * 一道选择题，correctAnswer为正确选项的序号（0对应A）
 */
@SuppressWarnings("serial")
public class Question implements Serializable {
	private int id;
	private String question;
	private String answerA;
	private String answerB;
	private String answerC;
	private String answerD;
	/**
	 * Values 0 to 3 map to A to D, so 2 means answerC is correct.
	 */
	private int correctAnswer;

	public Question(int id, String question, String answerA, String answerB,
			String answerC, String answerD, int correctAnswer) {
		this.id = id;
		this.question = question;
		this.answerA = answerA;
		this.answerB = answerB;
		this.answerC = answerC;
		this.answerD = answerD;
		this.correctAnswer = correctAnswer;
	}

	public int getId() {
		return id;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswerA() {
		return answerA;
	}

	public String getAnswerB() {
		return answerB;
	}

	public String getAnswerC() {
		return answerC;
	}

	public String getAnswerD() {
		return answerD;
	}

	public int getCorrectAnswer() {
		return correctAnswer;
	}
}
