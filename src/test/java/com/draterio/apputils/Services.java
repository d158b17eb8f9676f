package com.draterio.apputils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Does what the system does with the services the app starts: runs each one's work.
 */
public final class Services {
	private Services() {
	}

	/** Runs every AwakeIntentService started so far, in order, and returns how many ran. */
	public static int runStarted(Application app) throws Exception {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The started intent names the class to build; asSubclass throws ClassCastException
			// for any other service, so the whole run fails.
			Class<? extends AwakeIntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(AwakeIntentService.class);
			AwakeIntentService service = Robolectric.buildService(type, intent).create().get();
			// Services started during this call join the queue and run in the same loop.
			service.onHandleIntent(intent);
			count++;
		}
		return count;
	}
}
