/*
 * Holds shared static constants in a class that cannot be instantiated, because its only
 * constructor is private.
 */
package com.draterio.triptracker;

public final class Constants {
	public static final String WAKEUP_ALARM_INTENT = "com.draterio.triptracker.wakeup";
	public static final long TRANSFER_RETRY_INTERVAL = 1800000;
	public static final int TRYME_MODE_REQUEST = 10000;
	
	
	// preference related constants
	public static final String KEY_PREF_DELETE_OLD_TRIPS_INTERVAL = "triptracker.preferences.delete_old_trips_interval";
	
	private Constants() {
		// disallow instantiation
	}
}
