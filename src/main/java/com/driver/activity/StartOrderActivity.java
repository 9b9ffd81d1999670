/*
 * Screen for an order in progress. It either starts a new order from intent extras or restores one
 * saved while running. It then ticks once per second to count waiting or driving seconds, fill in
 * the start point and refresh the views, and on every tenth tick it saves the order in the
 * background. The nested CountDistance keeps static state: other code feeds it GPS points, and it
 * adds up route distance only between start in onCreate and stop in finishOrder. Ending the order
 * reads the metered amount, may ask for a phone, stores an unuploaded record locally, and starts
 * the upload and save threads before finishing.
 */
package com.driver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bean.CountDistanceInfo;
import bean.OrderInfo;
import bean.UnuploadOrder;

import com.lordara.MyAlertDlg;
import com.lordara.MyAlertDlgListener;
import com.driver.logic.SendUnuploadOrderThread;
import com.driver.logic.budian_phone.BudianPhoneCenter;
import com.driver.logic.center.operate_record.OperateRecord;
import com.driver.logic.center.operate_record.OperateRecordCenter;
import com.driver.logic.local.driving_speed.GeoDistanceCount;
import com.driver.logic.local.storage.LatestOrderSerialThread;
import com.driver.logic.local.storage.WorkingOrderSerialThread;
import com.driver.logic.local.storage.serialize.LastOrderSerialize;
import com.driver.logic.local.storage.serialize.UnuploadSerialize;
import com.driver.logic.local.storage.serialize.WorkingOrderSerialize;
import com.tencent.mapsdk.raster.model.LatLng;

import common_data.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;

/**
 * 订单进行中界面：计时、计程、顾客上车、结束订单并上传
 */
public class StartOrderActivity extends Activity {
	/**
	 * Static so other code can call isInOrder without a reference to the activity. onCreate sets
	 * it true, only finishOrder sets it false, and the back key is blocked while it is true.
	 */
	private static boolean inOrder = false;

	private Handler mHandler;
	private final int MSG_ORDER_SECOND = 1;
	// 每10秒保存一次进行中的订单
	private final int SERIAL_GAP_SNDS = 10;

	private Timer orderTimer;
	/**
	 * Ticks since the last background save; reset to 0 when it reaches SERIAL_GAP_SNDS.
	 */
	private int serialSnds = 0;
	private HttpClient httpClient;
	private OrderInfo order;
	private CountDistanceInfo countDisInfo;
	/**
	 * Null until finishOrder sets it to the end time.
	 */
	private Date orderEndTime = null;

	private TextView startTimeView;
	private TextView clientPhoneView;
	private TextView drivingTimeView;
	private TextView waitingTimeView;
	private TextView routeDisView;
	private EditText volumeEdit;
	private Button clientOnBtn;

	public static boolean isInOrder() {
		return inOrder;
	}

	public Date getOrderEndTime() {
		return orderEndTime;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_order);
		ApplicationEx app = (ApplicationEx) getApplication();
		// Registers this instance in ApplicationEx so it can be reached from elsewhere.
		app.setStartOrderActivity(this);
		httpClient = app.getHttpClient();
		inOrder = true;

		// Order matters here. initViews reads order, CountDistance.start needs countDisInfo, and
		// updateOrderInView needs the views, so initOrder runs first. The timer starts last, once
		// the handler and everything it touches exist.
		initOrder(app);
		initViews();
		initHandler();
		CountDistance.start(countDisInfo);
		updateOrderInView();
		initOrderTimer();
	}

	// 新订单或恢复中断的订单
	private void initOrder(ApplicationEx app) {
		Bundle extras = getIntent().getExtras();
		// A non-null orderId extra means a fresh order. Anything else, including a launch with no
		// extras, restores the order and distance info saved by WorkingOrderSerialize.
		if (extras != null && extras.getString("orderId") != null) {
			Date now = new Date();
			order = new OrderInfo();
			order.setOrderId(extras.getString("orderId"));
			order.setDriverId(GlobalData.DRIVER_ID);
			order.setClient(extras.getString("clientPhone"));
			order.setClientWeixinId(extras.getString("clientWeixinId"));
			order.setClientFromArea(extras.getInt("clientFromArea"));
			order.setStartTime(now);
			countDisInfo = new CountDistanceInfo();
			// The route node buffer starts empty, and CountDistance.addGpsPoint appends to it.
			countDisInfo.setRouteNodes(new StringBuilder());
			OperateRecordCenter.addRecordByThread(OperateRecord.START_ORDER);
			MainActivity mainActivity = app.getMainActivity();
			if (mainActivity != null && mainActivity.getTcLocListener() != null) {
				// Passes the start time to the location listener only when the main screen and its
				// listener exist. A restored order skips this step.
				mainActivity.getTcLocListener().setOrderActivityStartTime(now.getTime());
			}
		} else {
			order = WorkingOrderSerialize.getOrderInfo(this);
			countDisInfo = WorkingOrderSerialize.getCountDistanceInfo(this);
		}
	}

	private void initViews() {
		startTimeView = (TextView) findViewById(R.id.startTime);
		clientPhoneView = (TextView) findViewById(R.id.clientPhone);
		drivingTimeView = (TextView) findViewById(R.id.driving_time);
		waitingTimeView = (TextView) findViewById(R.id.waiting_time);
		routeDisView = (TextView) findViewById(R.id.route_dis);
		volumeEdit = (EditText) findViewById(R.id.start_order_volume);
		clientOnBtn = (Button) findViewById(R.id.clentOnBtn);
		// For a restored order whose client has already boarded, the button starts out disabled.
		clientOnBtn.setEnabled(!order.isClientOn());
		clientOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clientOnBoard();
			}
		});
		Button endOrderBtn = (Button) findViewById(R.id.endOrderBtn);
		endOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endOrder();
			}
		});
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ORDER_SECOND:
					orderSecondPassed();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Fires first after 1 s and then every 1 s on the timer's own thread. It only posts a message,
	 * so orderSecondPassed runs on the UI thread through mHandler.
	 */
	private void initOrderTimer() {
		orderTimer = new Timer();
		orderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = MSG_ORDER_SECOND;
				mHandler.sendMessage(m);
			}
		}, 1000, 1000);
	}

	private void stopOrderTimer() {
		if (orderTimer != null) {
			// Cancelling and nulling the timer means a later call, from onDestroy after
			// finishOrder, does nothing.
			orderTimer.cancel();
			orderTimer = null;
		}
	}

	// 在UI线程中每秒调用一次
	private void orderSecondPassed() {
		// Ignores a tick already queued when finishOrder cleared inOrder.
		if (!inOrder) {
			return;
		}
		// Exactly one counter grows per tick: waiting seconds until the client boards, driving
		// seconds after that.
		if (order.isClientOn()) {
			order.addDrivingSnds(1);
		} else {
			order.addWaitingSnds(1);
		}
		setStartPoint();
		updateOrderInView();

		serialSnds++;
		// With a gap of 10, ticks 10, 20 and so on reset the counter and start a save thread with
		// the current order and distance info.
		if (serialSnds >= SERIAL_GAP_SNDS) {
			serialSnds = 0;
			Thread thr = new Thread(null, new WorkingOrderSerialThread(this, httpClient, order, countDisInfo),
					"WorkingOrderSerialThread");
			thr.start();
		}
	}

	// 开单后第一个有效定位点作为订单起点
	private void setStartPoint() {
		MainActivity.TcLocationListener locListener = getTcLocListener();
		// Runs only until a start point exists. A non-zero stored latitude, or a missing listener,
		// skips the rest.
		if (order.getStartLatitude() != 0 || locListener == null) {
			return;
		}
		LatLng startPoint = locListener.getStartPoint();
		// A zero latitude from the listener counts as no fix yet, so the next tick tries again.
		if (startPoint.getLatitude() != 0) {
			order.setStartLatitude(startPoint.getLatitude());
			order.setStartLongtitude(startPoint.getLongitude());
			order.setStartPointTime(locListener.getOrderActivityFirstLocTime());
		}
	}

	private void updateOrderInView() {
		startTimeView.setText(order.getShortTime(order.getStartTime()));
		clientPhoneView.setText(order.getClient());
		drivingTimeView.setText(order.getDrivingMin() + "分钟");
		waitingTimeView.setText(order.getWaitingMin() + "分钟");
		// Shows two decimals, so 1.234 km appears as 1.23公里. After CountDistance.stop the distance
		// reads 0.
		routeDisView.setText(String.format("%.2f", CountDistance.getRouteDis()) + "公里");
	}

	private MainActivity.TcLocationListener getTcLocListener() {
		MainActivity mainActivity = ((ApplicationEx) getApplication()).getMainActivity();
		return mainActivity == null ? null : mainActivity.getTcLocListener();
	}

	private LatLng getCurLoc() {
		MainActivity.TcLocationListener locListener = getTcLocListener();
		// Without the main screen's listener, the location falls back to (0, 0).
		return locListener == null ? new LatLng(0, 0) : locListener.getLastValidLoc();
	}

	// 顾客上车
	private void clientOnBoard() {
		// Taps after boarding do nothing, so the boarding time and place are recorded only once.
		if (order.isClientOn()) {
			return;
		}
		LatLng loc = getCurLoc();
		order.setClientOn(true);
		order.setOnBoardTime(new Date());
		order.setOnBoardLatitude(loc.getLatitude());
		order.setOnBoardLongtitude(loc.getLongitude());
		OperateRecordCenter.addRecordByThread(OperateRecord.CLIENT_ON_BOARD);
		clientOnBtn.setEnabled(false);
	}

	// 结束订单
	private void endOrder() {
		double volume;
		try {
			// Any parse failure, including empty text, stops here with a toast. A value such as "
			// 35.5 " is trimmed and accepted.
			volume = Double.parseDouble(volumeEdit.getText().toString().trim());
		} catch (Exception e) {
			Toast.makeText(this, "请输入打表金额", Toast.LENGTH_SHORT).show();
			volumeEdit.requestFocus();
			return;
		}
		// A client starting with GlobalData.PHONE_10000 gets the extra phone dialog first. A null
		// client goes straight to finishOrder.
		if (order.getClient() != null && order.getClient().startsWith(GlobalData.PHONE_10000)) {
			showInputClientPhoneDlg(volume);
		} else {
			finishOrder(volume);
		}
	}

	// 10000订单：输入顾客手机号码用于补点，可以不填
	private void showInputClientPhoneDlg(final double volume) {
		final MyAlertDlg dlg = new MyAlertDlg(this);
		View layout = getLayoutInflater().inflate(R.layout.input_clientphone_dialog, null);
		final EditText phoneEdit = (EditText) layout.findViewById(R.id.start_order_client_phone);
		dlg.setTitle("请输入顾客手机号码(用于补点，可不填)");
		dlg.setContentView(layout);
		dlg.setOkBtnListener(new MyAlertDlgListener(dlg) {
			@Override
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				// An empty entry skips validation and finishes without a phone. Any other entry
				// must be exactly 11 digits; a 12-digit entry, for example, keeps the dialog open
				// with a toast.
				if (phone.length() > 0) {
					if (!phone.matches("\\d{11}")) {
						Toast.makeText(StartOrderActivity.this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
						phoneEdit.requestFocus();
						return;
					}
					order.setBudianPhone(phone);
					BudianPhoneCenter.addBudianPhone(phone);
				}
				// Dismissed before finishOrder, because finishOrder calls finish on the activity.
				dismissDlg();
				finishOrder(volume);
			}
		});
		dlg.showCancleBtn();
		dlg.show();
		dlg.editTextSupport();
	}

	private void finishOrder(double volume) {
		// The tick stops first, so no tick can change the counters while the end values are
		// recorded.
		stopOrderTimer();
		Date endTime = new Date();
		LatLng loc = getCurLoc();
		order.setEndTime(endTime);
		if (!order.isClientOn()) {
			order.setOnBoardTime(endTime);	// 顾客未上车：上车时间即结束时间，按起点终点距离判断是否合法
		}
		order.setEndLatitude(loc.getLatitude());
		order.setEndLongtitude(loc.getLongitude());
		order.setVolume(volume);
		// The distance is read before CountDistance.stop, because stop clears the info and
		// getRouteDis would then return 0.
		order.setRouteDis(CountDistance.getRouteDis());
		CountDistance.stop();
		OperateRecordCenter.addRecordByThread(OperateRecord.FINISH_ORDER);

		// 先保存在本地，上传成功后由SendUnuploadOrderThread删除
		UnuploadOrder unupload = buildUnuploadOrder();
		// Serialized before the upload thread starts, so the record is already on disk whatever
		// the upload does.
		UnuploadSerialize.serialize(this, unupload);
		MainActivity mainActivity = ((ApplicationEx) getApplication()).getMainActivity();
		new Thread(null, new SendUnuploadOrderThread(mainActivity, unupload), "SendUnuploadOrder").start();
		new Thread(null, new LatestOrderSerialThread(order, this, httpClient), "LatestOrderSerialThread").start();
		LastOrderSerialize.save(order.getOrderId(), endTime.getTime(), this);
		new Thread(null, new WorkingOrderSerialThread(this, httpClient, true), "WorkingOrderSerialThread").start();

		// Cleared last, just before finish, so isInOrder stays true until every end record has
		// been started.
		inOrder = false;
		orderEndTime = endTime;
		finish();
	}

	private UnuploadOrder buildUnuploadOrder() {
		// Builds a new formatter from the shared pattern instead of using the shared
		// SimpleDateFormat instance directly.
		SimpleDateFormat sdf = new SimpleDateFormat(GlobalData.SDF_FORMAT.toPattern());
		UnuploadOrder unupload = new UnuploadOrder();
		unupload.setDriverId(order.getDriverId());
		unupload.setOrderId(order.getOrderId());
		unupload.setVolume((float) order.getVolume());
		unupload.setClientPhone(order.getClient());
		unupload.setStartTime(sdf.format(order.getStartTime()));
		// A missing boarding time becomes an empty string. After finishOrder the boarding time is
		// always set, because an order without boarding gets the end time.
		unupload.setOnboardTime(order.getOnBoardTime() == null ? "" : sdf.format(order.getOnBoardTime()));
		unupload.setEndTime(sdf.format(order.getEndTime()));
		// Driving and waiting times are sent in seconds, not the minute values shown on screen.
		unupload.setDrivingTime(order.getDrivingSnds());
		unupload.setWaitingTime(order.getWaitingSnds());
		unupload.setRouteTotalDis((float) order.getRouteDis());
		unupload.setRouteNodeInfo(countDisInfo.getRouteNodes().toString());
		unupload.setGps_seg_choose("");
		unupload.setStartLatitude(String.valueOf(order.getStartLatitude()));
		unupload.setStartLongtitude(String.valueOf(order.getStartLongtitude()));
		unupload.setOnBoardLatitude(String.valueOf(order.getOnBoardLatitude()));
		unupload.setOnBoardLongtitude(String.valueOf(order.getOnBoardLongtitude()));
		unupload.setEndLatitude(String.valueOf(order.getEndLatitude()));
		unupload.setEndLongtitude(String.valueOf(order.getEndLongtitude()));
		unupload.setBudianPhone(order.getBudianPhone());
		unupload.setMoneyDecreased(0);
		unupload.setClientFromArea(order.getClientFromArea());
		unupload.setClientWeixinId(order.getClientWeixinId());
		return unupload;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While inOrder is true, the back key is consumed with a toast, so the screen cannot be
		// left without ending the order.
		if (keyCode == KeyEvent.KEYCODE_BACK && inOrder) {
			Toast.makeText(this, "订单进行中，请先结束订单", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Also stops the timer when the activity is destroyed without going through finishOrder.
		stopOrderTimer();
		super.onDestroy();
	}

	/**
	 * 根据GPS定位点计算订单行驶距离(公里)
	 */
	public static class CountDistance {
		// 允许的定位误差(米)和最大速度(米/秒)，与TcLocationListener.calculateValidLoc相同
		private static final double LOC_DIS_ERROR_ALLOWED = 100;
		private static final double STDSPEED = 38.8;

		/**
		 * Non-null only between start and stop. Every method is synchronized on the class, so
		 * calls from different threads see one consistent state.
		 */
		private static CountDistanceInfo info = null;
		// 上一个计入路程的点
		private static double lastLat = 0;
		private static double lastLng = 0;
		private static long lastTime = 0;

		public static synchronized void start(CountDistanceInfo countDisInfo) {
			info = countDisInfo;
			lastLat = 0;
			lastLng = 0;
			lastTime = 0;
		}

		public static synchronized void stop() {
			info = null;
		}

		public static synchronized boolean isStartAddGpsPoint() {
			return info != null;
		}

		public static synchronized double getRouteDis() {
			return info == null ? 0 : info.getTotalRouteDis();
		}

		/**
		 * Every call counts the point and updates the begin and end times. Only points within
		 * reach of the last accepted point add distance and are appended to routeNodes as lat,lng
		 * pairs separated by semicolons.
		 */
		public static synchronized void addGpsPoint(double lat, double lng, int failedNum) {
			if (info == null) {
				return;
			}
			long curTime = System.currentTimeMillis();
			info.setGpsPointNum(info.getGpsPointNum() + 1);
			if (info.getGpsBeginTime() == 0) {
				info.setGpsBeginTime(curTime);
			}
			info.setGpsEndTime(curTime);

			boolean valid = true;
			// The first point after start has lastTime 0, so it is accepted without a distance
			// check and adds nothing.
			if (lastTime != 0) {
				// The distance is multiplied by 1000 and compared in metres, then divided by 1000
				// again when added to the total.
				double dis = 1000 * GeoDistanceCount.GetDistance(lastLat, lastLng, lat, lng);
				int timeGap = (int) ((curTime - lastTime) / 1000);
				// Seconds are truncated and then one is added, so a 2.5 s gap counts as 3. With
				// failedNum 1, the limit is (3 + 1) * 38.8 + 100 = 255.2 m. A 300 m jump is
				// therefore invalid and leaves the last point unchanged.
				timeGap++;
				double maxErrorDisAllowed = (timeGap + failedNum) * STDSPEED + LOC_DIS_ERROR_ALLOWED;
				if (dis <= maxErrorDisAllowed) {
					info.setTotalRouteDis(info.getTotalRouteDis() + dis / 1000);
				} else {
					valid = false;
					info.setGpsPointInvalid(info.getGpsPointInvalid() + 1);
				}
			}
			if (!valid) {
				return;
			}
			// The first accepted point is recorded as the first valid one, not the first point
			// received.
			if (info.getFirstValidGpsTime() == 0) {
				info.setFirstValidGpsTime(curTime);
				info.setFirstValidGpsLatitude(lat);
				info.setFirstValidGpsLongtitude(lng);
			}
			lastLat = lat;
			lastLng = lng;
			lastTime = curTime;
			StringBuilder routeNodes = info.getRouteNodes();
			if (routeNodes.length() > 0) {
				routeNodes.append(";");
			}
			routeNodes.append(lat).append(",").append(lng);
		}
	}
}
