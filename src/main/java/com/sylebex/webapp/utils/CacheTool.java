/*
 * Keeps two private SharedPreferences stores behind static string getters and setters: setCache
 * and getCache use "appdata" and write synchronously with commit, while the inner pair use
 * "appsysdata" and write in the background with apply. setup must run before any other call,
 * because every accessor reads the single static instance.
 */
package com.sylebex.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheTool {
	private static CacheTool instance = null;
	private SharedPreferences preference = null;
	private SharedPreferences sharedPreferences = null;

	private CacheTool(Context context) {
		preference = context.getSharedPreferences(
				"appdata", Context.MODE_PRIVATE);
		sharedPreferences = context.getSharedPreferences(
				"appsysdata", Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call creates the instance; later calls keep the stores opened with the first
	 * context.
	 */
	public static void setup(Context context) {
		if (instance == null)
			instance = new CacheTool(context);
	}

	public static void setCache(String key, String cache) {
		SharedPreferences.Editor editor = instance.preference.edit();
		editor.putString(key, cache);
		editor.commit();
	}

	public static String getCache(String key) {
		return instance.preference.getString(key, null);
	}

	public static void setInnerCache(String key, String cache) {
		SharedPreferences.Editor editor = instance.sharedPreferences.edit();
		editor.putString(key, cache);
		editor.apply();
	}

	public static String getInnerCache(String key) {
		return instance.sharedPreferences.getString(key, null);
	}
}
