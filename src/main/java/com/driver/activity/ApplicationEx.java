/*
 * Application subclass that installs the global uncaught-exception handler at start-up and lazily
 * builds one HTTP client that every worker thread shares. It also holds references to the main
 * screen and the order-in-progress screen, so background code and other activities can reach them
 * through this object. The activity fields are plain get and set pairs and hold whatever was last
 * set.
 */
package com.driver.activity;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import utils.send_exception.GlobalUncaughtExceptionHandler;

/**
 * 全局Application：保存所有线程共用的HttpClient，以及MainActivity和StartOrderActivity
 */
public class ApplicationEx extends Application {

	private HttpClient httpClient;
	private MainActivity mainActivity;
	private StartOrderActivity startOrderActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in Application.onCreate, before any activity is created, so the handler covers the
		// activities too.
		GlobalUncaughtExceptionHandler.getInstance().init(this);
	}

	/**
	 * 多个线程同时使用同一个HttpClient，所以用线程安全的连接池
	 */
	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			PoolingClientConnectionManager connManager = new PoolingClientConnectionManager(schemeRegistry);
			// all requests go to the same few servers
			connManager.setMaxTotal(20);
			// The per-route limit equals the total, so a single server can use all 20 pooled
			// connections.
			connManager.setDefaultMaxPerRoute(20);
			httpClient = new DefaultHttpClient(connManager);
		}
		return httpClient;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public StartOrderActivity getStartOrderActivity() {
		return startOrderActivity;
	}

	public void setStartOrderActivity(StartOrderActivity startOrderActivity) {
		this.startOrderActivity = startOrderActivity;
	}
}
