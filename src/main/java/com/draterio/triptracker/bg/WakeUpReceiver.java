package com.draterio.triptracker.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draterio.apputils.AwakeIntentService;

/**
 * Receives the repeating wake-up that AlarmStarterService schedules and starts TripSender.
 */
public class WakeUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The sending runs in TripSender; the receiver only hands the work over through
		// AwakeIntentService.
		AwakeIntentService.startWork(context, TripSender.class);
	}
}
