package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Represents one IFS account object, possibly blank online credentials
 */
public final class IFSAccount {
	/**
	 * AccountManager does not allow us to extend the Account class so clients shall ask this wrapper for the
	 * wrapped (raw) android account. The package level access keeps the interface sealed.
	 * 
	 * @return the native account
	 */
	Account getAndroidAccount() {
		return account;
	}

	private static final String TAG = IFSAccount.class.getSimpleName();

	private static final String ACCOUNT_CUSTOMER = "customer";
	private static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address";
	public static final String ACCOUNT_UNIQUE_ID = "unique_id";
	private static final String ACCOUNT_USERNAME = "username";

	public static final String ACCOUNT_TYPE = "com.draterio.android";
	public static final String AUTHTOKEN_TYPE = "com.draterio.android";

	public static final String INTENT_EXTRA_ACCOUNT_NAME = "com.draterio.accountmanager.accountname";

	public static final String AUTHTOKEN_TYPE_INVALID = "com.draterio.android.invalid";

	private Account account;
	private AccountManager manager;
	public static final String ACCOUNT_DEFAULT = "default";

	/**
	 * Only accounts of ACCOUNT_TYPE are wrapped; null or another type throws
	 * IllegalArgumentException.
	 */
	IFSAccount(Context context, Account account) {
		if (account == null || !ACCOUNT_TYPE.equals(account.type))
			throw new IllegalArgumentException("Invalid account type " + (account == null ? "null" : account.type));

		this.account = account;
		this.manager = AccountManager.get(context);
	}
	
	/**
	 * The unique server end ID that relates to this account
	 * @return the system ID
	 */
	public String getSystemID() {
		// Values are read from AccountManager user data each call, so each getter may return null
		// when the key was never stored.
		return manager.getUserData(account, ACCOUNT_CUSTOMER);
	}

	public String getCloudAddress() {
		return manager.getUserData(account, ACCOUNT_CLOUD_ADDRESS);
	}

	public String getUniqueId() {
		return manager.getUserData(account, ACCOUNT_UNIQUE_ID);
	}

	public String getUserName() {
		String userName = manager.getUserData(account, IFSAccount.ACCOUNT_USERNAME);
		// Falls back to the Android account name when no username was stored.
		if (userName == null)
			userName = account.name;
		return userName;
	}

	public boolean isDefault() {
		// Default only when the stored value is exactly "true"; a missing value means not default.
		return Boolean.toString(true).equals(manager.getUserData(account, ACCOUNT_DEFAULT));
	}

	public String getName() {
		return account.name;
	}

	/**
	 * Invalidates the access token
	 */
	public void invalidateAuthToken(String authToken) {
		// account is never null after construction, so this check always passes.
		if (account != null) {
			manager.invalidateAuthToken(AUTHTOKEN_TYPE, authToken);
			// Requesting the invalid token type with notification set makes AccountManager show
			// the user a credentials notification.
			getAuthTokenInternal(AUTHTOKEN_TYPE_INVALID, true /* notifyAuthFailure */); // needs to be called to prompt AccountManager to inform user about invalid credentials
		}
	}

	/**
	 * Return an access token for this account.
	 * 
	 * @param notifyAuthFailure when {@code true} the authenticator will raise a credentials notification
	 * 
	 * @return the access token or {@code null} if something went wrong
	 */
	String getAuthToken(boolean notifyAuthFailure) {
		return getAuthTokenInternal(AUTHTOKEN_TYPE, notifyAuthFailure);
	}

	private String getAuthTokenInternal(String key, boolean notifyAuthFailure) {
		String authToken = null;

		try {
			// Blocks until the authenticator answers, so callers must not be on the main thread.
			authToken = manager.blockingGetAuthToken(account, key, notifyAuthFailure);
		} catch (AuthenticatorException ae) {
			Log.e(TAG, "Authentication failed", ae);
		} catch (OperationCanceledException oce) {
			Log.e(TAG, "Authentication cancelled by user", oce);
		} catch (IOException ioe) {
			Log.e(TAG, "IO error when authenticating", ioe);
		}
		// Authentication, cancellation and IO failures are logged and return null, so callers must
		// handle null instead of an exception.
		return authToken;
	}
}
