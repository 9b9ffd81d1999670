/*
 * The start: runs the app as a phone would, under Robolectric (the Android host here), against
 * the dispatch stand-in. Not a test: `mvn -B test -Dtest=AppHost` runs it (see README).
 * Settings: -Dapp.seconds (how long the phone runs, 60), -Dapp.driver (a driver id stored as if
 * logged in before, 8001; empty for a phone where nobody has logged in), -Ddispatch.port (80),
 * -Ddispatch.host (127.0.0.1).
 */
package com.driver.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import com.driver.activity.MainActivity;
import com.driver.logic.local.storage.SettingInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		PhoneHost.startServer(Integer.getInteger("dispatch.port", 80));
		PhoneHost.preparePhone();
		String driver = System.getProperty("app.driver", "8001");
		if (!driver.isEmpty()) {
			SettingInfo.save(RuntimeEnvironment.getApplication(), SettingInfo.driverIdKey, driver);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60);
		while (System.currentTimeMillis() < end) {
			PhoneHost.giveFix(PhoneHost.LAT, PhoneHost.LNG);
			PhoneHost.waitFor(() -> false, 1000);
		}

		File dir = new File("target/screens");
		dir.mkdirs();
		TabHost tabHost = activity.getTabHost();
		for (int i = 0; i < 4; i++) {
			tabHost.setCurrentTab(i);
			PhoneHost.waitFor(() -> false, 200);
			View root = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + (i + 1) + ".png"))) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("tab " + (i + 1) + ":" + PhoneHost.texts(root));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("dialog:" + PhoneHost.texts(dialog.getWindow().getDecorView()));
			}
		}
		shadowOf(activity.getMainLooper()).idle();
	}
}
