/*
 * Serializable data holder for one order's details: package-private fields, each paired with a
 * getter and setter that read or assign it directly, with no checks, defaults or derived values,
 * so every value is exactly what the last caller stored.
 */
package bean;

import java.io.Serializable;

/**
 * @Description: 未上传的订单，存储在本地，以便后续再上传
 */
public class UnuploadOrder implements Serializable {
	/**
	 * Fields have no access modifier, so other classes in package bean can read and write them
	 * directly without going through the accessors.
	 */
	int driverId;
	String orderId;// 订单ID
	float volume;//货物体积
	String clientPhone;//客户电话号码
	/**
	 * All three time points are kept as plain text; this class sets no format for them and never
	 * parses them.
	 */
	String startTime;//预计出发时间
	String onboardTime;//客户上车时间
	String endTime; //客户下车时间
	/**
	 * Plain int with no unit fixed by this class; it is not computed from the time strings above.
	 */
	int drivingTime;//开车时间
	int waitingTime;//路边等待时间
	float routeTotalDis; //路线总距离
	String routeNodeInfo;//路线节点轨迹编码信息（字符串编码）
	/**
	 * A worked value for the format described at the right: picking track 7 sub-segment 2 and then
	 * track 9 sub-segment 0 gives "7,2_9,0".
	 */
	String gps_seg_choose;  //该字段格式是: 轨迹ID1,子段号1_轨迹ID2,子段号2_轨迹ID3,子段号3_....这种相对的字符串；
	/**
	 * Coordinates are stored as strings, not numbers, and no range or format check is made on them
	 * here.
	 */
	String startLatitude;//启动时的纬度
	String startLongtitude;//启动时的经度
	String onBoardLatitude; //上车时纬度
	String onBoardLongtitude;//上车时经度
	String endLatitude; //下车时纬度
	String endLongtitude;//下车时经度
	String budianPhone; //补点申请时携带的手机号码
	
	/**
	 * An int, so the fee can only be held in whole units.
	 */
	int moneyDecreased;//司机取消订单时的手续费
	int clientFromArea;//客户所在的区域
	String clientWeixinId;
	
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public float getVolume() {
		return volume;
	}
	public void setVolume(float volume) {
		this.volume = volume;
	}
	public String getClientPhone() {
		return clientPhone;
	}
	public void setClientPhone(String clientPhone) {
		this.clientPhone = clientPhone;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getOnboardTime() {
		return onboardTime;
	}
	public void setOnboardTime(String onboardTime) {
		this.onboardTime = onboardTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public int getDrivingTime() {
		return drivingTime;
	}
	public void setDrivingTime(int drivingTime) {
		this.drivingTime = drivingTime;
	}
	public int getWaitingTime() {
		return waitingTime;
	}
	public void setWaitingTime(int waitingTime) {
		this.waitingTime = waitingTime;
	}
	public float getRouteTotalDis() {
		return routeTotalDis;
	}
	public void setRouteTotalDis(float routeTotalDis) {
		this.routeTotalDis = routeTotalDis;
	}
	public String getRouteNodeInfo() {
		return routeNodeInfo;
	}
	public void setRouteNodeInfo(String routeNodeInfo) {
		this.routeNodeInfo = routeNodeInfo;
	}
	/**
	 * Accessor names keep the field's underscore spelling, so callers must use getGps_seg_choose
	 * and setGps_seg_choose.
	 */
	public String getGps_seg_choose() {
		return gps_seg_choose;
	}
	public void setGps_seg_choose(String gps_seg_choose) {
		this.gps_seg_choose = gps_seg_choose;
	}
	public String getStartLatitude() {
		return startLatitude;
	}
	public void setStartLatitude(String startLatitude) {
		this.startLatitude = startLatitude;
	}
	public String getStartLongtitude() {
		return startLongtitude;
	}
	public void setStartLongtitude(String startLongtitude) {
		this.startLongtitude = startLongtitude;
	}
	public String getOnBoardLatitude() {
		return onBoardLatitude;
	}
	public void setOnBoardLatitude(String onBoardLatitude) {
		this.onBoardLatitude = onBoardLatitude;
	}
	public String getOnBoardLongtitude() {
		return onBoardLongtitude;
	}
	public void setOnBoardLongtitude(String onBoardLongtitude) {
		this.onBoardLongtitude = onBoardLongtitude;
	}
	public String getEndLatitude() {
		return endLatitude;
	}
	public void setEndLatitude(String endLatitude) {
		this.endLatitude = endLatitude;
	}
	public String getEndLongtitude() {
		return endLongtitude;
	}
	public void setEndLongtitude(String endLongtitude) {
		this.endLongtitude = endLongtitude;
	}
	public String getBudianPhone() {
		return budianPhone;
	}
	public void setBudianPhone(String budianPhone) {
		this.budianPhone = budianPhone;
	}
	public int getMoneyDecreased() {
		return moneyDecreased;
	}
	public void setMoneyDecreased(int moneyDecreased) {
		this.moneyDecreased = moneyDecreased;
	}
	public int getClientFromArea() {
		return clientFromArea;
	}
	public void setClientFromArea(int clientFromArea) {
		this.clientFromArea = clientFromArea;
	}
	public String getClientWeixinId() {
		return clientWeixinId;
	}
	public void setClientWeixinId(String clientWeixinId) {
		this.clientWeixinId = clientWeixinId;
	}

}
