/*
 * Keeps at most 20 notifications in a static list that is loaded once from preferences and kept
 * sorted oldest to newest. Every public method is synchronized and loads the list first.
 * updateInform rejects duplicates, then inserts, re-sorts, trims the oldest entries and writes the
 * whole list back. The readers return the last element or a reversed copy.
 */
package com.driver.logic.center.inform;

import android.content.Context;
import android.content.SharedPreferences;

import com.driver.logic.local.storage.serialize.PrefSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 通知中心：保存最近的通知，按添加时间从旧到新排列，存在偏好设置中
 */
public class InformCenter {
	private static final int MAX_INFORM_NUM = 20;
	private static final String PREF_NAME = "informs";
	private static final String INFORMS_KEY = "informs";
	/**
	 * Cached in memory after the first load; the preference is not read again.
	 */
	private static ArrayList<Inform> informs = null;

	/**
	 * 保存一条新通知；已有添加时间和内容都相同的通知时返回false
	 */
	public static synchronized boolean updateInform(Inform inform, Context context) {
		loadInforms(context);
		// An entry counts as a duplicate only when both its add time and its content match.
		for (Inform kept : informs) {
			if (kept.getAddTime().equals(inform.getAddTime())
					&& kept.getContent().equals(inform.getContent())) {
				return false;
			}
		}
		informs.add(inform);
		Collections.sort(informs, new Comparator<Inform>() {
			public int compare(Inform record1, Inform record2) {
				return record1.getAddTime().compareTo(record2.getAddTime());
			}
		});
		// After sorting, the oldest entries sit at index 0, so with 21 entries the single oldest
		// one is removed.
		while (informs.size() > MAX_INFORM_NUM) {
			informs.remove(0);
		}
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes the whole serialized list before returning.
		sp.edit().putString(INFORMS_KEY, PrefSerialize.serialize(informs)).commit();
		return true;
	}

	/**
	 * 最新的通知，没有时返回null
	 */
	public static synchronized Inform getInform(Context context) {
		loadInforms(context);
		if (informs.size() == 0) {
			return null;
		}
		return informs.get(informs.size() - 1);
	}

	/**
	 * 所有保存的通知，最新的在前
	 */
	public static synchronized ArrayList<Inform> getInforms(Context context) {
		loadInforms(context);
		// A copy is reversed, so the cached list keeps its oldest-first order.
		ArrayList<Inform> result = new ArrayList<Inform>(informs);
		Collections.reverse(result);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void loadInforms(Context context) {
		if (informs != null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		informs = (ArrayList<Inform>) PrefSerialize.deSerialization(sp.getString(INFORMS_KEY, ""));
		// When deserialization yields null, an empty list is used instead.
		if (informs == null) {
			informs = new ArrayList<Inform>();
		}
	}
}
