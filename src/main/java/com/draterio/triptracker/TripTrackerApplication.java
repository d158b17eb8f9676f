/*
 * Application object that reads and writes app-wide flags: first run and basic data loaded in the
 * stored Configuration, and try-me mode in the TryMe record. Each setter loads the record, changes
 * one flag and saves it in its own transaction.
 */
package com.draterio.triptracker;

import android.database.SQLException;

import com.draterio.apputils.IFSApplication;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.TryMe;

public final class TripTrackerApplication extends IFSApplication {

	public TripTrackerApplication() {
		super("Trip Tracker");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public boolean isFirstRun() {
		return Configuration.get(getApplicationContext()).isFirstRun();
	}

	public boolean isTrying() {
		return TryMe.get(getApplicationContext()).isTrying();
	}

	public boolean isBasicDataLoaded() {
		return Configuration.get(getApplicationContext()).isBasicDataLoaded();
	}

	public void setFirstRun(boolean first) {
		Configuration config = Configuration.get(getApplicationContext());
		config.setFirstRun(first);
		saveConfiguration(config);
	}

	/**
	 * A failed save is rolled back and the SQLException is rethrown to the caller.
	 */
	public void setTryMe(boolean mode) throws SQLException {
		TryMe tm = TryMe.get(getApplicationContext());
		tm.setTryMeMode(mode);

		Transaction tx = DbHelper.createTransaction(getApplicationContext());
		try {
			tx.begin();
			tm.save(tx);
			tx.commit();
		}
		catch (SQLException se) {
			if (tx.isActive())
				tx.rollback();
			throw se;
		}
	}

	public void setBasicDataLoaded(boolean loaded) {
		Configuration config = Configuration.get(getApplicationContext());
		config.setBasicDataLoaded(loaded);
		saveConfiguration(config);
	}

	/**
	 * Unlike setTryMe, a failed save is rolled back and the exception is dropped, so callers of
	 * setFirstRun and setBasicDataLoaded see no error.
	 */
	private void saveConfiguration(Configuration config) {
		Transaction tx = DbHelper.createTransaction(getApplicationContext());
		try {
			tx.begin();
			config.save(tx);
			tx.commit();
		}
		catch (SQLException e) {
			if (tx.isActive()) { 
				tx.rollback();
			}
		}
	}
}
