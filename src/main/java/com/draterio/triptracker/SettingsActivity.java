/*
 * Preference screen loaded from XML with two custom behaviours. Clicking the try-me checkbox
 * switches the application into try-me mode and closes the screen with RESULT_OK. The
 * delete-old-trips list shows its current label in the summary, with a value stored on first use.
 */
package com.draterio.triptracker;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draterio.apputils.IFSPreferenceActivity;
import com.draterio.apputils.PropertyUtils;

public class SettingsActivity extends IFSPreferenceActivity {

	private final static String KEY_PREF_TRY_ME_MODE = "triptracker.preferences.try_me";
	
	/**
	 * Parallel arrays: the label at deleteOptions[i] belongs to the value at deleteValues[i].
	 */
	private String[] deleteOptions;
	private String[] deleteValues;
	private String summaryTemplate;
	private String notSet;
	
	private ListPreference deletePref;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		addPreferencesFromResource(R.xml.preferences);
		
		summaryTemplate = getString(R.string.settings_delete_old_summary);		

		deleteOptions = getResources().getStringArray(R.array.delete_old_trips_options);
		deleteValues = getResources().getStringArray(R.array.delete_old_trips_values);
		notSet = getString(R.string.settings_delete_old_not_set);
		
		CheckBoxPreference cbTryMe = (CheckBoxPreference)findPreference(KEY_PREF_TRY_ME_MODE);

		boolean isTryMeActive = ((TripTrackerApplication)getApplication()).isTrying();
		// The checkbox mirrors the application's try-me state, not the stored preference value.
		cbTryMe.setChecked(isTryMeActive);

		cbTryMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// initiate and finish try me operation before continue
				switchToTryMe();

				// we do not want to execute implicit actions
				return true;
			}
		});
		
		// A missing value is stored as "-1", so getCurrentDeleteOption always gets an integer
		// string; parsing "not_set" would throw NumberFormatException.
		String currentDeleteValue = PropertyUtils.get(this, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, "not_set");
		if ("not_set".equals(currentDeleteValue)) {
			currentDeleteValue = "-1";
			PropertyUtils.set(this, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, currentDeleteValue);
		}
		
		deletePref = (ListPreference)findPreference(Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL);
		deletePref.setSummary(String.format(summaryTemplate, getCurrentDeleteOption(currentDeleteValue)));
		deletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is used because the preference is not yet saved when this runs;
				// returning true accepts the change.
				deletePref.setSummary(String.format(summaryTemplate,getCurrentDeleteOption((String) newValue)));
				return true;
			}
		});
	}
	
	public void switchToTryMe() {
		TripTrackerApplication app = ((TripTrackerApplication)getApplication());
		app.setTryMe(true);
		// First run is set as well, and RESULT_OK tells the caller the mode changed.
		app.setFirstRun(true);
		
		setResult(RESULT_OK);
		finish();
	}
	
	private String getCurrentDeleteOption(String valueString) {
		// For example, if "30" sits at index 2 of deleteValues, deleteOptions[2] is returned; a
		// value missing from the array yields notSet, and a non-numeric one throws
		// NumberFormatException.
		int currentDeleteValue = Integer.parseInt(valueString);
		String deleteOption = notSet;
		for (int i = 0; i < deleteValues.length; i++) {
			if (currentDeleteValue == Integer.parseInt(deleteValues[i])) {
				deleteOption = deleteOptions[i];
				break;
			}
		}
		
		return deleteOption;
	}
}
