/*
 * Serializable team member record with a captain flag, name, phone and good-rating text, all
 * filled in through setters.
 */
package com.driver.logic.get_data.team;

import java.io.Serializable;

/**
 * 团队成员信息
 */
@SuppressWarnings("serial")
public class TeamMember implements Serializable {
	/**
	 * Defaults to false, so a member is not a captain unless set.
	 */
	private boolean captain = false; // 是否队长
	private String driverName;
	private String driverPhone;
	/**
	 * Kept as a string and not parsed into a number here.
	 */
	private String goodCmtRate; // 好评率

	public boolean isCaptain() {
		return captain;
	}

	public void setCaptain(boolean captain) {
		this.captain = captain;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public String getGoodCmtRate() {
		return goodCmtRate;
	}

	public void setGoodCmtRate(String goodCmtRate) {
		this.goodCmtRate = goodCmtRate;
	}
}
