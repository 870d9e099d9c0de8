/*
 * Wraps the default SharedPreferences of a context behind a static singleton. init must run before
 * getInstance, which returns null until then; each init call replaces the instance, and getLong
 * reads straight through, returning the caller's default when the key is absent.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class around the application wide default shared preferences.
 */
public final class AppPreferences {
	private SharedPreferences prefs;
	private static AppPreferences instance = null;

	private AppPreferences(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static AppPreferences getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		instance = new AppPreferences(context);
	}


	public long getLong(final String key, final long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
}
