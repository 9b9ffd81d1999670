/*
 * Runs the driver's main screen: it builds four tabs, starts the periodic background work, and
 * turns background results into UI changes. Worker threads, Timer tasks and the Tencent location
 * callback write shared fields such as isBusyState, inLeaveState, curClientMsg, budianPhoneStr and
 * the queued toasts or informs, then post an MSG_ code to mHandler, whose handleMessage runs the
 * matching view update on the UI thread. TcLocationListener checks each fix against the previous
 * one; successful fixes resolve the server address and start data fetches. Every five seconds a
 * Timer sends the last valid fix through SendLocThread, and the server's JSON reply is dispatched
 * by msgType into orders, bans, version prompts, budian results and informs. State is also shared
 * through GlobalData statics, so onCreate must create the handler and listener before the timers
 * that use them start.
 */
package com.driver.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import bean.ClientMsg;
import bean.DriverInfo;
import bean.UnuploadOrder;

import com.lordara.MyAlertDlg;
import com.lordara.MyAlertDlgListener;
import com.driver.activity.extra.InformActivity;
import com.driver.activity.multi_media.MultiMedia;
import com.driver.logic.FreeRedThread;
import com.driver.logic.SendUnuploadOrderThread;
import com.driver.logic.SetRainMsgMaxDisThread;
import com.driver.logic.broadcast_to_service.BroadcastToServiceTask;
import com.driver.logic.budian_phone.BudianPhoneCenter;
import com.driver.logic.budian_phone.ConfirmBudianThread;
import com.driver.logic.center.auto_free_red.AutoFreeRedTask;
import com.driver.logic.center.inform.Inform;
import com.driver.logic.center.inform.InformCenter;
import com.driver.logic.center.leave.LeaveOperateThread;
import com.driver.logic.center.operate_record.OperateRecord;
import com.driver.logic.center.operate_record.OperateRecordCenter;
import com.driver.logic.center.operate_record.UploadOperateRecordTask;
import com.driver.logic.center.question.QuestionTask;
import com.driver.logic.client_msg.ClientMsgTask;
import com.driver.logic.client_msg_handle.ConfirmClientMsgTask;
import com.driver.logic.client_msg_handle.ConfirmClientMsgThread;
import com.driver.logic.get_data.GetInitData;
import com.driver.logic.get_data.lost_msg.LostMsg;
import com.driver.logic.get_data.lost_msg.LostMsgMng;
import com.driver.logic.get_data.stat_data.GetStatData;
import com.driver.logic.get_data.team.ShowTeamData;
import com.driver.logic.get_data.team.TeamMember;
import com.driver.logic.get_data.team.TeamPref;
import com.driver.logic.get_data.week_data.GetWeekData;
import com.driver.logic.get_data.week_data.WeekData;
import com.driver.logic.local.check_gps_open.CheckGPSOpenTask;
import com.driver.logic.local.driving_speed.DrivingSpeed;
import com.driver.logic.local.driving_speed.GeoDistanceCount;
import com.driver.logic.local.storage.SettingInfo;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;
import com.driver.logic.local.storage.serialize.LatestOrdersSerialize;
import com.driver.logic.local.storage.serialize.UnuploadSerialize;
import com.driver.logic.local.storage.serialize.WorkingOrderSerialize;
import com.driver.logic.verify_code.RequestVerifyCodeThread;
import com.driver.logic.verify_code.VerifyIdAndCodeThread;
import com.driver.task.YaosijiDownLoadAsyncTask;
import com.keep_live.SendLocService;
import com.map.MapMng;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.LatLng;

import common_data.GlobalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.json.StreamTool;
import utils.send_exception.SendExceptionThread;
import utils.server_district.ServerDistrict;
import utils.system.Device;

/**
 * A TabActivity whose four tab contents are inflated into the R.id.first..fourth containers of
 * R.layout.main; the tab host comes from getTabHost in onCreate.
 */
public class MainActivity extends TabActivity {

	/**
	 * Created in initialFirstTabAndDisplay on the UI thread, before any Timer or location callback
	 * is started, because every sendMsg* method dereferences it.
	 */
	private Handler mHandler;

	/**
	 * Values for Message.what; each one selects exactly one UI method in mHandler.handleMessage,
	 * so a new code needs a matching case there or it is silently ignored.
	 */
	private final int MSG_UPDATE_BUSY_STATE = 1;
	private final int MSG_REMIND_GPS_CAN_WORK = 2;
	private final int MSG_SET_STAT_DATA = 3;
	private final int MSG_STOP_PROGRESS_DLG = 5;
	private final int MSG_UPDATE_BUDIANPHONE_REMIND_TXT = 6;
	private final int MSG_SET_RAIN_MSG_SPINNER_BACK = 7;
	private final int MSG_SET_TIP_TEXT = 8;
	private final int MSG_REMIND_OPEN_GPS = 9;
	private final int MSG_SHOW_CLIENT_MSG_AND_RING = 10;
	private final int MSG_REASSIGN_HALL_RING = 11;
	private final int MSG_UPDATE_LEAVE_STATE = 12;
	private final int MSG_SHOW_TOAST_MSG = 13;
	private final int MSG_UPDATE_INFORM = 14;
	private final int MSG_SHOW_FORBIDDEN_MSG = 15;
	private final int MSG_SHOW_TEAM_INFO = 16;
	private final int MSG_SET_WEEK_DATA = 17;
	public final static int MSG_CLICKED_FREE_RED_BTN = 18;

	/**
	 * Stays false until setDataInited is called; the leave button and clickedFreeRedBtn ignore
	 * clicks while it is false.
	 */
	private boolean dataInited = false;

	private TabHost tabHost;
	private Button daijiaRecordBtn;
	private Button leaveBtn;
	private Button setBusyBtn;
	private Button latestClientMsgsBtn;
	private TextView budianPhonesView;
	private TextView informView;
	private MapMng mapMng;// 第二个标签页，地图
	private ReassignClientMsgHallMng reassignClientMsgHallMng; // 第三个标签页，任务大厅

	private TextView appTitleTextView;

	private EditText driverIdText;
	private EditText verifyCodeEdit;
	private HttpClient httpClient;
	private DriverInfo driverInfo;
	private ClientMsg curClientMsg;

	private ProgressDialog progressDlg;

	private NotificationManager ntfMng;

	/**
	 * Monthly statistics written by setStatData on a worker thread and read later by
	 * setStatDataOnView on the UI thread through MSG_SET_STAT_DATA.
	 */
	private int curMonthOnlineMin = 0;
	private int lastMonthOnlineMin = 0;

	private int goodCommentNum = 0;
	private int badCommentNum = 0;

	private String budianStat = "";
	private String shareStat = "";

	private int monthIncome = 0;

	private int effcAvgIncome = 0; // 月平均收益
	private int subtractOnline = 0;// 扣除的在线时间，单位为分钟
	private int addOnline = 0;// 奖励的在线时间，单位为分钟
	private int lostClient = 0; // 流失顾客数目
	private int newClient = 0; // 新增顾客数
	private String avgIncomeRankInfo = ""; // 月平均收益排名信息
	private WeekData weekData; // 本司机周数据

	/**
	 * Gate for the location-sending timer: true once a saved GPS_CAN_WORK value exists or the
	 * listener gets its first fix from the "gps" provider.
	 */
	private boolean gpsCanWork = false;
	private TcLocationListener tcLocListener;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			SendLocService.MyBinder binder = (SendLocService.MyBinder) service;
		}
	};

	private Spinner msgDisSpinner;
	/**
	 * Parallel to msgDises: spinner position i shows msgDisOptions[i] and sends msgDises[i], so
	 * both arrays must keep the same length and order.
	 */
	private String[] msgDisOptions = { "  1.5km", "  2km" };
	private double[] msgDises = { 1.5, 2.0 };
	/**
	 * Makes the first onItemSelected callback, which comes from the initial selection rather than
	 * from the user, skip the server call.
	 */
	private boolean initSpinner = true;
	/**
	 * Time of the last accepted spinner change in milliseconds; another change within 10 seconds
	 * of it is rejected and the spinner is set back.
	 */
	private long lastClickSpinner = 0;

	private String budianPhoneStr = null; // 已补点司机电话
	/**
	 * Flipped on every tick of the location timer, so while the driver is busy or in an order only
	 * every second tick sends a position.
	 */
	boolean busyStateSendLoc = true;

	AutoFreeRedTask autoFreeRedTask = null;
	private AlertDialog alertDialog = null;
	/**
	 * Accepted clicks are at least 5 seconds apart; see ifRepeatConfirmOnLeave.
	 */
	private long lastConfirmOnLeave = 0;// 最近一次点请假的时间，防止多次点击
	private boolean inLeaveState = false;
	/**
	 * Texts waiting to be shown as toasts, added by worker threads and removed on the UI thread;
	 * every access goes through syncObj.
	 */
	private ArrayList<String> toastMsgs = new ArrayList<String>();
	private Integer syncObj = 1;

	private boolean isBusyState = false; // 是否处于忙碌状态

	/**
	 * The same id is used to post the persistent notification and to cancel it on exit.
	 */
	private int NTF_ID = 1;

	/**
	 * Last location status that was reported; setLocOK posts MSG_SET_TIP_TEXT only when this value
	 * changes.
	 */
	private boolean locState = false;

    /**
     * SendLocThread sends nothing for 10 minutes after this time, which is stamped whenever the
     * server reply carries a forbid message.
     */
    private long lastGetForbidMsg = 0; // 最近一次拿到服务器禁止司机接单的命令的时间
    private String forbidMsg = "";  // 服务器禁止司机接单的原因 
    /**
     * Static state of the connection-failure counter kept by sendLocRet: whether the previous send
     * reached the host, and how many sends in a row have failed since then.
     */
    private static boolean lastConnRight = true;
    private static int connErrorNum = 0;
    
	/**
	 * Zero until the first reply saying the driver does not exist; after that the login dialog
	 * reopens only after GlobalData.SHOW_INPUT_DRIVERID_GAP seconds.
	 */
	private long lastShowInputIdDlgTime = 0; // 最近一次弹出输入司机编号对话框的时间
    
    /**
     * New informs waiting for display; each item added by sendMsgUpdateInformInView is paired with
     * one MSG_UPDATE_INFORM, and updateInform takes one item per message.
     */
    private Queue<Inform> latestInforms = new ConcurrentLinkedQueue<Inform>();
    
	/**
	 * The tab indicators are built first so the four content containers exist before each tab's
	 * content is inflated into them; the first tab's setup creates the handler and starts the
	 * timers before the notification is posted and an interrupted order is resumed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabHost = getTabHost();
		this.buildFourTabs(); // 构造四个标签页

		// Colors the selected tab's label blue and the others gray; the loop assumes exactly four
		// tabs, so it must change if buildFourTabs adds or removes one.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				int tabIndex = tabHost.getCurrentTab();
				View view = tabHost.getTabWidget().getChildTabViewAt(tabIndex);
				TextView v = (TextView) view.findViewById(R.id.tab_widget_text);
				v.setTextColor(getResources().getColor(R.color.app_blue));

				for (int i = 0; i < 4; i++) {
					if (i != tabIndex) {
						view = tabHost.getTabWidget().getChildTabViewAt(i);
						v = (TextView) view.findViewById(R.id.tab_widget_text);
						v.setTextColor(getResources().getColor(
								R.color.font_gray));
					}
				}
			}
		});

		this.initialFirstTabAndDisplay(); // 加载第一个标签页
		this.initialSecondTab(savedInstanceState);// 加载第二个标签页
		this.initialThirdTab();// 加载第三个标签页
		this.initFourthTab();// 加载第四个标签页

		// Tab 0 is already current after the tabs are added, so the change listener does not color
		// it; its label is colored here by hand.
		tabHost.setCurrentTab(0);
		View view = tabHost.getTabWidget().getChildTabViewAt(0);
		TextView v = (TextView) view.findViewById(R.id.tab_widget_text);
		v.setTextColor(getResources().getColor(R.color.app_blue));

		this.initNotification();
		this.hasInterruptOrder();
	}

	/**
	 * The call order sets the tab indices 0 to 3 that the change listener and setCurrentTab(0)
	 * rely on.
	 */
	private void buildFourTabs() {
		this.buildATab(R.string.tab_widget1_text, R.id.first);
		this.buildATab(R.string.tab_widget2_text, R.id.second);
		this.buildATab(R.string.tab_widget3_text, R.id.third);
		this.buildATab(R.string.tab_widget4_text, R.id.fourth);
	}

	/**
	 * Each tab uses the resolved title string as its tag, a custom indicator whose label starts
	 * gray, and the given layout id as its content container.
	 */
	private void buildATab(int title, int mainView) {
		View bottomTabWidgetView = LayoutInflater.from(tabHost.getContext())
				.inflate(R.layout.bottom_tab_widget, null);
		TextView txtView = (TextView) bottomTabWidgetView
				.findViewById(R.id.tab_widget_text);
		txtView.setTextColor(getResources().getColor(R.color.font_gray));
		txtView.setText(title);

		String strTitle = getResources().getString(title);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(strTitle)
				.setIndicator(bottomTabWidgetView).setContent(mainView);
		tabHost.addTab(tabSpec);

	}

	/**
	 * The order matters: httpClient is fetched before any thread that posts with it, the driver id
	 * and login key are loaded before the location code checks them, the saved GPS flag is read
	 * before the send timer first runs, and mHandler exists before startCheckGPSTask and the other
	 * timers can post to it.
	 */
	private void initialFirstTabAndDisplay() {
		this.initFirstTabClickEvent();

		ApplicationEx app = (ApplicationEx) this.getApplication();
		httpClient = app.getHttpClient();

		this.initDriverId();
		this.initLoginKeyAndIfRemindHallMsg();

		this.checkGpsEverWorked();

		OperateRecordCenter.init(this);
		OperateRecordCenter.addRecordByThread(OperateRecord.OPEN_APP);

		// Built on the UI thread during onCreate, so it is bound to the main looper and every case
		// runs where views may be changed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_UPDATE_BUSY_STATE:
					updateBusyStateInView();
					break;
				case MSG_REMIND_GPS_CAN_WORK:
					remindGpsCanWork();
					break;
				case MSG_SET_STAT_DATA:
					setStatDataOnView();
					break;
				case MSG_STOP_PROGRESS_DLG:
					if (progressDlg != null) {
						progressDlg.dismiss();
					}
					break;
				case MSG_UPDATE_BUDIANPHONE_REMIND_TXT:
					updateBudianPhoneRemindTxt(budianPhoneStr);
					break;

				case MSG_SET_RAIN_MSG_SPINNER_BACK:
					setMsgDisSpinnerBack();
					break;
				case MSG_SET_TIP_TEXT:
					setTipText();
					break;
				case MSG_REMIND_OPEN_GPS:
					remindOpenGps();
					break;
				case MSG_SHOW_CLIENT_MSG_AND_RING:
					showClientMsgAndRing();
					break;
				case MSG_REASSIGN_HALL_RING:
					reassignHallRing();
					break;
				case MSG_UPDATE_LEAVE_STATE:
					updateLeaveStateInView();
					break;
				case MSG_SHOW_TOAST_MSG:
					showSendToastMsg();
					break;
				case MSG_UPDATE_INFORM:
					updateInform();
					break;
				case MSG_SHOW_FORBIDDEN_MSG:
					showForbbidenMsg();
					break;
				case MSG_SHOW_TEAM_INFO:
					showTeamInfo();
					break;
				case MSG_SET_WEEK_DATA:
					updateWeekData();
					break;
				case MSG_CLICKED_FREE_RED_BTN:
					clickedFreeRedBtn();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// startLocByTencent must run before initSendLocTask, because the send timer calls
		// getTcLocListener() on each tick.
		this.startCheckGPSTask();
		this.startLocByTencent();
		this.initConfirmClientMsgTask(); // 定时任务，确认收到订单信息
		app.setMainActivity(this);

		this.initSendUnuploadOrderTimer(); // 发送未提交的订单
		this.startSendLocService();
		this.initSendBroadcastToServiceTask();// 定时向服务发广播
		this.initSendLocTask(); // 用定时任务来发送位置信息
		this.initGetQuestionTask();
		this.initUploadOperateTask();

		this.initAutoFreeRedTask(); // 自动取消挂红任务
		// 播放背景音频
		MultiMedia.playBgMusic(MainActivity.this);
	}

	private void startSendLocService() {
	}

	/**
	 * Each Timer has its own background thread and is never cancelled in this class; the first
	 * retry runs after 4 seconds, then every 15 seconds.
	 */
	private void initSendUnuploadOrderTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendUnuploadOrder();
			}
		}, 1000 * 4, 1000 * 15);
	}

	/**
	 * The map view goes into the R.id.second container, and MapMng receives onCreate's
	 * savedInstanceState bundle.
	 */
	private void initialSecondTab(Bundle bundle) {
		Context c = tabHost.getContext();
		View secondTabMapView = LayoutInflater.from(c).inflate(
				R.layout.map_layout_tab, null);
		LinearLayout layout = (LinearLayout) tabHost.findViewById(R.id.second);
		layout.addView(secondTabMapView);

		mapMng = new MapMng(this, secondTabMapView, bundle);
		mapMng.init();

		LostMsgMng.init(this);
	}

	/**
	 * Forwards to mapMng, so it works only after initialSecondTab has run.
	 */
	public void updateLostMsg(ArrayList<LostMsg> lostMsgs) {
		mapMng.updateLostMsg(lostMsgs);
	}

	/**
	 * Inflates the reassign hall view into the third container; the manager is kept for
	 * getReassignClientMsgHallMng.
	 */
	private void initialThirdTab() {
		Context c = tabHost.getContext();
		View reassignMsgHallView = LayoutInflater.from(c).inflate(
				R.layout.reassign_msg_hall, null);
		LinearLayout layout = (LinearLayout) tabHost.findViewById(R.id.third);
		layout.addView(reassignMsgHallView);

		reassignClientMsgHallMng = new ReassignClientMsgHallMng(this,
				reassignMsgHallView);
		reassignClientMsgHallMng.init();
	}

	/**
	 * Builds the fourth tab: the message-distance spinner, the budian and inform texts, two entry
	 * points that need a logged-in driver, the inform center link and the static rule guide.
	 */
	private void initFourthTab() {
		Context c = tabHost.getContext();
		View fourthTabLayout = LayoutInflater.from(c).inflate(
				R.layout.fourth_tab_layout, null);

		this.msgDisSpinner = (Spinner) fourthTabLayout
				.findViewById(R.id.rainMsgMaxDis);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, this.msgDisOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.msgDisSpinner.setAdapter(adapter);

		this.msgDisSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Example: the first callback at startup finds initSpinner true and sends
					// nothing. The user picks 2km at t=20 s, which is sent and stamps
					// lastClickSpinner. Picking 1.5km at t=26 s is 6 s later, under 10 s, so a
					// toast is shown and setMsgDisSpinnerBack restores the stored GlobalData
					// value.
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int selection, long arg3) {
						long curTime = System.currentTimeMillis();

						if ((curTime - lastClickSpinner) < (10 * 1000)) {
							Toast.makeText(MainActivity.this,
									"修改失败，您的操作过于频繁", Toast.LENGTH_SHORT).show();
							setMsgDisSpinnerBack();
						} else {
							if (!initSpinner) {
								MainActivity.this
										.setRainMsgMaxDisToServer(selection);
								lastClickSpinner = curTime;
							}
							initSpinner = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		this.budianPhonesView = (TextView) fourthTabLayout
				.findViewById(R.id.budianPhones);
		this.informView = (TextView) fourthTabLayout
				.findViewById(R.id.inform_view);
		TextView userGuideView = (TextView) fourthTabLayout
				.findViewById(R.id.user_guide);

		LinearLayout layout = (LinearLayout) tabHost.findViewById(R.id.fourth);
		layout.addView(fourthTabLayout);
		// Runs after the layout is attached so the spinner selection is applied to the visible
		// view.
		this.initRainMsgMaxDis();

		// 查询出租司机缴费情况
		TextView chukouRecord = (TextView) findViewById(R.id.chuzhikoufei_record);
		// Needs a driver id (otherwise the login dialog opens) and a resolved server address;
		// SERVER_IP is filled by setServerIp only after the first valid location fix.
		chukouRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalData.DRIVER_ID <= 0) {
					showInputDriverIdDialog();
				} else { 			
    				if (GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length() < 2) {
    					Toast.makeText(MainActivity.this, "正在初始化，请稍后查询", Toast.LENGTH_SHORT).show();
    					return;
    				}
					Intent intent = new Intent(MainActivity.this,
							ChuKouRecordActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});

		// 司机所在队伍数据
		TextView driverTeamView = (TextView) findViewById(R.id.team_data);
		// Unlike the other entries, this one does nothing at all when there is no driver id or no
		// server address yet.
		driverTeamView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalData.DRIVER_ID <= 0) {
					return;
				}
				if (GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length() < 2) {
					return;
				}
				ShowTeamData.showTeamInfo(MainActivity.this);
			}
		});

		// 初始化补点中心
		BudianPhoneCenter.init(this);
		// 初始化通知中心
		Inform inform = InformCenter.getInform(this);
		// No stored inform leaves the view's layout text in place.
		if (inform != null) {
			informView.setText(inform.getShowContent());
		}

		// 添加用户引导信息
		StringBuilder userGuide = new StringBuilder();
		userGuide.append("一.均值派单规则\n");
		userGuide.append("1.在距离顾客300米内，会优先选取均值收入较低的司机\n");
		userGuide.append("2.订单金额超出50元，只会以50元来计算均值\n");
		userGuide.append("3.异常挂红，异常空闲，异常轨迹等异常情况会自动扣除双倍上线时间\n");
		userGuide.append("\n");

		userGuide.append("二.奖励规则\n");
		userGuide.append("1.点赞一个奖上线时间30分钟，差评扣上线时间2小时\n");
		userGuide.append("2.抢单并成功接单，奖1个小时\n");
		userGuide.append("3.超时派单并成功接单，奖2个小时\n");
		userGuide.append("4.雨天上线，奖励2倍上线时间\n");
		userGuide.append("5.每一天，对每个司机的每张订单的打表金额统计排名，排名前百分20，奖励1个小时 (可奖励多次)\n");
		userGuide.append("6.每一天，对每个司机的每个时段的单个小时的接单总数统计排名，前百分20，奖励1个小时(可奖励多次)\n");
		userGuide.append("7.新顾客订单成功补点，奖励1个小时\n");
		userGuide.append("\n");

		userGuide.append("三.其他\n");
		userGuide.append("1.\"更多\"下第四个格子，新增顾客和流失顾客统计的是前一天的数据，其余部分统计的都是当月的\n");

		userGuideView.setText(userGuide.toString());

		TextView informCenterView = (TextView) fourthTabLayout
				.findViewById(R.id.webViewTest);
		informCenterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通知中心
				Intent intent = new Intent(MainActivity.this,
						InformActivity.class);
				MainActivity.this.startActivity(intent);
			}

		});
	}

	/**
	 * Sets the view directly, so it must be called on the UI thread; sendMsgUpdateBudianPhones is
	 * the version for worker threads.
	 */
	public void updateBudianPhones(ArrayList<String> budianPhones,
			ArrayList<Boolean> ifBudianPhones) {
		String budianPhoneStr = buildBudianPhoneString(budianPhones,
				ifBudianPhones);
		this.updateBudianPhoneRemindTxt(budianPhoneStr);
	}

	/**
	 * Walks the lists from the last entry to the first, so the most recently appended phone
	 * appears on top, one per line. Example: phones [A, B] with flags [true, false] give B marked
	 * not done, then a new line with A marked done. Empty lists give "". ifBudianPhones must be at
	 * least as long as budianPhones.
	 */
	private String buildBudianPhoneString(ArrayList<String> budianPhones,
			ArrayList<Boolean> ifBudianPhones) {
		String results = "";
		for (int i = budianPhones.size() - 1; i >= 0; i--) {
			if (results.length() > 0) {
				results += "\n";
			}

			String aPhone = budianPhones.get(i);
			results += "顾客" + aPhone;

			boolean ifBudian = ifBudianPhones.get(i);
			if (ifBudian) {
				results += ":  已补点";
			} else {
				results += ":  未补点";
			}
		}
		return results;
	}

	private void updateBudianPhoneRemindTxt(String txt) {
		this.budianPhonesView.setText(txt);
	}

	/**
	 * The text is built on the calling thread and stored in budianPhoneStr for the handler to
	 * read; if several calls come before the handler runs, only the latest text is shown.
	 */
	public void sendMsgUpdateBudianPhones(ArrayList<String> budianPhones,
			ArrayList<Boolean> ifBudianPhones) {
		budianPhoneStr = buildBudianPhoneString(budianPhones, ifBudianPhones);

		Message msg = new Message();
		msg.what = this.MSG_UPDATE_BUDIANPHONE_REMIND_TXT;
		this.mHandler.sendMessage(msg);
	}

	/**
	 * option is the spinner position and indexes msgDises, for example 1 sends 2.0. The request
	 * runs on its own thread using the current driver id.
	 */
	private void setRainMsgMaxDisToServer(int option) {
		double setMaxDis = this.msgDises[option];
		Thread thread = new Thread(null, new SetRainMsgMaxDisThread(
				this.driverInfo.getId(), this.httpClient, setMaxDis, this),
				"SetHallMsgMaxDisThread");
		thread.start();
	}

	/**
	 * The exact double comparison works because RAIN_MSG_MAX_DIS is only set from msgDises values
	 * or from their saved String.valueOf text; if nothing matches, the spinner is left as is.
	 */
	private void setMsgDisSpinnerBack() {
		for (int i = 0; i < this.msgDises.length; i++) {
			if (GlobalData.RAIN_MSG_MAX_DIS == this.msgDises[i]) {
				this.msgDisSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Example: a saved "1.5" matches index 0 and selects it. A missing value, or a saved value
	 * that is not in msgDises, falls back to the last entry (2.0), which is also written back to
	 * settings so the next start finds a valid value.
	 */
	private void initRainMsgMaxDis() {
		boolean prefDisCorrect = false;

		String prefDisStr = SettingInfo.get(this, SettingInfo.rainMsgDisKey);
		if (prefDisStr != null && prefDisStr.length() > 0) {
			double prefDis = Double.valueOf(prefDisStr);

			for (int i = 0; i < this.msgDises.length; i++) {
				if (prefDis == this.msgDises[i]) {
					prefDisCorrect = true;
					GlobalData.RAIN_MSG_MAX_DIS = prefDis;
					this.msgDisSpinner.setSelection(i);
					break;
				}
			}
		}

		if (!prefDisCorrect) {
			int maxDisIndex = this.msgDises.length - 1;
			GlobalData.RAIN_MSG_MAX_DIS = this.msgDises[maxDisIndex];
			SettingInfo.save(this, SettingInfo.rainMsgDisKey,
					String.valueOf(GlobalData.RAIN_MSG_MAX_DIS));
			this.msgDisSpinner.setSelection(maxDisIndex);
		}
	}

	/**
	 * The device IMEI becomes the login key sent with every location post. The hall reminder
	 * setting defaults to "1" and is saved, and SendLocThread rings for hall messages only while
	 * it equals "1".
	 */
	private void initLoginKeyAndIfRemindHallMsg() {
		GlobalData.APP_SINGAL_LOGIN_KEY = Device.getIMEI(this);

		String ifRemindHallMsgValue = SettingInfo.get(this,
				SettingInfo.ifRemindHallMsg);
		if (ifRemindHallMsgValue == null || "".equals(ifRemindHallMsgValue)) {
			ifRemindHallMsgValue = "1";
			SettingInfo.save(this, SettingInfo.ifRemindHallMsg,
					ifRemindHallMsgValue);
		}
		GlobalData.IF_REMIND_HALL_MSG = ifRemindHallMsgValue;
	}

	/**
	 * 启动定时任务，检测第一次GPS可以工作时间
	 */
	private void startCheckGPSTask() {
		// 每隔5秒检测一次看GPS是否可以工作
		Timer timer = new Timer();
		// The task receives this activity; the delay and period are constants of CheckGPSOpenTask.
		TimerTask task = new CheckGPSOpenTask(this);
		timer.schedule(task, CheckGPSOpenTask.DELAY, CheckGPSOpenTask.GAP);
	}

	/**
	 * First run after 5 seconds, then every 10 minutes.
	 */
	private void initConfirmClientMsgTask() {
		// 用定时任务来确认收到的订单信息
		Timer timer = new Timer();
		TimerTask task = new ConfirmClientMsgTask(this.httpClient);
		timer.schedule(task, 5000, 1000 * 60 * 10);
	}

	// 目前不用了
	private void initClientMsgTask() {
		// 用定时任务来取客户数据
		Timer timer = new Timer();
		TimerTask task = new ClientMsgTask(this);
		timer.schedule(task, ClientMsgTask.DELAY, ClientMsgTask.GAP);
	}

	/**
	 * timer定时任务发送司机位置到服务器
	 */
	private void initSendLocTask() {
		// 用定时任务来发送位置信息
		Timer timer = new Timer();
		// Sends only once a driver id is set and GPS has worked at least once. Because && binds
		// tighter than ||, a free driver who is not in an order sends every 5 s tick, while a busy
		// or in-order driver sends only on ticks where busyStateSendLoc has flipped to true, every
		// 10 s. A valid fix older than 60 s, or none at all, is sent as 0,0; for example, a fix 30
		// s old is sent, one 90 s old is not.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (GlobalData.DRIVER_ID != GlobalData.INIT_DRIVER_ID
						&& gpsCanWork) {
					busyStateSendLoc = !busyStateSendLoc;
					if ((!isInRed()) && (!StartOrderActivity.isInOrder())
							|| (busyStateSendLoc)) {
						double lat = 0, lng = 0;

						long curT = System.currentTimeMillis();
						long lastGetValidLocTime = MainActivity.this
								.getTcLocListener().getLastValidLocTime();
						if (lastGetValidLocTime != 0
								&& (curT - lastGetValidLocTime < (60 * 1000))) {
							LatLng loc = MainActivity.this.getTcLocListener()
									.getLastValidLoc();
							lat = loc.getLatitude();
							lng = loc.getLongitude();
						}

						Thread thr = new Thread(null, new SendLocThread(lat,
								lng, "", StartOrderActivity.isInOrder()),
								"SendLocThread");
						thr.start();
					}
				}
			}
		};

		long delay = 5000, gap = 5000;

		timer.schedule(timerTask, delay, gap);
	}

	/**
	 * The task is kept in a field so getAutoFreeRedTask can hand it to other code.
	 */
	private void initAutoFreeRedTask() {
		// 定时检查自动取消挂红
		Timer timer = new Timer();
		autoFreeRedTask = new AutoFreeRedTask(this);
		timer.schedule(autoFreeRedTask, AutoFreeRedTask.DELAY,
				AutoFreeRedTask.GAP);
	}

	public AutoFreeRedTask getAutoFreeRedTask() {
		return this.autoFreeRedTask;
	}

	private void initGetQuestionTask() {
		// 用定时任务来取问题数据
		Timer timer = new Timer();
		TimerTask timerTask = new QuestionTask(this);
		timer.schedule(timerTask, QuestionTask.DELAY, QuestionTask.GAP);
	}

	private void initUploadOperateTask() {
		Timer timer = new Timer();
		TimerTask timerTask = new UploadOperateRecordTask(this);
		timer.schedule(timerTask, UploadOperateRecordTask.DELAY, UploadOperateRecordTask.GAP);
	}

	/**
	 * Requests a fix every LISTENER_INTERVAL (1000 ms) at request level 1. tcLocListener is
	 * assigned before registration, so getTcLocListener is non-null once this returns; the
	 * registration result code is only logged.
	 */
	private void startLocByTencent() {
		TencentLocationRequest request = TencentLocationRequest.create();        	
		request.setInterval(TcLocationListener.LISTENER_INTERVAL);
		request.setRequestLevel(1);
		
		this.tcLocListener = new TcLocationListener();
	    TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
	    int result = locationManager.requestLocationUpdates(request, this.tcLocListener);
	    Log.i("QQ", String.valueOf(result));
	}

	/**
	 * 初始化时，获取司机编号信息
	 */
	private void initDriverId() {
		this.appTitleTextView = (TextView) this.findViewById(R.id.app_title);

		this.driverInfo = new DriverInfo();
		String strDriverId = SettingInfo.get(this, SettingInfo.driverIdKey);

		if (strDriverId == null || "".equals(strDriverId)) {
			this.showInputDriverIdDialog();
		} else {
			GlobalData.DRIVER_ID = Integer.valueOf(strDriverId);
			this.driverInfo.setId(GlobalData.DRIVER_ID);
			this.appTitleTextView.setText(GlobalData.APP_TITLE_PREFIX + " "
					+ strDriverId);
		}
	}

	/**
	 * The task receives this activity and is scheduled with its own DELAY and GAP constants.
	 */
	private void initSendBroadcastToServiceTask() {
		Timer timer = new Timer();
		TimerTask task = new BroadcastToServiceTask(this);
		timer.schedule(task, BroadcastToServiceTask.DELAY, BroadcastToServiceTask.GAP);
	}

	/**
	 * Any non-empty saved value counts as GPS having worked before, so a later start does not wait
	 * for a new gps fix before sending locations.
	 */
	private void checkGpsEverWorked() {
		String strGpsCanWork = SettingInfo.get(this, SettingInfo.GPS_CAN_WORK);
		if (!(strGpsCanWork == null || "".equals(strGpsCanWork))) {
			this.gpsCanWork = true;
		}
	}

	public TextView getAppTitleTextview() {
		return this.appTitleTextView;
	}

	/**
	 * Called from a worker thread: it marks the fetch as received, stores every value, then posts
	 * MSG_SET_STAT_DATA so setStatDataOnView reads them on the UI thread.
	 */
	public void setStatData(int curMonthOnlineMin, int lastMonthOnlineMin,
			int goodCommentNum, int badCommentNum, String shareStat,
			String budianStat, int monthIncome, int effcAvgIncome,
			int subtractOnline, int addOnline, int lostClient, int newClient,
			String avgIncomeRankInfo) {
		GetStatData.getInstance(this).setDataReceived();
		this.curMonthOnlineMin = curMonthOnlineMin;
		this.lastMonthOnlineMin = lastMonthOnlineMin;

		this.goodCommentNum = goodCommentNum;
		this.badCommentNum = badCommentNum;

		this.budianStat = budianStat;
		this.shareStat = shareStat;

		this.monthIncome = monthIncome;

		this.effcAvgIncome = effcAvgIncome;
		this.subtractOnline = subtractOnline;
		this.addOnline = addOnline;

		this.lostClient = lostClient;
		this.newClient = newClient;
		this.avgIncomeRankInfo = avgIncomeRankInfo;

		Message m = new Message();
		m.what = MSG_SET_STAT_DATA;
		this.mHandler.sendMessage(m);
	}

	/**
	 * Marks the weekly fetch as done and stores the data before posting, so updateWeekData never
	 * sees a null weekData through this path.
	 */
	public void setWeekData(WeekData weekData) {
		GetWeekData.getInstance(this).setDataObtained();
		this.weekData = weekData;

		Message m = new Message();
		m.what = MSG_SET_WEEK_DATA;
		this.mHandler.sendMessage(m);
	}

	private void updateWeekData() {
		((TextView) findViewById(R.id.week_order_rate)).setText("周接单率: "
				+ this.weekData.getOrderRate());
		((TextView) findViewById(R.id.week_good_cmt_rate)).setText("周好评率: "
				+ this.weekData.getGoodCmtRate());
		((TextView) findViewById(R.id.week_budian_rate)).setText("周补点率: "
				+ this.weekData.getBudianRate());
	}

	/**
	 * Minutes are converted to hours with one decimal, for example 125 minutes gives 2.1 hours.
	 * The rank view becomes visible only once statistics have arrived.
	 */
	public void setStatDataOnView() {
		double curMonthOnline = (curMonthOnlineMin + 0.0) / 60.0;
		double subtractHour = (subtractOnline + 0.0) / 60.0;
		double addHour = (addOnline + 0.0) / 60.0;

		((TextView) findViewById(R.id.month_income)).setText("本月收入: "
				+ this.monthIncome + "元");
		((TextView) findViewById(R.id.month_online)).setText("上线: "
				+ String.format("%.1f", curMonthOnline) + "小时");
		((TextView) findViewById(R.id.month_online_add)).setText("奖励: "
				+ String.format("%.1f", addHour) + "小时");
		((TextView) findViewById(R.id.month_online_subtract)).setText("扣除: "
				+ String.format("%.1f", subtractHour) + "小时");
		((TextView) findViewById(R.id.good_comment))
				.setText("好评: " + goodCommentNum);
		((TextView) findViewById(R.id.bad_comment))
				.setText("差评: " + badCommentNum);
		((TextView) findViewById(R.id.new_client)).setText("新增客户: "
				+ newClient);
		((TextView) findViewById(R.id.lost_client)).setText("流失客户: "
				+ lostClient);

		((TextView) findViewById(R.id.budian_rate)).setText("补点率: "
				+ this.budianStat);
		((TextView) findViewById(R.id.share_rate)).setText("分享率: "
				+ this.shareStat);

		TextView avgIncomeRankView = (TextView) findViewById(R.id.avg_income_rank);
		avgIncomeRankView.setText(this.avgIncomeRankInfo);
		avgIncomeRankView.setVisibility(View.VISIBLE);
	}

	// 以下为输入司机id的界面处理
	// 子线程中用它在UI线程显示登录框
	private final Runnable showInputDriverIdDlg = new Runnable() {
		@Override
		public void run() {
			showInputDriverIdDialog();
		}
	};

	/**
	 * Each call builds a new dialog and points driverIdText and verifyCodeEdit at its fields, so
	 * getDriverIdInDlg always reads the latest dialog. The code button asks for a verification
	 * code; OK needs both an id and a code and hands the dialog to VerifyIdAndCodeThread instead
	 * of closing it here.
	 */
	public void showInputDriverIdDialog() {
		MyAlertDlg dlg = new MyAlertDlg(this);

		LayoutInflater factory = this.getLayoutInflater();
		View layout = factory.inflate(R.layout.input_driver_id_dialog, null);

		this.driverIdText = (EditText) layout.findViewById(R.id.driver_id_input);
		this.verifyCodeEdit = (EditText) layout
				.findViewById(R.id.verify_code_edit);
		Button verifyBtn = (Button) layout.findViewById(R.id.verify_code_btn);
		verifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int driverId = MainActivity.this.getDriverIdInDlg();
				if (driverId >= 0) {
					Thread thr = new Thread(null, new RequestVerifyCodeThread(
							driverId, httpClient, MainActivity.this),
							"RequestVerifyCodeThread");
					thr.start();
				}
			}
		});

		dlg.setTitle("登录");
		dlg.setContentView(layout);

		dlg.setOkBtnListener(new MyAlertDlgListener(dlg) {
			@Override
			public void onClick(View v) {
				int driverId = MainActivity.this.getDriverIdInDlg();
				if (driverId >= 0) {
					String verifyCode = verifyCodeEdit.getText().toString();
					if (verifyCode == null || "".equals(verifyCode)) {
						Toast.makeText(MainActivity.this, "请您输入验证码",
								Toast.LENGTH_SHORT).show();
						verifyCodeEdit.requestFocus();
					} else {
						Thread thr = new Thread(null, new VerifyIdAndCodeThread(
								driverId, verifyCode, this.getMyAlertDlg(), MainActivity.this),
								"VerifyIdAndCodeThread");
						thr.start();
					}
				}
			}
		});

		dlg.showCancleBtn();
		dlg.show();

		// Clearing these flags lets the dialog's EditTexts take focus and open the soft keyboard;
		// the input mode keeps the keyboard hidden at first and resizes the dialog when it
		// appears.
		dlg.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Returns -1 and shows a toast for empty or non-numeric input. Otherwise it returns the parsed
	 * value, which can be negative: "-5" returns -5, and callers drop it because they require
	 * driverId >= 0, while "0" is accepted.
	 */
	private int getDriverIdInDlg() {
		int driverId = -1;
		String strDriverId = driverIdText.getText().toString();
		if (strDriverId != null && (!strDriverId.equals(""))) {
			try {
				driverId = Integer.parseInt(strDriverId);
			} catch (Exception e) {
				Toast.makeText(this, "司机编号格式不正确，请重新输入",
						Toast.LENGTH_SHORT).show();
				driverIdText.requestFocus();
			}
		} else {
			Toast.makeText(this, "请输入司机编号",
					Toast.LENGTH_SHORT).show();
			driverIdText.requestFocus();
		}
		return driverId;
	}

	// 以下为第一个标签页按钮的点击响应
	private void initFirstTabClickEvent() {
		this.daijiaRecordBtn = (Button) this.findViewById(R.id.daijia_record_btn);
		this.daijiaRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalData.DRIVER_ID <= 0) {
					showInputDriverIdDialog();
				} else {
				    if (GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length() < 2) {
				    	Toast.makeText(MainActivity.this, "正在初始化，请稍后查询", Toast.LENGTH_SHORT).show();
				    	return;
				    }
					Intent intent = new Intent(MainActivity.this,
							LatestOrderActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		});

		this.setBusyBtn = (Button) this.findViewById(R.id.set_busy_btn);
		this.setBusyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				clickedFreeRedBtn();
			}
		});

		this.latestClientMsgsBtn = (Button) this
				.findViewById(R.id.lastest_client_msgs_btn);
		this.latestClientMsgsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						LatestClientMsgsActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		this.leaveBtn = (Button) this.findViewById(R.id.leave_btn);
		this.leaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalData.DRIVER_ID > 0 && dataInited) {
					confirmLeaveBtnClick();
				}
			}
		});
	}
	
	/**
	 * Reached from the button and from MSG_CLICKED_FREE_RED_BTN. It acts only for a logged-in
	 * driver after data init while the state is busy, logs the operation, shows the progress
	 * dialog (closed only through MSG_STOP_PROGRESS_DLG), and starts FreeRedThread.
	 */
	private void clickedFreeRedBtn() {
		if (GlobalData.DRIVER_ID <= 0) {
			showInputDriverIdDialog();
		} else {
			if (!dataInited) {
				return;
			}

			if (!isBusyState) {
				return;
			}

			OperateRecordCenter.addRecordByThread(OperateRecord.FREE_FROM_RED);
			showProgressDlg("取消挂红...");
			Thread freeRedThread = new Thread(null, new FreeRedThread(
					driverInfo.getId(), httpClient, MainActivity.this),
					"FreeRedThread");
			freeRedThread.start();
		}		
	}

	/**
	 * Synchronized so the check and the stamp happen together. Example: a click at t=0 is
	 * accepted, one at t=3 s is rejected without moving the stamp, and one at t=6 s is accepted.
	 */
	private synchronized boolean ifRepeatConfirmOnLeave() {
		long curT = System.currentTimeMillis();

		if ((curT - this.lastConfirmOnLeave) < (1000 * 5)) {
			return true;
		} else {
			this.lastConfirmOnLeave = curT;
			return false;
		}
	}

	/**
	 * The dialog text depends on inLeaveState; only the positive button starts the server
	 * operation.
	 */
	private void confirmLeaveBtnClick() {

		if (!ifRepeatConfirmOnLeave()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.inLeaveState ? "确定结束休假?" : "确定请假?");
			builder.setTitle("消息");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int arg1) {
							onLeaveBtnClick();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	public void setDataInited() {
		this.dataInited = true;
	}

	public boolean isDataInited() {
		return this.dataInited;
	}

	// 司机休假事件处理

	public void setLeaveState(int inLeaveState) {
		this.inLeaveState = (inLeaveState == 1) ? true : false;

		Message m = new Message();
		m.what = this.MSG_UPDATE_LEAVE_STATE;
		this.mHandler.sendMessage(m);
	}

	private void onLeaveBtnClick() {
		// Requests the opposite of the current state: 1 starts leave, 0 ends it.
		int operate = this.inLeaveState ? 0 : 1;
		this.showProgressDlg((operate == 1) ? "正在为您请假.." : "正在结束休假..");

		Thread thread = new Thread(null, new LeaveOperateThread(
				GlobalData.DRIVER_ID, this.httpClient, operate, this),
				"LeaveOperateThread");
		thread.start();
	}

	/**
	 * Called from the leave worker thread. On success it flips inLeaveState through setLeaveState,
	 * so the button label changes only after the server accepts.
	 */
	public void leaveOperateResult(int success, String msg) {
		this.sendMsgStopProgressDlg();

		this.sendMsgShowByToast(msg);
		if (success == 1) {
			// 更新创建界面上的休假状态。在子线程中不能更新，所以需要在handle中进行
			this.setLeaveState(this.inLeaveState ? 0 : 1);
		}
	}

	/**
	 * 子线程中调用，不能直接显示。需在handle中显示Toast
	 */
	public void sendMsgShowByToast(String msg) {
		// Adding under syncObj before posting makes sure the handler finds the text when its
		// message arrives.
		synchronized (this.syncObj) {
			this.toastMsgs.add(msg);
		}
		Message m = new Message();
		m.what = this.MSG_SHOW_TOAST_MSG;
		this.mHandler.sendMessage(m);
	}

	/**
	 * Removes the last entry, so each message shows one text; when two texts queue before the
	 * handler runs, the newer one shows first and the other on the next message.
	 */
	private void showSendToastMsg() {
		synchronized (this.syncObj) {
			int size = this.toastMsgs.size();
			if (size > 0) {
				String msg = this.toastMsgs.remove(size - 1);
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private void updateLeaveStateInView() {
		String txt = "";
		if (this.inLeaveState) {
			txt = "休 假 中";
		} else {
			txt = "请 假";
		}
		this.leaveBtn.setText(txt);
	}

	/**
	 * 此方法在子线程中调用，并不显示提示窗口，只是发送一条消息，让handler处理中隐藏提示框
	 */
	public void sendMsgStopProgressDlg() {
		Message m = new Message();
		m.what = MSG_STOP_PROGRESS_DLG;
		this.mHandler.sendMessage(m);
	}
	
	// 参数未使用，总是发送点击取消挂红按钮的消息
	public void sendMsgToHanlder(int msg) {
		Message m = new Message();
		m.what = MSG_CLICKED_FREE_RED_BTN;
		this.mHandler.sendMessage(m);
	}

	public void sendMsgOpenGps() {
		Message m = new Message();
		m.what = MSG_REMIND_OPEN_GPS;
		this.mHandler.sendMessage(m);
	}

	/**
	 * 显示进度提示框
	 */
	public void showProgressDlg(String msg) {
		// Replaces the stored reference, so MSG_STOP_PROGRESS_DLG closes only the most recent
		// dialog; ProgressDialog.show needs the UI thread.
		progressDlg = ProgressDialog.show(MainActivity.this, "提示", msg);
	}

	/**
	 * Busy shows a red button; free shows the 0x0090bb color.
	 */
	private void updateBusyStateInView() {
		if (this.isBusyState) {
			this.setBusyBtn.setText("忙 碌");
			this.setBusyBtn.setBackgroundColor(Color.RED);
		} else {
			this.setBusyBtn.setText("空 闲");
			this.setBusyBtn
					.setBackgroundColor(Color.rgb(0x00, 0x90, 0xbb));
		}
	}

	/**
	 * 此方法在子线程中被调用
	 */
	public void setBusyState(int state) {
		// 1 means busy; isInRed returns this same flag, which the location timer and
		// clickedFreeRedBtn read.
		this.isBusyState = (state == 1) ? true : false;

		Message msg = new Message();
		msg.what = MSG_UPDATE_BUSY_STATE;
		this.mHandler.sendMessage(msg);
	}

	public boolean isInRed() {
		return this.isBusyState;
	}

	/**
	 * 设置任务大厅最大距离并保存
	 */
	public void setHallMsgMaxDis(double maxDis) {
		// Keeps the global value and the saved setting the same, so initRainMsgMaxDis restores
		// this choice on the next start.
		GlobalData.RAIN_MSG_MAX_DIS = maxDis;
		SettingInfo.save(this, SettingInfo.rainMsgDisKey, String.valueOf(maxDis));
	}

	/**
	 * For worker threads that need the spinner set back to the stored distance.
	 */
	public void sendMsgSetRainMsgSpinnerBack() {
		Message msg = new Message();
		msg.what = MSG_SET_RAIN_MSG_SPINNER_BACK;
		this.mHandler.sendMessage(msg);
	}

	/**
	 * 通知管理器，代驾，退出时要销毁
	 */
	private void initNotification() {
		// FLAG_NO_CLEAR keeps the notification in place until onKeyDown cancels NTF_ID on exit.
		this.ntfMng = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification appNtf = new Notification();
		appNtf.icon = R.drawable.app_icon;
		appNtf.tickerText = "姚司机正在运行";
		appNtf.flags |= Notification.FLAG_NO_CLEAR;

		CharSequence contentTitle = "姚司机代驾";
		CharSequence contentTxt = "最放心的酒后代驾服务";
		appNtf.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		appNtf.extras.putCharSequence(Notification.EXTRA_TEXT, contentTxt);
		this.ntfMng.notify(NTF_ID, appNtf);
	}

	/**
	 * 判断有没有未完成的订单
	 */
	private void hasInterruptOrder() {
		// A saved working order means the previous session ended during an order, so the order
		// screen reopens right away.
		if (WorkingOrderSerialize.hasInterruptOrder(this)) {
			Intent intent = new Intent(this, StartOrderActivity.class);
			this.startActivity(intent);
		}
	}

	// 以下方法用于在主程序界面上显示消息
	public void showTeamInfo() {
		ArrayList<TeamMember> teamMembers = TeamPref.getTeamMembers();
		if (teamMembers == null) { // 未初始化
			return;
		}
		if (teamMembers.size() == 0) {
			this.sendMsgShowByToast("您所在的队伍没有司机数据");
			return;
		}

		for (TeamMember member : teamMembers) {
			if (member.isCaptain()) {
				this.showCaptainInfo(member);
				return;
			}
		}

		Intent intent = new Intent(this, TeamMemberActivity.class);
		this.startActivity(intent);
	}

	public void sendMsgShowTeamInfo(ArrayList<TeamMember> teamMembers) {
		// The list is stored in TeamPref before posting, because showTeamInfo reads from there.
		TeamPref.update(teamMembers);

		Message m = new Message();
		m.what = this.MSG_SHOW_TEAM_INFO;
		this.mHandler.sendMessage(m);
	}

	public void sendMsgShowDlgAndRing(ClientMsg clientMsg) {
		// Only one pending order is kept; if two arrive before the handler runs, both messages
		// show the later one.
		this.curClientMsg = clientMsg;

		Message m = new Message();
		m.what = this.MSG_SHOW_CLIENT_MSG_AND_RING;
		this.mHandler.sendMessage(m);
	}

	public void sendMsgReassignHallRing() {
		Message m = new Message();
		m.what = this.MSG_REASSIGN_HALL_RING;
		this.mHandler.sendMessage(m);
	}

	private void reassignHallRing() {
		MultiMedia.playMusic(this, MultiMedia.MusicType.HallMsgReminder);
	}

	private void showClientMsgAndRing() {
		this.showMsgDialog(this.curClientMsg);
		MultiMedia.playMusic(this, MultiMedia.MusicType.ClientMsg);
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator pattern alternates off and on times in milliseconds, starting with an off
		// time of 0; -1 means play it once without repeating.
		long[] stillAndShakeTime = new long[4];
		stillAndShakeTime[0] = 0;
		stillAndShakeTime[1] = 1500;
		stillAndShakeTime[2] = 2000; // Vibrate twice
		stillAndShakeTime[3] = 1500;
		vib.vibrate(stillAndShakeTime, -1);
	}

	public void remindGpsCanWork() {
		this.showTipMsg("提示", "Gps可以工作");
	}

	public boolean isGpsOpen() {
		// Returns false when the location service is missing, otherwise whether the GPS provider
		// is enabled.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	// GPS和网络定位都未开启时无法定位
	private boolean isLocServiceOpen() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void remindOpenGps() {
		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle("提示");
		dlg.setMessage("请先打开GPS!");
		// OK closes the dialog and opens the system location settings screen.
		dlg.setOkBtnListener(new MyAlertDlgListener(dlg) {
			@Override
			public void onClick(View v) {
				this.dismissDlg();

				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		dlg.show();
	}

	/**
	 * Acknowledging the message opens the login dialog again so a new id can be entered.
	 */
	public void remindDriverIdError(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showInputDriverIdDialog();
					}
				});
		builder.create().show();
	}

	private void showCaptainInfo(TeamMember teamMember) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = this.getLayoutInflater().inflate(
				R.layout.team_captain_layout, null);
		((TextView) layout.findViewById(R.id.captain_name)).setText("姓名: "
				+ teamMember.getDriverName());
		((EditText) layout.findViewById(R.id.captain_phone)).setText("电话: "
				+ teamMember.getDriverPhone());

		builder.setTitle("队长信息");
		builder.setView(layout);
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Like showTipMsg but with a platform AlertDialog that cannot be dismissed by back or outside
	 * touch.
	 */
	public void showTipMsg_src(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	public void showTipMsg(String title, String msg) {
		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.show();
	}

	public void showForbbidenMsg() {
		// forbidMsg is written by SendLocThread before it posts MSG_SHOW_FORBIDDEN_MSG.
		String msg = "您已被屏蔽，解除屏蔽之前，将不能接单。原因：" + this.forbidMsg;
		this.showTipMsg("提示", msg);
	}

	public TcLocationListener getTcLocListener() {
		return tcLocListener;
	}

	public ReassignClientMsgHallMng getReassignClientMsgHallMng() {
		return this.reassignClientMsgHallMng;
	}

	public MapMng getMapMng() {
		return this.mapMng;
	}

	/**
	 * Runs on the 15 s timer thread and starts one SendUnuploadOrderThread for each non-null saved
	 * order; a null or empty list does nothing.
	 */
	private void sendUnuploadOrder() {
		ArrayList<UnuploadOrder> unuploadOrders = UnuploadSerialize
				.getUnuploadOrders(this);
		if (unuploadOrders == null || unuploadOrders.size() == 0) {
			return;
		}

		for (UnuploadOrder unupload : unuploadOrders) {
			if (unupload != null) {
				Thread sendUnuploadOrderThread = new Thread(null,
						new SendUnuploadOrderThread(this, unupload),
						"SendUnuploadOrder");
				sendUnuploadOrderThread.start();
			}
		}
	}

	// 用定时任务来发送位置信息
	// 发送司机定位信息到服务器。此方法在定时器的子线程中调用
	class SendLocThread implements Runnable {
		private double latitude;
		private double longtitude;
		private String address;
		private boolean isInOrder;
		private String newVersionAppAddr;

		public SendLocThread(double latitude, double longtitude, String address,
				boolean isInOrder) {
			this.latitude = latitude;
			this.longtitude = longtitude;
			this.address = address;
			this.isInOrder = isInOrder;
		}

		/**
		 * Two gates come before any network use. LastStopSendLoc below zero means it has not been
		 * loaded, so it is read once from settings, with "0" if absent. Sending is skipped within
		 * 60 s of a stop stamped by sendLocRet and within 10 minutes of the last forbid message;
		 * for example, a forbid at 12:00:00 means nothing is sent before 12:10:00.
		 */
		public void run() {
			try {
			    long curT = System.currentTimeMillis();
				if (GlobalData.LastStopSendLoc < 0) {
					String v = SettingInfo.get(MainActivity.this, SettingInfo.LAST_STOP_SEND_LOC);
					if (v == null || v.length() == 0) {
						v = "0";
					} 
					GlobalData.LastStopSendLoc = Long.valueOf(v);
				}
				
				if ((curT - GlobalData.LastStopSendLoc < (1000 * 60))
						|| (curT - lastGetForbidMsg) < (60 * 10 * 1000)) {
				    return;    
				}
				
				String servletAddress = GlobalData.SERVLET_ADDR_PREFIX
						+ "/DriverApp";
				HttpPost request = new HttpPost(servletAddress);
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");

				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				String strId = (new Integer(driverInfo.getId())).toString();
				String strLatitude = (new Double(this.latitude)).toString();
				String strLongtitude = (new Double(this.longtitude)).toString();
				postParameters.add(new BasicNameValuePair("id", strId));
				postParameters.add(new BasicNameValuePair("singal_login_key",
						GlobalData.APP_SINGAL_LOGIN_KEY));
				postParameters.add(new BasicNameValuePair("app_version",
						GlobalData.APP_VERSION));
				postParameters.add(new BasicNameValuePair("latitude",
						strLatitude));
				postParameters.add(new BasicNameValuePair("longtitude",
						strLongtitude));
				postParameters.add(new BasicNameValuePair("address",
						this.address));
				String isInOrderValue = this.isInOrder ? "1" : "0";
				postParameters.add(new BasicNameValuePair("isInOrder",
						isInOrderValue));

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						postParameters, HTTP.UTF_8);
				request.setEntity(formEntity);

				// Reaching the next line means the host answered, so the failure counter in
				// sendLocRet is reset even when the reply later fails to parse.
				HttpResponse res = httpClient.execute(request);
				
				sendLocRet(true); //connected
				
				byte[] data = StreamTool
						.read(res.getEntity().getContent());
				String json = new String(data);
				// Replies of five characters or fewer are treated as carrying no messages; longer
				// ones must be a JSON array of objects, each with an int msgType.
				if (json.length() > 5) {
					JSONArray jsonArray = new JSONArray(json);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int msgType = jsonObject.getInt("msgType");
						// The id is reset, which also stops the location timer from sending. The
						// login dialog opens on the first such reply and then only once elapsed
						// seconds exceed SHOW_INPUT_DRIVERID_GAP: 90,000 ms since the last dialog
						// counts as 90.
						if (msgType == GlobalData.DRIVER_MSG_DRIVER_NOT_EXIST) {
                            //司机ID错误
                            GlobalData.DRIVER_ID = GlobalData.INIT_DRIVER_ID;
                            if (lastShowInputIdDlgTime == 0) {
                                lastShowInputIdDlgTime = System.currentTimeMillis();
                                runOnUiThread(showInputDriverIdDlg);
                            } else {
                                long now = System.currentTimeMillis();
                                long passed = (now - lastShowInputIdDlgTime) / 1000;
                                if (passed > GlobalData.SHOW_INPUT_DRIVERID_GAP) {
                                    lastShowInputIdDlgTime = now;
                                    runOnUiThread(showInputDriverIdDlg);
                                }
                            }
						} else if (msgType == GlobalData.DRIVER_MSG_FORBIDDEN) {
							// 司机被禁止接单
							GlobalData.FORBIDDEN = true;
							long curTime = System.currentTimeMillis();
							forbidMsg = jsonObject.getString("forbidMsg");
							lastGetForbidMsg = curTime;

							Message m = new Message();
							m.what = MSG_SHOW_FORBIDDEN_MSG;
							MainActivity.this.mHandler.sendMessage(m);
						} else if (msgType == GlobalData.DRIVER_MSG_CLIENT_REQUIRE) {
							OperateRecordCenter.addRecordByThread(OperateRecord.RECEIVE_MSG);
							GlobalData.FORBIDDEN = false;
							JSONArray msgArray = jsonObject
									.getJSONArray("msgContent");

							for (int j = msgArray.length() - 1; j >= 0; j--) {
								JSONObject msgObject = msgArray
										.getJSONObject(j);
								String clientPhone = msgObject.getString("clientPhone");
								String clientWeixinId = msgObject.getString("clientWeixinId");
								int clientFromArea = msgObject.getInt("clientFromArea");
								int clientMsgType = msgObject.getInt("msgType");
								String senderType = msgObject.getString("senderType");
								String clientAddress = msgObject.getString("clientAddress");
								String postwords = msgObject.getString("postwords");
								String time = msgObject.getString("time");
								String clientLatitude = msgObject.getString("clientLatitude");
								String clientLongtitude = msgObject.getString("clientLongtitude");

								ClientMsg clientMsg = new ClientMsg(clientPhone,
										clientWeixinId, clientFromArea,
										time, senderType, clientAddress,
										postwords, clientLatitude,
										clientLongtitude);
								clientMsg.setMsgType(clientMsgType);

								int status = ClientMsgSerialize.saveClientMsg(
										clientMsg, MainActivity.this);

								if (status == ClientMsgSerialize.CLIENT_MSG_SERIAL_SAVED_BEFORE) { 
									confirmReceivedMsg(clientPhone, time);
								} else if (status != ClientMsgSerialize.CLIENT_MSG_SERIAL_FAILED) {
									confirmReceivedMsg(clientPhone, time);
									if (j == msgArray.length() - 1) {
										setBusyState(1);
										getMapMng().sendMsgUpdateClientLoc();
									}

									if (j == 0) {// 最新的放在最前面
										sendMsgShowDlgAndRing(clientMsg);
									}
								}
							}
						} else if (msgType == GlobalData.DRIVER_MSG_DRIVER_APP_VERSION) {
							// A different version string prompts at most once every
							// SHOW_VERSION_UPDATE_GAP; the timestamp is stored in GlobalData, so
							// the limit holds across SendLocThread instances.
							String version = jsonObject.getString("version");
							if (!GlobalData.APP_VERSION.equals(version)) {
								long now = System.currentTimeMillis();
								if (GlobalData.LAST_REMIND_UPDATE_VERSION_TIME == 0
										|| (now - GlobalData.LAST_REMIND_UPDATE_VERSION_TIME) >= GlobalData.SHOW_VERSION_UPDATE_GAP) {
									GlobalData.LAST_REMIND_UPDATE_VERSION_TIME = now;

									final String newVersionAddr = jsonObject
											.getString("downloadAddr");
									final String newVersionFunction = jsonObject
											.getString("newVersionFunction");

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showUpdateAppDialog(newVersionAddr,
													newVersionFunction);
										}
									});
								}
							}
						} else if (msgType == GlobalData.DRIVER_MSG_REASSIGN_HALL_MSG) {
							// Rings only when result is 1, the driver is not in an order, and hall
							// reminders are set to "1".
							int result = jsonObject.getInt("result");

							if (!StartOrderActivity.isInOrder()
									&& GlobalData.IF_REMIND_HALL_MSG.equals("1")
									&& result == 1) {
								MainActivity.this.sendMsgReassignHallRing();
							}
						} else if (msgType == GlobalData.DRIVER_MSG_BUDIAN_REMIND) {
							// The receipt is always confirmed and saved in the latest orders; the
							// dialog and sound follow only when BudianPhoneCenter reports a state
							// change, so a repeated notice for the same phone stays silent.
							JSONObject budianJsonObj = jsonObject
									.getJSONObject("msgContent");
							final String budianClientPhone = budianJsonObj
									.getString("clientPhone");

							confirmReceivedBudian(budianClientPhone);
							LatestOrdersSerialize.setBudianSuccess(
									budianClientPhone, MainActivity.this);

							boolean ifSettedTrue = BudianPhoneCenter
									.setBudianSucceed(budianClientPhone);
							if (ifSettedTrue) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showBudianRemindDlg(budianClientPhone);
									}
								});
								MultiMedia.playMusic(MainActivity.this,
										MultiMedia.MusicType.HallMsgReminder);
							}
						} else if (msgType == GlobalData.DRIVER_MSG_OTHER_MSG) {
							final String msg = jsonObject.getString("msg");
							if (msg != null && msg.length() > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showTipMsg("消息", msg);
									}
								});
								MultiMedia.playMusic(MainActivity.this,
										MultiMedia.MusicType.HallMsgReminder);
							}
						} else if (msgType == GlobalData.DRIVER_MSG_INFORM) {
							// addTime arrives as a string holding a long millisecond value; order
							// does not matter here because dealWithInforms sorts the list.
							JSONArray msgArray = jsonObject
									.getJSONArray("msgContent");
							ArrayList<Inform> informs = new ArrayList<Inform>();

							for (int j = msgArray.length() - 1; j >= 0; j--) {
								JSONObject msgObject = msgArray
										.getJSONObject(j);
								String content = msgObject.getString("content");
								String addTime = msgObject.getString("addTime");
								int type = msgObject.getInt("type");

								Inform inform = new Inform();
								inform.setType(type);
								inform.setContent(content);
								inform.setAddTimeLong(Long.valueOf(addTime));

								informs.add(inform);
							}

							MainActivity.this.dealWithInforms(informs);
						}
					}
					request.abort();
				}
			} catch (HttpHostConnectException e) {
				sendLocRet(false); //not connected
				e.printStackTrace();

			} catch (Exception e) {
			    e.printStackTrace();	
			}
		}

		// 提示是否要更新。此方法在定时任务子线程中调用
		private void showUpdateAppDialog(String newVersionAddr,
				String newVersionFunction) {
			this.newVersionAppAddr = newVersionAddr;

			MyAlertDlg dlg = new MyAlertDlg(MainActivity.this);
			dlg.setMessage("有新版本啦，现在更新?" + newVersionFunction);
			dlg.setTitle("消息");
			dlg.setOkBtnListener(new MyAlertDlgListener(dlg) {
				@Override
				public void onClick(View v) {
					dismissDlg();
					new YaosijiDownLoadAsyncTask(MainActivity.this)
							.execute(new String[] { newVersionAppAddr });
				}
			});

			dlg.showCancleBtn();
			dlg.show();
		}
	}

	/**
	 * Keeps two positions: the latest raw fix, used as the reference for the next distance check,
	 * and the latest fix that passed that check, which is what gets sent. Its callback also
	 * triggers server resolution, data fetches, distance and speed tracking, and the status tip.
	 */
	public class TcLocationListener implements TencentLocationListener {
		final int INTERVAL = 5; // curNum的计数周期
		int curNum = 0;

		public static final int LISTENER_INTERVAL = 1000;
		/**
		 * A latitude of exactly 0.0 is the marker for "no fix yet" in both the raw and the valid
		 * position.
		 */
		public static final double DEFAULT_LAT = 0.0;
        public static final double DEFAULT_LNG = 0.0;

		/**
		 * gpsLocFailedNum counts callbacks since the last gps-provider fix, including network
		 * fixes; locFailedNum counts failed callbacks and resets on any successful fix.
		 */
		int gpsLocFailedNum = 0;
		int locFailedNum = 0;
		private long orderActivityStartTime = 0;
		private long orderActivityFirstLocTime = 0;
		private LatLng orderActivityStartPoint = new LatLng(0, 0);
		private long lastInLocationChanged = 0;

		//最新位置信息，包括没有通过校验的位置信息，用于计算到下一个点的距离
		private double lastLat = DEFAULT_LAT, lastLng = DEFAULT_LNG;
		private long lastLocTime = 0;
		
		//最新通过校验的有效位置信息
		private double lastValidLat = DEFAULT_LAT, lastValidLng = DEFAULT_LNG;
		private long lastValidLocTime = 0;

		/**
		 * Sets the start time and clears the start point; the first valid fix after this time then
		 * becomes the order's start point and first fix time.
		 */
		public void setOrderActivityStartTime(long timeInMills) {
			this.orderActivityStartTime = timeInMills;
			this.orderActivityStartPoint = new LatLng(0, 0);
		}

		public LatLng getStartPoint() {
			return this.orderActivityStartPoint;
		}

		public long getOrderActivityFirstLocTime() {
			return this.orderActivityFirstLocTime;
		}
		
		public synchronized long getLastInLocationChanged() {
			return this.lastInLocationChanged;
		}

		private synchronized void setLastInLocationChanged(long time) {
			this.lastInLocationChanged = time;
		}
		
		/**
		 * The first fix only seeds the reference and is never valid. After that the allowed
		 * distance is (whole seconds + 1) × 38.8 m + 100 m. Example: fixes 4.5 s apart give 4 + 1
		 * = 5 s and 294 m, so a 500 m jump is rejected. The raw reference moves either way, so the
		 * next fix is checked against the rejected one.
		 */
		private synchronized boolean calculateValidLoc(double lat, double lng, int locFailedNum, long curTime) {
			boolean valid = false;
			if (this.lastLat == DEFAULT_LAT) {
				this.lastLat = lat;
				this.lastLng = lng;
				this.lastLocTime = curTime;
			} else {
				// 允许的定位误差(米)和最大速度(米/秒)
				double locDisErrorAllowed = 100;
				double STDSPEED = 38.8;
				double dis = 1000 * GeoDistanceCount.GetDistance(
						this.lastLat, this.lastLng, lat, lng);
				int timeGap = (int) ((curTime - this.lastLocTime) / 1000);
				timeGap++;
				double maxErrorDisAllowed = (timeGap) * STDSPEED + locDisErrorAllowed;
				this.lastLat = lat;
				this.lastLng = lng;
				this.lastLocTime = curTime;			
				
				if (dis <= maxErrorDisAllowed) {
					// The first fix that ever passes is also logged as the location-open record.
					if (this.lastValidLat == DEFAULT_LAT) {
						OperateRecordCenter.addOpenLoc(lat, lng, curTime);
					}
					this.lastValidLat = lat;
					this.lastValidLng = lng;
					this.lastValidLocTime = curTime;
					
					valid = true;
				} else {
					valid = false;
				}				
			}
			
			return valid;
		}
		
		public synchronized long getLastValidLocTime() {
			return this.lastValidLocTime;
		}
		
		/**
		 * Built from the stored fields under the lock, so latitude and longitude come from the
		 * same fix; it is (0,0) until a fix passes.
		 */
		public synchronized LatLng getLastValidLoc() {
			return new LatLng(this.lastValidLat, this.lastValidLng);
		}

		/**
		 * Every callback stamps lastInLocationChanged. A null location or an error counts as a
		 * failure and reports location not OK. A good fix is used only when a driver id is set;
		 * without one the callback does nothing else and the status is left unchanged.
		 */
		public void onLocationChanged(TencentLocation location, int error, String arg2) {
			long curTime = System.currentTimeMillis();

			this.setLastInLocationChanged(curTime);
			if (location == null) {
	    		locFailedNum++;
	    		gpsLocFailedNum++;	    		
        		MainActivity.this.setLocOK(false);
            } else 
			if (error == TencentLocation.ERROR_OK) {
				if (GlobalData.DRIVER_ID != GlobalData.INIT_DRIVER_ID) { // 用户Id已设置
					double latitude = location.getLatitude();
					double longtitude = location.getLongitude();
										
					this.calculateValidLoc(latitude, longtitude, locFailedNum, curTime);
                    
                    locFailedNum = 0;
                    
					
					// Runs on every good fix, each about one second apart: it resolves the server
					// once, then asks the init, statistics and weekly fetchers and the
					// lost-message manager to act on this position.
					setServerIp();
					
                    GetInitData.getInstance(MainActivity.this).getInitData();
                    GetStatData.getInstance(MainActivity.this).getStatData();
                    GetWeekData.getInstance(MainActivity.this).getWeekData();
                  
                    LostMsgMng.getLostMsgMng().updateLostMsg(latitude, longtitude);
					
					curNum = (curNum + 1) % INTERVAL;
					
					// Records the order start on the first valid fix newer than
					// setOrderActivityStartTime while the start point is still at latitude 0.
					if (this.lastValidLocTime > this.orderActivityStartTime
							&& this.orderActivityStartPoint.getLatitude() == 0) {
						this.orderActivityFirstLocTime = this.lastValidLocTime;
						this.orderActivityStartPoint = new LatLng(this.lastValidLat, this.lastValidLng);
					}

					String gpsProvider = location.getProvider();
					// Only gps-provider fixes feed distance counting and speed, together with the
					// number of non-gps callbacks since the previous one. The very first gps fix
					// saves GPS_CAN_WORK and posts the reminder; network fixes only raise
					// gpsLocFailedNum.
					if ("gps".equals(gpsProvider)) {
					    if (StartOrderActivity.CountDistance.isStartAddGpsPoint()) {
					        StartOrderActivity.CountDistance.addGpsPoint(latitude, longtitude, gpsLocFailedNum);
					    }
						DrivingSpeed.addLoc(latitude, longtitude, gpsLocFailedNum);
						gpsLocFailedNum = 0;
						DrivingSpeed.CurLocationDataProvider = DrivingSpeed.LOCATION_PROVIDER_GPS;
						if (!MainActivity.this.gpsCanWork) {
							MainActivity.this.gpsCanWork = true;
							SettingInfo.save(MainActivity.this, SettingInfo.GPS_CAN_WORK,
									"1");

							Message m = new Message();
							m.what = MSG_REMIND_GPS_CAN_WORK;
							MainActivity.this.mHandler.sendMessage(m);
						}
					} else {
						DrivingSpeed.CurLocationDataProvider = DrivingSpeed.LOCATION_PROVIDER_NETWORK;
						gpsLocFailedNum++;
					}

					MainActivity.this.setLocOK(true);
				}
			} else {		
			    locFailedNum++;
	    		gpsLocFailedNum++;	    		
        		MainActivity.this.setLocOK(false);
			}
		}

		@Override
		public void onStatusUpdate(String arg0, int arg1, String arg2) {
			Log.i("status", arg0 + "  " + arg1);
		}
	}

	/**
	 * Synchronized so the compare and set are atomic; the message is posted only on a change, so a
	 * steady stream of fixes does not flood the handler.
	 */
	public void setLocOK(boolean locOK) {
		synchronized (this) {
			if (this.locState != locOK) {
				this.locState = locOK;

				Message msg = new Message();
				msg.what = MSG_SET_TIP_TEXT;
				this.mHandler.sendMessage(msg);
			}
		}
	}

	@SuppressWarnings("unused")
	private void sendException(String msg) {
	    if (GlobalData.DRIVER_ID == 59914888) {
	    	Thread thr = new Thread(null, new SendExceptionThread(httpClient, msg,
						false), "SendExceptionThread");
			thr.start();
	    }
	}
	
	/**
	 * Hides the tip while locating works and shows the connection warning otherwise.
	 */
	private void setTipText() {
		TextView tipView = (TextView) findViewById(R.id.app_tip);
		if (this.locState) {
			tipView.setVisibility(View.GONE);
		} else {
			tipView.setText("提示:网络连接不上");
			tipView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs only while no server address is set, and needs a valid fix with a latitude above 0. The
	 * chosen IP then sets SERVLET_ADDR_PREFIX on port 80, which SendLocThread posts to.
	 */
	private void setServerIp() {
		if (GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length() <= 1) {
		    // 根据最近的有效位置确定所属服务器IP
			LatLng lastValidLoc = this.getTcLocListener().getLastValidLoc();		
			if (lastValidLoc.getLatitude() <= 0) {
				return;
			}
			
			ServerDistrict serverDistrict = ServerDistrict.getServerDistrict(this);		
			GlobalData.SERVER_IP = serverDistrict.getPointBelongServerIp(lastValidLoc.getLatitude(), lastValidLoc.getLongitude());
			GlobalData.SERVLET_ADDR_PREFIX = "http://" + GlobalData.SERVER_IP + ":80";
		}
	}
	
	/**
	 * Example: after a success, the first failure sets the count to 1; the sixth failure in a row
	 * stamps LastStopSendLoc and saves it, pausing sends for 60 s. The count is static and reset
	 * only by a success, so the first failure after the pause stamps again right away.
	 */
	private void sendLocRet(boolean connected) {
		if (connected) {
			lastConnRight = true;
			connErrorNum = 0;
		} else {
			if (lastConnRight) {
				lastConnRight = false;
				connErrorNum = 1;
			} else {
				connErrorNum++;
				if (connErrorNum >= 6) { // 连续多次连接失败，记录停止发送位置的时间
					long curT = System.currentTimeMillis();
					GlobalData.LastStopSendLoc = curT;
					SettingInfo.save(this, SettingInfo.LAST_STOP_SEND_LOC, String.valueOf(curT));
				}
			}
		}
	}

	/**
	 * Sorted oldest first by addTime so InformCenter receives them in time order; each inform it
	 * accepts is queued for display.
	 */
	private void dealWithInforms(ArrayList<Inform> informs) {
		if (informs == null || informs.size() == 0) {
			return;
		}

		Collections.sort(informs, new Comparator<Inform>() {
			public int compare(Inform record1, Inform record2) {
				long gap = record1.getAddTime().getTime()
						- record2.getAddTime().getTime();
				return gap < 0 ? -1 : (gap > 0 ? 1 : 0);
			}
		});

		for (Inform inform : informs) {
			boolean success = InformCenter.updateInform(inform, this);
			if (success) {// 正确地添加了一个新通知，通知界面更新
				sendMsgUpdateInformInView(inform);
			}
		}
	}

	private void sendMsgUpdateInformInView(Inform inform) {
		this.latestInforms.add(inform);

		Message m = new Message();
		m.what = this.MSG_UPDATE_INFORM;
		this.mHandler.sendMessage(m);
	}

	/**
	 * Takes one queued inform per message, shows it in a dialog, and updates the fourth tab's
	 * text.
	 */
	private void updateInform() {
		Inform inform = this.latestInforms.poll();

		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle("通知");
		dlg.setMessage(inform.getContent());
		dlg.show();

		this.informView.setText(inform.getShowContent());
	}

	/**
	 * 子线程中调用
	 */
	private void confirmReceivedMsg(String clientPhone, String time) {
		// The final false marks an automatic receipt; ClientMsgListener sends the same thread with
		// true when the driver presses OK.
		Thread thread = new Thread(null, new ConfirmClientMsgThread(
				this.httpClient, clientPhone, time, false),
				"ConfirmClientMsgThread");
		thread.start();
	}

	private void confirmReceivedBudian(String clientPhone) {
		Thread thread = new Thread(null, new ConfirmBudianThread(
				this.httpClient, clientPhone), "ConfirmBudianThread");
		thread.start();
	}

	// 在定时任务子线程中调用
	private void showBudianRemindDlg(String clientPhone) {
		// Invoked through runOnUiThread from SendLocThread.
		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle("补点提示");
		dlg.setMessage(clientPhone + "补点成功");
		dlg.show();
	}

	// 在handler中调用，显示订单消息对话框
	private void showMsgDialog(ClientMsg clientMsg) {
		MyAlertDlg dlg = new MyAlertDlg(this);
		dlg.setTitle("订单消息");

		LayoutInflater factory = this.getLayoutInflater();
		View layout = factory.inflate(R.layout.client_sel_driver_info, null);

		((EditText) layout.findViewById(R.id.client_phone)).setText(clientMsg
				.getClientPhone());
		((TextView) layout.findViewById(R.id.sender_type)).setText("身份: "
				+ clientMsg.getSenderType());
		((TextView) layout.findViewById(R.id.client_address)).setText(clientMsg
				.getClientAddress());
		((TextView) layout.findViewById(R.id.send_time)).setText("时间: "
				+ clientMsg.getTime());
		((EditText) layout.findViewById(R.id.client_postwords)).setText(clientMsg
				.getPostwords());

		dlg.setContentView(layout);

		ClientMsgListener listener = new ClientMsgListener(dlg);
		listener.setParams(clientMsg, true);
		dlg.setOkBtnListener(listener);

		dlg.show();
	}

	/**
	 * On OK it stops the order ringtone and closes the dialog, then confirms the order with the
	 * acceptance flag true when accept is set and a message is present.
	 */
	class ClientMsgListener extends MyAlertDlgListener {
		private ClientMsg clientMsg = null;
		private boolean accept = false;

		public ClientMsgListener(MyAlertDlg dlg) {
			super(dlg);
		}

		public void setParams(ClientMsg clientMsg, boolean accept) {
			this.clientMsg = clientMsg;
			this.accept = accept;
		}

		@Override
		public void onClick(View v) {
			MultiMedia.stopClientMsgMusic();
			this.dismissDlg();
			if (this.accept) {
				if (this.clientMsg != null) {
					Thread thread = new Thread(null,
							new ConfirmClientMsgThread(httpClient,
									this.clientMsg.getClientPhone(),
									this.clientMsg.getTime(), true),
							"ConfirmClientMsgThread");
					thread.start();
				}
			}
		}
	}

	public DriverInfo getDriverInfo() {
		return this.driverInfo;
	}

	private long exitTime = 0;
	private long waitTime = 2000;
	/**
	 * Back must be pressed twice within waitTime. Example: t=0 shows the toast, t=1.5 s exits,
	 * while a second press at t=2.5 s only shows the toast again. On exit it records the close,
	 * cancels the notification and kills the process, which also stops all the Timers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {

			long currentTime = System.currentTimeMillis();

			if ((currentTime - exitTime) >= waitTime) {
				Toast.makeText(MainActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = currentTime;
			} else {
				OperateRecordCenter.updateCloseAppRecord();
				// 退出程序，退出前先取消通知
				if (this.ntfMng != null) {
					this.ntfMng.cancel(NTF_ID);
				}

				this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Only logs and calls super.
		Log.i("test", "on Destroy().....");
		super.onDestroy();	
	}
}
