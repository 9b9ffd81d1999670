/*
 * Names one preferences store, "answerPref", and the keys used inside it for answer counts, wrong
 * answers, a time and feedback, so every reader and writer uses the same spelling.
 */
package common_data;

public class SharedPrefData {
	public static final String Answer_Pref_Name = "answerPref";
	public static final String Answer_Pref_Key_AnswerQuestionNum = "answerPref_key_AnswerQuestionNum";//答题数量
	public static final String Answer_Pref_Key_AnswerWrongNum = "answerPref_key_AnswerWrongNum";
	public static final String Answer_Pref_Key_WrongAnswers = "answerPref_key_WrongAnswers";
	public static final String Answer_Pref_Key_Time = "answerPref_key_time";
	public static final String Answer_Pref_Key_Feedback = "answerPref_key_Feedback";
}
