package com.draterio.apputils;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Clears what the app keeps in static fields for the life of its process, so that each test starts
 * as a new process does.
 */
public final class AppState {
	private AppState() {
	}

	/**
	 * prefs and sClient go back to null and both maps to empty, the values a new process starts
	 * with.
	 */
	public static void reset() throws Exception {
		set(PropertyUtils.class, "prefs", null);
		set(IFSCloudClient.class, "sClient", null);
		((Map<?, ?>) get(IFSCloudClient.class, "sessionTable")).clear();
		((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible reaches private fields; a renamed field fails here with
		// NoSuchFieldException.
		field.setAccessible(true);
		return field;
	}

	private static Object get(Class<?> type, String name) throws Exception {
		return field(type, name).get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}
}
