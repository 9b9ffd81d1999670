/*
 * Holds a driver's id, name, coordinates as strings, hometown, photo address and a busy flag. It
 * also holds a DriverExtraData object with its own busy setting and shuttle data. The
 * seven-argument constructor turns an int state into the boolean busy.
 */
package bean;

/**
 * 司机信息
 * state 状态, 1表示忙 0表示闲
 */
public class DriverInfo {
	
	private final int INT_STATE_BUSY = 1;
	
	private int id;
	private String name;
	private String latitude;
	private String longtitude;
	private String hometown;
	private String photoAddr;
	// 默认情况下 为 false
	private boolean busy;
	
	/**
	 * Created up front, so getDriverExtraData returns a non-null object until setDriverExtraData
	 * replaces it. The setter stores the given reference, not a copy.
	 */
	private DriverExtraData driverExtraData = new DriverExtraData();
	
	public DriverInfo() {

	}
	
	public DriverInfo(int id, String name, int intState, String latitude, String longtitude, String hometown, String photoAddr) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.hometown = hometown;
		this.photoAddr = photoAddr;
		// Only 1 means busy; 0, 2 or any other value gives busy false.
		if (intState == INT_STATE_BUSY) {
			this.busy = true;
		}else {
			this.busy = false;
		}
	}
	
	public String getHometown() {
		return hometown;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public String getPhotoAddr() {
		return photoAddr;
	}

	public void setPhotoAddr(String photoAddr) {
		this.photoAddr = photoAddr;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(String longtitude) {
		this.longtitude = longtitude;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public DriverExtraData getDriverExtraData() {
		return driverExtraData;
	}

	public void setDriverExtraData(DriverExtraData driverExtraData) {
		this.driverExtraData = driverExtraData;
	}
	
}
