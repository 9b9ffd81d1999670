/*
 * Manages two order lists on one screen: orders other drivers forwarded, which this driver can
 * grab, and orders this driver forwarded out. Worker threads post to server endpoints and parse
 * the JSON replies into the ClientMsg and MyForwardMsg lists under this object's lock. They then
 * send a what-code to mHandler, whose handleMessage rebuilds the SimpleAdapter row maps, notifies
 * the adapters and passes copies to the map manager. Two Timers run on their own threads: one
 * checks every 5 s for unassigned sent orders older than five minutes and, if hall reminders are
 * on, plays a sound once for each newer case; the other refreshes the sent list every 15 s for one
 * fixed driver id. init must run before anything else, since it creates the client, adapters and
 * handler that the other methods use.
 */
package com.driver.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bean.ClientMsg;
import bean.MyForwardMsg;

import com.driver.activity.multi_media.MultiMedia;
import com.driver.logic.local.driving_speed.GeoDistanceCount;
import com.driver.logic.local.storage.SettingInfo;
import com.tencent.mapsdk.raster.model.LatLng;

import common_data.GlobalData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.json.StreamTool;
import utils.send_exception.SendExceptionThread;

// 转发订单大厅
public class ReassignClientMsgHallMng
{
	/**
	 * Shared client taken from the application object in init; each worker thread receives it and
	 * sets its timeouts before posting.
	 */
	private HttpClient httpClient;
	private MainActivity mainActivity;
	private View bgView;
	
	private GridView reassignMsgGridView;
	private SimpleAdapter reassignMsgGridViewAdapter;
	/**
	 * Filled by parseToReassignMsgAndAdd from worker threads and read on the handler's thread;
	 * entry i matches distance i in clientDistances and row i in reassignMsgData.
	 */
	private ArrayList<ClientMsg> reassignClientMsgs = new ArrayList<ClientMsg>();
	private List<Map<String, Object>> reassignMsgData;
	/**
	 * Kept parallel to reassignClientMsgs: both are appended in parseToReassignMsgAndAdd and
	 * cleared together in clearForwardMsg, so updateReassignMsgData can read distance i for
	 * message i.
	 */
	private ArrayList<Double> clientDistances = new ArrayList<Double>();    //他人转发过来的订单距离
	/**
	 * These three strings serve as the row-map keys in updateReassignMsgData and as the adapter's
	 * from array, which binds each key to a TextView in reassign_msg_item.
	 */
	private String time = "time";
	private String dis = "dis";
	private String postwords = "postwords";
	/**
	 * Created in initHandler; timer and worker threads only send it what-codes, so all view and
	 * dialog work happens on the thread that created it.
	 */
	private Handler mHandler;    
	/**
	 * Set by showProgressDlg and dismissed in the STOP_PROGRESS_DLG case, so a stop message must
	 * follow a show.
	 */
	private ProgressDialog progressDlg;    // 用于后台显示任务执行过程
	private boolean firstGetReassignList = true;      // 标记当前是第一次刷新转发订单列表还是后续刷新
	private long lastRefreshReassignedTime = 0;   // 上一次刷新转发订单列表的时间
	/**
	 * Seconds; the click handlers multiply by 1000 before comparing with millisecond times.
	 */
	private int REFRESH_MIN_GAP = 10;    // 主动刷新他人转发过来的列表的最小间隔，单位：s
	
	private GridView myForwardMsgGridView;
	private SimpleAdapter myForwardGridViewAdapter;
	private List<Map<String, Object>> myForwardMsgData;
	private String clientPhone = "clientPhone";
	private String sendTime = "sendTime";
	private String receiver = "receiver";    
	/**
	 * Cleared by refreshMyForwardMsgList and refilled by GetMyForwardMsgThread; read by the
	 * overtime check, the row builder and the map notifier.
	 */
	private ArrayList<MyForwardMsg> myForwardMsgs = new ArrayList<MyForwardMsg>();	     //我发送转发的订单大厅
	private long lastRefreshMyForwardTime = 0;   // 上一次刷新我的转单的时间
	
	/**
	 * These what-codes tell apart the messages mHandler receives; the values only need to be
	 * distinct.
	 */
	private final int REFRESH_REASSIGN_MSG_LIST = 5;    // 刷新转发订单列表
	private final int REFRESH_MY_FORWARD_MSG_LIST = 6;    // 刷新我发送转发的订单列表
	private final int REMIND_MYTRANSFER_OVERTIME = 7;    // 提醒我的转单超时未处理
	private final int STOP_PROGRESS_DLG = 8;            // 停止进度对话框
	private final int SHOW_GRAB_REMIND_MSG = 9;         // 抢转发订单的时候，因为后台线程无法操作UI界面，

	                                                     //因此通过消息机制在handler中显示
	private String remindMsg = "";                //提醒的消息
	
	/* 我发送超时的转单 */
	private boolean ifFilterMytransfer = false;            // 是否过滤掉我发送超时的转单
	/**
	 * Send time, in epoch milliseconds, of the newest overtime order already reminded about; it
	 * starts at 0, so the first overtime order triggers a reminder.
	 */
	private long lastRemindOvertimeMyTransfer = 0;           // 上一次处理提醒我发送的转单超时的时间
	/**
	 * Grid position stored in confirmGetMsg and read later by tryGetClientMsg.
	 */
	private int msgIndex = 0;                                // 转发单索引
	/**
	 * 300000 ms; the age past which an unassigned sent order counts as overtime, used by the
	 * overtime check, the filter and the map notifier.
	 */
	private long myTransferRemindTimeGap = 5*60*1000;             // 5分钟 
	
	
	/**
	 * Only stores references; init must be called afterwards to find views and start timers.
	 */
	public ReassignClientMsgHallMng(MainActivity mainActivity,  View bgView)
	{
		this.mainActivity = mainActivity;
		this.bgView = bgView;
	}
	
	/**
	 * Order matters: views and adapters are built first, then the handler, and only then the
	 * checkbox wiring and timers, since the filter checkbox listener and both timers send messages
	 * to mHandler. Both grids start empty because the backing lists are empty at this point.
	 */
	public void init()
	{
		ApplicationEx app = (ApplicationEx)bgView.getContext().getApplicationContext();
		httpClient = app.getHttpClient();
		
		reassignMsgGridView = (GridView)bgView.findViewById(R.id.reassign_msg_list);
		initReassignMsgGridView();
		
		Button refreshReassignMsgBtn = (Button)bgView.findViewById(R.id.reassign_msg_list_refresh_btn);
		refreshReassignMsgBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Throttle example with REFRESH_MIN_GAP 10: a click at 0 s starts a fetch, one at
				// 9.5 s is ignored, and one at 10 s starts another. The time is recorded only when
				// a fetch starts.
				long now = System.currentTimeMillis();
				if( now - lastRefreshReassignedTime >= REFRESH_MIN_GAP*1000  )
				{
					refreshReassginMsgList();
					lastRefreshReassignedTime = now;
				}
			}
		}) ; 
		
		reassignMsgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				confirmGetMsg( position );    // 弹出确认抢单框
			}
		});
		
		initMyForwardMsgGridView();
		Button refreshMyForwardBtn = (Button)bgView.findViewById(R.id.my_forward_msg_list_refresh_btn);
		refreshMyForwardBtn.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				long now = System.currentTimeMillis();
				// Same 10 s throttle as the other list, with its own timestamp, so the two buttons
				// do not block each other.
				if( now - lastRefreshMyForwardTime >= REFRESH_MIN_GAP*1000  )
				{
					refreshMyForwardMsgList();
					lastRefreshMyForwardTime = now;
				}					
			}
		});  // end of refreshMyForwardBtn.setOnClickListener
		
		initHandler();
		
		initMsgCheckBoxEvent();
		initFilterMytransferCheckBoxEvent();
		
		initRemindOvertimeMyTransferTask();    // 初始化提醒我的转单超时定时器
		initAutoRefreshMyTransferForCS();    // 初始化客服自动刷新转单定时器
	}
	
	// 用于不同线程间发送消息
	private void initHandler()
	{
		// The no-argument Handler constructor binds to the Looper of the current thread, so init
		// must be called from the UI thread for these cases to touch views.
		mHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{ 
				switch(msg.what) 
				{
				// Rebuild the row maps from the message list, tell the grid, then hand a copy to
				// the map manager.
				case REFRESH_REASSIGN_MSG_LIST:
					updateReassignMsgData();
					reassignMsgGridViewAdapter.notifyDataSetChanged();
					notifyMapUpdateReassignMsg();
					
					break;
				case REFRESH_MY_FORWARD_MSG_LIST:
					updateMyForwardMsgData();
					myForwardGridViewAdapter.notifyDataSetChanged();
					notifyMapUpdateMyforwardMsg();
					break;
				// A timer thread found a newer overtime order; the sound plays here, on the
				// handler's thread.
				case REMIND_MYTRANSFER_OVERTIME:
					// 如果设置了大厅提醒，则播放转单超时提示音
					if( GlobalData.IF_REMIND_HALL_MSG.equals("1") )
					{
						MultiMedia.playMusic(bgView.getContext(), MultiMedia.MusicType.MyTransferOvertime);
					}
					break;
				case STOP_PROGRESS_DLG:
					progressDlg.dismiss();    // 使进度对话框消失
										
					break;
				case SHOW_GRAB_REMIND_MSG:
					showGrabMsg();
					break;
				}
				// Runs after every case and redraws the container view.
				bgView.invalidate();
				super.handleMessage(msg); 
			}			
		};  // end of mHandler = new Handler()		
	}
	
	// 显示抢单过程的提醒信息
	private void showProgressDlg(String msg)
	{
		// 显示对话框，提醒用户 进入后台线程抢单中
		progressDlg = ProgressDialog.show(mainActivity, "提示" , msg);
	}
	
	// 在UI主线程显示抢单信息
	private void sendShowGrabMsg(String msg)
	{
		// Stored before sending, so the field holds the text when the handler reaches showGrabMsg;
		// a second call before then replaces it.
		remindMsg = msg;
		Message m = new Message();
		m.what = SHOW_GRAB_REMIND_MSG;		
		mHandler.sendMessage(m);
	}
	
	private void showGrabMsg()
	{
		Toast.makeText(mainActivity, remindMsg, Toast.LENGTH_SHORT).show();
	}
	
	// 发送消息，用于停止抢单过程中弹出的 ProgressDialog
	public void sendMsgStopProgressDlg()
	{
		// Can be called from any thread; the dialog is dismissed later on the handler's thread.
		Message m = new Message();
		m.what = STOP_PROGRESS_DLG;
		mHandler.sendMessage(m);
	}
	
	// 刷新他人转发的订单列表视图
	public void refreshOtherForwardMsgGridView()
	{
		// Meant for callers already on the UI thread; unlike the handler path, it does not notify
		// the map.
		updateReassignMsgData();
		reassignMsgGridViewAdapter.notifyDataSetChanged();
	}
	
	// 刷新我的转发大厅
	public void refreshMyForwardMsgGridView()
	{
		updateMyForwardMsgData();
		myForwardGridViewAdapter.notifyDataSetChanged();
	}
	
	// 提醒我的转单超时，播放提示音
	public void remindMytransferOvertime()
	{
		if( GlobalData.IF_REMIND_HALL_MSG.equals("1") )
		{
			MultiMedia.playMusic(bgView.getContext(), MultiMedia.MusicType.MyTransferOvertime);
		}
	}
	
	private void initReassignMsgGridView()
	{
		// getReassignMsgData creates reassignMsgData, which the adapter keeps. Later updates clear
		// and refill that same list rather than replacing it, so notifyDataSetChanged sees the new
		// rows.
		reassignMsgGridViewAdapter = new SimpleAdapter(bgView.getContext(), getReassignMsgData(),
			R.layout.reassign_msg_item,
			new String[]{time, dis, postwords},
			new int[]{R.id.reassign_msg_list_item_time, 
			R.id.reassign_msg_list_item_dis, 
			R.id.reassign_msg_list_item_postwords});
		
		reassignMsgGridView.setAdapter(reassignMsgGridViewAdapter);		
	}
	
	// 初始化是否提醒大厅消息的按钮事件
	private void initMsgCheckBoxEvent()
	{
		CheckBox checkBox = (CheckBox)bgView.findViewById(R.id.reassign_msg_remind_checkbox);
		// 必须先设置成初始状态，之后再设置事件监听，以免开始设置选中状态时，监听器自动保存状态
		if( GlobalData.IF_REMIND_HALL_MSG.equals("1") )
		{
			checkBox.setChecked(true);
		}else
		{
			checkBox.setChecked(false);
		}	
				
		// Each toggle writes the flag to GlobalData, which the reminder code reads, and saves it
		// through SettingInfo.
		checkBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
		{		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if( isChecked )
				{
					GlobalData.IF_REMIND_HALL_MSG = "1";	
				}else
				{
					GlobalData.IF_REMIND_HALL_MSG = "0";	
				}
				
				// 保存设置到本地
				SettingInfo.save(bgView.getContext(), 
						SettingInfo.ifRemindHallMsg, GlobalData.IF_REMIND_HALL_MSG);				
			}
		});				
	}
	
	// 初始化是否过滤掉我发送超时的转单
	private void initFilterMytransferCheckBoxEvent()
	{
		CheckBox checkBox = (CheckBox)bgView.findViewById(R.id.filter_mytransfer_checkbox);
		
		// Posting REFRESH_MY_FORWARD_MSG_LIST rebuilds the rows from the existing list without a
		// new server request, so the filter applies at once.
		checkBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if( isChecked )
					ifFilterMytransfer = true;
				else
					ifFilterMytransfer = false;
				
				// 发送刷新我的转发消息 给handler 去处理
				Message refreshMsg = new Message();
				refreshMsg.what = REFRESH_MY_FORWARD_MSG_LIST;
				mHandler.sendMessage(refreshMsg);
			}				
		});	
	}
	
	// 检查我的转单中是否存在超时的项，有则做提醒
	private synchronized void checkMyTransferIfOvertime()
	{
		// Holds the newest send time among unassigned orders older than myTransferRemindTimeGap; 0
		// means none was found.
		long needRemindLatestTime = 0;    // 需要提醒的、且时间最近的转单
		int size = myForwardMsgs.size();
		
		for(int i = 0;i < size;i++)
		{
			MyForwardMsg myForwardMsg = myForwardMsgs.get(i);
			if( myForwardMsg.getReceiverInfo() == null || "".equals( myForwardMsg.getReceiverInfo() ) )    // 只看未接单的
			{
				final SimpleDateFormat SDF_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try 
				{
					Date sendTime = SDF_FORMAT.parse( myForwardMsg.getTime() );
					long lSendTime = sendTime.getTime();
					long curTime = System.currentTimeMillis();
					// Example: it is 10:08 and unassigned orders were sent at 10:00 and 10:02.
					// Both are over 300000 ms old, and 10:02 wins. An order whose time fails to
					// parse is skipped by the empty catch.
					if(  curTime - lSendTime > myTransferRemindTimeGap   // 我的转单超时
						 && lSendTime > needRemindLatestTime )
					{
						needRemindLatestTime = lSendTime;
					}					
				} catch (Exception e) {}				
			}			
		}
		// 如果我发送的超时转发比上次处理超时的转发还新，则提醒并处理，否则不处理
		if( needRemindLatestTime > lastRemindOvertimeMyTransfer )
		{
			// Recording the reminded time means the next check finds 10:02 not newer and stays
			// quiet until a later order goes overtime.
			lastRemindOvertimeMyTransfer = needRemindLatestTime;
			// 发送消息给handler，提醒我发送的转单超时
			Message refreshMsg = new Message();
			refreshMsg.what = REMIND_MYTRANSFER_OVERTIME;
			mHandler.sendMessage(refreshMsg);
		}		
	}
	
	private void initRemindOvertimeMyTransferTask()
	{
		// Timer runs the task on its own thread, first after DELAY and then every GAP; the check
		// it calls is synchronized with the list updates.
		Timer timer = new Timer();
		TimerTask task = new RemindOvertimeMyTransferTask(); 
		timer.schedule(task, RemindOvertimeMyTransferTask.DELAY, 
						RemindOvertimeMyTransferTask.GAP);    // 每隔x秒检查一次
	}
	
	// 初始化客服自动刷新发送出去的转单列表
	private void initAutoRefreshMyTransferForCS()
	{
		// The task is scheduled only when the logged-in id equals this fixed value; for other ids,
		// the sent list is fetched only from the refresh button.
		if( GlobalData.DRIVER_ID == 82517378   // 仅对客服
				)       
		{
			Timer timer = new Timer();
			TimerTask task = new RefreshMyTransferTask(); 
			timer.schedule(task, RefreshMyTransferTask.DELAY, 
							RefreshMyTransferTask.GAP);    // 每隔x秒刷新一次
		}		
	}
	
	/**
	 * Creates the list once; the adapter keeps this reference.
	 */
	private List<Map<String, Object>> getReassignMsgData()
	{
		reassignMsgData = new ArrayList<Map<String, Object>>();
		updateReassignMsgData();
		
		return reassignMsgData;
	}
	
	private synchronized void updateReassignMsgData()
	{
		// Clearing and refilling in place keeps the list object the adapter holds.
		reassignMsgData.clear();
		int size = reassignClientMsgs.size();
		for( int i = 0; i < size; i++ )
		{
			Map<String, Object> map = new HashMap<String, Object>();	
			map.put(time, reassignClientMsgs.get(i).getTime() );
			// String.valueOf of the double, with no rounding, so a distance of 3.5 shows as 3.5千米.
			map.put(dis, String.valueOf( clientDistances.get(i) ) + "千米" );
			String msgPostwords = reassignClientMsgs.get(i).getPostwords();
			// Only the displayed text is masked; the stored ClientMsg keeps the original
			// postwords.
			map.put(postwords, checkContainPhone( msgPostwords ) );
			reassignMsgData.add(map);	
		}
	}
	
	// 检查是否包含电话号码，对于电话号码需屏蔽
	private String checkContainPhone(String postwords)
	{
		// 目前只简单处理前11位都是数字的情况
		if( postwords.length() >= 11 )
		{
			boolean fromCs = true;
			// Checks all 11 leading characters; any non-digit among them clears fromCs.
			for( int i = 0; i < 11; i++  )
			{
				char ch = postwords.charAt(i);
				if( ch < '0' || ch > '9' )
				{
					fromCs = false;
				}
			}
		
			if( fromCs )
			{
				// Example: "12345678901 abc" becomes "1234567**** abc": the first 7 characters
				// stay, characters 8 to 11 become ****, and the rest from index 11 is kept.
				// Shorter text, or any non-digit in the first 11, comes back unchanged.
				postwords = postwords.substring(0, 7) + "****" 
					+ postwords.substring( 11 );					
			}			
		}
		return postwords;
	}
	
	// 确认抢单
	public void confirmGetMsg(int msgIndex)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(bgView.getContext()) ;
		builder.setMessage("抢单?");  
		builder.setTitle("消息");  
		
		// Stored now but read only when the user confirms; tryGetClientMsg checks it against the
		// current list size.
		this.msgIndex = msgIndex;
		
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int which)
			{  				
				// 进入抢单逻辑
				showProgressDlg("正在为您抢单..");
				// The progress dialog opens first. Every exit from tryGetClientMsg and its worker
				// sends STOP_PROGRESS_DLG to close it.
				tryGetClientMsg();	
			}  
		});  
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int which) 
			{ 
				dialog.dismiss();
			}  
		});  		
		
		builder.create().show();  
	}   // end of confirmGetMsg
		
	//  初始化我发送的转发单列表
	private void initMyForwardMsgGridView()
	{
		myForwardMsgGridView = (GridView)bgView.findViewById(R.id.my_forward_msg_list);
		
		// Same pattern as the reassign grid: the adapter keeps myForwardMsgData, which
		// updateMyForwardMsgData refills in place.
		myForwardGridViewAdapter = new SimpleAdapter(bgView.getContext(), 
				getMyForwardMsgData(),
				R.layout.myforward_msg_list_item,
				new String[]{clientPhone, sendTime, receiver},
				new int[]{R.id.myforward_msg_list_item_clientphone, 
				R.id.myforward_msg_list_item_time, R.id.myforward_msg_list_item_receiver});
		
		myForwardMsgGridView.setAdapter(myForwardGridViewAdapter);		
	}
	
	private List<Map<String, Object>> getMyForwardMsgData()
	{
		myForwardMsgData = new ArrayList<Map<String, Object>>();
		updateMyForwardMsgData();
		
		return myForwardMsgData;
	}
	
	// 更新我发送的转发单列表
	private synchronized void updateMyForwardMsgData()
	{
		myForwardMsgData.clear();
		int size = myForwardMsgs.size();		
		for( int i = 0; i < size; i++ )
		{
			MyForwardMsg myForwardMsg = myForwardMsgs.get(i);
			Map<String, Object> map = new HashMap<String, Object>();	

			// With the filter on, a row is kept only when receiverInfo is null or empty and the
			// order is over five minutes old. An order whose time fails to parse falls through the
			// empty catch and is shown.
			if( ifFilterMytransfer )
			{
				if( myForwardMsg.getReceiverInfo() != null &&  !"".equals(myForwardMsg.getReceiverInfo()))
					continue;
				
				final SimpleDateFormat SDF_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try 
				{
					Date sendTime = SDF_FORMAT.parse( myForwardMsg.getTime() );
					long curTime = System.currentTimeMillis();
					if(  curTime - sendTime.getTime() <= myTransferRemindTimeGap   // 未超过5分钟的不显示
						)
					{
						continue;
					}					
				} catch (Exception e) {}				
			}
			
			map.put(clientPhone, myForwardMsg.getClientPhone() );
			map.put(sendTime, myForwardMsg.getTime() );
			// Null or empty for unassigned orders; SimpleAdapter then shows an empty cell.
			map.put(receiver, myForwardMsg.getReceiverInfo() );
			myForwardMsgData.add(map);				
		}		
	}
	
	// 刷新转发给我的订单列表
	private void refreshReassginMsgList()
	{
		// The fetch runs on its own thread; results reach the grid only through the
		// REFRESH_REASSIGN_MSG_LIST message.
		Thread thr = new Thread(null, 
				new GetReassignMsgListThread(httpClient) , "GetReassignMsgListThread");
		thr.start();
	}
	
	// 刷新我的转发订单列表
	private synchronized void refreshMyForwardMsgList()
	{
		// The list is emptied under the lock before the fetch starts. If the request fails, no
		// refresh message is sent and the list stays empty until the next refresh.
		myForwardMsgs.clear();
		Thread thr = new Thread(null, 
				new GetMyForwardMsgThread(httpClient) , "GetMyForwardMsgThread");
		thr.start();		
	}
	
	// 更新转发列表后，刷新我当前所在的页面
	private synchronized void notifyMapUpdateReassignMsg()
	{
		// 克隆一份给地图
		ArrayList<ClientMsg> msg = (ArrayList<ClientMsg>) reassignClientMsgs.clone();
		// ArrayList.clone copies the list but shares the ClientMsg objects, so the map manager
		// gets a list that later clearForwardMsg calls do not empty.
		mainActivity.getMapMng().sendMsgUpdateReassginMsg(  msg );
	}
	
	// 更新我发送的转发订单后，刷新我当前所在的页面
	private synchronized void notifyMapUpdateMyforwardMsg()
	{
		// Uses the same overtime rule as the filter: unassigned and older than five minutes.
		// Unparseable times are included, because the catch falls through to the add. Each entry
		// is cloned before it is handed over.
		ArrayList<MyForwardMsg> overtimeMsgs = new ArrayList<MyForwardMsg>();
		int size = myForwardMsgs.size();
		
		for(int i = 0;i < size;i++)
		{
			MyForwardMsg myForwardMsg = myForwardMsgs.get(i);
			if( myForwardMsg.getReceiverInfo() == null || "".equals( myForwardMsg.getReceiverInfo() ) )    
			{	
				final SimpleDateFormat SDF_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try 
				{
					Date sendTime = SDF_FORMAT.parse( myForwardMsg.getTime() );
					long curTime = System.currentTimeMillis();
					if(  curTime - sendTime.getTime() <= myTransferRemindTimeGap   
						)
					{
						continue;
					}					
				} catch (Exception e) {}
				overtimeMsgs.add( myForwardMsg.clone() );	
			}			
		}
		mainActivity.getMapMng().sendMsgUpdateMyForwardMsg(  overtimeMsgs );
	}
	
	//抢单
	private synchronized void tryGetClientMsg()
	{
		// The grid rows are built one per entry, in list order, so a clicked position indexes
		// reassignClientMsgs directly. msgIndex is read when the user confirms, so a refresh that
		// lands between the click and the confirmation changes which message it points to, and
		// one that shrinks the list leaves nothing to grab.
		if( msgIndex >= reassignClientMsgs.size() )
		{
			// Closes the dialog opened by confirmGetMsg's positive button, since no worker will
			// run.
			sendMsgStopProgressDlg();
			return;
		}
		// The ClientMsg is captured now, so later list clears do not change what the worker sends.
		ClientMsg msg = reassignClientMsgs.get( msgIndex );
		
		Thread thr = new Thread(null, 
				new TryGetClientMsgThread(httpClient, msg) , "TryGetClientMsgThread");
		thr.start();
	}     // end of tryGetClientMsg

	public synchronized void clearForwardMsg()
	{
		// Both parallel lists are cleared together under the lock to keep their indices matched.
		reassignClientMsgs.clear();
		clientDistances.clear();
	}
	
	public synchronized void parseToReassignMsgAndAdd(JSONObject jsonObject, 
								double latitude, double longtitude) 
								throws JSONException
	{
		// All getString calls come before any add, so a missing key throws JSONException with
		// neither list changed.
		String clientPhone = jsonObject.getString("clientPhone");
		String time = jsonObject.getString("time");
		String postwords = jsonObject.getString("postwords");
		
		String strClientLatitude = jsonObject.getString("clientLatitude");
		String strClientLongtitude = jsonObject.getString("clientLongtitude");
		ClientMsg clientMsg = new ClientMsg(clientPhone, time);
		clientMsg.setClientLatitude(strClientLatitude);
		clientMsg.setClientLongtitude(strClientLongtitude);
		clientMsg.setPostwords(postwords);
		
		reassignClientMsgs.add(clientMsg);
		
		// A coordinate that is not parsed stays 0: a bad latitude leaves both at 0, and a bad
		// longitude leaves only the second at 0.
		double clientLatitude = 0, clientLongtitude = 0;
		try{
			clientLatitude = Double.valueOf(strClientLatitude);
			clientLongtitude = Double.valueOf( strClientLongtitude );
		}catch(Exception e ){}		
		
		// Distance is measured from the position the caller passes in, which is the driver's last
		// valid location when the request was made.
		double dis = GeoDistanceCount.GetDistance(latitude, longtitude, clientLatitude, clientLongtitude);
		clientDistances.add( dis );
	}
	
	private synchronized void addMyForwardMsg(String time, String clientPhone, 
			String clientLatitude, String clientLongtitude, String receiverInfo)
	{
		// Called from GetMyForwardMsgThread; synchronized so the adds do not interleave with row
		// building on the handler's thread.
		myForwardMsgs.add(new MyForwardMsg(time, clientPhone, 
				clientLatitude, clientLongtitude, receiverInfo));
	}
	
	//异步线程，用来刷新我转发给其他司机的订单列表
	class GetMyForwardMsgThread implements Runnable
	{
		private HttpClient httpClient;
		
		public GetMyForwardMsgThread(HttpClient httpClient)
		{
			this.httpClient = httpClient;
		}

		@Override
		public void run()
		{
			try
			{
				String servletAddress = GlobalData.SERVLET_ADDR_PREFIX +
				"/DriverGetAssignOutMsgReceiver";
				
				HttpPost request = new HttpPost( servletAddress );
				// getParams returns the shared client's own parameters, so these 5 s timeouts stay
				// in effect for later requests on that client until another thread sets its own.
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);
			
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("driverId",
						String.valueOf(GlobalData.DRIVER_ID))); 
				
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity); 	
				
				HttpResponse httpResponse = httpClient.execute(request); 

				// The body is read whole, decoded with the platform default charset, then parsed
				// as a JSON array of sent orders.
				byte [] data = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(data );
				
				JSONArray jsonArray = new JSONArray( json );
				for(int i = 0;i < jsonArray.length();i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String time = jsonObject.getString("time");
					String clientPhone = jsonObject.getString("clientPhone");
					String clientLatitude = jsonObject.getString("clientLatitude");
					String clientLongtitude = jsonObject.getString("clientLongtitude");
					String toDriverInfo = jsonObject.getString("toDriverInfo");
					
					// Entries are appended to the list that refreshMyForwardMsgList cleared before
					// starting this thread.
					addMyForwardMsg( time, clientPhone, clientLatitude, clientLongtitude, toDriverInfo);
				}
				
				// Reached only when the whole reply parsed; any failure jumps to the catch, which
				// only prints the trace.
				Message refreshMsg = new Message();
				refreshMsg.what = REFRESH_MY_FORWARD_MSG_LIST;
				mHandler.sendMessage(refreshMsg);
				
				request.abort();    //使用HttpPost后必须手动释放
				
			}catch(Exception e)
			{ 
				e.printStackTrace();
			}			
		}		
	}   //end of class GetMyForwardMsgThread
	
	// 异步线程，用来刷新其他司机转发的我的转单
	class GetReassignMsgListThread implements Runnable
	{
		private HttpClient httpClient;
		
		public GetReassignMsgListThread(HttpClient httpClient)
		{
			this.httpClient = httpClient;
		}

		@Override
		public void run() 
		{
			try
			{
				String servletAddress = GlobalData.SERVLET_ADDR_PREFIX +
						"/DriverGetReassignMsgList";
				
				HttpPost request = new HttpPost( servletAddress );
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 8000);
				HttpConnectionParams.setSoTimeout(params, 8000);				
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				// The position is read once and used both in the request and for every distance,
				// so all rows share one reference point.
				LatLng curPos = ((ApplicationEx)bgView.getContext().getApplicationContext())
				.getMainActivity().getTcLocListener().getLastValidLoc();
				
				postParameters.add(new BasicNameValuePair("driverId",
						String.valueOf(GlobalData.DRIVER_ID)));
				postParameters.add(new BasicNameValuePair("app_version",
						GlobalData.APP_VERSION));
				postParameters.add(new BasicNameValuePair("latitude", 
						String.valueOf( curPos.getLatitude() ) ) ) ;
				postParameters.add(new BasicNameValuePair("longtitude", 
						String.valueOf( curPos.getLongitude() ) ) ) ;
				
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity); 	
				
				HttpResponse httpResponse = httpClient.execute(request); 
				
				byte [] data = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(data );
				
				// The old list is cleared only after a reply arrives, so a network failure before
				// this keeps the previous rows. A parse error after this point leaves a partial
				// list and sends no refresh message.
				clearForwardMsg();
				JSONArray jsonArray = new JSONArray( json );
				for(int i = 0;i < jsonArray.length();i++)
				{							
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					parseToReassignMsgAndAdd(jsonObject, 
							curPos.getLatitude(), curPos.getLongitude() );					
				}
				// An empty reply still sends the refresh message, which empties the grid, and then
				// a toast.
				boolean showMsgNoReassign = false;
				if( reassignClientMsgs.size() == 0 )
				{
					showMsgNoReassign = true;
				}else if( firstGetReassignList )
				{
					firstGetReassignList = false;
				}
				
				Message msg = new Message();
				msg.what = REFRESH_REASSIGN_MSG_LIST;
				mHandler.sendMessage(msg);
				
				if( showMsgNoReassign )
				{
					// 弹出提示
					showMsg("没有他人转发的消息");
				}
				
				request.abort();    //使用HttpPost后必须手动释放
							
			}catch(Exception e)
			{ 
				e.printStackTrace();
			}			
		} // end of run	
		
		
		private void showMsg(String msg)
		{
			// MainActivity's handler shows the toast, so this worker thread goes on and ends.
			mainActivity.sendMsgShowByToast(msg);
		}	
	}   //end of class getReassignMsgListThread
	
	// 异步线程，抢客户发过来的订单
	class TryGetClientMsgThread implements Runnable
	{
		private HttpClient httpClient;
		private ClientMsg clientMsg;
		
		public TryGetClientMsgThread(HttpClient httpClient, 
								ClientMsg clientMsg)
		{
			this.httpClient = httpClient;
			this.clientMsg = clientMsg;
		}

		@Override
		public void run() 
		{
			try
			{
				String servletAddress = GlobalData.SERVLET_ADDR_PREFIX +
						"/DriverRequestReassignMsg";
				
				HttpPost request = new HttpPost( servletAddress );
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 8000);
				HttpConnectionParams.setSoTimeout(params, 8000);
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				LatLng curPos = ((ApplicationEx)bgView.getContext().getApplicationContext())
				.getMainActivity().getTcLocListener().getLastValidLoc();
				
				postParameters.add(new BasicNameValuePair("driverId",
						String.valueOf(GlobalData.DRIVER_ID)));
				postParameters.add(new BasicNameValuePair("clientPhone", 
						clientMsg.getClientPhone() ) ) ;
				postParameters.add(new BasicNameValuePair("time", 
						clientMsg.getTime()) ) ;
				postParameters.add(new BasicNameValuePair("latitude", 
						String.valueOf(  curPos.getLatitude() ) ) ) ;
				postParameters.add(new BasicNameValuePair("longtitude", 
						String.valueOf(  curPos.getLongitude() ) ) ) ;
	 
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity); 	
				
				HttpResponse httpResponse = httpClient.execute(request); 
				
				// 解析服务器返回信息
				byte [] data = StreamTool.read(httpResponse.getEntity().getContent());
				String json = new String(data );
				// Kept so sendException can include the raw reply if parsing below fails.
				jsonServer = json;
				JSONArray jsonArray = new JSONArray( json );
				String msg = "抢单成功";
				// The reply carries a fresh list in reassignMsgs, which replaces the current one.
				clearForwardMsg();
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Each object overwrites msg, so the last object's code decides the text; a
					// code other than 0 to 3 leaves the initial text.
					String code = jsonObject.getString("success");
					if( "0".equals( code ) )    // 当天抢单超过次数限制
					{
						msg = "当天抢单次数超过限制";
					}else if( "1".equals( code ) )    // 前一张订单未处理
					{
						msg = "前一张订单，打表未正常结束，不能抢单";
					}else if( "2".equals( code ) )    // 已被别人接走
					{
						msg = "该单已被接走";
					}else if( "3".equals( code ) )    // 抢单成功
					{
						msg = "抢单成功";
					}	
					
					// getJSONArray throws if the key is absent; that lands in the catch and shows
					// the network error text.
					JSONArray msgArray = jsonObject.getJSONArray("reassignMsgs");
					if( msgArray != null && msgArray.length() != 0  )
					{
						// 解析他人转发过来的订单，直接显示在列表里
						for(int j = 0; j < msgArray.length();j++)
						{							
							JSONObject msgObject = msgArray.getJSONObject(j);
							parseToReassignMsgAndAdd(msgObject, 
									curPos.getLatitude(), curPos.getLongitude() );							
						}
					}  // end of if( msgArray != null ...
				}  // end of for(int i = 0; i < jsonArray.length(); i++)
				
				// 抢单执行完后，停止进度对话框
				sendMsgStopProgressDlg();  
				
				// Messages are handled in send order: the dialog closes, the list is rebuilt, then
				// the result toast shows.
				Message refreshMsg = new Message();
				refreshMsg.what = REFRESH_REASSIGN_MSG_LIST;
				mHandler.sendMessage(refreshMsg);
				
				// 必须通过消息机制在UI主线程中显示抢单消息
				sendShowGrabMsg(msg);				
				
				request.abort();    //使用HttpPost后必须手动释放
							
			}catch(Exception e)
			{ 
				// 抢单执行完后，停止进度对话框
				sendMsgStopProgressDlg(); 
				
				// Runs on its own thread with the exception text and whatever reply was read;
				// jsonServer is still empty if the request itself failed.
				sendException( e.toString() );
				
				// 必须通过消息机制在UI主线程中显示抢单消息
				sendShowGrabMsg(	"网络错误，请您稍后再试");
			}			
		}   // end of run	
		
		private String jsonServer = "";					
		private void sendException(String msg)
		{
			String s = "grab msg: " + msg + "  json:" + jsonServer;
			Thread thr = new Thread(null, new SendExceptionThread(httpClient, s, false), "SendExceptionThread");
			thr.start();
		}		
	}    // end of class TryGetClientMsgThread
	
	// 用来定时自动刷新我的转单的线程主体
	class RefreshMyTransferTask extends TimerTask
	{
		/**
		 * First fires 1 s after init, then every 15 s; each run clears the sent list and starts a
		 * new fetch thread.
		 */
		public static final long DELAY = 1000;
		public static final long GAP = 15*1000;     // 15s
		
		public void run() 
		{	
			refreshMyForwardMsgList();
		}		
	} 
	
	// 用来实时监测 我的转单是否超时的线程主体
	class RemindOvertimeMyTransferTask extends TimerTask
	{
		/**
		 * Checks every 5 s after a 1 s delay, so a sent order is reminded within about 5 s of
		 * passing the five-minute mark.
		 */
		public static final long DELAY = 1000;
		public static final long GAP = 5000;     // 5000ms
		
		public void run() 
		{
			// 处理提醒我的转单超时
			checkMyTransferIfOvertime();
		}
		
	}
}
