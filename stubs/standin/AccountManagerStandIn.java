package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * Stand-in for the account manager app that signs the user in, which is not rebuilt here. Under
 * Robolectric it installs that app's package in the given version, adds its account (type
 * com.draterio.android) with the user data the app reads and an auth token, all from the
 * settings in stubs/cloud.properties, and answers the app's account selection request as the
 * account manager's screen does when the user picks that account.
 */
public final class AccountManagerStandIn {
	public static final String PACKAGE = "com.draterio.accountmanager";
	public static final String ACCOUNT_TYPE = "com.draterio.android";
	public static final String ACTION_ACCOUNT_SELECT = "com.draterio.accountmanager.ACCOUNT_SELECT";

	private AccountManagerStandIn() {
	}

	/** Installs the account manager in this version; the app needs 8 or more. */
	public static void install(Application app, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Adds the account of the settings, pointing at the cloud server at this address. */
	public static Account addAccount(Application app, String cloudAddress) {
		Account account = new Account(CloudServer.setting("account.name"), ACCOUNT_TYPE);
		Bundle userData = new Bundle();
		userData.putString("unique_id", CloudServer.setting("account.unique_id"));
		userData.putString("cloud_address", cloudAddress);
		userData.putString("username", CloudServer.setting("account.username"));
		userData.putString("customer", CloudServer.setting("account.customer"));
		AccountManager manager = AccountManager.get(app);
		manager.addAccountExplicitly(account, null, userData);
		manager.setAuthToken(account, ACCOUNT_TYPE, CloudServer.setting("account.token"));
		return account;
	}

	/**
	 * Answers the account selection that the activity asked for with the account of the settings,
	 * handing back the helper extra it was given. Returns false when no selection was asked for.
	 */
	public static boolean answerSelection(Activity requester) {
		ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
		if (request == null || !ACTION_ACCOUNT_SELECT.equals(request.intent.getAction())) {
			return false;
		}
		Intent started = shadowOf(requester).peekNextStartedActivity();
		if (started != null && started.filterEquals(request.intent)) {
			shadowOf(requester).getNextStartedActivity();
		}
		ArrayList<String> guids = new ArrayList<String>();
		guids.add(CloudServer.setting("account.unique_id"));
		Intent result = new Intent();
		result.putStringArrayListExtra("response_account_guid_list", guids);
		result.putExtra("helper_extra", request.intent.getBundleExtra("helper_extra"));
		shadowOf(requester).receiveResult(request.intent, Activity.RESULT_OK, result);
		return true;
	}
}
