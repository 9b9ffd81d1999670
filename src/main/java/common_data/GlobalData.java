/*
 * Holds app-wide settings, message type codes and mutable runtime state as static fields that
 * other classes read and write directly. The only guarded state is a distance counter:
 * setStartCountingDis(true) zeroes it and raises the flag, addCountingDis accumulates, and
 * getCountingDis reads, all synchronized on the class so concurrent callers see one consistent
 * value.
 */
package common_data;

import java.text.SimpleDateFormat;

public class GlobalData {

	public static final String CLIENT_PHONE_SUBSTITUTE_STR_FROM_SIJI_APP = "FROM_DRIVER_APP";

	public static String SERVER_IP = "";
	/**
	 * Built once when the class loads, while SERVER_IP is still empty, so later assignments to
	 * SERVER_IP do not change this prefix; it has to be reassigned itself.
	 */
	public static String SERVLET_ADDR_PREFIX = "http://" + SERVER_IP + ":80";
	public static String LOGIN_SERVLET_ADDR_PREFIX = "http://203.0.113.10:80";
	public static String SECOND_SERVER_PREFIX = "http://203.0.113.11:80";

	public static String APP_TITLE_PREFIX = "司机";

	public static int DRIVER_MSG_CLIENT_REQUIRE = 1;
	public static int DRIVER_MSG_DRIVER_NOT_EXIST = 2;
	public static int DRIVER_MSG_DRIVER_APP_VERSION = 3;//version update
	public static int DRIVER_MSG_REASSIGN_HALL_MSG = 4;
	public static int DRIVER_MSG_FORBIDDEN = 5;
	public static int DRIVER_MSG_BUDIAN_REMIND = 6;
	public static int DRIVER_MSG_INFORM = 7;
	public static int DRIVER_MSG_QUESTION_ANSWER = 8;
	public static int DRIVER_MSG_OTHER_MSG = 9;

	public static boolean FORBIDDEN = false;

	public static SimpleDateFormat SDF_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static String APP_VERSION = "24.3";

	public static double RAIN_MSG_MAX_DIS = 2;

	public static int INIT_DRIVER_ID = 0;
	public static int DRIVER_ID = INIT_DRIVER_ID;

	public static String PHONE_10000 = "10000";

	public static String APP_SINGAL_LOGIN_KEY = "";

	public static long LastStopSendLoc = -1;// 上一次是停止给服务器发送定位的时间

	public static String SP_KEY_ifRemindHallMsg = "IF_REMIND_HALL_MSG";
	public static String IF_REMIND_HALL_MSG = "1";

	/**
	 * Measured in seconds (10 * 60 = 600), unlike SHOW_VERSION_UPDATE_GAP below, which is in
	 * milliseconds (600000).
	 */
	public static int SHOW_INPUT_DRIVERID_GAP = 10 * 60;// 提示司机输入驾驶证的时间间隔（秒）

	public static long LAST_REMIND_UPDATE_VERSION_TIME = 0;
	public static long SHOW_VERSION_UPDATE_GAP = 10 * 60 * 1000;// gap(ms)

	public static int DAIJIA_STARTADDR_URBAN = 0;
	public static int DAIJIA_STARTADDR_RURAL = 1;

	private static int DISTANCE = 0;
	private static boolean START_COUNTING_DISTANCE = false;

	public static synchronized boolean getIfOnCountingDis() {
		return START_COUNTING_DISTANCE;
	}

	/**
	 * Stopping (false) keeps the accumulated value so it can still be read; only starting again
	 * clears it.
	 */
	public static synchronized void setStartCountingDis(boolean flag) {
		START_COUNTING_DISTANCE = flag;
		if (flag) {
			clearDistance();
		}
	}

	/**
	 * Adds whether or not counting is on, so callers must check getIfOnCountingDis themselves if
	 * only active counting should accumulate.
	 */
	public static synchronized void addCountingDis(int addDis) {
		DISTANCE += addDis;
	}

	public static synchronized int getCountingDis() {
		return DISTANCE;
	}

	public static synchronized void clearDistance() {
		DISTANCE = 0;
	}

}
