package com.draterio.apputils;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.draterio.apputils.db.DbHelper;

import java.util.Locale;
import java.util.UUID;

public class IFSApplication extends Application implements ICloudClientApplication, ICloseableApplication {

	private static final String CONFIG_FIRST_RUN = "first_run";
	private static final String TAG = IFSApplication.class.getSimpleName();
	
	private String appId; 
	private String appVersion;
	private String osVersion;
	private String appName;
	
	/**
	 * Volatile because background work reads these flags from other threads.
	 */
	private volatile boolean accountChangedNotified;
	private volatile boolean closeASAP;
	private boolean tryMeMode;
	private String commsLanguageCode;
	private Object accountLock = new Object();

	public IFSApplication(String appName) {
		this.appName = appName;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("ifsapplication.prefs", MODE_PRIVATE);
		// The app ID is created once and persisted, so it stays stable across runs until the app
		// data is cleared.
		appId = prefs.getString("appid", null);
		if (appId == null) {
			appId = UUID.randomUUID().toString();
			SharedPreferences.Editor e = prefs.edit();
			e.putString("appid", appId);
			e.commit();
		}
		
		osVersion = Build.VERSION.RELEASE;
		
		try {
			appVersion = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "unknown";
		}
	}

	public void onAccountChanged() {
		setFirstRun(true);
	}
	
	public final String getAppName() {
		return appName;
	}
	
	public final String getAppVersion() {
		return appVersion;
	}
	
	public final String getAppID() {
		return appId;
	}
	
	public final String getOsVersion() {
		return osVersion;
	}
	
	/**
	 * Returns {@code true} if the user is trying the application without providing any credentials, {@code false} otherwise. The
	 * value is the one last set with {@linkplain #setTryMe(boolean)} and defaults to {@code false}. While trying, account changes are
	 * not checked in {@linkplain #hasAccountChanged()}.
	 * 
	 * @return {@code true} if in try-me mode, <code>false</code> otherwise
	 */
	public boolean isTrying() {
		return tryMeMode;
	}

	/**
	 * Set to true if the user is trying hte application without providing any credentials
	 * 
	 * @param tryMeMode Are we in a trying or fully authorized mode?
	 */
	public void setTryMe(boolean tryMeMode) {
		this.tryMeMode = tryMeMode;
	}

	/**
	 * Returns true if the application is started for the first time
	 * 
	 * @return the first run flag
	 */
	public boolean isFirstRun() {
		return PropertyUtils.get(this, CONFIG_FIRST_RUN, true);
	}

	/**
	 * Used to set the first time running the application flag (if someone once registers as a user and uses the app it makes sense to set).
	 * 
	 * @param firstRun the first run flag
	 */
	public void setFirstRun(boolean firstRun) {
		PropertyUtils.set(this, CONFIG_FIRST_RUN, firstRun);
	}

	/**
	 * Signal to any background threads/tasks that execution will be halted, and normal operation should be stopped
	 */
	public final void setCloseASAP() {
		closeASAP = true;
	}

	public final void setCloseASAP(boolean closeASAP) {
		this.closeASAP = closeASAP;
		// Clearing the closing state also re-arms the account-change notification, so the next
		// detected change calls onAccountChanged again.
		if (!closeASAP)
			accountChangedNotified = false;
	}

	/**
	 * Are we in closing state Used in background processes to ensure that notifications are not sent and threads are allowed to continue
	 * without closedown errors
	 * 
	 * @return {@code true} if closing
	 */
	public final boolean closeASAP() {
		return closeASAP;
	}

	public final boolean hasAccountChanged() {
		boolean hasChanged = false;

		if (!isTrying()) {
			// Hit on every check, including each AwakeIntentService start; changes are not
			// detected while in try-me mode.
			hasChanged = !DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this));
			if (hasChanged) {
				// The lock with the flag makes onAccountChanged run once per detected change even
				// when several threads see it together.
				synchronized (accountLock) {
					if (!accountChangedNotified) {
						accountChangedNotified = true;
						onAccountChanged();
					}
				}
			}
		}
		return hasChanged;
	}

	public final void setCommsLanguageCode(String languageCode) {
		if (TextUtils.isEmpty(languageCode))
			commsLanguageCode = null;
		else {
			// Only empty or two-letter codes are accepted, e.g. "en"; empty falls back to the
			// device locale language.
			if (languageCode.length() != 2)
				throw new IllegalArgumentException("Invalid language " + languageCode);
			
			commsLanguageCode = languageCode;
		}
	}

	public final String getCommsLanguageCode() {
		return commsLanguageCode == null ? Locale.getDefault().getLanguage() : commsLanguageCode;
	}

	public boolean isAboutActivityDeclared() {
		return isActivityDeclared(AboutActivity.class.getName());
	}

	public boolean isTryMeIntroActivityDeclared() {
		return isActivityDeclared(TryMeIntroActivity.class.getName());
	}

	private boolean isActivityDeclared(String activityName) {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			// packageInfo.activities is null when the package declares no activities, which throws
			// NullPointerException here.
			for (ActivityInfo info : packageInfo.activities) {
				if (activityName.equals(info.name)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
}
