package com.driver.logic.center.operate_record;

/**
 * Codes stored after the timestamp in each record, as "time_code". Records already kept in
 * preferences or uploaded carry these numbers, so existing values must not be renumbered.
 */
public class OperateRecord {

	//open app
	public static final int OPEN_APP = 0;
	
	//receive client's message which is NOT orders
	public static final int RECEIVE_MSG = 1;
	
	//start executing an order
	public static final int START_ORDER = 2;
	
	//finish an order
	public static final int FINISH_ORDER = 3;
	
	//close app
	public static final int CLOSE_APP = 4;
	
	//the client on board
	public static final int CLIENT_ON_BOARD = 5;
	
	//free from red
	public static final int FREE_FROM_RED = 6;
	
	//get from on line to off line
	public static final int OFF_ON_LINE = 7;
	
	//from off line to on line
	public static final int ON_LINE_OFF = 8;
	
	//in the thread that finish an order
	public static final int IN_FINISH_ORDER_THREAD = 9;
	
	//upload the order into the server successfully
	public static final int UPLOAD_ORDER_SUCCESS = 10;
		
	//write finished order object into the preference successfully
	public static final int WRITE_ORDER_PREF_SUCCESS = 11;
	
	//write finished order object into the preference failed
	public static final int WRITE_ORDER_PREF_FAILED = 12;
	
	//go into thread of finishOrder
	public static final int FINISH_ORDER_THREAD_1 = 13;

	//go on into thread of finishOrder
	public static final int FINISH_ORDER_THREAD_2 = 14;
	
	//start a thread to execute finishOrder
	public static final int FINISH_ORDER_THREAD_3 = 15;

	
}
