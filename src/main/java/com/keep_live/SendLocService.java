/*
 * A service that clients bind to, which hands every one of them the same MyBinder instance; the
 * binder adds no methods, so a client gets only the binding itself.
 */
package com.keep_live;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 绑定方式启动的服务，onBind返回MyBinder
 */
public class SendLocService extends Service {

	private MyBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class MyBinder extends Binder {
	}
}
