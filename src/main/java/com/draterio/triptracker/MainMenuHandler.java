/*
 * Static helpers that build and handle one options menu shared by several activities. createMenu
 * inflates a single menu resource, then hides items based on the calling activity's simple class
 * name and the project-handling setting. itemSelected maps each item to the activity it launches,
 * and refuses project editing and basic data download while the application is in try-me mode.
 */
package com.draterio.triptracker;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.triptracker.storage.Configuration;

final class MainMenuHandler {

	private MainMenuHandler() {
		
	}
	
	/**
	 * Items are only ever hidden here, never shown again, so an item hidden by any rule stays
	 * hidden. For example, on LoginActivity the edit projects, download basic data, edit details
	 * and settings items are all hidden.
	 */
	static boolean createMenu(Activity activity, Menu menu) {
		String currentActivity = activity.getClass().getSimpleName();
		
		// add main menu items
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, menu);
		
		// login activity doesn't need much
		if (currentActivity.equals(LoginActivity.class.getSimpleName()) || (currentActivity.equals(EndTripActivity.class.getSimpleName()))) {
			menu.findItem(R.id.main_options_menu_edit_projects).setVisible(false);
			menu.findItem(R.id.main_options_menu_download_basic_data).setVisible(false);
		}
		
		if (!currentActivity.equals(MainTripActivity.class.getSimpleName())) {
			menu.findItem(R.id.main_options_menu_edit_details).setVisible(false);
		}
		
		if (!currentActivity.equals(OldTripsActivity.class.getSimpleName())) {
			menu.findItem(R.id.main_options_menu_settings).setVisible(false);
		}
		
		//disable items that are not available when project handling is disabled
		Configuration config = Configuration.get(activity);
		// Project editing is hidden whenever projects are not used, even on screens that would
		// otherwise show it.
		if (config.getProjectHandling() == Configuration.PROJECT_NOT_USED) {
			menu.findItem(R.id.main_options_menu_edit_projects).setVisible(false);
		}
		
		return true;
	}
	
	/**
	 * Makes no per-show changes, so the visibility set in createMenu stays as it is.
	 */
	static boolean prepareMenu(Activity activity, Menu menu) {
		return true;
	}
	
	/**
	 * Returns false only for item ids not handled here, which leaves those items to the calling
	 * activity's own handling.
	 */
	static boolean itemSelected(Activity activity, MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.main_options_menu_edit_projects:
			if (validateNotTryMeMode(activity)) {
				Intent editProjectsIntent = new Intent(activity, OfferProjectDownloadActivity.class);
				activity.startActivity(editProjectsIntent);
			}
			break;
		case R.id.main_options_menu_edit_details:
			// Reads the trip id from the calling activity's intent, defaulting to 0, and passes it
			// on unchanged.
			long tripId = activity.getIntent().getLongExtra("trip_id", 0);
			Intent editIntent = new Intent(activity, TripCommonDataChooserActivity.class);
			editIntent.putExtra("trip_id", tripId);
			activity.startActivity(editIntent);
			break;
		case R.id.main_options_menu_download_basic_data:
			if (validateNotTryMeMode(activity)) {
				Intent downloadIntent = new Intent(activity, BasicDataDownloadActivity.class);
				downloadIntent.putExtra("download_projects", false);
				activity.startActivity(downloadIntent);
			}
			break;
			
		case R.id.main_options_menu_settings:
			Intent intent = new Intent(activity, SettingsActivity.class);
			// Started for a result with TRYME_MODE_REQUEST, so the calling activity can react when
			// settings close.
			activity.startActivityForResult(intent, Constants.TRYME_MODE_REQUEST);
			break;
			
		case R.id.main_options_menu_about:
			Intent aboutIntent = new Intent(activity, AboutActivity.class);
			activity.startActivity(aboutIntent);
			break;
			
		default:
			result = false;
		}
		
		return result;
	}
	
	/**
	 * While the application reports isTrying, shows a long toast and returns false so the caller
	 * starts nothing.
	 */
	private static boolean validateNotTryMeMode(Activity activity) {
		boolean allowed = true;
		
		TripTrackerApplication app = (TripTrackerApplication) activity.getApplication();
		if (app.isTrying()) {
			Toast.makeText(activity, R.string.tryme_mode_action_not_supported, Toast.LENGTH_LONG).show();
			allowed = false;
		}
		
		return allowed;
	}
}
