package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper.AccountFilter;
import com.draterio.apputils.AccountHelper.AccountSelectionMode;
import com.draterio.apputils.db.DbHelper;

import java.util.List;

/**
 * Abstract base activity for all applications that want to use the login functionality, however it
 * is still possible not to use this class but to do the login manually, using the methods provided
 * by {@link AccountHelper}.
 */
public abstract class IFSLoginActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = IFSLoginActivity.class.getSimpleName(); 
	protected static final String SELECT_ACCOUNT_FROM_OPTIONS = "select.account.from.options";
	
	private static final String PLAY_NAME_OLD = "com.google.market";
	private static final String PLAY_NAME_NEW = "com.android.vending";
	private static final int DOWNLOAD_ACCT_MANAGER = 3;
	private static final int CREATE_ACCOUNT = 4;
	private ImageButton btnLogon;
	private TextView tapText;
	private Button btnTryMe;
	
	
    /** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.log_in_layout);
		
		btnLogon = (ImageButton) findViewById(R.id.log_in_image_button);
		tapText = (TextView) findViewById(R.id.log_in_tap_text);
		btnTryMe = (Button) findViewById(R.id.log_in_try_it_button);		
		
		btnLogon.setOnClickListener(this);
		btnTryMe.setOnClickListener(this);
		tapText.setOnClickListener(this);
		IFSApplication app = (IFSApplication)getApplication();
		
		// On a later start, a try-me user only gets the continue label, while a logged-in user
		// goes straight to login if a valid account is found silently.
		if(isInitialized(app.isTrying())){
			if (app.isTrying()) {
				btnTryMe.setText(R.string.log_in_button_continue_trying);
			} else {				
				if (verifyAccount(true)) {
					login(app);
				} else {
					app.setFirstRun(true);
				}
			}
		}else{
			// Reached on a first run.
			app.setCloseASAP(false);
		}
	}
	
	/**
	 * Override to add logic that needs to be run before login can be done,
	 * see -{@link #checkClearAccess(IFSApplication)}
	 * @param app This application instance.
	 */
	public void login(IFSApplication app) {
		if(!app.isTrying()){
			// Try-me sessions skip checkClearAccess, since there is no account switch to clear.
			if (checkClearAccess(app)) {
				startScheduledTasks();
				startActivity(getMainActivityIntent());
				finish();				
			} else {
				// A refused access clear leaves the activity open, so the buttons disabled in
				// onClick must be enabled again.
				enableButtons();
			}
		}else{
			startScheduledTasks();
			startActivity(getMainActivityIntent());
			finish();
		}
	}
	
	/**
	 * Implement this method to clear a users log in information. This method is called when
	 * the user initially presses the log in button meaning that the user have selected
	 * an account that may or may not be the same as the one currently logged in. If nothing
	 * have to be done before the user is logged in, true (which is default) shall be returned.
	 * Failing to implement this method can lead to interesting bugs if the user suddenly is
	 * presented with the main activity of another user account than the one supposed to be logged in.
	 * @return true if access is cleared, false if not.
	 */
	protected boolean checkClearAccess()
	{
		return true;
	}
	
	/**
	 * Implement this method to clear a users log in information. This method is called when
	 * the user initially presses the log in button meaning that the user have selected
	 * an account that may or may not be the same as the one currently logged in. If nothing
	 * have to be done before the user is logged in, true (which is default) shall be returned.
	 * Failing to implement this method can lead to interesting bugs if the user suddenly is
	 * presented with the main activity of another user account than the one supposed to be logged in.
	 * @return true if access is cleared, false if not.
	 */
	protected boolean checkClearAccess(IFSApplication app)
	{
		// Delegates to the no-argument overload, so a subclass may override either one.
		return checkClearAccess();
	}

	/**
	 * Called when either the log in or the try me button has been pressed. 
	 * This method will do a certain number of things (in order):
	 * 	1. Check if the application is initialized, refer to {@link #isInitialized}.
	 * 		If it is, log in directly.
	 * 	2. If it's not 
	 * 		a. Start the try me intro if this is try me mode and the intro activity is declared.
	 * 		b. Stop if this is login mode and no valid account is found, refer to {@link #verifyAccount}.
	 *  3. Do initialization refer to {@link #initialize}.
	 *  4. Log in unless the initialization runs asynchronously.
	 *  	    
	 * @param tryMeMode True if this applications runs in "Try me" mode, else false.
	 */
	protected void onApplicationLogin(boolean tryMeMode)
	{
		IFSApplication app = (IFSApplication) getApplication();		
		
		if (!isInitialized(tryMeMode)) {
			
			if (tryMeMode && app.isTryMeIntroActivityDeclared()) {
				Intent intent = new Intent(this, TryMeIntroActivity.class);
				startActivityForResult(intent, TryMeIntroActivity.REQUEST_CODE);
				
			} else if (!tryMeMode && !verifyAccount(false)) {
				// The verification dialog is showing; the buttons are enabled again so the user
				// can retry after it closes.
				enableButtons();
				
			} else if (!initialize(tryMeMode)) {
				login(app);
			}
		} else {
			login(app);
		}
	}
	
	/**
	 * @return true if the app has been initialized, false otherwise.
	 */
	protected boolean isInitialized(boolean tryMeMode)
	{		
		IFSApplication app = (IFSApplication) getApplication();
		boolean init = false;
		// In log-in mode the stored data must also belong to the current account, so data from
		// try-me mode does not count.
		if(app.isFirstRun() || (!tryMeMode && !DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this)))){
			init = false;
		}else{
			init = true;
		}
		return init;
	}
	
	/**
	 * Initialize the application.
	 * @param tryMeMode - True If application is started in Try Me mode. False if started in Logon mode.<br>
	 * @return true if initialization is done as an asynchronous task, otherwise false. None asynchronous 
	 * initialization may happen on the UI thread and shall not contain heavy operations.  
	 */ 
	protected boolean initialize(boolean tryMeMode)
	{
		((IFSApplication)getApplication()).setFirstRun(false);
		return false;
	}
	
	protected void startScheduledTasks()
	{
		
	}
	
	
	/**
	 * Verifies that the installed account manager version is sufficient and that an account
	 * is set. If not, a message is displayed.
	 * @param isSilent true if no messages will be presented to the user, false otherwise.
	 * @return true if the account is valid, false otherwise. 
	 */
	protected boolean verifyAccount(boolean isSilent) {
		boolean hasAccount = false;
		// Account manager versions below ACCOUNT_MANAGER_MIN_VERSION count as too old; silent mode
		// returns false without showing a dialog.
		if (AccountHelper.getInstalledManagerVersion(this) < AccountHelper.ACCOUNT_MANAGER_MIN_VERSION) {
			if (isSilent)
				return false;
			showDialog(DOWNLOAD_ACCT_MANAGER);
		} else if(AccountHelper.getCurrentAccount(this) == null) {
			if (isSilent)
				return false;
			showDialog(CREATE_ACCOUNT);
		} else {
			hasAccount = true; 
		}
		return hasAccount;
	}
	
	/**
	 * Convenience method that only calls {@link #selectAccount(AccountHelper.AccountSelectionMode, Bundle, AccountFilter...)}
	 * with an {@link AccountSelectionMode#SINGLE} and no account filters.
	 * @param accountSelectorExtras optional extra parameters passed to the account selection UI.
	 */
	protected void selectAccount(Bundle accountSelectorExtras) {
		selectAccount(AccountSelectionMode.SINGLE, accountSelectorExtras);
	}
	
	/**
	 * Shows the account selection UI from Account Manager to let the user log in. The given filters are
	 * combined with the filters returned by {@link #getAccountFilters()}.
	 * @param accountSelectionMode the selection mode deciding weather only one account (@{link AccountSelectionMode#SINGLE}) or multiple accounts
	 * (@{link AccountSelectionMode#MULTIPLE}) can be chosen in the account selection UI.
	 * @param accountSelectorExtras optional extra parameters passed to the account selection UI.
	 * @param filters Optional filters.
	 */
	protected final void selectAccount(AccountSelectionMode accountSelectionMode, Bundle accountSelectorExtras, final AccountFilter...filters) {
		// Null varargs are treated as empty; caller filters come first, then getAccountFilters, in
		// one combined array that may be empty.
		int paramFilterLength = filters == null ? 0 : filters.length;
		AccountFilter[] accountFilters = getAccountFilters();
		int accountFilterCount = accountFilters == null ? 0 : accountFilters.length;
		AccountFilter[] localFilters = new AccountFilter[paramFilterLength + accountFilterCount];
		if (paramFilterLength > 0) {
			System.arraycopy(filters, 0, localFilters, 0, paramFilterLength);
		}
		if (accountFilterCount > 0) {
			System.arraycopy(accountFilters, 0, localFilters, paramFilterLength, accountFilterCount);
		}
		AccountHelper.showAccountSelectionUI(this, AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID, accountSelectorExtras, accountSelectionMode, localFilters);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID) {
			
			if (resultCode == Activity.RESULT_OK) {			
				
				IFSApplication app = (IFSApplication) getApplication();		
				
				// The try-me state and account-change notice only apply when the helper reports
				// that the selection was processed.
				if(AccountHelper.processAccountSelectionResult(this, data)) {
					app.setTryMe(false);
					app.onAccountChanged();
				}
				
				// Selection started from the options menu only resets to first run, with no login,
				// so the user must press a button again.
				Bundle helperExtra = data.getBundleExtra(AccountHelper.EXTRA_HELPER_EXTRA);
				if (helperExtra != null &&
						helperExtra.containsKey(SELECT_ACCOUNT_FROM_OPTIONS) &&
						helperExtra.getBoolean(SELECT_ACCOUNT_FROM_OPTIONS)) {
					app.setFirstRun(true);
					btnTryMe.setText(R.string.login_try_me);
				} else {
					if(!initialize(false)) {
						app.setFirstRun(false);
						login(app);
					}
				}
				
			} else
				enableButtons();
			
		} 
		// Not an else branch, so both checks run; this relies on the two request codes being
		// different.
		if (requestCode == TryMeIntroActivity.REQUEST_CODE) {
			
			if (resultCode == Activity.RESULT_OK) {	
				if(!initialize(true)) {
					IFSApplication app  = (IFSApplication)getApplication();
					login(app);
				}
			} else
				enableButtons();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		
		// Disabled before any work so repeated taps cannot start two logins; every failure path
		// must call enableButtons.
		disableButtons();
		IFSApplication app = (IFSApplication) getApplication();		
		
		if (v == btnLogon || v == tapText) {
			app.setTryMe(false);
			onApplicationLogin(false);
			
		} else if (v == btnTryMe) {
			app.setTryMe(true);
			onApplicationLogin(true);
		}
	}
	
	/**
	 * Disables all buttons in the activity to prevent the user from doing anything until Account Manager is done. 
	 */
	protected void disableButtons() {
		btnLogon.setEnabled(false);
		btnTryMe.setEnabled(false);
		tapText.setEnabled(false);
	}
	
	/**
	 * Enables all buttons in the activity to allow the user to push anything.
	 */
	protected void enableButtons() {
		btnLogon.setEnabled(true);
		btnTryMe.setEnabled(true);
		tapText.setEnabled(true);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); 

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_activity_options_menu, menu);
		
		if (!((IFSApplication)getApplication()).isAboutActivityDeclared()) {			
			MenuItem mi = menu.findItem(R.id.menu_about_item);
			mi.setVisible(false);
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemSelected = true;
		
		if (item.getItemId() == R.id.menu_about_item) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			
		} else if (item.getItemId() == R.id.menu_select_account_item) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(SELECT_ACCOUNT_FROM_OPTIONS, true);
			
			selectAccount(bundle);
			
		} else {
			isItemSelected = super.onOptionsItemSelected(item);
		}
		
		return isItemSelected;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder aBuilder;
		switch (id) {
			case DOWNLOAD_ACCT_MANAGER:
				aBuilder = new AlertDialog.Builder(this);
				aBuilder.setMessage(getString(R.string.login_activity_install_acct_manager))
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   boolean isPlayInstalled = false;
				        	   // Looks for either Play Store package name, old or new, before
				        	   // opening a market link, since that link needs a store app to
				        	   // handle it.
				        	   List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages( PackageManager.GET_UNINSTALLED_PACKAGES);
				        	   for (PackageInfo packageInfo : packages)
			        			   if( packageInfo.packageName.equals(PLAY_NAME_OLD) || packageInfo.packageName.equals(PLAY_NAME_NEW)) {				        		   
			        				   isPlayInstalled = true;
			        				   break;
			        			   }
				        	   if (isPlayInstalled) {			        
				        		   Intent intent = new Intent(Intent.ACTION_VIEW); 
				        		   intent.setData(Uri.parse("market://details?id=" + AccountHelper.ACCOUNT_MANAGER));
				        		   startActivity(intent);
				        	   } else
				        		   Toast.makeText(IFSLoginActivity.this, getString(R.string.login_activity_play_not_installed), Toast.LENGTH_LONG).show();
				        	   // Dialogs from showDialog are cached by id, so dismissDialog is
				        	   // used to let them be shown again later.
				        	   dismissDialog(DOWNLOAD_ACCT_MANAGER);
				           }
				       }) 
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {				        
				        	   dismissDialog(DOWNLOAD_ACCT_MANAGER);
				           }
				       });
				dialog = aBuilder.create();	
			break;
			
			case CREATE_ACCOUNT:
				aBuilder = new AlertDialog.Builder(this);
				aBuilder.setMessage(R.string.login_activity_create_account)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {				        	 				 
				               // Null extras with single selection and only the subclass filters.
				               selectAccount(null);
				               dismissDialog(CREATE_ACCOUNT);
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {				        
				        	   dismissDialog(CREATE_ACCOUNT);
				           }
				       });
				dialog = aBuilder.create();	
			break;
		}
		return dialog;
	}
	
    /**
     * Override to return account filters for a particular client application, deciding which
     * accounts are listed in the account selection UI.
     * @return an array of {@link AccountFilter} objects that will be deliver to the account selection UI
     * or null if defaults are to be used.
     */
	protected AccountFilter[] getAccountFilters() {
		// Null means no extra filters; selectAccount treats it as zero filters.
		return null;
	}
    
	/**
	 * @return Get the intent for the main activity.
	 */
	protected abstract Intent getMainActivityIntent();
}
