/*
 * Keeps up to three client phones, each with a flag saying whether a top-up was confirmed. The
 * data is held in two static parallel lists that share one index. init must run first: it loads
 * the lists once from SharedPreferences and records the MainActivity used to report changes.
 * addBudianPhone and setBudianSucceed change the lists, rewrite the stored string and push the
 * lists to that activity.
 */
package com.driver.logic.budian_phone;

import android.app.Activity;
import android.content.SharedPreferences;

import com.driver.activity.MainActivity;

import java.util.ArrayList;

/**
 * 补点手机号码存储容器
 * 使用SharedPreferences来进行存储
 */
public class BudianPhoneCenter {
	
	private static final String BUDIAN_PHONE_PREF_NAME = "budian_phone";
	private static final String KEY = "budianPhones";
	
	/**
	 * budianPhones and phoneHasBudian must always be added to and removed from together, so that
	 * index i describes one phone in both.
	 */
	private static ArrayList<String> budianPhones = new ArrayList<String>();
	private static ArrayList<Boolean> phoneHasBudian = new ArrayList<Boolean>();
	
	private final static int MAX_NUM = 3;
	
	private static SharedPreferences budianPhonePref;
	private static MainActivity contextMainActivity;
	
	/**
	 * Loads the phones once; a later call with another activity only hands it the list. Must run
	 * before the other methods, which use contextMainActivity.
	 */
	public synchronized static void init(MainActivity mainActivity)
	{
		if(budianPhonePref == null)
		{
			budianPhonePref = mainActivity.getSharedPreferences(BUDIAN_PHONE_PREF_NAME, Activity.MODE_PRIVATE);
			// The stored format is phone_flag entries joined by '&'. For example "12_1&34" loads
			// phones [12, 34] with flags [true, false], since a missing flag counts as false.
			String[] budianPhonesArray = budianPhonePref.getString(KEY, "").split("&");
			for(int i=0;i<budianPhonesArray.length;i++)
			{
				String[] budianPhoneInfo = budianPhonesArray[i].split("_");
				// Entries whose phone part is shorter than 2 characters are skipped, including the
				// single empty piece produced when nothing is stored yet.
				if(budianPhoneInfo[0] != null && budianPhoneInfo[0].length() >= 2)
				{
					budianPhones.add(budianPhoneInfo[0]);
					boolean ifBudian;
					if(budianPhoneInfo.length == 1)
						ifBudian = false;
					else
						ifBudian = "1".equals(budianPhoneInfo[1]);
					phoneHasBudian.add(ifBudian);
				}
			}
		}
		// 更新MainActivity中对应的唯一一份副本
		mainActivity.updateBudianPhones(budianPhones, phoneHasBudian);
		contextMainActivity = mainActivity;
	}
	
	public synchronized static void addBudianPhone(String phone)
	{
		// Once the list holds MAX_NUM (3) phones, the oldest, at index 0, is dropped from both
		// lists before the new phone is appended unflagged.
		if(budianPhones.size() >= MAX_NUM)
		{
			budianPhones.remove(0);
			phoneHasBudian.remove(0);
		}
		budianPhones.add(phone);
		phoneHasBudian.add(false);
		updatePrefToDisk();
		// 与MainActivity中对应的的唯一数据进行同步
		contextMainActivity.updateBudianPhones(budianPhones, phoneHasBudian);
	}
	
	// 将数据写入磁盘
	private static void updatePrefToDisk()
	{
		// Each entry is written as phone_1 or phone_0 and the entries are joined with '&', the
		// format init reads back.
		String results = "";
		for(int i=0;i<budianPhones.size();i++)
		{
			if(results.length() > 0)
				results += "&";
			String phoneInfo = budianPhones.get(i);
			boolean ifBudian = phoneHasBudian.get(i);
			if(ifBudian)
				phoneInfo += "_1";
			else
				phoneInfo += "_0";
			results += phoneInfo;
		}
		if(budianPhonePref != null)
			budianPhonePref.edit().putString(KEY, results).commit();
	}
	
	// 设置补点成功
	public synchronized static boolean setBudianSucceed(String phone) {
		boolean success = false;
		for(int i=0;i<budianPhones.size();i++)
		{
			String clientPhone = budianPhones.get(i);
			boolean ifBudian = phoneHasBudian.get(i);
			// Only the first matching phone that is still unflagged is marked. A phone that is
			// absent or already flagged returns false, but the data is still rewritten and the
			// activity still notified.
			if(clientPhone.equals(phone) && ifBudian == false)
			{
				phoneHasBudian.set(i, true);
				success = true;
				break;
			}
		}
		// 更新磁盘上的数据
		updatePrefToDisk();
		// 通知MainActivity更新显示
		contextMainActivity.sendMsgUpdateBudianPhones(budianPhones, phoneHasBudian);
		return success;
	}
	
}
