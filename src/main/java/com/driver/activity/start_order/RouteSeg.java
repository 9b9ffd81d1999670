/*
 * Holds one route segment as parallel latitude and longitude arrays plus a point count num; the
 * constructor and setters store the array references they are given.
 */
package com.driver.activity.start_order;

//路径段
public class RouteSeg {
	private double[] lats;
	private double[] lngs;
	//路段的点个数
	private int num = 0;
	
	public RouteSeg(){}
	public RouteSeg(double[] lats, double[] lngs, int num){
		this.lats = lats;
		this.lngs = lngs;
		this.num = num;
	}
	public double[] getLats() {
		return lats;
	}
	public void setLats(double[] lats) {
		this.lats = lats;
	}
	public double[] getLngs() {
		return lngs;
	}
	public void setLngs(double[] lngs) {
		this.lngs = lngs;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
