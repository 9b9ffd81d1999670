/*
 * Keeps a single shared store of lost-order records in the private preferences file "lostMsg", as
 * one encoded string plus the time it was saved. Static init builds the instance, or rebinds it to
 * a new MainActivity; either way the stored list is shown at once and the need-fetch flag is
 * worked out. updateLostMsg(lat, lng) starts a GetLostMsgFromServer thread when a fetch is due.
 * That thread calls the synchronized list overload, which clears the flag, saves the list with the
 * current time and shows it. getLostMsgMng returns null until init has run.
 */
package com.driver.logic.get_data.lost_msg;

import android.content.SharedPreferences;

import com.driver.activity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * 丢单信息管理类，单例类
 * 决定是否去服务器端获取丢单信息，保存丢单信息
 * 并提供与丢单信息显示的接口
 */
public class LostMsgMng {
    private static LostMsgMng lostMsgMng;
    //从服务器更新丢单信息、显示丢单信息时要用到MainActivity
    private MainActivity mainActivity;
    //以下为丢单信息的存储
    private final String PREF_NAME = "lostMsg";
    private SharedPreferences lostMsgPref;
    private final String LOST_MSG_KEY = "msgs";//存储丢单信息的key
    private final String UPDATE_TIME_KEY = "updatTime";//丢单信息的更新时间
    private SimpleDateFormat SDF_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * init only ever sets this to true and only the list overload clears it, so a failed fetch
     * leaves it set for the next call.
     */
    private boolean needUpdateLostMsg  = false;//是否需要去服务器获取丢单信息
    private LostMsgMng(MainActivity mainActivity){
        this.mainActivity = mainActivity;
        init();
    }
    private void init(){
        //首先尝试从偏好设置取得丢单信息，显示出来
        lostMsgPref = mainActivity.getSharedPreferences(PREF_NAME, MainActivity.MODE_PRIVATE);
        String updateTime = lostMsgPref.getString(UPDATE_TIME_KEY, "");
        String strLostMsgs = lostMsgPref.getString(LOST_MSG_KEY, "");
        ArrayList<LostMsg> lostMsgs = parseLostMsgs(strLostMsgs);
        mainActivity.updateLostMsg(lostMsgs);//显示丢单信息
        //然后判断是否需要去服务器获取丢单信息
        if(!"".equals(updateTime)) {
            Calendar lastUpdate = Calendar.getInstance();
            try {
                // If parsing fails, lastUpdate keeps the current time, so the two day keys below
                // match and no fetch is flagged.
                lastUpdate.setTime(SDF_FORMAT.parse(updateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The day key is year * 1000 + day of year. Day of year never exceeds 366, so each
            // calendar day gets its own key: day 45 of year Y gives Y*1000+45 and the next day
            // gives Y*1000+46.
            int lastUpdateDay = lastUpdate.get(Calendar.YEAR) * 1000 + lastUpdate.get(Calendar.DAY_OF_YEAR);
            Calendar cur = Calendar.getInstance();
            cur.setTimeInMillis(System.currentTimeMillis());
            int curDay = cur.get(Calendar.YEAR) * 1000 + cur.get(Calendar.DAY_OF_YEAR);
            int curHour = cur.get(Calendar.HOUR_OF_DAY);
            // The year and the day of the year are compared. The hour must be 11 or later.
            if(curDay != lastUpdateDay && curHour > 10){
                needUpdateLostMsg = true;//隔一天更新一次
            }
        }else{
            needUpdateLostMsg = true;//没有丢单信息一定去服务器拿
        }
    }

    /**
     * 决定是否去获取服务器端丢单信息
     * @param lat 用户的位置
     * @param lng
     */
    public void updateLostMsg(double lat, double lng){
        if(! needUpdateLostMsg) return;
        Calendar cur = Calendar.getInstance();
        cur.setTimeInMillis(System.currentTimeMillis());
        int curHour = cur.get(Calendar.HOUR_OF_DAY);
        // Hours from 10 pass here, while init flags a stale record only from 11, so a record that
        // was never saved can be fetched from 10 o'clock.
        if(curHour >= 10){
            // Every call made while the flag is set and the hour fits starts a new thread, because
            // the flag is cleared only when a list comes back.
            Thread t = new Thread(null, new GetLostMsgFromServer(this, mainActivity, lat, lng), "GetLostMsgFromServer");
            t.start();
        }
    }
    /**
     * 从服务器端去更新lostMsgs，把从服务器端的数据更新到最新
     * 因为这里的函数供多个线程可能并发调用，所以要线程安全
     * @param lostMsgs
     */
    public synchronized void updateLostMsg(ArrayList<LostMsg> lostMsgs){
        needUpdateLostMsg = false;
        //首先把更新的丢单信息存到偏好设置里
        String updateTime = SDF_FORMAT.format(new Date());
        String strLostMsgs = "";
        Iterator<LostMsg> iter = lostMsgs.iterator();
        while(iter.hasNext()){
            LostMsg msg = iter.next();
            if(strLostMsgs.length() > 0)
                strLostMsgs += "&";
            // Records are joined as lat_lng_time with & between them, so two records give
            // "1.5_2.5_t1&3.5_4.5_t2"; parseLostMsgs reads the same layout back.
            strLostMsgs += msg.getLat()+ "_" + msg.getLng() + "_" + msg.getTime();
        }
        lostMsgPref.edit().putString(UPDATE_TIME_KEY, updateTime).putString(LOST_MSG_KEY, strLostMsgs).commit();
        // This runs on the calling thread, which after a fetch is the GetLostMsgFromServer worker.
        mainActivity.updateLostMsg(lostMsgs);
    }
    /**
     * 从字符串解析为丢单信息
     * @param lostMsgs
     * @return
     */
    private ArrayList<LostMsg> parseLostMsgs(String lostMsgs){
        ArrayList<LostMsg> res = new ArrayList<LostMsg>();
        if(null == lostMsgs || lostMsgs.length() == 0) return res;//返回空数组
        // Each record needs at least three underscore-separated parts, and the first two must be
        // numeric, or split and parseDouble throw out of init.
        String[] msgs = lostMsgs.split("&");
        for(String msg : msgs) {
            String[] attrs = msg.split("_");
            LostMsg lostMsg = new LostMsg(Double.parseDouble(attrs[0]), Double.parseDouble(attrs[1]), attrs[2]);
            res.add(lostMsg);
        }
        return res;
    }
    /**
     * A later call, from a new MainActivity, hands it the saved records and decides again.
     */
    public static void init(MainActivity mainActivity){
        if(lostMsgMng == null){
            lostMsgMng = new LostMsgMng(mainActivity);
        }else{
            lostMsgMng.mainActivity = mainActivity;
            lostMsgMng.init();
        }
    }
    public static LostMsgMng getLostMsgMng(){
        return lostMsgMng;
    }
}
