/*
 * Class-wide state for estimating driving speed from a sliding window of the last LOC_NUM
 * positions, each with a failed-fix count. It also measures the distance between the two most
 * recent positions. Every method is synchronized on the class, so the three lists and the position
 * fields change together. A network provider short-circuits the speed to MAX_SPEED.
 */
package com.driver.logic.local.driving_speed;

import android.util.Log;

import java.util.ArrayList;

public class DrivingSpeed {
	
	/** data provider: GPS */
	public static int LOCATION_PROVIDER_GPS = 0;
	
	/** data provider: Network */
	public static int LOCATION_PROVIDER_NETWORK = 1;
	
	/** 当前位置精度的数据提供器 */
	public static int CurLocationDataProvider = LOCATION_PROVIDER_GPS;
	
	/** 当前位置精度的数据提供器是 LOCATION_PROVIDER_NETWORK 的时候，返回这个速度 */
	public static int MAX_SPEED = 10000;  // 网络定位的时候，速度永远是大的
	
	/** number of locations pair which will be used to count for speed */
	public static int LOC_NUM = 6;
	
	private static ArrayList<Double> locLatitude  = new ArrayList<Double>();
	private static ArrayList<Double> locLongtitude = new ArrayList<Double>();
	private static ArrayList<Integer> locFailedNum = new ArrayList<Integer>();
	
	public static double lastLatitude = 0;
	public static double lastLongitude = 0;
	public static double curLatitude = 0;
	public static double curLongitude = 0;
	public static boolean locUpdate = false;   // 两次统计之间，位置有没有发生变化
	
	public synchronized static void addLoc(double latitude, double longtitude, int failedNum){
		// The oldest sample is dropped once the window is full, and the three lists stay aligned
		// by index.
		if(locLatitude.size() < LOC_NUM){
			locLatitude.add(latitude);
			locLongtitude.add(longtitude);
			locFailedNum.add(failedNum);
		} else {
			locLatitude.remove(0);
			locLongtitude.remove(0);
			locFailedNum.remove(0);
			locLatitude.add(latitude);
			locLongtitude.add(longtitude);
			locFailedNum.add(failedNum);
		}
	}
	
	public synchronized static int getCurSpeed(){
		int speed = 0;
		
		if(CurLocationDataProvider == LOCATION_PROVIDER_NETWORK){
			speed = MAX_SPEED;
		} else {  // gps location
			//在这里计算速度
			if(locLatitude.size() < LOC_NUM)
				return 0;
			
			// With LOC_NUM 6, gap is 3, and samples are paired (0,3), (1,4) and (2,5).
			int gap = LOC_NUM / 2;
			
			double speedTotal = 0;
			for(int i=0; i<gap; i++){
				double latitude1 = locLatitude.get(i);
				double longtitude1 = locLongtitude.get(i);
				double latitude2 = locLatitude.get(i + gap);
				double longtitude2 = locLongtitude.get(i + gap);
				double dis = GeoDistanceCount.GetDistance(latitude1, longtitude1, latitude2, longtitude2) * 1000;
				
				int totalFailedNum = 0;
				// Adds the failed counts of the samples after the first one of the pair, up to and
				// including the second.
				for(int j=gap; j>0; j--){
					totalFailedNum += locFailedNum.get(i+j);
				}
				Log.i("speed", "totalFailedNum: " + totalFailedNum);
				// Example: a distance of 60 with failed counts 0, 1, 0 gives 60 / (3 + 1) = 15;
				// the three pair speeds are then averaged and truncated to int.
				double aSpeed = dis / (gap + totalFailedNum);
				speedTotal += aSpeed;
			}
			speed =  (int) (speedTotal / gap);
		}
		
		return speed;
	}
	
	public synchronized static void updateLocForDisCount(double latitude, double longtitude){
		lastLatitude = curLatitude;
		lastLongitude = curLongitude;
		curLatitude = latitude;
		curLongitude = longtitude;
		locUpdate = true;
	}
	
	public synchronized static double getLastFiveSndsDistance(){
		double dis = 0;
		// A last latitude of 0 means fewer than two updates so far. Clearing locUpdate means each
		// update's distance is returned only once, and later calls return 0 until a new update
		// arrives.
		if(lastLatitude != 0 && locUpdate == true){
			locUpdate = false;
			dis = GeoDistanceCount.GetDistance(lastLatitude, lastLongitude, curLatitude, curLongitude);
		}
		
		return dis;
	}
}
