package com.driver.logic.get_data.team;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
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

	public static synchronized void init(Context context) {
		if (teamPref == null) {
			teamPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			teamMembers = deSerialization(teamPref.getString(MEMBERS_KEY, ""));
		}
	}

	public static synchronized void update(ArrayList<TeamMember> members) {
		teamMembers = members;
		if (teamPref != null) {
			teamPref.edit().putString(MEMBERS_KEY, serialize(members))
					.putString(UPDATE_TIME_KEY, String.valueOf(System.currentTimeMillis())).commit();
		}
	}

	/**
	 * 还没有数据时返回null
	 */
	public static synchronized ArrayList<TeamMember> getTeamMembers() {
		return teamMembers;
	}

	public static synchronized String getLastUpdateTime() {
		if (teamPref == null) {
			return "";
		}
		return teamPref.getString(UPDATE_TIME_KEY, "");
	}

	private static String serialize(ArrayList<TeamMember> members) {
		String serStr = "";
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(members);
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
			serStr = URLEncoder.encode(serStr, "UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<TeamMember> deSerialization(String encoded) {
		ArrayList<TeamMember> members = null;
		if (encoded == null || encoded.length() == 0) {
			return null;
		}
		try {
			String redStr = URLDecoder.decode(encoded, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			members = (ArrayList<TeamMember>) objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return members;
	}
}
