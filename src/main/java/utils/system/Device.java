/*
 * Gives a device identifier, using the telephony IMEI when it can be read and falling back to the
 * Android ID.
 */
package utils.system;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Device {

	/**
	 * 手机的IMEI；系统不允许读取时用Android ID代替
	 */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone-state permission this can throw a SecurityException, which the
			// catch below absorbs.
			id = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback can still return null when the Android ID is not set.
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}
