/*
 * Carries one incoming customer request: phone, clientWeixinId, area, time, sender, address,
 * message text and coordinates, plus a message type. The numbered list in the class comment
 * matches the MSG_TYPE constants and MSG_OUT_TIME_REASSIGN, which setMsgType stores in the
 * transferred field. The SENDER constants are the values meant for senderType. The class is
 * Serializable, so each field type must stay serializable for default serialization to work.
 */
package bean;

import java.io.Serializable;

/**
 * 0. 拨入电话
 * 1. 转单
 * 2. 抢单
 * 3. 回拨
 * 4. 系统超时重新分配
 *
 */
public class ClientMsg implements Serializable {
	private String clientPhone;
	// 顾客微信id
	private String clientWeixinId;
	
	// 顾客发出请求的区域
	private int clientFromArea = 10000; 

	private String time;

	private String senderType;

	private String clientAddress;
	
	private String postwords;
	// 纬度
	private String clientLatitude = "";
	// 经度
	private String clientLongtitude = "";
	

	public static final String SENDER_CLIENT = "顾客";

	public static final String SENDER_CUSTOMER_SERVICE = "客服";

	public static final String SENDER_DRIVER = "司机";
	
	// 拨入电话
	public static final int MSG_TYPE_DEFAULT = 0;
	
	// 转单
	public static final int MSG_TYPE_TRANSFER = 1;
	
	// 抢单
	public static final int MSG_TYPE_GRAB = 2;
	
	// 回拨
	public static final int MSG_TYPE_POSTCALL = 3;
	
	// 系统超时重新分配
	public static final int MSG_OUT_TIME_REASSIGN = 4;
	
	/**
	 * Holds the message type despite its name. It starts at 0, which is MSG_TYPE_DEFAULT, and is
	 * reached only through getMsgType and setMsgType. setMsgType accepts any int without checking
	 * it against the constants.
	 */
	private int transferred = 0;
	
	
	
	public ClientMsg(String clientPhone, String time) {
		this.clientPhone = clientPhone;
		this.time = time;
	}

	public ClientMsg(String clientPhone, String clientWeixinId, int clientFromArea, String time, String senderType, String clientAddress, String postwords, String clientLatitude,
			String clientLongtitude) {
		super();
		this.clientPhone = clientPhone;
		this.clientWeixinId = clientWeixinId;
		this.clientFromArea = clientFromArea;
		this.time = time;
		this.senderType = senderType;
		this.clientAddress = clientAddress;
		this.postwords = postwords;
		this.clientLatitude = clientLatitude;
		this.clientLongtitude = clientLongtitude;
	}
	
	public String getClientPhone() {
		return clientPhone;
	}

	public void setClientPhone(String clientPhone) {
		this.clientPhone = clientPhone;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSenderType() {
		return senderType;
	}

	public void setSenderType(String senderType) {
		this.senderType = senderType;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public String getPostwords() {
		return postwords;
	}

	public void setPostwords(String postwords) {
		this.postwords = postwords;
	}

	public String getClientLatitude() {
		return clientLatitude;
	}

	public void setClientLatitude(String clientLatitude) {
		this.clientLatitude = clientLatitude;
	}

	public String getClientLongtitude() {
		return clientLongtitude;
	}

	public void setClientLongtitude(String clientLongtitude) {
		this.clientLongtitude = clientLongtitude;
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

	public void setMsgType(int type){
		transferred = type;
	}
	
	public int getMsgType(){
		return transferred;
	}
}
