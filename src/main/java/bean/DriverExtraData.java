/*
 * Holds two driver settings: a busy setting kept as one of two int constants, and a needShuttle
 * flag. It also has a copy method.
 */
package bean;

/**
 * 
 * 关于顺风车 和 司机忙碌设置的属性类
 *
 */
public class DriverExtraData {
	
	public static final int DRIVER_NOT_SET_BUSY = 0;
	
	public static final int DRIVER_SET_BUSY = 2; 
	
	private int driverSetState = DRIVER_NOT_SET_BUSY;
	
	private boolean needShuttle = false;

	
	public DriverExtraData(){
		
	}
    
	public DriverExtraData(int driverState, boolean needShuttle){
		this.driverSetState = driverState;
		this.needShuttle = needShuttle;
	}

	public boolean isNeedShuttle() {
		return needShuttle;
	}

	public void setNeedShuttle(boolean needShuttle) {
		this.needShuttle = needShuttle;
	}
	
	public void setNeedShuttle(int needShuttle) {
		// Only 1 maps to true; 0, 2 or any other int gives false.
		if (needShuttle == 1) {
			this.needShuttle = true;
		}else {
			this.needShuttle = false;
		}
	}

	public int getDriverState() {
		return driverSetState;
	}

	public void setDriverState(int driverSetState) {
		// Values other than DRIVER_SET_BUSY and DRIVER_NOT_SET_BUSY are ignored, and the previous
		// state stays.
		if (driverSetState == DRIVER_SET_BUSY) {
			this.driverSetState = driverSetState;
		}else if (driverSetState == DRIVER_NOT_SET_BUSY) {
			this.driverSetState = driverSetState;
		}
	}
	
	@Override
	public DriverExtraData clone() {
		return new DriverExtraData(this.driverSetState, this.needShuttle);
	}
}
