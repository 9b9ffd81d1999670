/*
 * Stand-in for the Tencent location SDK's TencentLocation (the SDK can't load on this JVM):
 * one fix as the relay in TencentLocationManager hands it on.
 */
package com.tencent.map.geolocation;

public interface TencentLocation {
	int ERROR_OK = 0;

	double getLatitude();

	double getLongitude();

	/** "gps" or "network", the Android provider the fix came from. */
	String getProvider();
}
