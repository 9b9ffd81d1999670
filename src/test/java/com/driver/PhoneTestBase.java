/*
 * Base for Robolectric tests that drive MainActivity against a local PhoneHost server. Before each
 * test it starts the server once per JVM and prepares the phone, then points GlobalData's server
 * addresses at it. Tests then call startMain, feed GPS fixes with fixes, and poll with waitFor,
 * serverGot or threadEnds. The operator helper plays the dispatch centre, and the static view
 * helpers read dialogs, toasts and text fields.
 */
package com.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.driver.activity.MainActivity;
import com.driver.host.PhoneHost;
import com.driver.logic.local.storage.SettingInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common_data.GlobalData;

/**
 * A phone with the app installed, against the dispatch stand-in on a free port of this machine.
 * Each test class runs in its own JVM (the app keeps its state in statics, as a process does),
 * so one MainActivity is started per class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	protected MainActivity main;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void phone() throws Exception {
		// A port of 0 means the server has not started yet; once it has, later tests in the same
		// JVM reuse it.
		if (PhoneHost.port == 0) {
			PhoneHost.startServer(0);
		}
		PhoneHost.preparePhone();
		GlobalData.SERVER_IP = "127.0.0.1";
		// Set after preparePhone and before startMain, so the activity's first requests already go
		// to the local server.
		GlobalData.SERVLET_ADDR_PREFIX = "http://127.0.0.1:" + PhoneHost.port;
	}

	/** Starts the app from its launcher; a driver id above 0 is stored as if logged in before. */
	protected MainActivity startMain(int driverId) throws Exception {
		// The id must be saved before the activity is built, because MainActivity reads it while
		// it is created.
		if (driverId > 0) {
			SettingInfo.save(RuntimeEnvironment.getApplication(), SettingInfo.driverIdKey, String.valueOf(driverId));
		}
		// setup drives the activity through create, start and resume.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		return main;
	}

	/**
	 * GPS fixes at a point, a second apart on the looper's clock (the app asks for one a second,
	 * and the location service drops any sooner) and 100 ms apart in real time.
	 */
	protected void fixes(int n, double lat, double lng) throws Exception {
		for (int i = 0; i < n; i++) {
			// idleFor advances the main looper's clock by one second and runs what falls due in
			// that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			PhoneHost.giveFix(lat, lng);
			// A condition that is never true makes waitFor a plain 100 ms real-time pause.
			PhoneHost.waitFor(() -> false, 100);
		}
	}

	protected boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
		return PhoneHost.waitFor(condition, ms);
	}

	/** Waits until no thread of that name is alive: a worker that has done its job ends. */
	protected boolean threadEnds(String name, long ms) throws Exception {
		// Names must match exactly; a thread that was never started also counts as ended.
		return waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)), ms);
	}

	/** Waits for the stand-in to log a request holding every fragment; returns that line or null. */
	protected String serverGot(long ms, String... fragments) throws Exception {
		// A one-element array lets the lambda hand the matching line back out.
		String[] found = new String[1];
		// waitFor's result is ignored; on a timeout found[0] stays null.
		waitFor(() -> {
			// Locks the same list that freeRedCount locks while it reads.
			synchronized (PhoneHost.serverLog) {
				for (String line : PhoneHost.serverLog) {
					boolean all = true;
					for (String f : fragments) {
						// All fragments must appear in one line; with no fragments the first
						// logged line matches.
						all &= line.contains(f);
					}
					if (all) {
						found[0] = line;
						return true;
					}
				}
			}
			return false;
		}, ms);
		return found[0];
	}

	/** The dispatch centre's console: posts a body to an operator path, returns the reply. */
	protected static String operator(String pathAndQuery, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PhoneHost.port + pathAndQuery).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// getInputStream throws when the server answers with an error status, which fails the
		// test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The newest dialog on screen, or null. */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that has already been dismissed, hence the isShowing
		// check.
		return d != null && d.isShowing() ? d : null;
	}

	protected static String texts(Dialog d) {
		return PhoneHost.texts(d.getWindow().getDecorView());
	}

	protected static String texts(Activity a) {
		return PhoneHost.texts(a.getWindow().getDecorView());
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next activity the given one started, or null. */
	protected static Intent started(Activity a) {
		// Each call takes the intent off the shadow's queue, so a second call gets the next one or
		// null.
		return shadowOf(a).getNextStartedActivity();
	}
}
