/*
 * Runs a background download of basic data behind a non-cancelable progress dialog and returns
 * RESULT_OK or RESULT_CANCELED to the caller. On a fresh start onCreate launches a
 * BasicDataRetrieverAsync; across a configuration change the task is detached, handed over through
 * onRetainNonConfigurationInstance and attached to the new instance. The progress text and the
 * outcome are kept in fields that are saved and restored with the instance state, so rebuilt
 * dialogs show current messages. onAsyncTaskFinished treats a null result as success and any other
 * result as the error message for the alert.
 */
package com.draterio.triptracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSActivity;
import com.draterio.triptracker.bg.BasicDataRetrieverAsync;

public final class BasicDataDownloadActivity extends IFSActivity implements ConfigAwareActivity {
	@SuppressWarnings("unused")
	private static final String TAG = BasicDataDownloadActivity.class.getSimpleName();
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int BASIC_DATA_FETCH_ERROR = 1;
	private static final int PROGRESS = 2;
	private boolean basicDataFetched;
	private String basicDataFetchResult;
	private boolean waitingForBasicDataFetch;
	/**
	 * Last formatted progress message; while it is empty, the progress dialog falls back to the
	 * plain progress string.
	 */
	private String progressText = "";
	
	/**
	 * Non-null while the download runs; onResume and onRetainNonConfigurationInstance both key off
	 * it.
	 */
	private BasicDataRetrieverAsync retrieverTask;
	/**
	 * Non-null only while the managed progress dialog exists; onPause clears it together with
	 * removeDialog.
	 */
	private ProgressDialog progressDialog;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.basic_data_download);
		
		// A non-null bundle means a recreation, so the running task is reused rather than started
		// a second time; if nothing was retained, retrieverTask stays null and no progress dialog
		// is shown.
		if (savedInstanceState != null) {
			retrieverTask = (BasicDataRetrieverAsync) getLastNonConfigurationInstance();
			if (retrieverTask != null) {
				retrieverTask.attach(this);
			}
		}
		else {
			waitingForBasicDataFetch = true;
			showDialog(PROGRESS);
			// The extra defaults to true, so an intent without it also downloads projects.
			boolean downloadProjects = getIntent().getBooleanExtra("download_projects", true);
			retrieverTask = new BasicDataRetrieverAsync(this, this);
			retrieverTask.execute(downloadProjects);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The progress dialog is removed in onPause, so it is shown again on resume while the task
		// runs.
		if (retrieverTask != null && progressDialog == null) {
			showDialog(PROGRESS);
		}
	}
	
	@Override
	protected void onPause() {
		if (progressDialog != null) {
			// removeDialog drops the managed dialog, so the next showDialog calls onCreateDialog
			// again and picks up the latest progressText.
			removeDialog(PROGRESS);
			progressDialog = null;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("basicDataFetched", basicDataFetched);
		outState.putString("basicDataFetchResult", basicDataFetchResult);
		outState.putBoolean("waitingForBasicDataFetch", waitingForBasicDataFetch);
		outState.putString("progressText", progressText);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		basicDataFetched = savedInstanceState.getBoolean("basicDataFetched");
		basicDataFetchResult = savedInstanceState.getString("basicDataFetchResult");
		waitingForBasicDataFetch = savedInstanceState.getBoolean("waitingForBasicDataFetch");
		progressText = savedInstanceState.getString("progressText");
		// The managed error dialog is rebuilt here, so its message needs the restored result.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is detached before it is handed to the next instance, whose onCreate attaches
		// it again; a null task is returned as is.
		if (retrieverTask != null) {
			retrieverTask.detach();
		}
		return retrieverTask;
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case BASIC_DATA_FETCH_ERROR:
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			// The stored result string fills the format placeholder, and OK cancels the activity
			// because the data was not loaded.
			aBuilder.setMessage(String.format(getString(R.string.login_activity_save_error), this.basicDataFetchResult))
					.setCancelable(false)
					.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});				
			dialog = aBuilder.create();
			break;
		
		case PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			if (!TextUtils.isEmpty(progressText)) {
				pDialog.setMessage(progressText);
			}
			else {
				pDialog.setMessage(getString(R.string.basic_data_download_activity_progress));				
			}
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			dialog = pDialog;
			progressDialog = pDialog;
			break;
		}

		return dialog;
	}
	
	public void onAsyncTaskFinished(Object sender, Object result) {
		this.basicDataFetched = true;
		// The task is done, so no progress dialog is shown again on resume or after a rotation.
		retrieverTask = null;
		
		if (null == result) {
			this.basicDataFetchResult = null;
			TripTrackerApplication app = (TripTrackerApplication) getApplication();
			app.setBasicDataLoaded(true);
			setResult(RESULT_OK);
			finish();
		}
		else {
			this.basicDataFetchResult = (String) result;
			showDialog(BASIC_DATA_FETCH_ERROR);
		}
	}

	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		// Only the first progress element is used; while the dialog is removed during a pause, the
		// text is only stored and applied when onResume rebuilds the dialog.
		if (progress != null && progress.length > 0) {
			progressText = String.format(getString(R.string.basic_data_download_activity_progress), (String) progress[0]);
			if (progressDialog != null) {
				progressDialog.setMessage(progressText);
			}
		}
	}
}
