package com.draterio.apputils.background;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draterio.apputils.AwakeIntentService;

/**
 * Base service that schedules the repeating alarm. Subclasses supply the interval and the
 * broadcast action.
 */
public abstract class AlarmStarterServiceAbstract extends AwakeIntentService
{
	private String TAG = AlarmStarterServiceAbstract.class.getSimpleName();
	
	public AlarmStarterServiceAbstract()
	{
		super("AlarmStarterService");
	}
	
	//Read the polling interval from settings
	protected long readPollingAlarmSettingFromPreferenceKey(String preferenceKey)
	{
		//get the interval in minutes from settings, defaulting to 60
		String minutesBetweenSends = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(preferenceKey, "60");
		// The stored value must be a decimal integer string, otherwise NumberFormatException is
		// thrown. For example, "15" gives 15 * 60 * 1000 = 900000 ms.
		int minutes = Integer.parseInt(minutesBetweenSends);
		 
		//return the interval in millies
		return minutes * 60 * 1000;
	}

	@Override
	protected void doWorkWhileAwake(Intent intent)
	{
		//Start a repeating alarm
		Log.d(TAG, "Setting a new alarm interval");
		AlarmHelper.setAlarm(this, getAlarmSleepInterval(), getAlarmIntentText());
	}
	
	//Abstract functions for subclasses
	protected abstract long getAlarmSleepInterval();
	protected abstract String getAlarmIntentText();
}
