/*
 * Shows a driver's designated-driving report for one day: summary counts at the top and a grid of
 * per-order details below. Ten parallel string lists, one per grid column, are replaced together
 * by the public updateRecord, which then posts a message so the main-thread Handler refreshes both
 * the summary and the grid. Searches take the date from a TextView that a DatePickerDialog fills,
 * are limited to one every ten seconds, and run on a GetDaijiaRecordThread that receives the date,
 * the shared HttpClient and this activity. The progress dialog shown before each query is closed
 * through sendMsgStopProgressDlg.
 */
package com.driver.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bean.DaijiaRecordStat;

import com.driver.logic.server_commu.GetDaijiaRecordThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class DaijiaRecordActivity extends Activity{
	/**
	 * Message codes handled in initHandler; updateRecord posts the first and
	 * sendMsgStopProgressDlg the second.
	 */
	private final int MSG_UPDATE_RECORD_DATA = 1;
	private final int MSG_STOP_PROGRESS_DLG = 2;
	
	private Handler mHandler;
	
	private ProgressDialog progressDlg;		// 进度条对话框
	
	private DaijiaRecordStat daijiaRecordStat = new DaijiaRecordStat(); // 代驾报表中的统计数据
	/**
	 * Parallel lists: entry i of each describes the same order, and setGridData reads all ten at
	 * every index of startTimeList, so each must be at least that long.
	 */
	private ArrayList<String> startTimeList = new ArrayList<String>();
	private ArrayList<String> endTimeList = new ArrayList<String>();
	private ArrayList<String> moneyList = new ArrayList<String>();	// moneyList对应于服务器陈述中的volumeList
	private ArrayList<String> chargedVolumeList = new ArrayList<String>();	// 应收
	private ArrayList<String> budianInfoList = new ArrayList<String>();
	private ArrayList<String> waitingMinList = new ArrayList<String>();
	private ArrayList<String> routeDisList = new ArrayList<String>();
	private ArrayList<String> voucherList = new ArrayList<String>(); 
	private ArrayList<String> commentList = new ArrayList<String>(); 
	private ArrayList<String> clientPhoneList = new ArrayList<String>(); 

	/**
	 * Used only by the date picker callback, which runs on the main thread.
	 */
	private SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM-dd");
	
	private TextView recordTimeView;
	
	/**
	 * This one list object is handed to the adapter once and refilled in place by setGridData, so
	 * notifyDataSetChanged sees new rows without rebinding the adapter.
	 */
	private List<Map<String, Object>> gridViewData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter gridViewAdapter;	// SimpleAdapter
	
	/**
	 * Row map keys; SimpleAdapter pairs each key with the view id at the same position in its id
	 * array.
	 */
	private String startTime = "startTime";
	private String endTime = "endTime";
	private String waitingMin = "waitingMin";
	private String routeDis = "routeDis";
	private String money = "money";
	private String voucher = "voucher";
	private String chargedVolume = "chargedVolume"; // 应收
	private String budianInfo = "budianInfo";
	private String client = "client";
	private String goodComment = "goodComment";
	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);	
		setContentView(R.layout.daijia_record_activity);
		// The Handler is ready before any search can start; setStatData and initGridViewData show
		// the empty defaults until the first updateRecord.
		initClickEvent();
		initHandler();
		setStatData();
		initGridViewData();
	}
	
	// 初始化gridview
	private void initGridViewData(){
		GridView recordGridView = (GridView) findViewById(R.id.daijiarecord_list);
		
		gridViewAdapter = new SimpleAdapter(this, setGridData(), R.layout.daijia_record_item, 
				new String[] {startTime, endTime, waitingMin, routeDis, money, budianInfo, chargedVolume,
				voucher, client, goodComment},
				new int[] { R.id.daijia_record_list_item_start_time, R.id.daijia_record_list_item_end_time,
				R.id.daijia_record_list_item_waitingMin, R.id.item_routeDis, R.id.daijia_record_list_item_money,
				R.id.daijia_record_list_item_budian_info, R.id.daijia_record_list_item_charged_volume, 
				R.id.daijia_record_list_item_voucher, R.id.daijia_record_list_item_client, R.id.daijia_record_list_item_good_comment});
		
		recordGridView.setAdapter(gridViewAdapter);
	}

	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_UPDATE_RECORD_DATA:
					updateRecordInView();
					break;
				case MSG_STOP_PROGRESS_DLG:
					if (progressDlg != null){
						progressDlg.dismiss();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	// 初始化点击事件
	private void initClickEvent(){
		recordTimeView = (TextView) findViewById(R.id.daijia_record_time);
		recordTimeView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		
		TextView searchBtn = (TextView) findViewById(R.id.daijia_record_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				// Throttles searches to one per 10000 ms: after a search at 0 ms, a click at 8000
				// ms gets the toast and one at 12000 ms proceeds.
				if (curTime - lastSearch < 10 * 1000){
					Toast.makeText(DaijiaRecordActivity.this, "您查询太频繁，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else {
					String date = (String)recordTimeView.getText();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try{
						// Parsing only validates the text; its result is discarded and the
						// original string is what the query receives.
						sdf.parse(date);
					} catch (Exception e){
						Toast.makeText(DaijiaRecordActivity.this, 
								"时间格式不合法，请重新选择", Toast.LENGTH_SHORT).show();
						return;
					}
					// The timestamp updates only after the date passes, so a rejected date does
					// not start the cooldown.
					lastSearch = curTime;
					getRecordFromServer(date);
				}
				
			}
		});
		
	}
	
	/**
	 * Starting at zero lets the first search pass the throttle at once.
	 */
	private long lastSearch = 0;
	
	// 从服务器上获取代驾记录
	private void getRecordFromServer(String date){
		// 显示进度条对话框
		showProgressDlg("正在为您查询...");
		
		ApplicationEx app = (ApplicationEx)getApplication();
		// 取出httpClient连接
		HttpClient httpClient = app.getHttpClient();
		// 启动查询代驾订单thread
		Thread thread = new Thread(null, new GetDaijiaRecordThread(date, httpClient,
				this), "Daijia Record");
		thread.start();  // 启动线程	
	}
	
	// 获得代驾记录信息
	private void getDaijiaRecordInfo(){
		Bundle bundle = getIntent().getExtras();
		startTimeList = bundle.getStringArrayList("startTimeList");
		endTimeList = bundle.getStringArrayList("endTimeList");
		waitingMinList = bundle.getStringArrayList("waitingMinList");
		routeDisList = bundle.getStringArrayList("routeDisList");
		moneyList = bundle.getStringArrayList("volumeList");
		chargedVolumeList = bundle.getStringArrayList("chargedVolumeList");
		budianInfoList = bundle.getStringArrayList("budianInfoList");
		voucherList = bundle.getStringArrayList("voucherList");
		daijiaRecordStat = (DaijiaRecordStat)bundle.getSerializable("daijiaRecordStat");
	}
	
	// 显示报表数据
	private void setStatData(){
		String date = daijiaRecordStat.getDate();
		int totalCommission = daijiaRecordStat.getTotalCommission();
		int ordinaryOrder = daijiaRecordStat.getOrdinaryOrder();
		int charge9Order = daijiaRecordStat.getCharge9Order();
		
		recordTimeView = (TextView) findViewById(R.id.daijia_record_time); 
		TextView totalFeeView = (TextView) findViewById(R.id.daijia_record_total_fee);
		TextView normalOrderView = (TextView) findViewById(R.id.daijia_record_normal_order);
		TextView charge9OrderView = (TextView) findViewById(R.id.daijia_record_charge9_order);
		TextView onlineView = (TextView) findViewById(R.id.online_str);
		
		recordTimeView.setText(date);
		normalOrderView.setText("普通订单: " + ordinaryOrder);
		charge9OrderView.setText("加9元单: " + charge9Order);
		totalFeeView.setText("总扣费: " + totalCommission + "元");
		onlineView.setText("上线小时: " + daijiaRecordStat.getOnlineStr());
	}
	
	private List<Map<String, Object>> setGridData(){
		// Clearing before refilling keeps exactly one map per order across repeated updates.
		gridViewData.clear();
		
		// gridview数据
		// 从后往前逆序显示记录
		int size = startTimeList.size();
		// Reverse order: with three orders, index 2 fills the first grid cell.
		for (int i = size - 1; i >= 0; i--){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(startTime, "开始：" + startTimeList.get(i));
			map.put(endTime, "结束：" + endTimeList.get(i));
			map.put(waitingMin, "等待：" + waitingMinList.get(i) + "分钟");
			map.put(routeDis, "路程：" + routeDisList.get(i) + "km");
			map.put(money, "打表：" + moneyList.get(i) + "元");
			map.put(voucher, "代金券：" + voucherList.get(i));			
			map.put(budianInfo, "补点：" + budianInfoList.get(i));
			map.put(chargedVolume, "应收：" + chargedVolumeList.get(i) + "元");
			map.put(client, "顾客：" + clientPhoneList.get(i));
			map.put(goodComment, "好评：" + commentList.get(i));
			gridViewData.add(map);
		}
		
		return gridViewData;
	}
	
	// 更新整个控件的报表中的统计信息
	private void updateRecordInView(){
		setStatData();
		// The list must be refilled before notifyDataSetChanged so the adapter redraws the new
		// rows.
		setGridData();
		gridViewAdapter.notifyDataSetChanged();
	}
	
	// 更新显示的报表信息
	public void updateRecord(DaijiaRecordStat daijiaRecordStat,
			ArrayList<String> startTimeList, ArrayList<String> endTimeList,
			ArrayList<String> moneyList, ArrayList<String> chargedVolumeList, 
			ArrayList<String> budianInfoList, ArrayList<String> waitingMinList,
			ArrayList<String> routeDisList, ArrayList<String> voucherList, 
			ArrayList<String> commentList, ArrayList<String> clientPhoneList){
		// References are stored, not copied, on the calling thread; views change only when the
		// Handler later handles the message.
		this.daijiaRecordStat = daijiaRecordStat;
		this.startTimeList = startTimeList;
		this.endTimeList = endTimeList;
		this.moneyList = moneyList;
		this.chargedVolumeList = chargedVolumeList;
		this.budianInfoList = budianInfoList;
		this.waitingMinList = waitingMinList;
		this.routeDisList = routeDisList;
		this.voucherList = voucherList;
		this.commentList = commentList;
		this.clientPhoneList = clientPhoneList;
		Message message = new Message();
		message.what = MSG_UPDATE_RECORD_DATA;
		mHandler.sendMessage(message);	// 消息发送
	}
	
	// 显示进度条对话框
	private void showProgressDlg(String msg){
		progressDlg = ProgressDialog.show(this, "提示", msg);
	}
	
	// 主线程中通过消息方式停止进度条对话框
	public void sendMsgStopProgressDlg(){
		Message message = new Message();
		message.what = MSG_STOP_PROGRESS_DLG;
		mHandler.sendMessage(message);
	}
	
	// 选择日期后设置显示日期的TextView
	private DatePickerDialog.OnDateSetListener dateSetListener = 
		                           new DatePickerDialog.OnDateSetListener(){

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar's month, so it passes straight to set;
				// the formatter prints it one-based, so monthOfYear 0 becomes "01".
				calendar.set(year, monthOfYear, dayOfMonth);
				String recordTime = sdfShort.format(calendar.getTime());
				recordTimeView.setText(recordTime);
			}
	};
	
	// 设置报表日期的弹出日期对话框
	private void showDatePickerDialog(){
		Calendar calendar = Calendar.getInstance();
		
		// 20:00之后默认日期为次日
		calendar.setTime(new Date());
		// From 20:00 on, the picker opens on the next day; Calendar.add rolls across month and
		// year ends, so the last day of a month moves to the first of the next.
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		// 新建DatePickerDialog对话框实例
	    DatePickerDialog dlg = new DatePickerDialog(DaijiaRecordActivity.this,
	    		                 dateSetListener, mYear, mMonth, mDay);
	    dlg.show();
	}
}
