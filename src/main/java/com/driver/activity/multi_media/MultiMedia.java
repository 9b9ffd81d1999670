/*
 * Plays one looping background track and short reminder sounds over it, holding both players in
 * static fields shared by all callers. A reminder first pauses the background track and releases
 * any earlier reminder; when the reminder finishes, the shared completion listener resumes the
 * background track in looping mode. playBgMusic must run before any reminder completes or
 * stopClientMsgMusic is called, since both of those touch bgPlayer.
 */
package com.driver.activity.multi_media;

import android.content.Context;
import android.media.MediaPlayer;

import com.driver.activity.R;

public class MultiMedia {
	
	private static MediaPlayer bgPlayer, publicPlayer;

	//设置背景音乐并播放
	public static void playBgMusic(Context context){
		bgPlayer = MediaPlayer.create(context, R.raw.soundless_low_qua);
		bgPlayer.start();
		// The same listener is set on the background player, so after its first pass it restarts
		// itself and then loops.
		bgPlayer.setOnCompletionListener(new RestartBgMusicListener());
	}

	//播放响铃
	public static void playMusic(Context context, MusicType musicType){

		//把后台音乐暂停
		MultiMedia.pauseBgMusic();
		//把上次的音乐停止
		MultiMedia.releasePublicPlayer();
		
		//播放响铃
		int music_res_id = R.raw.hall_msg_reminder;
		// A null or unlisted type keeps the hall reminder sound chosen above.
		if(musicType == MusicType.ClientMsg){
			music_res_id = R.raw.client_msg_reminder;
		}else if(musicType == MusicType.HallMsgReminder){
			music_res_id = R.raw.hall_msg_reminder;
		}else if(musicType == MusicType.MyTransferOvertime){
			music_res_id = R.raw.mytransfer_overtime_reminder;
		}else if(musicType == MusicType.ForwordMsg){
			music_res_id = R.raw.completed;
		}
		playSpecMusic(context, music_res_id);
	}
	
	/**
	 * Synchronized on the class, like releasePublicPlayer, so creating and releasing the reminder
	 * player do not interleave.
	 */
	private static synchronized void playSpecMusic(Context context, int music_res_id){
		publicPlayer = MediaPlayer.create(context, music_res_id);
		publicPlayer.start();
		publicPlayer.setOnCompletionListener(new RestartBgMusicListener());
	}

	//播放完毕后，重新开启后台音乐
	static class RestartBgMusicListener implements MediaPlayer.OnCompletionListener{

		@Override
		public void onCompletion(MediaPlayer arg0) {
			MultiMedia.bgPlayer.start();
			MultiMedia.bgPlayer.setLooping(true);
		}
	}

	//暂停后台音乐
	public static void pauseBgMusic(){
		try{
			if(bgPlayer != null && bgPlayer.isPlaying()){
				bgPlayer.pause();
			}
		}catch(Exception e){
			
		}
	}

	//释放响铃
	public static synchronized void releasePublicPlayer(){
		
		//释放响铃
		try{
			// A reminder that has finished playing is released too.
			if(publicPlayer != null){
				if(publicPlayer.isPlaying()){
					publicPlayer.pause();
				}
				publicPlayer.release();
				publicPlayer = null;
			}
		}catch(Exception e){
			
		}
		
	}
	
	//停止播放音乐
	public static synchronized void stopClientMsgMusic(){

		//释放响铃
		MultiMedia.releasePublicPlayer();
		//把后台音乐重新打开
		MultiMedia.bgPlayer.start();
		MultiMedia.bgPlayer.setLooping(true);
	}	
	
	public enum MusicType{
		ClientMsg, HallMsgReminder, MyTransferOvertime, ForwordMsg
	}
}
