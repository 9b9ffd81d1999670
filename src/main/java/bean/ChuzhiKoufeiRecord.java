/*
 * Holds one driver's record of a top-up or deduction, with its amount, the balance left, the time,
 * a note and the argu text pair. Everything goes through plain getters and setters that do no
 * checks. Both money fields start at 0, and every String field stays null until it is set.
 */
package bean;

/**
 * 司机 预充值 及 抠费记录
 *
 */
public class ChuzhiKoufeiRecord{
	private String driverPhone;
	
	private String operateType;
	
	private double operateMoney = 0;// 本次操作 的 金额
		
	/**
	 * Stored exactly as given: nothing here derives it from operateMoney or checks the two against
	 * each other.
	 */
	private double leftMoney = 0;
	
	private String operateTime = null;
	
	private String recordNote = null;  //备注
	
	private String arguContent = null;
	private String arguFeedback = null;
	
	public String getDriverPhone() {
		return driverPhone;
	}
	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}
	public String getOperateType() {
		return operateType;
	}
	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}
	public double getOperateMoney() {
		return operateMoney;
	}
	public void setOperateMoney(double operateMoney) {
		this.operateMoney = operateMoney;
	}
	public double getLeftMoney() {
		return leftMoney;
	}
	public void setLeftMoney(double leftMoney) {
		this.leftMoney = leftMoney;
	}
	public String getOperateTime() {
		return operateTime;
	}
	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}
	public String getArguContent() {
		return arguContent;
	}
	public void setArguContent(String arguContent) {
		this.arguContent = arguContent;
	}
	public String getArguFeedback() {
		return arguFeedback;
	}
	public void setArguFeedback(String arguFeedback) {
		this.arguFeedback = arguFeedback;
	}
	public String getRecordNote() {
		return recordNote;
	}
	public void setRecordNote(String recordNote) {
		this.recordNote = recordNote;
	}
}
