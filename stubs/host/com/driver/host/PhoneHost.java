/*
 * The phone's part of a run under Robolectric, which is the Android host here (not app code):
 * the dispatch stand-in started on this machine, media info for the raw sounds, the location
 * providers on, GPS fixes given through Android's LocationManager, and the main looper idled
 * while real time passes (the app's timers run on real threads).
 */
package com.driver.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import common_data.GlobalData;

public final class PhoneHost {
	/** A point inside the shipped district (assets/server_district). */
	public static final double LAT = 30.28, LNG = 120.16;

	public static int port;
	/** The lines the dispatch stand-in printed, one a request. */
	public static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

	private PhoneHost() {
	}

	/**
	 * Starts the dispatch stand-in (stubs/server) on the port, 0 for a free one, unless one answers
	 * there already, and points the login and second server addresses at it.
	 */
	public static void startServer(int wanted) throws Exception {
		port = wanted;
		if (wanted == 0 || !answers(wanted)) {
			if (wanted == 0) {
				try (ServerSocket s = new ServerSocket(0)) {
					port = s.getLocalPort();
				}
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			final Process server = new ProcessBuilder(java, "stubs/server/DispatchServer.java",
					String.valueOf(port)).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;) {
						System.out.println("[server] " + line);
						serverLog.add(line);
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			long end = System.currentTimeMillis() + 30000;
			while (!answers(port) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		}
		String base = "http://" + System.getProperty("dispatch.host", "127.0.0.1") + ":" + port;
		GlobalData.LOGIN_SERVLET_ADDR_PREFIX = base;
		GlobalData.SECOND_SERVER_PREFIX = base;
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Media info for the sounds, the phone's id, the GPS and network providers on, location
	 * permissions held. The sounds are given an hour: Robolectric's player, once set looping,
	 * replays a short sound without letting the looper's clock move on. Spinners select as
	 * Android's do (Robolectric's own calls the listener in every setSelection, even of the same
	 * item).
	 */
	public static void preparePhone() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** A GPS fix, as the phone's receiver gives it. */
	public static void giveFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
	}

	/** Lets real time pass, idling the main looper, until the condition holds or ms are gone. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** The texts a view shows, each in brackets, as a user reads them. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText().toString().replace('\n', ' ')).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
