/*
 * Groups route segments with the distance gap between consecutive segments; the constructor's
 * segsGapDis argument is stored in segGapDis and read back by getSegsGapDis.
 */
package com.driver.activity.start_order;

//对路径分段
public class RouteSegs {
	private RouteSeg[] segs;
	//表示没隔多远距离就设置一个seg段
	private double segGapDis = 0d;

	public RouteSegs(){}
	public RouteSegs(RouteSeg[] segs, double segsGapDis){
		this.segs = segs;
		this.segGapDis = segsGapDis;
	}
	public RouteSeg[] getSegs() {
		return segs;
	}
	public void setSegs(RouteSeg[] segs) {
		this.segs = segs;
	}
	public double getSegsGapDis() {
		return segGapDis;
	}
	public void setSegsGapDis(double segsGapDis) {
		this.segGapDis = segsGapDis;
	}
}
