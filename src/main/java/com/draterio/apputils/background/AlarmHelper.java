package com.draterio.apputils.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//This class starts alarms that wake up the device and run a specified broadcast event
public class AlarmHelper
{
	private static final String TAG = AlarmHelper.class.getSimpleName();
	
	/**
	 * Schedules a repeating broadcast of alarmIntentName every sleepInterval ms on the
	 * elapsed-time clock. The alarm wakes the device and replaces any alarm already set for the
	 * same action.
	 */
	public static void setAlarm(Context context, long sleepInterval, String alarmIntentName)
	{
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		
		//Create a new PendingIntent and add it to the AlarmManager
		Intent intentToFire = new Intent(alarmIntentName).setPackage(context.getPackageName());
		// Request code 0 plus the action name identify the PendingIntent, so every call with the
		// same action targets one shared alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first leaves only one schedule per action after repeated calls.
		alarms.cancel(pendingIntent);
		// Trigger time 0 on the elapsed clock is already past, so the first broadcast fires at
		// once. Later ones come roughly every sleepInterval.
		alarms.setInexactRepeating(alarmType, 0, sleepInterval, pendingIntent);

		Log.d(TAG, "Alarm created with intent: " + alarmIntentName + " and interval: " + sleepInterval);
	}
	
	/**
	 * The action name must match the one passed to setAlarm, because cancel matches by intent.
	 */
	public static void removeAlarm(Context context, String alarmIntentName)
	{
		//Get the alarm from AlarmManager
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(alarmIntentName).setPackage(context.getPackageName());
		PendingIntent intentToCancel = PendingIntent.getBroadcast(context, 0, intentToFire, 0);

		//Remove alarm
		alarms.cancel(intentToCancel);
		Log.d(TAG, "Alarm removed with intent: " + alarmIntentName);		
	}
}
