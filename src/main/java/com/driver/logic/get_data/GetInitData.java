package com.driver.logic.get_data;

import com.driver.activity.MainActivity;

/**
 * 获取app初始化数据 (逐个获取)
 */
public class GetInitData{
	private MainActivity context;
	private static GetInitData instance=null;
	private int initStep=0;
	
	/**
	 * Keeps the first MainActivity passed in; later calls return that instance whatever context
	 * they give.
	 */
	public static GetInitData getInstance(MainActivity context){
		if(null==instance){
			instance=new GetInitData(context);
		}
		return instance;
	}
	private GetInitData(MainActivity context){
		this.context=context;
	}
	/*
	 * 获取一部分初始化数据
	 */
	public void getInitData(){
		if(!context.isDataInited()){
			// Starts a fetch on the first call and then on every 30th call, for as long as the
			// data is not inited.
			if(0==initStep){
				Thread getInitDataThread=new Thread(null, new GetInitDataThread(context), "GetInitDataThread");
				getInitDataThread.start();
			}
			++initStep;
			initStep%=30;
		}
	}
}
