/*
 * Stand-in for the Tencent location SDK's TencentLocationManager (the device's location service):
 * it relays the fixes that Android's own LocationManager gives from its GPS and network
 * providers, on the main looper, to the app's listener.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class TencentLocationManager {
	private final LocationManager locationManager;

	private TencentLocationManager(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static TencentLocationManager getInstance(Context context) {
		// Builds a new manager on every call, where the SDK hands back one shared instance.
		return new TencentLocationManager(context);
	}

	public int requestLocationUpdates(TencentLocationRequest request,
			final TencentLocationListener listener) {
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(final Location fix) {
				listener.onLocationChanged(new TencentLocation() {
					public double getLatitude() {
						return fix.getLatitude();
					}

					public double getLongitude() {
						return fix.getLongitude();
					}

					public String getProvider() {
						return fix.getProvider();
					}
				}, TencentLocation.ERROR_OK, "");
			}
		};
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			locationManager.requestLocationUpdates(provider, request.getInterval(), 0,
					relay, Looper.getMainLooper());
		}
		// Always 0 here, whereas the SDK returns a nonzero code when setup or its key check fails.
		return 0;
	}
}
