/*
 * Holds the statistics page values, which GetStatData reads from StatDataPref and passes one by
 * one to MainActivity.setStatData. It is a plain Serializable bean with thirteen package-private
 * fields that have defaults, a full constructor, and a getter and a setter for each field.
 */
package com.driver.logic.get_data.stat_data;

import java.io.Serializable;

/**
 * 统计页面的数据
 */
public class StatData implements Serializable {
    /**
     * Defaults are 0 for numbers and "" for strings, so an instance built without arguments
     * returns no null from its getters until a setter stores one. No serialVersionUID is declared,
     * so Java derives one from the class shape. Adding, removing or retyping a field therefore
     * changes it, and earlier serialized copies no longer read back.
     */
    int curMonthOnlineTime = 0;//本月在线时长
    int lastMonthOnlineTime = 0;//上月在线时长
    int goodCommentNum = 0;//好评数量
    int badCommentNum = 0;//差评数量
    String shareStat = "";//分享信息，还有注册人数，加盟商
    String budianStat = "";//使用补点信息
    int monthIncome = 0;//公里收入换算得到
    int effcAvgIncome = 0;//有效上单的人的平均收入
    int subtractOnline = 0;//减少上单了
    int addOnline = 0;//上单率
    int lostClient = 0;//流失乘客
    int newClient = 0;//新增乘客
    String avgIncomeRankInfo = "";//平均收入排名信息，比如前10%

    /**
     * Keeps every default; the setters fill in the values afterwards.
     */
    public StatData() {

    }

    /**
     * The parameters come in the same order as the arguments GetStatData passes to
     * MainActivity.setStatData, and each one is stored as given, null strings included.
     */
    public StatData(int curMonthOnlineTime, int lastMonthOnlineTime, int goodCommentNum,
                    int badCommentNum, String shareStat, String budianStat, int monthIncome,
                    int effcAvgIncome, int subtractOnline, int addOnline, int lostClient,
                    int newClient, String avgIncomeRankInfo){
        this.curMonthOnlineTime = curMonthOnlineTime;
        this.lastMonthOnlineTime = lastMonthOnlineTime;
        this.goodCommentNum = goodCommentNum;
        this.badCommentNum = badCommentNum;
        this.shareStat = shareStat;
        this.budianStat = budianStat;
        this.monthIncome = monthIncome;
        this.effcAvgIncome = effcAvgIncome;
        this.subtractOnline = subtractOnline;
        this.addOnline = addOnline;
        this.lostClient = lostClient;
        this.newClient = newClient;
        this.avgIncomeRankInfo = avgIncomeRankInfo;
    }

    /**
     * The getters and setters read and write the fields with no checks, so negative counts or null
     * strings pass straight through.
     */
    public int getCurMonthOnlineTime() {
        return curMonthOnlineTime;
    }

    public void setCurMonthOnlineTime(int curMonthOnlineTime) {
        this.curMonthOnlineTime = curMonthOnlineTime;
    }

    public int getLastMonthOnlineTime() {
        return lastMonthOnlineTime;
    }

    public void setLastMonthOnlineTime(int lastMonthOnlineTime) {
        this.lastMonthOnlineTime = lastMonthOnlineTime;
    }

    public int getGoodCommentNum() {
        return goodCommentNum;
    }

    public void setGoodCommentNum(int goodCommentNum) {
        this.goodCommentNum = goodCommentNum;
    }

    public int getBadCommentNum() {
        return badCommentNum;
    }

    public void setBadCommentNum(int badCommentNum) {
        this.badCommentNum = badCommentNum;
    }

    public String getShareStat() {
        return shareStat;
    }

    public void setShareStat(String shareStat) {
        this.shareStat = shareStat;
    }

    public String getBudianStat() {
        return budianStat;
    }

    public void setBudianStat(String budianStat) {
        this.budianStat = budianStat;
    }

    public int getMonthIncome() {
        return monthIncome;
    }

    public void setMonthIncome(int monthIncome) {
        this.monthIncome = monthIncome;
    }

    public int getEffcAvgIncome() {
        return effcAvgIncome;
    }

    public void setEffcAvgIncome(int effcAvgIncome) {
        this.effcAvgIncome = effcAvgIncome;
    }

    public int getSubtractOnline() {
        return subtractOnline;
    }

    public void setSubtractOnline(int subtractOnline) {
        this.subtractOnline = subtractOnline;
    }

    public int getAddOnline() {
        return addOnline;
    }

    public void setAddOnline(int addOnline) {
        this.addOnline = addOnline;
    }

    public int getLostClient() {
        return lostClient;
    }

    public void setLostClient(int lostClient) {
        this.lostClient = lostClient;
    }

    public int getNewClient() {
        return newClient;
    }

    public void setNewClient(int newClient) {
        this.newClient = newClient;
    }

    public String getAvgIncomeRankInfo() {
        return avgIncomeRankInfo;
    }

    public void setAvgIncomeRankInfo(String avgIncomeRankInfo) {
        this.avgIncomeRankInfo = avgIncomeRankInfo;
    }
}
