package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for selecting IFS accounts through the account manager app and for keeping the local
 * database associated with the selected account.
 **/
public final class AccountHelper {
    private static final String TAG = AccountHelper.class.getSimpleName();
    private static final String ACCOUNT_LIST_SEPARATOR = ":";
    /**
     * Colon-separated GUIDs of the accounts that are currently selected.
     */
    private static final String PREFERENCE_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.account_guid_list";
    /**
     * Colon-separated GUIDs of the accounts that own the current database.
     */
    private static final String PREFERENCE_DB_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.db_account_guid_list";
    /**
     * Legacy file and key, read only when upgrading from an older account scheme.
     */
    private static final String UPGRADE_DB_ACCOUNT_FILE = "database.prefs";
    private static final String UPGRADE_DB_ACCOUNT_PREF = "account_id";

    public static final int ACCOUNT_MANAGER_MIN_VERSION = 8;
    static final String ACCOUNT_MANAGER = "com.draterio.accountmanager";
    public static final String ACTION_IFS_ACCOUNT_SELECTOR = "com.draterio.accountmanager.ACCOUNT_SELECT";
    public static final String EXTRA_ACCOUNT_GUID_LIST = "account_guid_list";
    public static final String EXTRA_ACCOUNT_FILTER = "account_filter";
    public static final String EXTRA_CHOICE_TYPE = "choice_type";
    public static final String EXTRA_HELPER_EXTRA = "helper_extra";  // An extra to be passed back in the result
    public static final String RESPONSE_EXTRA_ACCOUNT_GUID_LIST = "response_account_guid_list";
    public static final String EXTRA_HELPER_EXTRA_RECREATE_DATABASE = "helper_extra.recreate_database";
    /**
     * Derived from the class's simple name, so it stays the same from run to run.
     */
    public static final int ACCOUNT_SELECTOR_REQUEST_ID = Math.abs(TAG.hashCode());

    public enum AccountSelectionMode {SINGLE, MULTI}

    public static final class AccountFilter {
        public enum Key {SYSTEM_ID}
        private Key key;
        private String value;
        public AccountFilter(Key key, String value) {
            this.key = key;
            this.value = value;
        }
        public Key getKey() { return key; }
        public String getValue() { return value; }
    }

    /**
     * Used by the host application. Use this from your host activity to trigger the account selector for the current application.
     * @param activity Activity to be used for startActivityForResult
     * @param requestId To be used together with startActivityForResult
     * @param choiceType Use AccountHelper.AccountSelectionMode.SINGLE or MULTI for choice type.
     * @param filters Optional additional filtering parameters.
     */
    static final void showAccountSelectionUI(Activity activity, int requestId, AccountSelectionMode choiceType, AccountFilter... filters) {
        // Passes no helper extra, so the result recreates the database by default.
        showAccountSelectionUI(activity, requestId, null, choiceType, filters);
    }

    /**
     * Used by the host application. Use this from your host activity to trigger the account selector for the current application.
     * @param activity Activity to be used for startActivityForResult
     * @param requestId To be used together with startActivityForResult
     * @param choiceType Use AccountHelper.AccountSelectionMode.SINGLE or MULTI for choice type.
     * @param helperExtra helper extra information that needs to be passed along and returned
     * @param filters Optional additional filtering parameters.
     */
    static final void showAccountSelectionUI(Activity activity, int requestId, Bundle helperExtra, AccountSelectionMode choiceType, AccountFilter... filters) {
        Intent intent = createAccountManagerIntent();
        // A null choice type falls back to single selection.
        if (choiceType == null) {
            intent.putExtra(EXTRA_CHOICE_TYPE, AccountSelectionMode.SINGLE.name());
        } else {
            intent.putExtra(EXTRA_CHOICE_TYPE, choiceType.name());
        }

        if (filters != null && filters.length > 0) {
            ArrayList<String> filterStrings = new ArrayList<String>();
            // Flattened into key/value pairs, e.g. one SYSTEM_ID filter with value "X" becomes
            // ["SYSTEM_ID", "X"].
            for (AccountFilter f : filters) {
                filterStrings.add(f.getKey().name());
                filterStrings.add(f.getValue());
            }

            intent.putExtra(EXTRA_ACCOUNT_FILTER, filterStrings);
        }

        // Get previously selected (guid of) accounts.
        String[] accounts = getAccountGUIDs(activity);
        if (accounts != null && accounts.length > 0) {
            intent.putExtra(EXTRA_ACCOUNT_GUID_LIST, accounts);
        }

        // Attach helper extra information
        if (helperExtra != null) {
            intent.putExtra(EXTRA_HELPER_EXTRA, helperExtra);
        } else {
            // An extra is always attached so the result always carries one back, even if it is
            // empty.
            intent.putExtra(EXTRA_HELPER_EXTRA, new Bundle());
        }

        activity.startActivityForResult(intent, requestId);
    }

    /**
     * @return true if a new database was created
     */
    final static boolean processAccountSelectionResult(Activity activity, Intent intent) {
        List<String> accounts = intent.getStringArrayListExtra(RESPONSE_EXTRA_ACCOUNT_GUID_LIST);
        Bundle helperExtra = intent.getBundleExtra(EXTRA_HELPER_EXTRA);
        // Recreation is the default when the helper extra or its flag is absent.
        boolean recreateDatabase = true;
        if (helperExtra != null) {
            recreateDatabase = helperExtra.getBoolean(EXTRA_HELPER_EXTRA_RECREATE_DATABASE, true);
        }

        return setAccountGUIDs(activity, accounts, recreateDatabase);

    }

    /**
     * Use this method to query whether the current SQLite database belongs to the given account.
     * @param account You can get an IFSAccount by running AccountHelper.getCurrentAccount(activity). 
     */
    public static final boolean isDatabaseForAccount(Context context, IFSAccount account) {
        // A null account never matches any database.
        if (account != null) {
            String[] accountIDs = getCurrentDbAccountGUIDs(context);
            // On first use the database adopts the current selection as its owners.
            if (accountIDs.length == 0) {
                // No accounts stored for the database yet, so associate it with the selected accounts.
                setDbAccountGUIDs(context);
                accountIDs = getCurrentDbAccountGUIDs(context);
            }

            if (accountIDs.length > 0) {
                String id = account.getUniqueId();

                for (String guid : accountIDs) {
                    if (id.equals(guid)) {
                        return true;
                    }
                }
                return false;
            }
        }

        return false;
    }

    /**
     * @return true if a new database was created
     */
    private final static boolean setAccountGUIDs(Context context, List<String> guids, boolean recreateDatabase) {
        // Read before the new list is written so the old and new selections can be compared.
        String[] oldAccountGUIDs = getAccountGUIDs(context);

        // A null or empty result leaves the stored selection unchanged.
        if (guids != null && guids.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < guids.size(); i++) {
                // ["a", "b"] is stored as "a:b".
                if (i > 0) {
                    builder.append(ACCOUNT_LIST_SEPARATOR);
                }
                builder.append(guids.get(i));
            }

            PropertyUtils.set(context, PREFERENCE_ACCOUNT_GUID_LIST, builder.toString());
        }

        // A new database only when one is declared, recreation is allowed, and exactly one old
        // account is replaced by exactly one different account.
        boolean createNewDatabase = DbHelper.isDatabaseDeclared(context) && recreateDatabase && guids != null &&
        		guids.size() == 1 && oldAccountGUIDs.length == 1 && !oldAccountGUIDs[0].equals(guids.get(0));

        if (createNewDatabase) {
            DbHelper.recreateDatabase(context);

            // Write the db accounts, so that we won't get the same accounts again.
            setDbAccountGUIDs(context);

            Context appContext = context.getApplicationContext();
            // After the database is rebuilt, the application is told not to close at the first
            // chance.
            if (appContext instanceof ICloseableApplication) {
            	((ICloseableApplication) appContext).setCloseASAP(false);
            }
        }

        return createNewDatabase;
    }

    private static void setDbAccountGUIDs(Context context) {
        // Copies the current selection as the database owners; with no selection this stores "".
        PropertyUtils.set(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, PropertyUtils.get(context, PREFERENCE_ACCOUNT_GUID_LIST, ""));
    }

    public static void clearDbAccounts(Context context) {
        PropertyUtils.set(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, "");
    }

    /**
     * Returns the account guids the current database is associated with.
     */
    private static String[] getCurrentDbAccountGUIDs(Context context) {
        // "".split(":") yields [""], so the check below turns an empty preference into an empty
        // array.
        String[] accounts = PropertyUtils.get(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, "").split(ACCOUNT_LIST_SEPARATOR);
        // "a:b" becomes ["a", "b"].
        if (TextUtils.isEmpty(accounts[0])) {
            accounts = new String[]{};
        }
        return accounts;
    }

    private final static String getSingleAccountGUID(Context context) {
        String[] arr = getAccountGUIDs(context);
        if (arr != null && arr.length > 0) {
            return arr[0];
        }
        return null;
    }

    /**
     * Unlike the database list, an empty preference comes back here as [""], not as an empty
     * array.
     */
    private final static String[] getAccountGUIDs(Context context) {
        return PropertyUtils.get(context, PREFERENCE_ACCOUNT_GUID_LIST, "").split(ACCOUNT_LIST_SEPARATOR);
    }

    /**
     * Reads the account IDs that an older account scheme stored for the database in a local preferences file.
     */
    private static final String[] getUpgradableDbAccountGUIDs(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(UPGRADE_DB_ACCOUNT_FILE, Context.MODE_PRIVATE);
        String[] accounts = pref.getString(UPGRADE_DB_ACCOUNT_PREF, "").split(ACCOUNT_LIST_SEPARATOR);
        if (TextUtils.isEmpty(accounts[0])) {
            accounts = new String[]{};
        }
        return accounts;
    }

    /**
     * Returns null when no account of the type exists or none matches the selection.
     */
    public final static IFSAccount getCurrentAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accts = getAccounts(context);
        Account foundAccount = null;

        if (accts != null && accts.length > 0) {
            // Only the first selected account is used here.
            String selectedAccountGUID = getSingleAccountGUID(context);
            if (!TextUtils.isEmpty(selectedAccountGUID)) {
                for (Account a : accts) {
                    // Matches on the account's "unique_id" user data, not on its name.
                    if (selectedAccountGUID.equals(manager.getUserData(a, IFSAccount.ACCOUNT_UNIQUE_ID))) {
                        foundAccount = a;
                        break;
                    }
                }
            }
            // The legacy upgrade is only tried when nothing has been selected yet. It needs
            // exactly one legacy ID.
            if (foundAccount == null && TextUtils.isEmpty(selectedAccountGUID)) {
                // Check if we can/should upgrade from a previous account scheme:
                String[] upgDbAccountGUIDs = getUpgradableDbAccountGUIDs(context);
                if (upgDbAccountGUIDs.length == 1 && !TextUtils.isEmpty(upgDbAccountGUIDs[0])) {
                    for (Account a : accts) {
                        if (upgDbAccountGUIDs[0].equals(manager.getUserData(a, IFSAccount.ACCOUNT_UNIQUE_ID))) {
                            foundAccount = a;
                            // State upgrade: select the account in upgDbAccountGUIDs[0] without recreating the database.
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(upgDbAccountGUIDs[0]);
                            // Passing false keeps the existing database for the migrated account.
                            setAccountGUIDs(context, list, false);
                            setDbAccountGUIDs(context);                // This sets the account ID for the currently associated database, so we can can avoid detecting the same account next time around.

                            break;
                        }
                    }
                }

            }
            if (foundAccount != null) {
                return new IFSAccount(context, foundAccount);
            }
        }

        return null;
    }

    /**
     * Never returns null; the list is empty when nothing matches.
     */
    public final static List<IFSAccount> getCurrentAccounts(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accts = getAccounts(context);
        List<IFSAccount> result = new ArrayList<IFSAccount>();

        if (accts != null && accts.length > 0) {
            String[] selectedAccountGUIDs = getAccountGUIDs(context);
            if (selectedAccountGUIDs != null && selectedAccountGUIDs.length > 0) {
                for (Account a : accts) {
                    String aGuid = manager.getUserData(a, IFSAccount.ACCOUNT_UNIQUE_ID);

                    // An account is added once per matching GUID, so duplicate GUIDs in the
                    // selection add it more than once.
                    for (String sGuid : selectedAccountGUIDs) {
                        if (aGuid.equals(sGuid)) {
                            result.add(new IFSAccount(context, a));
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Simply checks if there is an installation of the IFSAccountManager app.
     */
    public final static boolean isManagerInstalled(Context context) {
        // Any installed version counts; compare getInstalledManagerVersion with
        // ACCOUNT_MANAGER_MIN_VERSION for a usable one.
        boolean isManagerInstalled = false;

        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(AccountHelper.ACCOUNT_MANAGER, 0);
            isManagerInstalled = true;
        } catch (PackageManager.NameNotFoundException e1) {
        }

        return isManagerInstalled;
    }

    /**
     * Returns the installed version of the account manager.
     *
     * @return -1 if no account manager was installed. Otherwise the version code.
     */
    public final static int getInstalledManagerVersion(Context context) {
        // -1 is returned when the package is not installed.
        int version = -1;

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(AccountHelper.ACCOUNT_MANAGER, 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public static final void setIsSyncable(IFSAccount account, String authority, int syncable) {
        ContentResolver.setIsSyncable(account.getAndroidAccount(), authority, syncable);
    }

    public static final void setSyncAutomatically(IFSAccount account, String authority, boolean isAutomatic) {
        ContentResolver.setSyncAutomatically(account.getAndroidAccount(), authority, isAutomatic);
    }

    public static final void requestSync(IFSAccount account, String authority, Bundle extras) {
        ContentResolver.requestSync(account.getAndroidAccount(), authority, extras);
    }

    private static Account[] getAccounts(Context context) {
        AccountManager manager = AccountManager.get(context);
        // Only accounts of this type are considered anywhere in this helper.
        return manager.getAccountsByType(IFSAccount.ACCOUNT_TYPE);
    }

    private static Intent createAccountManagerIntent() {
        return new Intent(ACTION_IFS_ACCOUNT_SELECTOR);
    }

}
