/*
 * Serializable notification holding a type, content and add time. InformCenter compares add time
 * and content to drop duplicates, and sorts by add time.
 */
package com.driver.logic.center.inform;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 服务器推送的通知
 */
@SuppressWarnings("serial")
public class Inform implements Serializable {
	private int type;
	private String content;
	private Date addTime;

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getAddTime() {
		return addTime;
	}

	/**
	 * Takes epoch milliseconds and wraps them in a Date.
	 */
	public void setAddTimeLong(long addTime) {
		this.addTime = new Date(addTime);
	}

	/**
	 * 添加时间和内容，显示成一行
	 */
	public String getShowContent() {
		// Builds a new formatter on every call. addTime must be set before this is called.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(addTime) + " " + content;
	}
}
