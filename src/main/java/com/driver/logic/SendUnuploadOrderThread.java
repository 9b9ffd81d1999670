/*
 * Posts one stored, not yet uploaded order to the FinishOrder servlet through ConnectServer and
 * deletes its local copy once a usable reply arrives. The body is built by hand as key=value pairs
 * joined by &, in three groups: ids, times and amounts; the start, onboard and end coordinates;
 * then extra fields such as the route data, client area and discount.
 */
package com.driver.logic;

import bean.UnuploadOrder;

import com.driver.activity.MainActivity;
import com.driver.logic.local.storage.serialize.UnuploadSerialize;

import common_data.GlobalData;

import utils.net.ConnectServer;

//提交未上传的订单 
public class SendUnuploadOrderThread implements Runnable{
	private UnuploadOrder unupload;
	private MainActivity mainActivity;
	
	public SendUnuploadOrderThread(MainActivity mainActivity, UnuploadOrder unupload){
		this.mainActivity = mainActivity;
		this.unupload = unupload;
	}
	
	@Override
	public void run() {
		try {
			ConnectServer cs = new ConnectServer();
			String regServlet = GlobalData.SERVLET_ADDR_PREFIX+"/FinishOrder";
			StringBuilder sb = new StringBuilder();
			// Numeric getters go through String.valueOf, so a driver id of 7 becomes driverId=7.
			sb.append("driverId").append("=").append(String.valueOf(unupload.getDriverId())).append("&")
			.append("orderId").append("=").append(unupload.getOrderId()).append("&")
			.append("volume").append("=").append(String.valueOf(unupload.getVolume())).append("&")
			.append("clientPhone").append("=").append(unupload.getClientPhone()).append("&")
			.append("start_time").append("=").append(unupload.getStartTime()).append("&")
			.append("onboard_time").append("=").append(unupload.getOnboardTime()).append("&")
			.append("end_time").append("=").append(unupload.getEndTime()).append("&")
			.append("driving_time").append("=").append(String.valueOf(unupload.getDrivingTime())).append("&")
			.append("waiting_time").append("=").append(String.valueOf(unupload.getWaitingTime()));
			
			// Each later group starts with its own & so its pairs stay separated from the last
			// value of the group before.
			sb.append("&").append("startLatitude").append("=").append(unupload.getStartLatitude()).append("&")
			.append("startLongtitude").append("=").append(unupload.getStartLongtitude()).append("&")
			.append("onBoardLatitude").append("=").append(unupload.getOnBoardLatitude()).append("&")
			.append("onBoardLongtitude").append("=").append(unupload.getOnBoardLongtitude()).append("&")
			.append("endLatitude").append("=").append(unupload.getEndLatitude()).append("&")
			.append("endLongtitude").append("=").append(unupload.getEndLongtitude());
			
			sb.append("&").append("moneyDecreased").append("=").append(String.valueOf(unupload.getMoneyDecreased())).append("&")
			.append("clientWeixinId").append("=").append(unupload.getClientWeixinId()).append("&")
			.append("clientFromArea").append("=").append(String.valueOf(unupload.getClientFromArea())).append("&")
			.append("routeTotalDis").append("=").append(String.valueOf(unupload.getRouteTotalDis())).append("&")
			.append("routeNodeInfo").append("=").append(unupload.getRouteNodeInfo()).append("&")
			.append("budianPhone").append("=").append(unupload.getBudianPhone()).append("&")
			.append("gps_seg_choose").append("=").append(unupload.getGps_seg_choose());
			
			//发送请求
			String json = cs.doPost(regServlet, "UTF-8", sb.toString());
			//上传成功后删除本地保存的订单
			if(json != null && json.length() > 1){
				// Only a reply longer than one character removes the order by its id; a null or
				// one-character reply keeps it stored for another attempt.
				UnuploadSerialize.remove(mainActivity, unupload.getOrderId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After a failure the order stays stored, since the error handler does nothing.
			dealWithNetworkError();
		}
	}

	
	//网络异常时不做处理
	private void dealWithNetworkError(){
	}
}
