/*
 * Serializable holder for a driver's three weekly statistics, kept as display strings. The fields
 * are public and also have getters and setters, so both kinds of access touch the same values.
 */
package com.driver.logic.get_data.week_data;

import java.io.Serializable;

/**
 * 一周司机用户的统计数据
 *
 */
@SuppressWarnings("serial")
public class WeekData implements Serializable {
	public String goodCmtRate;  // 好评率
	public String budianRate;   // 不点率
	public String orderRate;    // 接单率
	
	/**
	 * Starts with empty strings rather than null, so readers can use the values without a null
	 * check.
	 */
	public WeekData(){
		this.goodCmtRate = "";
		this.budianRate = "";
		this.orderRate = "";
	}

	public WeekData(String goodCmtRate, String budianRate, String orderRate) {
		super();
		this.goodCmtRate = goodCmtRate;
		this.budianRate = budianRate;
		this.orderRate = orderRate;
	}

	public String getGoodCmtRate() {
		return goodCmtRate;
	}

	public void setGoodCmtRate(String goodCmtRate) {
		this.goodCmtRate = goodCmtRate;
	}

	public String getBudianRate() {
		return budianRate;
	}

	public void setBudianRate(String budianRate) {
		this.budianRate = budianRate;
	}

	public String getOrderRate() {
		return orderRate;
	}

	public void setOrderRate(String orderRate) {
		this.orderRate = orderRate;
	}
}
