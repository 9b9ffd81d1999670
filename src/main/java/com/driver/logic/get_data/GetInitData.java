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
	 * Keeps one instance while its MainActivity lives; once that is destroyed, as when it is
	 * recreated, the next call from a live activity starts a new one for it.
	 */
	public static GetInitData getInstance(MainActivity context){
		if(null==instance || (instance.context.isDestroyed() && !context.isDestroyed())){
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
