package com.draterio.apputils;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Use this intent service instead of a regular Intent service to avoid the service to never complete if
 * the phone is put to sleep while waiting for the worker thread to finish. Your work will be done
 * asynchronously and will make sure the phone or tablet is kept awake the whole time.
 */
public abstract class AwakeIntentService extends IntentService {
	/**
	 * The wake lock is static and shared, so every subclass and every pending start acquire the
	 * same reference-counted lock.
	 */
	private static final String CLASS_NAME = AwakeIntentService.class.getCanonicalName();
	private static PowerManager.WakeLock lock = null;

	public AwakeIntentService(String name) {
		super(name);

		// Redelivery lets the system restart an intent killed mid-work, so the lock taken in
		// startWork is re-acquired in onStartCommand.
		setIntentRedelivery(true);
	}

	/**
	 * Utility method to start a AwakeIntentService. Use this method instead of the regular context.startService()
	 * to avoid devices going to sleep while waiting for background work
	 * 
	 * @param context
	 * @param intent
	 */
	public static final void startWork(Context context, Intent intent) {
		IFSApplication theApp = (IFSApplication) context.getApplicationContext();
		// Nothing is started or locked while the application is closing or its account changed, so
		// a caller cannot tell the request was dropped.
		if (!theApp.closeASAP() && !theApp.hasAccountChanged()) {
			// Find canonical name for this class to check only within ancestors of this class.
			ComponentName compName = intent.getComponent();

			// Verify extends from correct class. Reflective things go here.
			Class<?> cl;
			try {
				// A missing class and a class that does not descend from this one both surface as
				// IllegalArgumentException, before any lock is taken.
				cl = Class.forName(compName.getClassName());
				// Climb the hierarchy to find-out.
				do {
					// Get super class of the class.
					cl = cl.getSuperclass();
					if (cl == null) {
						throw new IllegalArgumentException("Not a subclass");
					}

					// Is this the AwakeIntentService class?
					if (cl.getCanonicalName().equals(CLASS_NAME)) {

						// Exit loop with cl as null.
						cl = null;
					}

				} while (cl != null);

			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknown class.");
			}

			// The lock is acquired before startService so the device cannot sleep between the
			// request and the service starting.
			createLock(context);
			acquireLock();
			context.startService(intent);
		}
	}

	/**
	 * Utility method to start a AwakeIntentService. Use this method instead of the regular context.startService()
	 * to avoid devices going to sleep while waiting for background work
	 * 
	 * @param context
	 * @param service the Intent's target service
	 */
	public static final void startWork(Context context, Class<? extends AwakeIntentService> service) {
		startWork(context, new Intent(context, service));
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		createLock(this);
		// With reference counting, acquiring only when not held keeps the count from climbing per
		// start; a start already counted by startWork adds nothing.
		acquireLockIfNotHeld();
		super.onStartCommand(intent, flags, startId);
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Do your actual work. This method will get called on a worker thread off the main thread.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWorkWhileAwake(intent);
		} finally {
			// createLock runs again because the static lock may still be null in this process, for
			// example after a redelivered start.
			createLock(this);
			// Release is skipped when the lock is not held, so an unmatched release never throws.
			releaseLock();
		}
	}

	/**
	 * Called within an awake context, so it is safe for instance to open a network connection
	 * and wait for completion in synchronized lock. The phone will not go to sleep within the scope
	 * of this method.
	 * 
	 * @param intent
	 */
	protected abstract void doWorkWhileAwake(Intent intent);

	private static synchronized void createLock(Context context) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
			lock.setReferenceCounted(true);
		}
	}

	private static void acquireLock() {
		synchronized (lock) {
			lock.acquire();
		}
	}

	private static void acquireLockIfNotHeld() {
		synchronized (lock) {
			if (!lock.isHeld()) {
				lock.acquire();
			}
		}
	}

	private static void releaseLock() {
		synchronized (lock) {
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
