/*
 * Holds the working state for summing a driver's route from GPS fixes. That state covers the first
 * valid fix, counts of all and invalid points, the time span, segment and node counters, a node
 * list, the running distance, and arrays of saved coordinates with their times. The class does no
 * arithmetic itself: callers read, update and write back each value through the getters and
 * setters. Being Serializable, the whole state, arrays and builder included, serializes together.
 */
package bean;

import java.io.Serializable;

/**
 * 计算司机行驶行程用到的信息
 */
public class CountDistanceInfo implements Serializable{

	/**
	 * These three start at 0 and change only through their setters, so 0 is what a caller reads
	 * before any first fix is stored.
	 */
	private long firstValidGpsTime = 0;
	
	private double firstValidGpsLatitude = 0;
	
	private double firstValidGpsLongtitude = 0;
	
	private int gpsPointNum = 0;
	
	private int gpsPointInvalid = 0;
	
	private long gpsBeginTime = 0;
	
	private long gpsEndTime = 0;
	
	private int countDisPointNum = 0;
	
	private int lineSegNum = 0;
	
	private int chooseNodeNum = 0;
	
	/**
	 * Null after the no-argument constructor. The getter returns the same builder, so appending to
	 * the returned object changes this object's state directly.
	 */
	private StringBuilder routeNodes;
	
	private double totalRouteDis = 0;
	
	/**
	 * Neither constructor sets this counter or the three arrays, so they stay 0 and null until
	 * their setters are called.
	 */
	private int curArrayGpsNum = 0;
	
	/**
	 * The setters store the given arrays themselves, not copies. Nothing here checks that
	 * latitudeSave, longtitudeSave and locTime have matching lengths.
	 */
	private double latitudeSave[];
	
	private double longtitudeSave[];
	
	private long locTime[];

	public CountDistanceInfo() {
		
	}
	
	/**
	 * Takes routeNodes by reference, so the caller and this object share one builder.
	 */
	public CountDistanceInfo(long firstValidGpsTime, double firstValidGpsLatitude, double firstValidGpsLongtitude,
			int gpsPointNum, int gpsPointInvalid, long gpsBeginTime, long gpsEndTime, int countDisPointNum,
			int lineSegNum, int chooseNodeNum, StringBuilder routeNodes, double totalRouteDis) {
		super();
		this.firstValidGpsTime = firstValidGpsTime;
		this.firstValidGpsLatitude = firstValidGpsLatitude;
		this.firstValidGpsLongtitude = firstValidGpsLongtitude;
		this.gpsPointNum = gpsPointNum;
		this.gpsPointInvalid = gpsPointInvalid;
		this.gpsBeginTime = gpsBeginTime;
		this.gpsEndTime = gpsEndTime;
		this.countDisPointNum = countDisPointNum;
		this.lineSegNum = lineSegNum;
		this.chooseNodeNum = chooseNodeNum;
		this.routeNodes = routeNodes;
		this.totalRouteDis = totalRouteDis;
	}

	public long getFirstValidGpsTime() {
		return firstValidGpsTime;
	}

	public void setFirstValidGpsTime(long firstValidGpsTime) {
		this.firstValidGpsTime = firstValidGpsTime;
	}

	public double getFirstValidGpsLatitude() {
		return firstValidGpsLatitude;
	}

	public void setFirstValidGpsLatitude(double firstValidGpsLatitude) {
		this.firstValidGpsLatitude = firstValidGpsLatitude;
	}

	public double getFirstValidGpsLongtitude() {
		return firstValidGpsLongtitude;
	}

	public void setFirstValidGpsLongtitude(double firstValidGpsLongtitude) {
		this.firstValidGpsLongtitude = firstValidGpsLongtitude;
	}

	public int getGpsPointNum() {
		return gpsPointNum;
	}

	public void setGpsPointNum(int gpsPointNum) {
		this.gpsPointNum = gpsPointNum;
	}

	public int getGpsPointInvalid() {
		return gpsPointInvalid;
	}

	public void setGpsPointInvalid(int gpsPointInvalid) {
		this.gpsPointInvalid = gpsPointInvalid;
	}

	public long getGpsBeginTime() {
		return gpsBeginTime;
	}

	public void setGpsBeginTime(long gpsBeginTime) {
		this.gpsBeginTime = gpsBeginTime;
	}

	public long getGpsEndTime() {
		return gpsEndTime;
	}

	public void setGpsEndTime(long gpsEndTime) {
		this.gpsEndTime = gpsEndTime;
	}

	public int getCountDisPointNum() {
		return countDisPointNum;
	}

	public void setCountDisPointNum(int countDisPointNum) {
		this.countDisPointNum = countDisPointNum;
	}

	public int getLineSegNum() {
		return lineSegNum;
	}

	public void setLineSegNum(int lineSegNum) {
		this.lineSegNum = lineSegNum;
	}

	public int getChooseNodeNum() {
		return chooseNodeNum;
	}

	public void setChooseNodeNum(int chooseNodeNum) {
		this.chooseNodeNum = chooseNodeNum;
	}

	public StringBuilder getRouteNodes() {
		return routeNodes;
	}

	public void setRouteNodes(StringBuilder routeNodes) {
		this.routeNodes = routeNodes;
	}

	public double getTotalRouteDis() {
		return totalRouteDis;
	}

	public void setTotalRouteDis(double totalRouteDis) {
		this.totalRouteDis = totalRouteDis;
	}
	
	public int getCurArrayGpsNum() {
		return curArrayGpsNum;
	}

	public void setCurArrayGpsNum(int curArrayGpsNum) {
		this.curArrayGpsNum = curArrayGpsNum;
	}

	public double[] getLatitudeSave() {
		return latitudeSave;
	}

	public void setLatitudeSave(double[] latitudeSave) {
		this.latitudeSave = latitudeSave;
	}

	public double[] getLongtitudeSave() {
		return longtitudeSave;
	}

	public void setLongtitudeSave(double[] longtitudeSave) {
		this.longtitudeSave = longtitudeSave;
	}

	public long[] getLocTime() {
		return locTime;
	}

	public void setLocTime(long[] locTime) {
		this.locTime = locTime;
	}
	
}
