/*
 * Runnable that lets addRecordByThread append one operate record code off the calling thread.
 */
package com.driver.logic.center.operate_record;

public class AddOperateRecordThread implements Runnable {

	private int operateRecord;
	
	public AddOperateRecordThread(int operate)
	{
		this.operateRecord = operate;
	}
	
	@Override
	public void run() {

		OperateRecordCenter.addRecordInThread(operateRecord);
			
	}

}
