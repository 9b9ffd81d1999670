/*
 * Shows the driver's recent orders in a grid, together with counts of normal and charge9 orders.
 * On creation it reads stored orders, sorts them by start time, and copies each field into
 * parallel string lists that share one index per order. It then rebuilds the adapter's rows from
 * those lists, newest first, and refreshes the view. updateRecord swaps in new lists from outside
 * and asks the Handler to redraw them. The search button opens DaijiaRecordActivity.
 */
package com.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bean.OrderInfo;

import com.driver.logic.local.storage.serialize.LatestOrdersSerialize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestOrderActivity extends Activity
{
	/**
	 * Built in onCreate with the no-argument constructor, so it is bound to the main looper;
	 * messages posted from any thread are handled on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * The adapter keeps this same list object, so setGridData clears and refills it in place
	 * rather than replacing it, and notifyDataSetChanged then shows the new rows.
	 */
	private List<Map<String,Object>> gridViewData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter gridViewAdapter;
	private ProgressDialog progressDlg;
	
	/**
	 * What codes that handleMessage switches on.
	 */
	private final int MSG_UPDATE_RECORD_DATA = 1;
	private final int MSG_STOP_PROGRESS_DLG = 2;
	
	/**
	 * Only orders that pass isOrderLegal are counted here, yet every order still gets a grid row.
	 */
	private int normalOrder = 0; //普通订单数
	private int charge9Order = 0; //加9元点的订单数
	
	/**
	 * These strings serve both as keys in each row map and as the adapter's "from" names, so the
	 * two uses must stay identical.
	 */
	private String startTime = "startTime";
	private String endTime = "endTime";
	private String waitingMin = "waitingMin";
	private String routeDis = "routeDis";
	private String money = "money";
	private String voucher = "voucher";
	private String chargedVolume = "chargedVolume";
	private String budianInfo = "budianInfo";
	private String client = "client";
	
	/**
	 * Parallel lists: index i in every list describes the same order, kept in ascending start-time
	 * order.
	 */
	private ArrayList<String> startTimeList = new ArrayList<String>();
	private ArrayList<String> endTimeList = new ArrayList<String>();
	private ArrayList<String> moneyList = new ArrayList<String>();
	private ArrayList<String> chargedVolumeList = new ArrayList<String>();
	private ArrayList<String> budianInfoList = new ArrayList<String>();
	private ArrayList<String> waitingMinList = new ArrayList<String>();
	private ArrayList<String> routeDisList = new ArrayList<String>();
	private ArrayList<String> voucherList = new ArrayList<String>();
	private ArrayList<String> clientPhoneList = new ArrayList<String>();
	
	private SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM-dd");
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The adapter is created while the lists are still empty; getLocalOrders then fills the
        // lists and updateRecordInView rebuilds the rows from them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latest_order_activity);
        initHandler();
        initClickEvent();
        initGridViewData();
        getLocalOrders();
        updateRecordInView();
    }
    
    private void initClickEvent()
    {
    	TextView searchBtn = (TextView)findViewById(R.id.more_order_search);
    	searchBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LatestOrderActivity.this, DaijiaRecordActivity.class);
				startActivity(intent);
			}
    	});
    }
    
    private void initHandler()
    {
    	mHandler = new Handler()
    	{
    		public void handleMessage(Message msg)
    		{
    			switch(msg.what)
    			{
	    			case MSG_UPDATE_RECORD_DATA:
	    					updateRecordInView();
	    					break;
	    				
	    			// Null check covers a stop request that arrives before any dialog was shown.
	    			case MSG_STOP_PROGRESS_DLG:
	    					if (progressDlg != null)
	    						progressDlg.dismiss();
	    					break;
    			}
    			
    			super.handleMessage(msg);
    		}
    	};
    }
    
    //显示查询进度框并获取HttpClient
    private void getRecordFromServer(String date)
    {
    	// The dialog stays up until sendMsgStopProgressDlg posts MSG_STOP_PROGRESS_DLG.
    	showProgressDlg("正在为您查询...");
    	ApplicationEx app = (ApplicationEx) getApplication();
    	app.getHttpClient();
    }
    
    //从本地获取最近订单数据
    private void getLocalOrders()
    {
    	ArrayList<OrderInfo> orders = LatestOrdersSerialize.getLatestOrders(this);
        
        // With no stored orders it returns before clearing, so lists and counters keep their
        // current values, which are empty and zero in onCreate.
        if (orders == null || orders.size() == 0) //没有历史记录
        	return;
        
        Collections.sort(orders, new Comparator<OrderInfo>(){
			@Override
			public int compare(OrderInfo record1, OrderInfo record2) //升序排序
			{
				// The long gap is mapped to -1, 0 or 1 instead of being cast to int; a gap of
				// 3,000,000,000 ms cast to int would turn negative and invert the order.
				long gap = record1.getStartTime().getTime() - record2.getStartTime().getTime();
	        	return gap > 0 ? 1 : (gap < 0 ? -1 : 0);
			}
        	
        }); //按开始时间升序排列
        
        // Every list and both counters are reset before the loop so a repeated call does not
        // append duplicates.
        clientPhoneList.clear();
    	startTimeList.clear();
        endTimeList.clear();
        waitingMinList.clear();
        routeDisList.clear();
        moneyList.clear();
        chargedVolumeList.clear();
        budianInfoList.clear();
        voucherList.clear();
        normalOrder = 0;
    	charge9Order = 0; 
        
        for (OrderInfo order : orders)
        {
        	if (order.isOrderLegal())
        	{
        		boolean charge9 = order.charge9Order();
            	
            	if (charge9)
            		charge9Order++;
            	else
            		normalOrder++;
        	}
        	 
        	String clientPhone = order.getShortClientPhone();
        	
        	clientPhoneList.add(clientPhone);
        	startTimeList.add(order.getShortTime(order.getStartTime()));
        	endTimeList.add(order.getShortTime(order.getSynserverEndTime()));
        	waitingMinList.add(String.valueOf(order.getWaitingMin()));
        	// Two decimals for distance, e.g. 3.456 becomes "3.46"; the money fields keep one
        	// decimal.
        	routeDisList.add(String.format("%.2f", order.getRouteDis()));
        	moneyList.add(String.format("%.1f", order.getVolume()));
        	chargedVolumeList.add(String.format("%.1f", order.getChargedAmount()));
        	budianInfoList.add(order.getBudianInfo());
        	voucherList.add(order.getVoucherInfo());
        }
    }
    
    //初始化GridView的数据
    private void initGridViewData()
    {
		GridView recordGridView = (GridView)findViewById(R.id.latest_order_list);
		// The from-keys and view ids pair up by position, so reordering one array without the
		// other puts values in the wrong views.
		gridViewAdapter = new SimpleAdapter(this, setGridData(), R.layout.latest_order_item,
				new String[]{startTime, endTime, waitingMin, routeDis, money, budianInfo, chargedVolume, voucher, client}, 
				new int[]{R.id.latest_order_item_start_time, R.id.latest_order_item_end_time, R.id.latest_order_item_waitingMin, R.id.latest_order_item_routeDis,
						   R.id.latest_order_item_money, R.id.latest_order_item_budian_info, R.id.latest_order_item_charged_volume, R.id.latest_order_item_voucher, R.id.latest_order_item_client});
		recordGridView.setAdapter(gridViewAdapter);
    }
    
    private void getDaijiaRecordInfo()
    {
    	Bundle bundle = getIntent().getExtras();
    	
        startTimeList = bundle.getStringArrayList("startTimeList");
        endTimeList = bundle.getStringArrayList("endTimeList");
        waitingMinList = bundle.getStringArrayList("waitingMinList");
        routeDisList = bundle.getStringArrayList("routeDisList");
        moneyList = bundle.getStringArrayList("volumeList");
        chargedVolumeList = bundle.getStringArrayList("chargedVolumeList");
        budianInfoList = bundle.getStringArrayList("budianInfoList");
        voucherList = bundle.getStringArrayList("voucherList");
    }
    
    /**
     * Writes the two counters built by getLocalOrders into their labels.
     */
    private void setStatData()
    {
    	TextView normalOrderView = (TextView)findViewById(R.id.latest_order_normal);
    	TextView charge9OrderView = (TextView)findViewById(R.id.latest_order_charge9);
    	
    	normalOrderView.setText("普通订单: " + normalOrder);
    	charge9OrderView.setText("加9元单: " + charge9Order);
    }
    
    //获得SimpleAdapter的数据
    private List<Map<String,Object>> setGridData()
    {
    	gridViewData.clear();
    	// The row count comes from startTimeList; every other list must be at least this long or
    	// get(i) throws.
    	int size = startTimeList.size();
    	
    	// Lists are in ascending start time, so walking backwards puts the newest first: sorted
    	// [9:00, 10:00, 11:00] with size 3 visits i = 2, 1, 0 and yields rows 11:00, 10:00, 9:00.
    	for (int i = size - 1; i >= 0; i--) //从距离现在最近的order开始加入
    	{
    		Map<String,Object> map = new HashMap<String,Object>();
    		
    		map.put(startTime, "开始：" + startTimeList.get(i));
    		map.put(endTime, "结束：" + endTimeList.get(i));
    		map.put(waitingMin, "等待：" + waitingMinList.get(i) + "分钟");
    		map.put(routeDis, "路程：" + routeDisList.get(i) + "km");
    		map.put(money, "打表：" + moneyList.get(i) + "元");
    		map.put(voucher, "代金券：" + voucherList.get(i));
    		map.put(budianInfo, "补点：" + budianInfoList.get(i));
    		map.put(chargedVolume, "应收：" + chargedVolumeList.get(i) + "元");
    		map.put(client, "顾客：" + clientPhoneList.get(i));
    		gridViewData.add(map);
    	}
    	
    	return gridViewData;
    }
    
    private void updateRecordInView()
    {
    	// Counters and rows are rebuilt first, then the adapter is told the backing list changed.
    	setStatData();
    	setGridData();
		gridViewAdapter.notifyDataSetChanged();
    }
    
    public void updateRecord(ArrayList<String> startTimeList, ArrayList<String> endTimeList, ArrayList<String> moneyList, ArrayList<String> chargedVolumeList,
    		   ArrayList<String> budianInfoList, ArrayList<String> waitingMinList, ArrayList<String> routeDisList, ArrayList<String> voucherList, 
    		   ArrayList<String> commentList, ArrayList<String> clientPhoneList)
    {
    	// The fields now point to the caller's list objects, so later changes by the caller appear
    	// at the next refresh.
    	this.startTimeList = startTimeList;
    	this.endTimeList = endTimeList;
    	this.moneyList = moneyList;
    	this.chargedVolumeList = chargedVolumeList;
    	this.budianInfoList = budianInfoList;
    	this.waitingMinList = waitingMinList;
    	this.routeDisList = routeDisList;
    	this.voucherList = voucherList;
    	this.clientPhoneList = clientPhoneList;
    	
    	// The redraw is posted rather than called directly, so it runs on the Handler's thread
    	// even when this method is called from elsewhere.
    	Message m = new Message();
    	m.what = MSG_UPDATE_RECORD_DATA;
		mHandler.sendMessage(m);
    }
    
    private void showProgressDlg(String msg)
	{
		progressDlg = ProgressDialog.show(this, "提示" , msg);
	}
	
	//停止ProgressDlg
	public void sendMsgStopProgressDlg()
	{
		// Dismissal goes through the Handler as well, so it runs on the Handler's thread whatever
		// thread calls this.
		Message m = new Message();
    	m.what = MSG_STOP_PROGRESS_DLG;
		mHandler.sendMessage(m);
	}
}
