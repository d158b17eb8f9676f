package com.draterio.apputils;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.List;

public class IFSPreferenceActivity extends PreferenceActivity {
	
	private static final String TAG = IFSPreferenceActivity.class.getSimpleName();
	private static final String KEY_PREF_ACCOUNT = "ifsprefererences.preferences.account"; //$NON-NLS-1$
	
	private Preference accountPref;
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		
		// Account settings are only shown with a newer account manager and outside try me mode
		if (AccountHelper.getInstalledManagerVersion(this) > 1 && !((IFSApplication)getApplication()).isTrying()) {
			addPreferencesFromResource(R.xml.ifs_preferences);
					
			accountPref = findPreference(KEY_PREF_ACCOUNT);	
			accountPref.setSummary(String.format(getString(R.string.ifs_preferences_account_summary), getAccountName()));
			// Not persistent because the summary comes from the account helper, not from saved
			// preferences.
			accountPref.setPersistent(false);
			accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference pref) {
					onAccountClick();
					// Returning false lets the framework also run any default click handling for
					// the preference.
					return false;
				}
			});
		}
	}
	
	private void onAccountClick() {
		Bundle flags = new Bundle();
		// Tells the helper not to recreate the database when the account is changed from settings.
		flags.putBoolean("helper_extra.recreate_database", false);
		AccountHelper.showAccountSelectionUI(this, AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID, flags, getAccountSelectionMode(), getAccountFilters());
	}
	
	/**
	 * It is possible to override this method to define account filters decide which accounts
	 * the user can choose in the account selection UI.
	 * @return filters Optional account filters.
	 */
	protected AccountHelper.AccountFilter[] getAccountFilters() {
		return null;
	}
	
	/**
	 * It is possible to override this method to define the account selection mode. Deciding if only one account
	 * (@{link AccountSelectionMode#SINGLE}) or multiple accounts (@{link AccountSelectionMode#MULTIPLE}) can be
	 * chosen in the account selection UI. Default is single.
	 * @return The account selection mode.
	 */
	protected AccountHelper.AccountSelectionMode getAccountSelectionMode() {
		return AccountHelper.AccountSelectionMode.SINGLE;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		if (AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID == requestCode) {
			if (RESULT_OK == resultCode) {
				AccountHelper.processAccountSelectionResult(this, data);
				// This assumes accountPref was created, which only happens when the account
				// section was shown in onCreate.
				accountPref.setSummary(String.format(getString(R.string.ifs_preferences_account_summary), getAccountName()));			
			}
		}
	}
	
	private String getAccountName() {
		String accountName;
		List<IFSAccount> ifsAccounts = AccountHelper.getCurrentAccounts(this);
		// Zero, one or several accounts each give a different summary text.
		if (ifsAccounts.size() == 0) {
			accountName = getString(R.string.ifs_preferences_account_not_set);
		} else if (ifsAccounts.size() == 1) {
			accountName = ifsAccounts.get(0).getName();
		} else
			accountName = getString(R.string.ifs_preferences_account_multiple_accounts);
		
		return accountName;
	}
}
