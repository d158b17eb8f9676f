/*
 * Supplies the shared alarm-starter base with this app's wake-up alarm intent text and a sleep
 * interval of 30 minutes, given in milliseconds (30 * 60 * 1000 = 1,800,000).
 */
package com.draterio.triptracker.bg;

import com.draterio.apputils.background.AlarmStarterServiceAbstract;
import com.draterio.triptracker.Constants;

public class AlarmStarterService extends AlarmStarterServiceAbstract {
	private static final long ALARM_SLEEP_INTERVAL = 30 * 60 * 1000; // 30 min
	
	@Override
	protected String getAlarmIntentText() {
		return Constants.WAKEUP_ALARM_INTENT;
	}

	@Override
	protected long getAlarmSleepInterval() {
		return ALARM_SLEEP_INTERVAL;
	}
}
