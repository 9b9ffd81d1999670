/*
 * Keeps the latest nearby drivers in one static list: updateNearDriver replaces its whole
 * contents, and getDriverList hands out a shallow copy, so callers iterate without holding the
 * lock while sharing the same DriverInfo instances.
 */
package common_data;

import bean.DriverInfo;

import java.util.ArrayList;

public class NearDriverList {

	private static ArrayList<DriverInfo> nearDriverList = new ArrayList<DriverInfo>();

	public static synchronized void updateNearDriver(
			ArrayList<DriverInfo> drivers) {
		nearDriverList.clear();
		for (int i = 0; i < drivers.size(); i++) {
			DriverInfo driverInfo = drivers.get(i);
			nearDriverList.add(driverInfo);
		}
	}

	public static synchronized void clearDriverList() {
		nearDriverList.clear();
	}

	@SuppressWarnings("unchecked")
	public static synchronized ArrayList<DriverInfo> getDriverList() {
		return (ArrayList<DriverInfo>) nearDriverList.clone();
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside the current list, for example after
	 * clearDriverList.
	 */
	public static synchronized int getDriverIdByIndex(int index) {
		return nearDriverList.get(index).getId();
	}

}
