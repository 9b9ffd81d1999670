/*
 * Accumulates order statistics for one date: counts of ordinary and charge9 orders, a commission
 * total and an online string. The add methods add to the running values while the set methods
 * replace them. Calling a setter therefore discards whatever was added so far.
 */
package bean;

import java.io.Serializable;

/**
 * 代驾单统计结果
 *
 */
public class DaijiaRecordStat implements Serializable{
	private String date = null;
	
	private int ordinaryOrder = 0; // 普通订单的 数目
	
	private int charge9Order = 0;  // 9元单的 订单数目
	
	private int totalCommission = 0;  // 总金额
	
	private String onlineStr = "";
	
	public String getDate() {
		// Returns a placeholder label instead of null while no date has been set.
		return (date == null) ? (" 选择时间.. ") : date;
	}
	public void setDate(String date) {
		this.date = date;
	}   
	public int getOrdinaryOrder() {
		return ordinaryOrder;
	}
	public void addOrdinaryOrder(int num) {
		this.ordinaryOrder += num;
	}
	public void addCharge9Order(int num) {
		this.charge9Order += num;
	}
	public void addCommission(int amount){
		this.totalCommission += amount;
	}
	public void setOrdinaryOrder(int ordinaryOrder) {
		this.ordinaryOrder = ordinaryOrder;
	}
	public int getCharge9Order() {
		return charge9Order;
	}
	public void setCharge9Order(int charge9Order) {
		this.charge9Order = charge9Order;
	}
	public int getTotalCommission() {
		return totalCommission;
	}
	public void setTotalCommission(int totalCommission) {
		this.totalCommission = totalCommission;
	}
	public String getOnlineStr() {
		return onlineStr;
	} 
	public void setOnlineStr(String onlineStr) {
		this.onlineStr = onlineStr;
	}
	
}
