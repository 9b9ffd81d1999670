/*
 * Loads the statistics page data from stored preferences, or from the server on a background
 * thread when that stored copy is older than the most recent 15:00. getStatData is called
 * repeatedly, and a counter cycling from 0 to 179 runs decideGetData once per cycle until
 * setDataReceived stops it. decideGetData compares the stored update time, in milliseconds, with
 * that threshold. It then either starts GetStatDataThread or reads StatDataPref's StatData and
 * passes its thirteen values to MainActivity.setStatData.
 */
package com.driver.logic.get_data.stat_data;

import com.driver.activity.MainActivity;
import com.driver.logic.get_data.GetStatDataThread;

import java.util.Calendar;

/**
 * 获取统计页面的数据
 * 如果最近一次更新时间不早于最近的15点，就从偏好设置中取得数据显示，
 * 否则就在后台的线程中从服务器端获取数据
 */
public class GetStatData {
    /**
     * The instance is created lazily, and again for a live activity once its own is destroyed, as
     * when it is recreated.
     */
    private static GetStatData instance = null;
    private MainActivity context = null;
    /**
     * Once true, this instance never checks again; a new instance from getInstance starts with it
     * false and the counter at 0.
     */
    private boolean receivedStatData = false;//如果已经收到统计数据，就不再获取

    private int step = 0;//180步以后变成0

    public static GetStatData getInstance(MainActivity context){
        if(instance == null || (instance.context.isDestroyed() && !context.isDestroyed())){
            instance = new GetStatData(context);
        }
        return instance;
    }

    private GetStatData(MainActivity context){
        this.context = context;
    }

    public void setDataReceived(){
        receivedStatData = true;
    }
    /**
     * 定时被调用，每180次调用中检测一次更新
     * 如果已经收到统计数据，就不再获取
     */
    public void getStatData(){

        if(! receivedStatData) {
            // Step 20 is reached on the 21st call and then every 180 calls after that: calls 21,
            // 201, 381.
            if (step == 20) {//计数到20时检测一次更新
                decideGetData();
            }
            // 179 wraps to 0, so the step stays within 0..179.
            step = (++step) % 180;
        }

    }

    /**
     * 决定是从服务器拿，还是从偏好设置中拿
     */
    private void decideGetData(){
        Calendar cur = Calendar.getInstance();
        cur.setTimeInMillis(System.currentTimeMillis());
        int curHour = cur.get(Calendar.HOUR_OF_DAY);
        // At 09:00 the threshold is yesterday at 15:00:00; at 16:00 it is today at 15:00:00.
        if(curHour < 15){//如果小于15点，就取到昨天15点的时间戳
            cur.add(Calendar.DAY_OF_MONTH, -1);
        }
        cur.set(Calendar.HOUR_OF_DAY, 15);
        cur.set(Calendar.MINUTE,0);
        cur.set(Calendar.SECOND,0);
        long thresholdTime = cur.getTimeInMillis();

        StatDataPref.init(context);
        String lastUpdateTime = StatDataPref.getLastUpdateTime();
        boolean getFromServer;//是否从服务器获取数据
        if(lastUpdateTime == null || lastUpdateTime.length() <= 0){//没有更新时间
            getFromServer = true;//从服务器获取数据
        }else{
            // The stored time is a decimal millisecond count; any other text makes Long.valueOf
            // throw, and nothing here catches it.
            long lastUpdateTimeL = Long.valueOf(lastUpdateTime);
            // A time equal to the threshold counts as fresh.
            if(lastUpdateTimeL < thresholdTime){
                getFromServer = true;
            }else{//最近一次更新的时间不低于阈值
                getFromServer = false;
            }
        }
        if(getFromServer){
            // Nothing here marks the data received, so while the flag stays false a fetch can
            // start again at each later check.
            Thread t = new Thread(null, new GetStatDataThread(context), "GetStatDataThread");
            t.start();
        }else {
            StatData sd = StatDataPref.getStatData();
            // With nothing stored, nothing is shown until a later check.
            if(sd != null) {//sd为空表示偏好设置中没有数据
                int curMonthOnlineTime = sd.getCurMonthOnlineTime();//本月在线时长
                int lastMonthOnlineTime = sd.getLastMonthOnlineTime();//上月在线时长
                int goodCommentNum = sd.getGoodCommentNum();//好评数量
                int badCommentNum = sd.getBadCommentNum();//差评数量
                String shareStat = sd.getShareStat();//分享信息，还有注册人数，加盟商
                String budianStat = sd.getBudianStat();//使用补点信息
                int monthIncome = sd.getMonthIncome();//公里收入换算得到
                int effcAvgIncome = sd.getEffcAvgIncome();//有效上单的人的平均收入
                int subtractOnline = sd.getSubtractOnline();//减少上单了
                int addOnline = sd.getAddOnline();//上单率
                int lostClient = sd.getLostClient();//流失乘客
                int newClient = sd.getNewClient();//新增乘客
                String avgIncomeRankInfo = sd.getAvgIncomeRankInfo();//平均收入排名信息，比如前10%
                context.setStatData(curMonthOnlineTime, lastMonthOnlineTime, goodCommentNum, badCommentNum, shareStat,
                        budianStat, monthIncome, effcAvgIncome, subtractOnline, addOnline, lostClient, newClient, avgIncomeRankInfo);
            }
        }
    }



}
