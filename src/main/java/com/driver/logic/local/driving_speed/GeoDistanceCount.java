/*
 * Computes the great-circle distance between two latitude/longitude points on a sphere of radius
 * EARTH_RADIUS, with the haversine formula, in kilometres.
 */
package com.driver.logic.local.driving_speed;

/**
 * 根据两点经纬度计算球面距离
 */
public class GeoDistanceCount {

	private static final double EARTH_RADIUS = 6378.137; // 地球半径(千米)

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * @return 两点间的距离(千米)
	 */
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// s is the central angle in radians; multiplying by the radius turns it into an arc
		// length.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * @return 两点间的距离(千米)，保留三位小数
	 */
	public static double GetDistance3Deml(double lat1, double lng1, double lat2, double lng2) {
		// For example, 1.23456 km becomes 1234.56, rounds to 1235 and divides back to 1.235.
		return Math.round(GetDistance(lat1, lng1, lat2, lng2) * 1000) / 1000.0;
	}
}
