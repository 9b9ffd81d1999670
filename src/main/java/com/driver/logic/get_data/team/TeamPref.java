/*
 * Caches the team member list in memory and in a private preferences file, so it can be read again
 * after a restart. init must run before update can persist anything. It opens the preferences once
 * and restores the last saved list. update always replaces the in-memory list, and once init has
 * run it also writes the serialized list with a millisecond timestamp. Every method locks on the
 * class, so these static fields are read and written one caller at a time.
 */
package com.driver.logic.get_data.team;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.logic.local.storage.serialize.PrefSerialize;

import java.util.ArrayList;

/**
 * 团队信息缓存，保存在偏好设置中
 */
public class TeamPref {
	private static final String PREF_NAME = "team";
	private static final String MEMBERS_KEY = "members";
	private static final String UPDATE_TIME_KEY = "updateTime"; // 毫秒数
	private static SharedPreferences teamPref = null;
	private static ArrayList<TeamMember> teamMembers = null;

	@SuppressWarnings("unchecked")
	public static synchronized void init(Context context) {
		if (teamPref == null) {
			teamPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// A missing key reads as an empty string, which deSerialization returns as null, so
			// getTeamMembers stays null until the first update.
			teamMembers = (ArrayList<TeamMember>) PrefSerialize.deSerialization(teamPref.getString(MEMBERS_KEY, ""));
		}
	}

	public static synchronized void update(ArrayList<TeamMember> members) {
		teamMembers = members;
		// Before init, the new list lives only in memory and is lost with the process; commit
		// writes synchronously on the calling thread.
		if (teamPref != null) {
			teamPref.edit().putString(MEMBERS_KEY, PrefSerialize.serialize(members))
					.putString(UPDATE_TIME_KEY, String.valueOf(System.currentTimeMillis())).commit();
		}
	}

	/**
	 * 还没有数据时返回null
	 */
	public static synchronized ArrayList<TeamMember> getTeamMembers() {
		return teamMembers;
	}

	/**
	 * Returns milliseconds as a decimal string, or an empty string before init or before the first
	 * save.
	 */
	public static synchronized String getLastUpdateTime() {
		if (teamPref == null) {
			return "";
		}
		return teamPref.getString(UPDATE_TIME_KEY, "");
	}
}
