/*
 * Reads and writes single string, boolean, long and int values in the application's default shared
 * preferences through static overloads. Every method first fills the shared static prefs field if
 * it is still empty, then reads from it or edits it. All methods are static synchronized, so they
 * lock on the class and the lazy fill cannot run twice at once.
 */
package com.draterio.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Contains utilities to read/save to application properties.
 */
public class PropertyUtils {
	/**
	 * Filled by whichever method runs first and reused afterwards, so the context passed to later
	 * calls is not used to look anything up.
	 */
	private static SharedPreferences prefs;
	
	private PropertyUtils() {
		// all static methods.
	}
		
	public static synchronized String get(Context context, String key, String defaultValue) {
		if (prefs == null) {
			// The preferences are looked up through the application context, not the context
			// passed in, so the cached object does not depend on that caller's lifetime.
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getString(key, defaultValue);
	}

	public static synchronized boolean get(Context context, String key, boolean defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getBoolean(key, defaultValue);
	}

	public static synchronized long get(Context context, String key, long defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		// If the key holds a value of another type, such as a string, getLong throws
		// ClassCastException and this getter returns the default instead. The string, boolean and
		// int getters let that exception propagate to the caller.
		try {
			return prefs.getLong(key, defaultValue);
		} catch (ClassCastException ex) {
			return defaultValue;
		}
	}

	public static synchronized int get(Context context, String key, int defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getInt(key, defaultValue);
	}

	public static synchronized void set(Context context, String key, String value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		// commit writes synchronously on the calling thread, and its boolean success result is
		// discarded.
		e.commit();
	}

	public static synchronized void set(Context context, String key, long value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(key, value);
		e.commit();
	}
	
	public static synchronized void set(Context context, String key, boolean value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key, value);
		e.commit();
	}

	public static synchronized void set(Context context, String key, int value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(key, value);
		e.commit();
	}
}
