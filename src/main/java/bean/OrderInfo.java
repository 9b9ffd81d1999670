/*
 * Holds one driver-side order: client phone, times, start, on-board and end coordinates,
 * accumulated driving and waiting seconds, route distance, deduction, voucher and budian data.
 * Derived getters build display text and money values from these fields. getChargedAmount,
 * getBudianInfo and charge9Order all call startsWith on client, so client must be non-null first.
 * charge9Order depends on isOrderLegal, which reaches isStartEndFar and GeoDistanceCount only when
 * the on-board and end times are equal.
 */
package bean;

import com.driver.logic.local.driving_speed.GeoDistanceCount;

import common_data.GlobalData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 司机端 订单信息
 */
public class OrderInfo implements Serializable{
	private String orderId;
	
	private int driverId;
	
	// 顾客电话
	private String client;
	
	private Date startTime = null;
	
	private Date onBoardTime;
	
	private Date endTime = null;
	
	private double volume;
	
	private int drivingSnds = 0;
	
	private int waitingSnds = 0;
	
	private int daijiaStartAddr;	
	
	// 顾客微信id
	private String clientWeixinId;
	
	// 顾客来源地区id
	private int clientFromArea;
	
	private double routeDis = 0;
	
	// 补点电话
	private String budianPhone = "";
	
	private boolean budian = false;
	
	private boolean clientOn = false;
	
	
	private double startLatitude = 0;
	
	private double startLongtitude = 0;
	
	private double onBoardLatitude = 0;
	
	private double onBoardLongtitude = 0;
	
	private double endLatitude = 0;
	
	private double endLongtitude = 0;
	
	private int moneyDecreased = 0;  //服务器上 历史代驾记录 扣费
	
	private long startPointTime = 0;
	
	// 补点情况
	public final static String BUDIAN_INFO_NONEED = "非10000订单";
	public final static String BUDIAN_INFO_NOT = "未补点";
	public final static String BUDIAN_INFO_YES = "已补点";
	
	private String voucherId = "";
	private int voucherValue = 0;
	
	public OrderInfo() {
		endTime = null;
	}
	
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getOnBoardTime() {
		return onBoardTime;
	}
	public void setOnBoardTime(Date onBoardTime) {
		this.onBoardTime = onBoardTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	
	/**
	 * When onBoardTime is set but endTime is not, returns onBoardTime plus 1000 ms, so
	 * 10:00:00.000 becomes 10:00:01.000. Otherwise it returns endTime itself, which is null if
	 * both times are unset.
	 */
	public Date getSynserverEndTime(){
		Date firstEndTime = null;
		if(onBoardTime != null &&  endTime == null){
			long onBoardTimelong = onBoardTime.getTime();  //得到毫秒数
			firstEndTime = new Date(onBoardTimelong + 1000); 
		}else{
			firstEndTime = endTime;
		}
		return firstEndTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public double getVolume() {
		return volume;
	}
	
	// 扣除代金券或补点后的金额
	public double getChargedAmount() {
		// For a PHONE_10000 client with budian set and volume 39, no voucher gives 39 - 9 = 30,
		// while a voucher of 20 gives 19. Without budian, such a client is charged the full 39 and
		// any voucher is ignored. Other clients pay volume minus voucherValue: 39 - 50 = -11,
		// which the clamp below raises to 0.
		double chargedAmount = volume;
		if (client.startsWith(GlobalData.PHONE_10000)) {
			if (budian) {
				if (voucherValue > 0) {
					chargedAmount = volume - voucherValue;
				}else {
					chargedAmount = volume - 9;
				}
			}
		}else {
			chargedAmount = volume - voucherValue;
		}
		if(chargedAmount < 0){
			chargedAmount = 0.0;
		}
		
		return chargedAmount;
	}
	
	// 补点情况
	public String getBudianInfo() {
		// Clients not starting with PHONE_10000 get BUDIAN_INFO_NONEED whatever budian holds; for
		// the rest, budian picks YES or NOT.
		String budianInfo = BUDIAN_INFO_NONEED;
		if (client.startsWith(GlobalData.PHONE_10000)) {
			budianInfo = BUDIAN_INFO_NOT;
			if (budian) {
				budianInfo = BUDIAN_INFO_YES;
			}
		} 
		return budianInfo;
	}
	
	// 代金券信息
	public String getVoucherInfo() {
		String dijinInfo = "";
		// Empty when voucherId is null or empty. Id V1 with value 20 gives "V1 20元".
		if (voucherId != null && voucherId.length() != 0) {
			dijinInfo = voucherId + " " + voucherValue + "元";
		}
		return dijinInfo;
	}
	
	public void setVolume(double volume) {
		this.volume = volume;
	}
	
	public int getDrivingMin(){
		// Rounds seconds up to whole minutes by adding 59 before integer division: 0 s gives 0, 60
		// s gives 1, 61 s gives 2. getWaitingMin uses the same rounding.
		return (drivingSnds+59)/60;
	}
	
	public int getWaitingMin(){
		return (waitingSnds+59)/60;
	}
	public int getDaijiaStartAddr() {
		return daijiaStartAddr;
	}
	public void setDaijiaStartAddr(int daijiaStartAddr) {
		this.daijiaStartAddr = daijiaStartAddr;
	}
	public String getClientWeixinId() {
		return clientWeixinId;
	}
	public void setClientWeixinId(String clientWeixinId) {
		this.clientWeixinId = clientWeixinId;
	}
	public int getClientFromArea() {
		return clientFromArea;
	}
	public void setClientFromArea(int clientFromArea) {
		this.clientFromArea = clientFromArea;
	}
	
	public double getRouteDis() {
		return routeDis;
	}
	
	public void setRouteDis(double routeDis) {
		this.routeDis = routeDis;
	}

	public String getBudianPhone() {
		return budianPhone;
	}

	public void setBudianPhone(String budianPhone) {
		this.budianPhone = budianPhone;
	}

	public boolean isClientOn() {
		return clientOn;
	}

	public void setClientOn(boolean clientOn) {
		this.clientOn = clientOn;
	}
 
	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongtitude() {
		return startLongtitude;
	}

	public void setStartLongtitude(double startLongtitude) {
		this.startLongtitude = startLongtitude;
	}
	
	public double getOnBoardLatitude() {
		return onBoardLatitude;
	}

	public void setOnBoardLatitude(double onBoardLatitude) {
		this.onBoardLatitude = onBoardLatitude;
	}

	public double getOnBoardLongtitude() {
		return onBoardLongtitude;
	}

	public void setOnBoardLongtitude(double onBoardLongtitude) {
		this.onBoardLongtitude = onBoardLongtitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongtitude() {
		return endLongtitude;
	}

	public void setEndLongtitude(double endLongtitude) {
		this.endLongtitude = endLongtitude;
	}
	
	public int getMoneyDecreased() {
		return moneyDecreased;
	}

	public void setMoneyDecreased(int moneyDecreased) {
		this.moneyDecreased = moneyDecreased;
	}

	public int getDrivingSnds() {
		return drivingSnds;
	}

	public void addDrivingSnds(int snd) {
		drivingSnds += snd;
	}

	public int getWaitingSnds() {
		return waitingSnds;
	}

	public void addWaitingSnds(int snd) {
		waitingSnds += snd;
	}

	public long getStartPointTime() {
		return startPointTime;
	}

	public void setStartPointTime(long startPointTime) {
		this.startPointTime = startPointTime;
	}

	public boolean isBudian() {
		return budian;
	}

	public void setBudian(boolean budian) {
		this.budian = budian;
	}
	
	public int getVoucherValue() {
		return voucherValue;
	}
	public void setVoucherValue(int voucherValue) {
		this.voucherValue = voucherValue;
	}
	public void setVoucher(String id, int voucherValue) {
		this.voucherId = id;
		this.voucherValue = voucherValue;
	}
	
	public String getShortTime(Date time){
		String timeStr ="";
		if (time == null) {
			timeStr="";
		}else {
			// SimpleDateFormat holds mutable state, so a fresh one per call keeps concurrent calls
			// from interfering. The result shows month, day, hour and minute, with no year or
			// seconds.
			SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
			timeStr=sdf.format(time);
		}
		return timeStr;
	}

	public String getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(String voucherId) {
		this.voucherId = voucherId;
	}
	
	public boolean isOrderLegal(){
		boolean isLegal = true;
		// Only an order whose on-board and end times are equal is checked further, and then it is
		// legal only if isStartEndFar returns true. Date.equals(null) is false, so a null endTime
		// leaves the order legal.
		if(onBoardTime != null && onBoardTime.equals(endTime)){
			isLegal = isStartEndFar();
		}
		return isLegal;
	}
	
	public String getShortClientPhone() {
		String shortPhone = "";
		//保密 电话，只显示后5位
		if (client != null &&  client.length() >= 5) {
			if (budianPhone != null && budianPhone.length() > 5) {   //有补点电话
				shortPhone = "***" +budianPhone.substring(budianPhone.length()  - 5);
			}else {
				shortPhone = "***" + client.substring(client.length() - 5) ;
			}
		}
		return shortPhone;
	} 
	
	
	public boolean charge9Order(){
		// True only when isOrderLegal holds, client starts with GlobalData.PHONE_10000 and budian
		// is false. That is the case in which getChargedAmount charges the full volume.
		boolean can9 = false;
		boolean isLegal = isOrderLegal();
		if (isLegal) {
			if (client.startsWith(GlobalData.PHONE_10000)) {
				if (!budian) {
					can9 = true;
				}
			}
		}
		return can9;
	}
	
	// 起点和终点距离小于1.0 认为是非法单
	private boolean isStartEndFar(){
		boolean isFar = false;
		try {
			// A latitude of 0 or below at either end, which is the default before a point is
			// stored, returns false without computing a distance. An exception from the distance
			// call also gives false.
			if (!(startLatitude <= 0 || endLatitude <= 0)) {
				double dist = GeoDistanceCount.GetDistance3Deml(startLatitude, startLongtitude, endLatitude, endLongtitude);
				if (dist >= 1.0) {
					isFar = true;
				}
			}
		} catch (Exception e) {
			isFar = false;
		}
		return isFar;
	}
}
