/*
 * Runs first-time setup after login, in either try-out or regular mode. Try-out mode creates
 * sample data in place. Regular mode starts BasicDataDownloadActivity for a result, and
 * onActivityResult continues from there: it creates dummy project rows, starts the alarm service,
 * then either offers a project download or opens OldTripsActivity. When a download screen returns
 * without RESULT_OK, the buttons are enabled again and the application falls back to try-me mode.
 */
package com.draterio.triptracker;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSApplication;
import com.draterio.apputils.IFSLoginActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.AlarmStarterService;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.TryMeDataCreator;

public final class LoginActivity extends IFSLoginActivity {
	
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * basic data download apart from the project download offer.
	 */
	private static final int DOWNLOAD_BASIC_DATA = 1;
	private static final int OFFER_PROJECTS_DOWNLOAD = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean initialize(boolean tryOutMode) {
		// start initialization activities if needed - return true if anything is started
		boolean result = false;
		
		if (tryOutMode) {
			if (TryMeDataCreator.createTryMeData(this)) {
				TripTrackerApplication app = (TripTrackerApplication) getApplication();
				app.setFirstRun(false);
			}
		} else {
			Intent intent = new Intent(this, BasicDataDownloadActivity.class);
			startActivityForResult(intent, DOWNLOAD_BASIC_DATA);
			
			result = true;
		}
		
		return result;
	}

	@Override
	protected boolean isInitialized(boolean tryOutMode) {
		// return true if initialization is ok - this lets you load only specific data for tryout mode, if needed
		boolean result = true;
		TripTrackerApplication app = (TripTrackerApplication) getApplication();

		if (tryOutMode) {
			// on first run in tryout-mode the example data is still missing
			if (app.isFirstRun()) {
				result = false;
			}
		} else {
			
			// A database that does not match the current account counts as uninitialized even if
			// basic data was loaded earlier.
			if (!DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this)) || 
					!app.isBasicDataLoaded()) {
				result = false;
			} 
		}
		
		return result;
	}

	@Override
	protected void startScheduledTasks() {
		//start alarmstarterservice that starts alarms
		AwakeIntentService.startWork(getApplicationContext(), new Intent(this, AlarmStarterService.class));
	}
	
	private void showOfferProjectSearchActivity() {
		Intent intent = new Intent(this, OfferProjectDownloadActivity.class);
		intent.putExtra("initial_load", true);
		startActivityForResult(intent, OFFER_PROJECTS_DOWNLOAD);
	}
	
	/**
	 * Existing dummy rows are deleted before the new ones, built for the current try mode, are
	 * saved, all in one transaction. On SQLException the transaction is rolled back if still
	 * active and the exception is rethrown, so the result flow stops there.
	 */
	private void createDummyProjectsAndActivities() {
		boolean tryMode = ((TripTrackerApplication) getApplication()).isTrying();
		
		Transaction transaction = DbHelper.createTransaction(getApplicationContext());
		try {
			transaction.begin();

			Project.deleteAllDummies(transaction);
			ProjectActivity.deleteAllDummies(transaction);
			Project dummyProject = Project.createDummy(this, tryMode);
			ProjectActivity dummyActivity = ProjectActivity.createDummy(this, tryMode);
			dummyProject.save(transaction);
			dummyActivity.save(transaction);

			transaction.commit();
		} catch (SQLException se) {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			throw se;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case DOWNLOAD_BASIC_DATA: {
			if (resultCode == RESULT_OK) {
				createDummyProjectsAndActivities();
				
				startScheduledTasks();
				Configuration config = Configuration.get(this);
				
				// With projects in use, the first-run flag stays set until the project offer
				// returns OK; otherwise setup ends here.
				if (config.getProjectHandling() != Configuration.PROJECT_NOT_USED) {
					showOfferProjectSearchActivity();
				} else {
					((IFSApplication) getApplication()).setFirstRun(false);
					Intent oldTrips = new Intent(this, OldTripsActivity.class);
					startActivity(oldTrips);
					finish();
				}
			} else {
				enableButtons();
				
				// if download was aborted - fallback to tryme mode
				((TripTrackerApplication) getApplication()).setTryMe(true);
				
				//do not close immediately 
				((TripTrackerApplication) getApplication()).setCloseASAP(false);
			}
			
			break;
		}
		
		case OFFER_PROJECTS_DOWNLOAD: {
			if (resultCode == RESULT_OK) {
				((IFSApplication) getApplication()).setFirstRun(false);
				
				Intent intentStartApp = new Intent(this, OldTripsActivity.class);
				startActivity(intentStartApp);
				// Finishing after starting OldTripsActivity removes the login screen from the back
				// stack. Unlike the basic data branch, this failure path leaves the close-ASAP
				// flag unchanged.
				finish();
			} else {
				enableButtons();

				// if download was aborted - fallback to tryme mode
				((TripTrackerApplication) getApplication()).setTryMe(true);
			}
			
			break;
		}
		
		}
	}
	
	@Override
	protected Intent getMainActivityIntent() {
		return new Intent(this, OldTripsActivity.class);
	}
}
