/*
 * Immutable record of a client position, as latitude and longitude, plus a time string, all set
 * once in the constructor.
 */
package com.driver.logic.get_data.lost_msg;

/**
 * 丢单信息：顾客位置和时间
 */
public class LostMsg {
	private double lat;
	private double lng;
	private String time;

	public LostMsg(double lat, double lng, String time) {
		this.lat = lat;
		this.lng = lng;
		this.time = time;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getTime() {
		return time;
	}
}
