/*
 * Runs the driver app's map tab. It sets up the map view and draws marker layers for nearby
 * drivers, reassigned client messages, forwarded messages, lost clients and recent customer
 * messages, plus polylines for urban boundaries. Public update methods store the new list in a
 * field and post a code to mHandler. The handler's switch then redraws the matching layer: it
 * removes that layer's old markers and adds new ones. Driver and reassign markers keep the same
 * index as their source entries, so onMarkerPressed can map a tapped marker back to its data by
 * position. Because mHandler is created there, init must run before any send method.
 */
package com.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bean.ClientMsg;
import bean.DriverExtraData;
import bean.DriverInfo;
import bean.MyForwardMsg;

import com.driver.activity.MainActivity;
import com.driver.activity.R;
import com.driver.logic.get_data.lost_msg.LostMsg;
import com.driver.logic.local.storage.serialize.ClientMsgSerialize;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.MapController;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OnMapLongPressListener;
import com.tencent.tencentmap.mapsdk.map.OnMarkerPressListener;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;

import common_data.GlobalData;
import common_data.NearDriverList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import utils.cross_area_boundline.UrbanBoundlines;

public class MapMng implements OnMarkerPressListener{
	private MainActivity mainActivity;
	private MapView mMapView;
	private LatLng lastLongPressLocation;
	private LatLng curShowCenter;
	private OverlayItem showCenterLocationOverlay;
	private Marker showCenterMarker;
	private MapController mMapController;
	/**
	 * Entry i matches entry i of NearDriverList.getDriverList() at the last redraw; a null fills
	 * the place of a driver whose coordinates did not parse.
	 */
	private ArrayList<Marker> driversLocationMarkers = new ArrayList<Marker>();
	private boolean firstUpdateNearDrivers = true;//是否第一次更新周围的司机，不提示
	private Handler mHandler;
	/**
	 * Message codes for mHandler's switch; each code selects one layer to redraw on the handler's
	 * thread.
	 */
	private final static int REFRESH_DRIVERS_VIEW_MSG = 4;
	private final static int REFRESH_REASSIGN_MSG = 5;
	private final static int REFRESH_MYFORWARD_MSG = 6;
	private final static int REFRESH_LOST_CLIENT_MSG = 7;
	private final static int REFRESH_CLIENT_LOC = 8;
	private final static int DRAW_URBAN_BOUNDLINE = 9;
	/**
	 * Written by whichever thread calls sendMsgUpdateReassginMsg and read later when the handler
	 * runs.
	 */
	private ArrayList<ClientMsg> reassignMsgs;
	private ArrayList<LostMsg> lostMsgs;
	private ArrayList<Marker> reassignMsgMarkers = new ArrayList<Marker>();
	private ArrayList<Marker> myForwardMsgMarkers = new ArrayList<Marker>();
	private ArrayList<Marker> lostMsgMarkers = new ArrayList<Marker>();
	private ArrayList<MyForwardMsg> myForwardMsgs;
	private Bundle bundle; 
	private View bgView;
	/**
	 * Filled on a Timer thread by getUrbanBoundlines and drawn on the handler's thread.
	 */
	private ArrayList<ArrayList<LatLng>> allUrbanBoundlines = null;
	/**
	 * Start time of the last near-driver request, used to allow at most one request per 10
	 * seconds.
	 */
	private long lastUpdateNearDriverTime= 0;
	private ArrayList<Marker> clientMsgMarkers = new ArrayList<Marker>();
	/**
	 * Time of the last driver redraw; driver marker taps more than 20 seconds after it are
	 * refused.
	 */
	private long lastRefreshDriverInMapTime = 0;
	/**
	 * Only stores references; the map and handler are not touched until init runs.
	 */
	public MapMng(MainActivity mainActivity, View secondTabMapView, Bundle bundle){
		this.mainActivity = mainActivity;
		bgView = secondTabMapView;
		this.bundle = bundle;
	}
	/**
	 * Order matters: initHandler must run before sendMsgUpdateClientLoc posts to mHandler. It must
	 * also run before the boundary timer fires and posts its draw message.
	 */
	public void init(){
		initMap();
		initHandler();
		initClickEvent();
		getUrbanBoundlines();
		sendMsgUpdateClientLoc();
	}
	/**
	 * Converts degrees to the microdegree integers GeoPoint takes; for example, 39.9 becomes
	 * 39900000, with the cast truncating any fraction. The first call creates the center overlay
	 * and keeps its marker; later calls only move that marker. Then the camera animates to the
	 * point.
	 */
	private void setShowCenter(LatLng position){
		curShowCenter = position;          
		
		GeoPoint geoPoint = new GeoPoint((int)(curShowCenter.getLatitude()*1e6), (int)(curShowCenter.getLongitude()*1e6));

		if(showCenterLocationOverlay == null){
			showCenterLocationOverlay = new OverlayItem(geoPoint,	"", "",bgView.getResources().getDrawable(R.drawable.location_arrows));
			showCenterMarker = mMapView.add(showCenterLocationOverlay);
		}else{
			showCenterMarker.setPosition(curShowCenter);
		}
		
		mMapController.animateTo(geoPoint);
		mMapView.refreshMap();
	}

	/**
	 * onCreate receives the saved bundle given to the constructor; the initial zoom level is 14.
	 */
	private void initMap() {
		mMapView = (MapView) bgView.findViewById(R.id.bmapView);
		 mMapView.onCreate(bundle);
	    mMapController = mMapView.getController();
		        //得到mMapView的控制权,可以用它控制和驱动平移和缩放
	    mMapController.setZoom(14); //设置地图zoom级别
	    mMapController.setOnMapPressClickLisener(new OnMapLongPressListener() {
			
			@Override
			public void onMapLongPress(LatLng location) {
				// Kept in a field because the confirm dialog's button callback reads it later,
				// after this listener has returned.
				lastLongPressLocation = location;
				confirmChangeLocationToGetNearDriver();
			}
		});
	    mMapController.setOnMarkerClickListener(this);
	}
	//在用户触发latitude,longtitude改变后执行
	private void updateNearDrivers(){
		// Returns without feedback when forbidden or when the server address is null or shorter
		// than 2 characters.
		if(GlobalData.FORBIDDEN){
			return;
		}
		if(GlobalData.SERVER_IP == null || GlobalData.SERVER_IP.length()<2){
			return;
		}
		long curTime = System.currentTimeMillis();
    	// Example: a request at 0 s passes; one at 9 s shows a toast and returns; one at 10 s
    	// passes. The timestamp is set before the thread starts, so a request that later fails
    	// still counts.
    	if(curTime - lastUpdateNearDriverTime < 10000){
    		Toast.makeText(mainActivity, "10秒内只能刷新一次", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	lastUpdateNearDriverTime = curTime;
    	// With no center chosen yet, this falls back to the listener's last valid location, which
    	// also moves the camera there.
    	if(curShowCenter ==null){
			setShowCenter(mainActivity.getTcLocListener().getLastValidLoc());
		}
		// The request runs off the UI thread, using the center coordinates read at this moment.
		Thread thr=new Thread(null, new UpdateNearDriverThread(curShowCenter.getLatitude(),curShowCenter.getLongitude(),bgView.getContext(),this), "UpdateNearDriver");
		thr.start();
	}
	/**
	 * Old markers go first, with null placeholders skipped. A null list leaves this layer empty.
	 * Marker i matches reassignMsgs entry i, which onMarkerPressed passes to confirmGetMsg. Labels
	 * count from 1, so entry 0 reads "转发1".
	 */
	private void updateReassginMsgInMap(){
		int i;
		for(i=0;i<reassignMsgMarkers.size();i++){
			Marker tmpMarker = reassignMsgMarkers.get(i);
			if(tmpMarker != null) tmpMarker.remove();
		}
		reassignMsgMarkers.clear();
		if(reassignMsgs == null){
			return;
		}
		for(i=0;i<reassignMsgs.size();i++){
			ClientMsg tmpMsg = reassignMsgs.get(i);
			double latitude=0.0,longtitude=0.0;
			try{
				String latitudeStr = tmpMsg.getClientLatitude();
				// new Double throws on a null or non-numeric string, and either case lands in the
				// catch below.
				latitude = new Double(latitudeStr)*1e6;
				String longitudeStr = tmpMsg.getClientLongtitude();
				longtitude = new Double(longitudeStr)*1e6;
			}catch(Exception err){
				// An entry whose coordinates do not parse gets no marker, only an empty place, so
				// later markers and labels keep their list number.
				reassignMsgMarkers.add(null);
				continue;
			}
			Drawable hallMsgMarkerDrawable = getDrawableFromMyPsBg("转发" + (i+1) , R.drawable.hall_msg_bg);
			GeoPoint point = new GeoPoint((int)latitude, (int)longtitude);
			OverlayItem item = new OverlayItem(point , "", "", hallMsgMarkerDrawable);
			Marker reassignMsgMarker=mMapView.add(item);
			reassignMsgMarkers.add(reassignMsgMarker);
		}
		mMapView.refreshMap();
	}
	/**
	 * Draws each lost client with a fixed icon and no label. An entry whose coordinates throw is
	 * skipped without a placeholder.
	 */
	private void updateLostMsg(){
		int i;
		for(i=0;i<lostMsgMarkers.size();i++){
			Marker tmpMarker = lostMsgMarkers.get(i);
			tmpMarker.remove();
		}
		lostMsgMarkers.clear();
		if(lostMsgs == null){
			return;
		}
		for(i=0;i<lostMsgs.size();i++){
			LostMsg tmpMsg = lostMsgs.get(i);
			double latitude=0.0,longtitude=0.0;
			try{
				latitude = tmpMsg.getLat()*1e6;
				longtitude = tmpMsg.getLng()*1e6;
			}catch(Exception err){
				continue;
			}
			Drawable lostClientDrawable = mainActivity.getApplicationContext().getResources().getDrawable(R.drawable.lost_client);
			GeoPoint point = new GeoPoint((int)latitude, (int)longtitude);
			OverlayItem item = new OverlayItem(point , "", "", lostClientDrawable);
			Marker lostMsgMarker=mMapView.add(item);
			lostMsgMarkers.add(lostMsgMarker);
		}
		mMapView.refreshMap();
	}
	/**
	 * Stores the list, then lets the handler redraw the layer on its own thread.
	 */
	public void updateLostMsg(ArrayList<LostMsg> lostMsgs){
		this.lostMsgs = lostMsgs;
		Message msg = new Message();
    	msg.what = REFRESH_LOST_CLIENT_MSG;
    	mHandler.sendMessage(msg);
	}
	/**
	 * Called from the Timer thread; the handler is bound to the looper of the thread that ran
	 * init, so the drawing happens there.
	 */
	private void sendMsgDrawUrbanboundline(){
		Message msg = new Message();
    	msg.what = DRAW_URBAN_BOUNDLINE;
    	mHandler.sendMessage(msg);
	}
	/**
	 * Each forwarded message is labelled with its client phone. Entries whose coordinates fail to
	 * parse are skipped, so marker positions here can drift from list positions.
	 */
	private void updateMyforwardMsgInMap(){
		int i;
		for(i=0;i<myForwardMsgMarkers.size();i++){
			Marker tmpMarker = myForwardMsgMarkers.get(i);
			tmpMarker.remove();
		}
		myForwardMsgMarkers.clear();
		if(myForwardMsgs == null){
			return;
		}
		for(i=0;i<myForwardMsgs.size();i++){
			MyForwardMsg tmpMsg = myForwardMsgs.get(i);
			double latitude=0.0,longtitude=0.0;
			try{
				String latitudeStr = tmpMsg.getClientLatitude();
				latitude = new Double(latitudeStr)*1e6;
				String longitudeStr = tmpMsg.getClientLongtitude();
				longtitude = new Double(longitudeStr)*1e6;
			}catch(Exception err){
				continue;
			}
			Drawable hallMsgMarkerDrawable = getDrawableFromMyPsBg(tmpMsg.getClientPhone(), R.drawable.hall_msg_bg);
			GeoPoint point = new GeoPoint((int)latitude, (int)longtitude);
			OverlayItem item = new OverlayItem(point, "", "", hallMsgMarkerDrawable);
			Marker myForwardMsgMarker=mMapView.add(item);
			myForwardMsgMarkers.add(myForwardMsgMarker);
		}
		mMapView.refreshMap();
	}
	//analyse this msg,then refresh the DriversInMap,if in time
	public void sendMsgRefreshNearDriversInMap(){
		Message msg = new Message();
    	msg.what = REFRESH_DRIVERS_VIEW_MSG;
    	mHandler.sendMessage(msg);
	}
	//analyse this msg,then refresh the ReassignMsgInMap,if in time
	public void sendMsgUpdateReassginMsg(ArrayList<ClientMsg> reassignMsgs){
		this.reassignMsgs = reassignMsgs;
		Message msg = new Message();
    	msg.what = REFRESH_REASSIGN_MSG;
    	mHandler.sendMessage(msg);
	}
	public void sendMsgUpdateClientLoc(){
		Message msg = new Message();
    	msg.what = REFRESH_CLIENT_LOC;
    	mHandler.sendMessage(msg);
	}
	/**
	 * Reads the latest client messages from local storage and draws only those whose sender type
	 * equals "顾客". Labels count down over the whole list, skipped entries included. Example: with
	 * 3 messages, index 0 is labelled "客户3" and index 2 is labelled "客户1".
	 */
	public void updateClientLoc(){
		ArrayList<ClientMsg> clientMsgs = ClientMsgSerialize.getlatestClientMsg(mainActivity);
		int i;
		for(i=0;i<clientMsgMarkers.size();i++){
			Marker tmpMarker = clientMsgMarkers.get(i);
			tmpMarker.remove();
		}
		clientMsgMarkers.clear();
		if(null == clientMsgs || clientMsgs.size() == 0){
			return;
		}
		int size = clientMsgs.size();
		for(i=0;i<size;i++){
			ClientMsg tmpMsg = clientMsgs.get(i);
			String senderType = tmpMsg.getSenderType();
			if(!"顾客".equals(senderType)){
				continue;
			}
			double latitude=0.0,longtitude=0.0;
			try{
				String latitudeStr = tmpMsg.getClientLatitude();
				latitude = new Double(latitudeStr)*1e6;
				String longitudeStr = tmpMsg.getClientLongtitude();
				longtitude = new Double(longitudeStr)*1e6;
			}catch(Exception err){
				continue;
			}
			Drawable hallMsgMarkerDrawable = getDrawableFromMyPsBg("客户" + (size-i) , R.drawable.hall_msg_bg);
			GeoPoint point = new GeoPoint((int)latitude, (int)longtitude);
			OverlayItem item = new OverlayItem(point , "", "", hallMsgMarkerDrawable);
			Marker clientMsgMarker=mMapView.add(item);
			clientMsgMarkers.add(clientMsgMarker);
		}
		mMapView.refreshMap();
	}
	//analyse this msg,then refresh the MyForwardMsgInMap,if in time
	public void sendMsgUpdateMyForwardMsg(ArrayList<MyForwardMsg> myForwardMsgs){
		this.myForwardMsgs = myForwardMsgs;
		Message msg = new Message();
    	msg.what = REFRESH_MYFORWARD_MSG;
    	mHandler.sendMessage(msg);
	}
	//弹出确认框
	private void confirmChangeLocationToGetNearDriver(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(bgView.getContext());
		builder.setMessage("以此点为显示中心?");
		builder.setTitle("消息");
		builder.setPositiveButton("确定", 
				new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						setShowCenter(lastLongPressLocation);
			    		updateNearDrivers();
					}
				});
		builder.setNegativeButton("取消", 
				new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * The handler is created with no looper argument, so it handles messages on the thread that
	 * called init.
	 */
	private void initHandler() {
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
	    			case REFRESH_DRIVERS_VIEW_MSG:
	    				updateDriversLocationInMap();
	    				// The first driver redraw is silent; every later one shows a success
	    				// toast. The first redraw is normally caused by the automatic request
	    				// scheduled below.
	    				if(firstUpdateNearDrivers == false){
		    				Toast.makeText(mainActivity, "刷新成功",	Toast.LENGTH_SHORT).show();
	    				}else{
	    					firstUpdateNearDrivers = false;
	    				}
	    				break;
	    			case REFRESH_REASSIGN_MSG:
	    				updateReassginMsgInMap();
	    				break;
	    			case REFRESH_LOST_CLIENT_MSG:
	    				updateLostMsg();
	    				break;
	    			case REFRESH_MYFORWARD_MSG:
	    				updateMyforwardMsgInMap();
	    				break;
	    			case REFRESH_CLIENT_LOC:
	    				updateClientLoc();
	    				break;
	    			case DRAW_URBAN_BOUNDLINE:
	    				drawUrbanBoundLines();
	    				break;
				}
				super.handleMessage(msg);
			}
		};
		// Requests nearby drivers once, 8 seconds after init, with no user action needed.
		mHandler.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				updateNearDrivers();
				
			}},
			 8000);
	}
	
	//更新附近司机
	private void initClickEvent() {
		// A tap requests nearby drivers. A long press recenters on the device's last valid
		// location.
		Button requestBtn = (Button) bgView.findViewById(R.id.request);
		requestBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateNearDrivers();
			}
		});
    	
    	requestBtn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				setShowCenter(mainActivity.getTcLocListener().getLastValidLoc());
				// Returning false leaves the long press unconsumed, so Android still delivers the
				// click on release, and a request follows the recenter.
				return false;
			}
		});
	}
	//更新地图里面的司机位置
		private void updateDriversLocationInMap(){
			int i;
			for(i=0;i<driversLocationMarkers.size();i++){
				Marker tmpMarker = driversLocationMarkers.get(i);
				if(tmpMarker != null) tmpMarker.remove();
			}
			driversLocationMarkers.clear();
			ArrayList<DriverInfo> nearDriverList = NearDriverList.getDriverList();
			for(i=0;i<nearDriverList.size();i++){
				DriverInfo driver = nearDriverList.get(i);
				String drivername = driver.getName();
				double latitude=0.0,longtitude=0.0;
				try{
					latitude = new Double(driver.getLatitude())*1e6;
					longtitude = new Double(driver.getLongtitude())*1e6;
				}catch(Exception err){
					// No marker, only an empty place, so marker i stays driver i.
					driversLocationMarkers.add(null);
					continue;
				}
				int driverState;
				if(driver.isBusy()){
					driverState = 1;
				}else{
					driverState = driver.getDriverExtraData().getDriverState();
				}
				boolean isNeedShuttle = driver.getDriverExtraData().isNeedShuttle();
				Drawable itemMarker = getDriverMarkerDrawable(drivername , driverState, isNeedShuttle);
				OverlayItem item = new OverlayItem(new GeoPoint((int)latitude, (int)longtitude),drivername, drivername, itemMarker);
				Marker tmpDriverLocMarker=mMapView.add(item);
				driversLocationMarkers.add(tmpDriverLocMarker);
			}
			mMapView.refreshMap();
			lastRefreshDriverInMapTime = System.currentTimeMillis();
		}
		//根据司机状态选择标记背景
			private Drawable getDriverMarkerDrawable(String driverName, int driverState, boolean isNeedShuttle) {
				int id = R.drawable.driver_loc;
				if(driverState == DriverExtraData.DRIVER_NOT_SET_BUSY){
					if(isNeedShuttle){
						id = R.drawable.driver_set_shuttle;
					}else{
						id = R.drawable.driver_loc;
					}
				}else{
					if(driverState == 1){
						id = R.drawable.driver_busy;
					}else if(driverState == DriverExtraData.DRIVER_SET_BUSY){
						if(isNeedShuttle){
							id = R.drawable.driver_set_busy_shuttle;
						}else{
							id = R.drawable.driver_set_busy;
						}
					}
				}
				return getDrawableFromMyPsBg(driverName,id);
			}
		/**
		 * Turns a label into a marker image: a TextView gets the background resource, white
		 * centered text and extra padding, and is then rendered to a bitmap.
		 */
		private Drawable getDrawableFromMyPsBg(String driverName, int id){
			TextView popView = new TextView(bgView.getContext());
			popView.setLayoutParams(new ViewGroup.LayoutParams(
 					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			popView.setBackgroundResource(id);
			final float scale = bgView.getResources().getDisplayMetrics().density;
			popView.setTextColor(Color.WHITE);
			popView.setGravity(Gravity.CENTER);
			int TEXT_SIZE_IN_DP = 17;//你需要多大像素的字，就写多大
			// Text size is 17 times the screen density, rounded; at density 2.0 that is
			// (int)(34.5) = 34.
			popView.setTextSize((int) (TEXT_SIZE_IN_DP * scale + 0.5f));
			popView.setText(driverName);
			int attachHeight = popView.getPaddingTop() + popView.getPaddingBottom() + popView.getPaddingLeft() + popView.getPaddingRight();
			double attachHeightFactor = 0.225;
			int bgImageHeight = (int) (attachHeight + popView.getHeight()*attachHeightFactor);
			int padding_in_dp = 6;  //你需要像素的大小  
			int PADDING_LEFT_RIGHT_IN_PX = (int) (30 * scale);  //你想用的左右空白留白
			int PADDING_TOP_BOTTOM_IN_PX = (int) (15 * scale);  //你想用的上下空白留白
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);  
			// Adds to the existing padding. At density 2.0, left and right gain 60 px and the top
			// gains 30. The bottom is (int)(30 * 1.3) + (int)(12.5) = 39 + 12 = 51 px. This leaves
			// room for the tail of the background image.
			popView.setPadding(popView.getPaddingLeft() + PADDING_LEFT_RIGHT_IN_PX, popView.getPaddingTop() + PADDING_TOP_BOTTOM_IN_PX, popView.getPaddingRight() + PADDING_LEFT_RIGHT_IN_PX, (int) (PADDING_TOP_BOTTOM_IN_PX * 1.3) + padding_in_px);
			
			Bitmap bitmap = getBitmapFromView(popView);
			
			return new BitmapDrawable(bitmap);
		}
		/**
		 * Same rendering as getDrawableFromMyPsBg, except the padding replaces the old values
		 * instead of adding to them, and the bottom padding is twice the top.
		 */
		private Drawable getHallMsgMarkerDrawable(String text, int id){
			TextView popView = new TextView(bgView.getContext());
			popView.setLayoutParams(new ViewGroup.LayoutParams(
 					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			popView.setBackgroundResource(id);
			popView.setTextColor(Color.WHITE);
			popView.setGravity(Gravity.CENTER);
			final float scale = bgView.getResources().getDisplayMetrics().density;
			int TEXT_SIZE_IN_DP = 17;//你需要多大像素的字，就写多大 
			popView.setTextSize((int) (TEXT_SIZE_IN_DP * scale + 0.5f));
			popView.setText(text);
			
			int PADDING_LEFT_RIGHT_IN_PX = (int) (30 * scale);
			int PADDING_TOP_BOTTOM_IN_PX = (int) (15 * scale);
			
			popView.setPadding(PADDING_LEFT_RIGHT_IN_PX, PADDING_TOP_BOTTOM_IN_PX, PADDING_LEFT_RIGHT_IN_PX, PADDING_TOP_BOTTOM_IN_PX * 2);
			
			Bitmap bitmap = getBitmapFromView(popView);
			
			return new BitmapDrawable(bitmap);
		}
		/**
		 * Measures with UNSPECIFIED so the view takes its natural size, lays it out at the origin,
		 * and returns its drawing cache as the bitmap.
		 */
		public static Bitmap getBitmapFromView(View view)
		{
		    view.measure(View.MeasureSpec.makeMeasureSpec(0,
		            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
		            View.MeasureSpec.UNSPECIFIED));
		    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		    view.buildDrawingCache();
		    return view.getDrawingCache();
		}
		/**
		 * Loads the boundaries on the calling thread and draws one polyline per urban area in the
		 * configured color.
		 */
		private void drawCrossAreaBoundLines() {
			int boundLineColor = bgView.getResources().getColor(R.color.bound_line_color);
			// add polyline to map 
			ArrayList<ArrayList<LatLng>> allUrbanBoundlines = UrbanBoundlines.getUrbanBoundlines(mainActivity).getAllUrbanBoundlines();
			Iterator<ArrayList<LatLng>> allUrbansIt = allUrbanBoundlines.iterator();
			while(allUrbansIt.hasNext()){
				ArrayList<LatLng> anUrbanBoundlines = allUrbansIt.next();
				Iterator<LatLng> anUrbanIt = anUrbanBoundlines.iterator();
				PolylineOptions anUrbanPolyline = new PolylineOptions();
				while(anUrbanIt.hasNext()){
					LatLng nodeOfUrban = anUrbanIt.next();
					// Each point is cloned so the polyline holds its own LatLng objects, not the
					// loaded list's.
					anUrbanPolyline.add(nodeOfUrban.clone());
				}
				anUrbanPolyline.color(boundLineColor);
				mMapView.addPolyline(anUrbanPolyline);
			}
			
		}
		/**
		 * Loads boundaries on a Timer thread after 100 ms, then posts the draw message so the
		 * polylines are added on the handler's thread.
		 */
		private void getUrbanBoundlines(){
			final Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				
				@Override
				public void run() {
					allUrbanBoundlines = UrbanBoundlines.getUrbanBoundlines(mainActivity).getAllUrbanBoundlines();
					sendMsgDrawUrbanboundline();
					// One load a timer; its thread ends here.
					timer.cancel();
				}},
				100);
		}
		private void drawUrbanBoundLines(){
			// A null or empty result schedules another load, which posts this draw again. Drawing
			// therefore keeps retrying about every 100 ms until boundaries exist.
			if(null == allUrbanBoundlines || allUrbanBoundlines.size()<=0){
				getUrbanBoundlines();
				return;
			}
			int boundLineColor = bgView.getResources().getColor(R.color.bound_line_color);
			// add polyline to map 
			Iterator<ArrayList<LatLng>> allUrbansIt = allUrbanBoundlines.iterator();
			while(allUrbansIt.hasNext()){
				ArrayList<LatLng> anUrbanBoundlines = allUrbansIt.next();
				Iterator<LatLng> anUrbanIt = anUrbanBoundlines.iterator();
				PolylineOptions anUrbanPolyline = new PolylineOptions();
				while(anUrbanIt.hasNext()){
					LatLng nodeOfUrban = anUrbanIt.next();
					anUrbanPolyline.add(nodeOfUrban.clone());
				}
				anUrbanPolyline.color(boundLineColor);
				mMapView.addPolyline(anUrbanPolyline);
			}
		}
		/**
		 * Checks the driver, reassign and lost-client markers in turn. A driver tap opens
		 * DriverPopupActivity with id, name, busy flag and hometown from NearDriverList entry i.
		 * This relies on the list being unchanged since the last redraw. Example: a redraw at 0 s,
		 * then a tap at 15 s opens the popup, while a tap at 25 s asks for a refresh.
		 */
		@Override
		public void onMarkerPressed(Marker marker) {
			int i;
			for(i=driversLocationMarkers.size()-1;i>=0;i--){
				Marker tmpMarker = driversLocationMarkers.get(i);
				if(marker.equals(tmpMarker)){
					long curTime = System.currentTimeMillis();
					if(curTime-lastRefreshDriverInMapTime >20000){
						Toast.makeText(mainActivity, "请您先刷新司机", Toast.LENGTH_SHORT).show();
						return;
					}
					ArrayList<DriverInfo> nearDriverList = NearDriverList.getDriverList();
					DriverInfo driverInfo = nearDriverList.get(i);
					Intent intent = new Intent(mainActivity, DriverPopupActivity.class);
					intent.putExtra("driver_id", driverInfo.getId());
					intent.putExtra("driver_name", driverInfo.getName());
					intent.putExtra("driver_busy", driverInfo.isBusy());
					intent.putExtra("driver_hometown", driverInfo.getHometown());
					
					mainActivity.startActivity(intent);
					break;
				}
			}
			for(i=reassignMsgMarkers.size()-1;i>=0;i--){
				Marker tmpMarker = reassignMsgMarkers.get(i);
				if(marker.equals(tmpMarker)){
					// The index is the reassign list position, kept valid by the null
					// placeholders.
					mainActivity.getReassignClientMsgHallMng().confirmGetMsg(i);
					break;
				}
			}
			for(i=lostMsgMarkers.size()-1;i>=0;i--){
				Marker tmpMarker = lostMsgMarkers.get(i);
				if(tmpMarker.equals(marker)){
					// Shows the call time of the lost client whose marker was tapped.
					showMsg("流失客户", "叫单时间:"+lostMsgs.get(i).getTime());
				}
			}
		}
		
		/**
		 * Simple dialog with one confirm button that only dismisses it.
		 */
		public void showMsg(String title,String msg){
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton("确认",  new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
		/**
		 * Gives callers holding this manager access to its hosting activity.
		 */
		public MainActivity getMainActivity() {
			return mainActivity;
		}
}
