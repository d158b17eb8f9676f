package com.draterio.apputils.providers.dataprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.draterio.apputils.db.IDbObjectManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A data provider implementing the most primitive CRUD calls on an SQLite
 * database. The {@link #query(Uri, String[], String, String[], String)} method
 * supports view queries as well as actual table queries.
 * 
 * Every table and view gets a direct access Uri and a Uri accepting a
 * transaction identifier. Transactions are begun, committed and rolled back
 * through internal Uris, and all statements are executed by a background
 * executor reading from a statement queue.
 */
public abstract class DataProvider extends ContentProvider {
	private static final String TAG = DataProvider.class.getSimpleName();

	/**
	 * The authority is the package name plus ".data", e.g. package com.example.app gives
	 * com.example.app.data; every URI registered below uses it.
	 */
	private static final String AUTH_TEMPLATE = "%s.data";

	private final static String DB_ERROR = "__data_error_message__";
	/**
	 * Error cursors have these two columns and one row with _id "1" and the message, so callers
	 * can spot an error result by the DB_ERROR column.
	 */
	private final static String[] ERROR_CURSOR_COLUMNS = { "_id", DB_ERROR };

	private static final String LATEST_ERROR_PATH = "__latest_error_message__";
	private static final String DDL_STMT_PATH = "__ddl_statement__";

	private static final String TX_BEGIN_PATH = "__tx_begin__";
	private static final String TX_COMMIT_PATH = "__tx_commit__";
	private static final String TX_ROLLBACK_PATH = "__tx_rollback__";
	private static final String RECREATE_DB = "__recreate_db__";

	/**
	 * Guards latestErrorMessage because provider calls may arrive on several threads at once.
	 */
	private Object messageLock = new Object();
	private String latestErrorMessage;

	private String auth;
	private String dir;

	private UriMatcher matcher;
	private SparseArray<UriInfo>		uriMap;
	/**
	 * Highest id used by the internal URIs (6 after createInternalUris); any match id at or below
	 * it is routed to processInternalCall instead of a table or view.
	 */
	private int										highInternalUriId;

	private DbHelper							dbHelper;

	private DbStatementQueue			dbQueue;
	private DbStatementExecutor	dbExec;

	/**
	 * Implement this method to define database name and schema version etc.
	 * 
	 * @return An implementation defining database name and schema version etc.
	 */
	public abstract IDbObjectManager onProviderStart();

	@Override
	public boolean onCreate() {

		Context ctx = getContext();

		ApplicationInfo aInfo = ctx.getApplicationInfo();

		// dir is the single MIME type getType reports for every table and view URI.
		auth = String.format(AUTH_TEMPLATE, aInfo.packageName);

		dir = "vnd.android.cursor.dir/" + auth;

		startDb();

		return true;
	}

	private void startDb() {

		// onProviderStart supplies the database name and schema; the helper must exist before
		// initializeUriMap reads sqlite_master through it.
		dbHelper = new DbHelper(getContext(), onProviderStart());

		matcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMap = new SparseArray<UriInfo>();

		// Internal URIs are registered first so they get ids 1 to 6 and initializeUriMap numbers
		// schema URIs from 7 upward; isInternalCall relies on that split.
		highInternalUriId = createInternalUris();

		initializeUriMap();

		dbQueue = new DbStatementQueue();
		// The executor is built with the queue it reads from, so the queue is created first; it
		// uses the writable database while the helper's readable one served only for schema
		// discovery.
		dbExec = new DbStatementExecutor(getContext(), dbHelper.getWritableDatabase(), auth, dbQueue);
		dbExec.start();
	}

	@Override
	public String getType(Uri uri) {

		// Internal URIs have ids but no uriMap entry, so getType returns null for them as well as
		// for unmatched URIs.
		String type = null;

		int id = matchUri(uri);
		if (id > 0) {
			UriInfo uInfo = uriMap.get(id);
			if (uInfo != null) {
				type = dir;
			}
		}

		return type;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor result = null;

		int uriId = matchUri(uri);
		if (uriId < 1) {

			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);
			result = createErrorCursor(msg);
		}
		else if (isInternalCall(uriId)) {

			result = processInternalCall(uri, uriId, selection);

		}
		else {

			UriInfo uInfo = uriMap.get(uriId);

			if (uInfo == null) {

				String msg = "Unknown URI " + uri.toString();
				Log.e(TAG, msg);
				result = createErrorCursor(msg);

			}
			else {

				DbStatementContainer op = new DbStatementContainer();

				op.operation = DbStatementContainer.QUERY;

				op.projection = projection;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.sortOrder = sortOrder;
				op.uInfo = uInfo;
				op.uri = uri;

				if (uInfo.uriType.startsWith("T")) {
					op.txId = uri.getLastPathSegment();
				}

				dbQueue.addOperation(op, 0);

				// getResult blocks until the executor has filled in queryResult or exception;
				// reading them before that would see nothing.
				getResult(op);

				if (op.exception != null) {
					result = createErrorCursor(op.exception.getMessage());
				}
				else {
					result = op.queryResult;
				}

			}

		}

		return result;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri result = null;

		int id = matchUri(uri);

		if (id < 1) {

			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);

		}
		else {

			UriInfo uInfo = uriMap.get(id);

			if (uInfo == null) {

				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);

			}
			else {

				DbStatementContainer op = new DbStatementContainer();

				op.operation = DbStatementContainer.INSERT;
				op.txId = uri.getLastPathSegment();
				op.uInfo = uInfo;
				op.uri = uri;
				op.values = values;

				dbQueue.addOperation(op, 0);
				getResult(op);

				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				}
				// On failure the message is stored, so a caller getting no usable Uri can read the
				// reason through the latest-error URI.
				result = op.resultUri;

			}

		}

		return result;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// -1 marks an unknown URI; otherwise it is replaced by the executor's result.
		int result = -1;

		int id = matchUri(uri);

		if (id < 1) {

			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);

		}
		else {

			UriInfo uInfo = uriMap.get(id);

			if (uInfo == null) {

				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);

			}
			else {

				DbStatementContainer op = new DbStatementContainer();

				if (uInfo.uriType.endsWith("D")) {

					op.txId = uri.getLastPathSegment();

				}
				else {

					// With more than two segments the transaction id is the second-last one, e.g.
					// segments [a, txid, abc, 5] give "abc"; shorter paths get an empty id.
					List<String> pSegments = uri.getPathSegments();
					if (pSegments.size() > 2) {
						op.txId = pSegments.get(pSegments.size() - 2);
					}
					else {
						op.txId = "";
					}

				}

				op.operation = DbStatementContainer.UPDATE;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.uInfo = uInfo;
				op.uri = uri;
				op.values = values;

				dbQueue.addOperation(op, 0);
				getResult(op);

				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				}
				// execResult is narrowed to int because the ContentProvider signature returns an
				// int.
				result = (int) op.execResult;

			}

		}

		return result;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int result = -1;

		int id = matchUri(uri);

		if (id < 1) {

			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);

		}
		else {

			UriInfo uInfo = uriMap.get(id);

			if (uInfo == null) {

				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);

			}
			else {

				DbStatementContainer op = new DbStatementContainer();

				if (uInfo.uriType.endsWith("D")) {

					op.txId = uri.getLastPathSegment();

				}
				else {

					List<String> pSegments = uri.getPathSegments();
					if (pSegments.size() > 2) {
						op.txId = pSegments.get(pSegments.size() - 2);
					}
					else {
						op.txId = "";
					}

				}

				op.operation = DbStatementContainer.DELETE;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.uInfo = uInfo;
				op.uri = uri;

				dbQueue.addOperation(op, 0);
				getResult(op);

				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				}
				result = (int) op.execResult;

			}

		}

		return result;

	}

	private void setErrorMessage(String msg) {
		synchronized (messageLock) {
			latestErrorMessage = msg;
		}
	}

	/**
	 * Also records the message, so a later query on the latest-error URI returns it.
	 */
	private Cursor createErrorCursor(String msg) {
		setErrorMessage(msg);
		MatrixCursor c = new MatrixCursor(ERROR_CURSOR_COLUMNS);
		c.addRow(new String[] { "1", msg });
		return c;
	}

	/**
	 * Reads under the lock, then builds the same one-row shape as createErrorCursor; before any
	 * failure the row holds a null message.
	 */
	private Cursor getLatestErrorMessage() {
		String msg;
		synchronized (messageLock) {
			msg = latestErrorMessage;
		}
		MatrixCursor c = new MatrixCursor(ERROR_CURSOR_COLUMNS);
		c.addRow(new String[] { "1", msg });
		return c;
	}

	private int createInternalUris() {

		int tmpUriKey = 0;

		matcher.addURI(auth, TX_BEGIN_PATH + "/*", ++tmpUriKey);
		matcher.addURI(auth, TX_COMMIT_PATH + "/*", ++tmpUriKey);
		matcher.addURI(auth, TX_ROLLBACK_PATH + "/*", ++tmpUriKey);
		matcher.addURI(auth, LATEST_ERROR_PATH, ++tmpUriKey);
		matcher.addURI(auth, DDL_STMT_PATH + "/*", ++tmpUriKey);
		matcher.addURI(auth, RECREATE_DB, ++tmpUriKey);

		return tmpUriKey;

	}

	/**
	 * Case numbers follow registration order in createInternalUris: 1 begin, 2 commit, 3 rollback,
	 * 4 latest error, 5 DDL with the statement passed as selection, 6 recreate.
	 */
	private Cursor processInternalCall(Uri uri, int key, String selection) {

		Cursor result;

		switch (key) {
			case 1:
				result = manageTransaction(DbStatementContainer.TX_BEGIN, uri);
				break;
			case 2:
				result = manageTransaction(DbStatementContainer.TX_COMMIT, uri);
				break;
			case 3:
				result = manageTransaction(DbStatementContainer.TX_ROLLBACK, uri);
				break;
			case 4:
				result = getLatestErrorMessage();
				break;
			case 5:
				result = executeDDLStatement(uri, selection);
				break;
			case 6:
				result = recreateDatabase();
				break;
			default:
				throw new IllegalArgumentException("Unknown internal Uri " + uri.toString());
		}

		return result;

	}

	/**
	 * UriMatcher returns NO_MATCH (-1) for unknown URIs; 0 is folded into it too, so callers treat
	 * any id below 1 as unknown.
	 */
	private int matchUri(Uri uri) {
		int key = matcher.match(uri);
		if (key <= 0) {
			key = UriMatcher.NO_MATCH;
		}
		return key;
	}

	private int initializeUriMap() {

		int key = highInternalUriId;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		HashMap<String, UriInfo> tableMap = new HashMap<String, UriInfo>();
		HashMap<String, ViewDependency> viewMap = new HashMap<String, ViewDependency>();

		Cursor c = db
			.rawQuery(
				"select name from sqlite_master where type = 'table' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name",
				null);
		if (c.moveToFirst()) {
			do {
				// Names are lowercased with Locale.US so URI paths and the later matching against
				// lowercased view SQL agree however the schema spelled them.
				String tableName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);

				// Add the regular direct access Uri.
				//
				key++;
				UriInfo info = new UriInfo();
				info.tableName = tableName;
				info.uriType = "D";
				this.matcher.addURI(this.auth, info.tableName, key);
				uriMap.put(key, info);

				// Add the notify transactions Uri.
				//
				key++;
				info = new UriInfo();
				info.tableName = tableName;
				info.uriType = "TD";
				// Only table "TD" entries get a notification set, seeded with the table itself;
				// direct entries and view entries leave it null.
				info.notificationNames = new HashMap<String, Void>();
				info.notificationNames.put(tableName, null);
				this.matcher.addURI(this.auth, tableName + "/txid/*", key);
				uriMap.put(key, info);

				// Add the table name to the table map so that it can be used
				// when
				// resolving
				// view dependencies.
				//
				tableMap.put(tableName, info);
			}
			while (c.moveToNext());
		}
		c.close();

		c = db
			.rawQuery(
				"select name, sql from sqlite_master where type = 'view' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name",
				null);
		if (c.moveToFirst()) {
			do {
				String viewName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);

				// Add the regular direct access Uri.
				//
				key++;
				UriInfo info = new UriInfo();
				info.tableName = viewName;
				info.uriType = "D";
				this.matcher.addURI(this.auth, info.tableName, key);
				this.uriMap.put(key, info);

				// Add the view name to the list of views.
				//
				ViewDependency vd = new ViewDependency();
				vd.name = viewName;
				viewMap.put(vd.name, vd);

				// Add the notify transactions Uri.
				//
				key++;
				info = new UriInfo();
				info.tableName = viewName;
				info.uriType = "TD";
				this.matcher.addURI(this.auth, viewName + "/txid/*", key);
				this.uriMap.put(key, info);
			}
			while (c.moveToNext());

			// Second pass over the same cursor: every view is now in viewMap, so a view may
			// reference one that sorts after it.
			if (c.moveToFirst()) {
				do {
					String viewName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);
					String viewText = c.getString(c.getColumnIndex("sql")).toLowerCase(Locale.US);

					// Only text after the first "from " is scanned, and a name counts as a
					// dependency when it appears there as a whole word, e.g. "select * from
					// customer join invoice using (id)" records customer and invoice; a view
					// without "from " gets no dependencies.
					int index = viewText.indexOf("from ");
					if (index > 0) {

						String viewFrom = viewText.substring(index).toLowerCase(Locale.US);
						ViewDependency vd = viewMap.get(viewName);

						for (String table : tableMap.keySet()) {
							if (viewFrom.matches(".*\\b" + table + "\\b.*")) {
								vd.tables.put(table, null);
							}
						}

						for (Map.Entry<String, ViewDependency> view : viewMap.entrySet()) {
							String v = view.getKey();
							if (!v.equals(viewName)) {
								if (viewFrom.matches(".*\\b" + v + "\\b.*")) {
									vd.views.put(v, null);
								}
							}
						}
					}
				}
				while (c.moveToNext());
			}
			c.close();

			// Flattens nested views: each direct view reference pulls in that view's tables and,
			// recursively, those of the views it references, so a view over a view over customer
			// ends up depending on customer.
			for (Map.Entry<String, ViewDependency> currentView : viewMap.entrySet()) {
				for (String s : currentView.getValue().views.keySet()) {
					resolveViewDependency(viewMap, currentView, s);
				}
			}

			// Each table's TD entry then lists every view built on it, directly or through other
			// views; e.g. customer's set becomes {customer, v, w} when v reads customer and w
			// reads v.
			for (Map.Entry<String, ViewDependency> view : viewMap.entrySet()) {
				for (String tableName : view.getValue().tables.keySet()) {
					UriInfo tableInfo = tableMap.get(tableName);
					tableInfo.notificationNames.put(view.getKey(), null);
				}
			}

		}
		else {
			c.close();
		}

		return key;
	}

	/**
	 * Copies the tables of viewName into currentView, then recurses into viewName's own view
	 * references, skipping a view that names itself.
	 */
	private void resolveViewDependency(HashMap<String, ViewDependency> viewMap, Map.Entry<String, ViewDependency> currentView, String viewName) {
		ViewDependency vd = viewMap.get(viewName);
		for (String tableName : vd.tables.keySet()) {
			currentView.getValue().tables.put(tableName, null);
		}
		for (String v : vd.views.keySet()) {
			if (!v.equals(viewName)) {
				resolveViewDependency(viewMap, currentView, v);
			}
		}
	}

	private boolean isInternalCall(int uriId) {
		return uriId <= this.highInternalUriId;
	}

	private TxResult manageTransaction(int operation, Uri uri) {

		TxResult result = new TxResult();

		String txId = uri.getLastPathSegment();

		DbStatementContainer op = new DbStatementContainer();

		op.operation = operation;
		op.txId = txId;

		dbQueue.addOperation(op, 0);
		getResult(op);

		if (op.exception == null) {
			result.setSuccess();
		}
		else {
			result.setFailure(op.exception);
		}

		return result;

	}

	/**
	 * The statement text arrives through query's selection argument, and the last path segment is
	 * passed along as its transaction id.
	 */
	private TxResult executeDDLStatement(Uri uri, String stmt) {

		TxResult result = new TxResult();

		DbStatementContainer op = new DbStatementContainer();

		op.operation = DbStatementContainer.DDL;
		op.txId = uri.getLastPathSegment();
		op.selection = stmt;

		dbQueue.addOperation(op, 0);
		getResult(op);

		if (op.exception == null) {
			result.setSuccess();
		}
		else {
			result.setFailure(op.exception);
		}

		return result;

	}

	/**
	 * An interrupt while waiting is stored as op.exception, so callers report it like any
	 * statement failure.
	 */
	private void getResult(DbStatementContainer op) {

		try {
			op.waitForResult();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			op.exception = e;
		}

	}

	/**
	 * Closes the helper, interrupts the executor thread, deletes the database file named by
	 * onProviderStart, then startDb builds a new helper, URI tables, queue and executor from the
	 * fresh schema; the returned TxResult is always a success.
	 */
	private Cursor recreateDatabase() {

		// Close down the comms.
		//
		dbHelper.close();
		dbExec.interrupt();

		// Recreate the database by deleting it and starting up again.
		//
		getContext().deleteDatabase(this.onProviderStart().getDbName());
		startDb();

		TxResult ok = new TxResult();
		ok.setSuccess();

		return ok;

	}

	static final class UriInfo {
		public String					tableName;
		public String					uriType;
		public HashMap<String, Void>	notificationNames;
	}

	/**
	 * Dependencies of one view found in its SQL; both maps serve as sets of lowercased names, and
	 * tables is later extended with those reached through other views.
	 */
	static class ViewDependency {

		String							name;
		HashMap<String, Void>	tables;
		HashMap<String, Void>	views;

		ViewDependency() {
			tables = new HashMap<String, Void>();
			views = new HashMap<String, Void>();
		}

	}

}
