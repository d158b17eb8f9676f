/*
 * Sends every database operation to the app's own content provider, whose authority is the package
 * name plus ".data". Each operation is encoded as a URI path. Operations inside a Transaction
 * append "/txid/<uuid>", which lets the provider group them under that transaction. Failures reach
 * the caller as SQLException. A query signals failure through an error column in its cursor. A
 * failed insert, update or delete triggers a second query for the provider's latest error message.
 * Base URIs are built once and cached in static fields under a shared lock.
 */
package com.draterio.apputils.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;

public final class DbHelper
{
	private static final String TAG = DbHelper.class.getSimpleName();

	private static final String STORAGE_URI_TEMPLATE = "content://%s.data";
	private static final String TX_BEGIN_PATH = "__tx_begin__";
	private static final String TX_COMMIT_PATH = "__tx_commit__";
	private static final String TX_ROLLBACK_PATH = "__tx_rollback__";
	private static final String TX_HEARTBEAT_PATH = "__tx_running__";
	/**
	 * Unlike the other paths, this one already ends in "txid"; the transaction id is appended
	 * after it.
	 */
	private static final String DDL_STMT_PATH = "__ddl_statement__/txid";
	private static final String LATEST_ERROR_PATH = "__latest_error_message__";
	private static final String RECREATE_DB = "__recreate_db__";

	/**
	 * Each URI is built from the first Context passed in and then reused for every later call.
	 */
	private static Uri storageUri;
	private static Uri txBeginUri;
	private static Uri txCommitUri;
	private static Uri txRollbackUri;
	private static Uri txHeartBeatUri;
	private static Uri recreateDbUri;
	
	private static final Object lock = new Object();

	/**
	 * If the provider puts a column with this name in a cursor, the query failed, and the column
	 * holds the reason.
	 */
	private static final String DB_ERROR_MSG = "__data_error_message__";

	private static final String COL_DDL_RESULT = "result";
	private static final String COL_DDL_MESSAGE = "exception";
	private static final String DDL_RESULT_OK = "ok";
	
	public static final int DB_FALSE = 0;
	public static final int DB_TRUE = 1;
	
	public static final String DB_FALSE_STRING = "0";
	public static final String DB_TRUE_STRING = "1";
	
	/**
	 * This is a column definition for CREATE TABLE statements. ROWID and WHERE_ROWID_EQUALS refer
	 * to the same column.
	 */
	public static final String DEFINE_ROWID = "_id integer primary key autoincrement";
	public static final String WHERE_ROWID_EQUALS = "_id = ?";
	public static final String ROWID = "_id";
	
	private DbHelper()
	{
	}	
	
	/**
	 * Scans the providers declared by this package for the authority "<package>.data". It returns
	 * false when no provider is declared, when none matches, or when the package lookup fails.
	 */
	public static boolean isDatabaseDeclared(Context context)
	{
		boolean ret = false;
		
		try
		{
			String dataProviderAuthority = context.getApplicationInfo().packageName + ".data";
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);

			if (packageInfo != null && packageInfo.providers != null)
			{
				for (ProviderInfo provider : packageInfo.providers)
				{
					if (dataProviderAuthority.equals(provider.authority))
					{
						ret = true;
						break;
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Package not found should not happen
		}
		
		return ret;
	}

	public static Transaction createTransaction(Context context)
	{
		return new Transaction(context);
	}

	public static Cursor query(Context context, String path, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(context), path);
		return query(context.getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
	}
	
	public static Cursor query(Context context, String path, String[] projection,
			String selection, String[] selectionArgs)
			throws SQLException
	{
		return query(context, path, projection, selection, selectionArgs, null);
	}
	
	public static Cursor query(Context context, String path, String[] projection,
			String sortOrder)
			throws SQLException
	{ 
		return query(context, path, projection, null, null, sortOrder);
	}
	
	public static Cursor query(Context context, String path, String[] projection)
			throws SQLException
	{ 
		return query(context, path, projection, null, null, null);
	}

	public static boolean isDbValidForAccount(Context context, IFSAccount account)
	{
		if (account == null)
		{
			return false;
		}
		else
		{
			return AccountHelper.isDatabaseForAccount(context, account);
		}
	}
	
	/**
	 * The recreate request is sent as a query, and its cursor is closed at once. Only if no
	 * SQLException is thrown are the cached account records cleared and true returned.
	 */
	public static boolean recreateDatabase(Context context) 
	{
    	boolean ret = false;
    	
    	try
    	{
    		query(context, RECREATE_DB, null, null, null, null).close();
    	
    		// Database recreated, clear the cached account information.
    		AccountHelper.clearDbAccounts(context);
    		
    		ret = true;
	    }
	    catch (SQLException e)
	    {
	    	ret = false;
	    }
	    
	    return ret;
    }

	/**
	 * The URI is built as <base>/<path>/txid/<uuid>. The new row id is read from the last segment
	 * of the returned URI. A null URI, or an id of 0 or less, counts as failure and triggers the
	 * error-message lookup.
	 */
	static long insert(Transaction tx, String path, ContentValues values) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), path + "/txid");
		uri = Uri.withAppendedPath(uri, tx.txId);
		
		uri = tx.cr.insert(uri, values);

		if (uri == null)
		{
			throw new SQLException("Insert failed. " + getErrorMessage(tx));
		}

		long result = Long.parseLong(uri.getLastPathSegment());

		if (result > 0)
		{
			return result;
		}
		else
		{
			throw new SQLException("Insert failed. " + getErrorMessage(tx));
		}
	}

	/**
	 * Only a negative count is treated as failure. Zero matched rows is returned as 0, and no
	 * exception is thrown.
	 */
	static long update(Transaction tx, String path, ContentValues values, String where, String[] whereArgs) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), path + "/txid");
		uri = Uri.withAppendedPath(uri, tx.txId);
		
		long result = tx.cr.update(uri, values, where, whereArgs);

		if (result < 0)
		{
			throw new SQLException("Update failed. " + getErrorMessage(tx));
		}

		return result;
	}

	static long delete(Transaction tx, String path, String where, String[] whereArgs) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), path + "/txid");
		uri = Uri.withAppendedPath(uri, tx.txId);

		long result = tx.cr.delete(uri, where, whereArgs);

		if (result < 0)
		{
			throw new SQLException("Delete failed. " + getErrorMessage(tx));
		}

		return result;
	}
	
	/**
	 * The DDL statement travels as the selection of a query. The result comes back in the "result"
	 * and "exception" columns, and the cursor is closed even if checking it throws.
	 */
	static void execDDL(Transaction tx, String ddl) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), DDL_STMT_PATH);
		uri = Uri.withAppendedPath(uri, tx.txId);
		
		Cursor c = tx.cr.query(uri, null, ddl, null, null);
	
		try
		{
			checkDDLResult(c);
		}
		finally
		{
			c.close();
		}
	}
	
	static Cursor query(Transaction tx, String path, String[] projection, String where, String[] whereArgs, String sortOrder) throws SQLException
	{
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), path + "/txid");
		uri = Uri.withAppendedPath(uri, tx.txId);

		return query(tx.cr, uri, projection, where, whereArgs, sortOrder);
	}
	
	static Cursor query(Transaction tx, String path, String[] projection, String sortOrder) throws SQLException
	{
		return query(tx, path, projection, null, null, sortOrder);
	}
	
	static Cursor query(Transaction tx, String path, String[] projection) throws SQLException
	{
		return query(tx, path, projection, null, null, null);
	}

	/**
	 * These three methods return the raw cursor. Transaction.checkResult interprets it and closes
	 * it.
	 */
	static Cursor beginTransaction(Transaction tx)
	{
		Uri uri = Uri.withAppendedPath(getTxBeginUri(tx.context), tx.txId);
		return txOperation(tx, uri);
	}

	static Cursor commitTransaction(Transaction tx)
	{
		Uri uri = Uri.withAppendedPath(getTxCommitUri(tx.context), tx.txId);
		return txOperation(tx, uri);
	}

	static Cursor rollbackTransaction(Transaction tx)
	{
		Uri uri = Uri.withAppendedPath(getTxRollbackUri(tx.context), tx.txId);
		return txOperation(tx, uri);
	}

	private static Cursor txOperation(Transaction tx, Uri uri)
	{
		return tx.cr.query(uri, null, null, null, null);
	}

	/**
	 * If the cursor has the error column, the message is read from the first row, the cursor is
	 * closed, and an exception is thrown. Otherwise the cursor is returned open, and the caller
	 * must close it.
	 */
	private static Cursor query(ContentResolver cr, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
			throws SQLException
	{
		Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);

		if (c.getColumnIndex(DB_ERROR_MSG) >= 0)
		{
			c.moveToFirst();

			String errorMsg = c.getString(c.getColumnIndex(DB_ERROR_MSG));
			c.close();

			throw new SQLException("Query failed. " + errorMsg);
		}
		else
		{
			return c;
		}
	}

	/**
	 * Returns null when the error query yields no rows; the caller's message then ends in "null".
	 */
	private static String getErrorMessage(Transaction tx)
	{
		String errorMsg = null;

		Log.d(TAG, "getErrorMessage(): Obtaining error message");
		
		// The error of the failed operation is fetched with a separate query.
		Uri uri = Uri.withAppendedPath(getStorageUri(tx.context), LATEST_ERROR_PATH);
		Cursor c = tx.cr.query(uri, null, null, null, null);

		if (c.moveToFirst())
		{
			errorMsg = c.getString(c.getColumnIndex(DB_ERROR_MSG));
		}

		c.close();
		
		Log.d(TAG, "getErrorMessage(): Error message is: " + errorMsg);

		return errorMsg;
	}

	/**
	 * An empty cursor gives "Unknown error". Any result other than "ok" throws with the text from
	 * the exception column.
	 */
	private static void checkDDLResult(Cursor c) throws SQLException
	{
		if (c.moveToFirst())
		{
			String result = c.getString(c.getColumnIndex(COL_DDL_RESULT));
			if (!DDL_RESULT_OK.equals(result))
			{
				throw new SQLException(c.getString(c.getColumnIndex(COL_DDL_MESSAGE)));				
			}
		}
		else
		{
			throw new SQLException("Unknown error");
		}
	}

	/**
	 * The field is checked once without the lock and again inside it, so that concurrent first
	 * calls parse the URI only once.
	 */
	private static Uri getStorageUri(Context ctx)
	{
		if (storageUri == null)
		{
			synchronized (lock)
			{
				if (storageUri == null)
				{
					storageUri = Uri.parse(String.format(STORAGE_URI_TEMPLATE,
							ctx.getApplicationInfo().packageName));
				}
			}
		}

		return storageUri;
	}
	
	/**
	 * The base URI is fetched before taking the lock, because getStorageUri takes the same lock
	 * itself. Then the fixed path is appended exactly once.
	 */
	static Uri getTxBeginUri(Context ctx)
	{
		if (txBeginUri == null)
		{
			Uri tmpUri = getStorageUri(ctx);
			
			synchronized (lock)
			{
				if (txBeginUri == null)
				{
					txBeginUri = Uri.withAppendedPath(tmpUri, TX_BEGIN_PATH);					
				}
			}
		}
		
		return txBeginUri;
	}
	
	static Uri getTxCommitUri(Context ctx)
	{
		if (txCommitUri == null)
		{
			Uri tmpUri = getStorageUri(ctx);
			
			synchronized (lock)
			{
				if (txCommitUri == null)
				{
					txCommitUri = Uri.withAppendedPath(tmpUri, TX_COMMIT_PATH);
				}
			}
		}
		
		return txCommitUri;
	}
	
	static Uri getTxRollbackUri(Context ctx)
	{
		if (txRollbackUri == null)
		{
			Uri tmpUri = getStorageUri(ctx);
			
			synchronized (lock)
			{
				if (txRollbackUri == null)
				{
					txRollbackUri = Uri.withAppendedPath(tmpUri, TX_ROLLBACK_PATH);
				}
			}
		}
		
		return txRollbackUri;
	}
	
	static Uri getTxHeartBeatUri(Context ctx)
	{
		if (txHeartBeatUri == null)
		{
			Uri tmpUri = getStorageUri(ctx);
			
			synchronized (lock)
			{
				if (txHeartBeatUri == null)
				{
					txHeartBeatUri = Uri.withAppendedPath(tmpUri, TX_HEARTBEAT_PATH);					
				}
			}
		}
		return txHeartBeatUri;
	}
	
	static Uri getRecreateDbUri(Context ctx)
	{
		if (recreateDbUri == null)
		{
			Uri tmpUri = getStorageUri(ctx);
			
			synchronized (lock)
			{
				if (recreateDbUri == null)
				{
					recreateDbUri = Uri.withAppendedPath(tmpUri, RECREATE_DB);
				}
			}
		}
		return recreateDbUri;
	}
}
