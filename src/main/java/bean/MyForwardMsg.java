/*
 * Immutable record of one order this driver forwarded to another driver. All five values are
 * strings set once in the constructor and exposed only through getters, and coordinates are kept
 * as text rather than numbers.
 */
package bean;

/**
 * 我转发给其他司机的订单
 */
public class MyForwardMsg {
	private String time;
	private String clientPhone;
	private String clientLatitude;
	private String clientLongtitude;
	private String receiverInfo; // 接单司机信息，未接单时为空

	public MyForwardMsg(String time, String clientPhone, String clientLatitude,
			String clientLongtitude, String receiverInfo) {
		this.time = time;
		this.clientPhone = clientPhone;
		this.clientLatitude = clientLatitude;
		this.clientLongtitude = clientLongtitude;
		this.receiverInfo = receiverInfo;
	}

	public String getTime() {
		return time;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public String getClientLatitude() {
		return clientLatitude;
	}

	public String getClientLongtitude() {
		return clientLongtitude;
	}

	public String getReceiverInfo() {
		return receiverInfo;
	}

	@Override
	public MyForwardMsg clone() {
		return new MyForwardMsg(time, clientPhone, clientLatitude, clientLongtitude, receiverInfo);
	}
}
