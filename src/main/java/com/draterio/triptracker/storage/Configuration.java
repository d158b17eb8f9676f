/*
 * Keeps the app's settings as the single row of appconfig_tab. DbCreator creates the table and
 * seeds that row; get reads the first row into an instance; callers change it through the setters,
 * and save writes it back by row id. While the application reports try mode, five of the getters
 * return fixed values instead of the stored ones. save always writes the stored fields, so the
 * try-mode values never reach the table.
 */
package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.TripTrackerApplication;

public final class Configuration implements IDbObject {
	private static final String TAG = Configuration.class.getSimpleName();
	public static final String TABLE_NAME = "appconfig_tab";
	public static final String VIEW_NAME = "appconfig";
	public static final String COL_FIRST_RUN = "first_run";
	public static final String COL_BASIC_DATA_LOADED = "basic_data_loaded";
	public static final String COL_CALCULATE_ALLOWANCE = "calculate_allowance";
	public static final String COL_PROJECT_HANDLING = "project_handling";
	public static final String COL_CAN_HANDLE_MEDIA = "can_handle_media";
	public static final String COL_FORCE_DEFAULT_COMPANY = "force_default_company";
	public static final String COL_ONE_REPORT_PER_TRIP = "one_report_per_trip";
	/**
	 * Allowed values of project_handling; setProjectHandling rejects anything else, and the seeded
	 * row starts at PROJECT_OPTIONAL (2).
	 */
	public static final int PROJECT_MANDATORY = 1;
	public static final int PROJECT_OPTIONAL = 2;
	public static final int PROJECT_NOT_USED = 3;
	/**
	 * Columns requested by get; the cursor constructor looks each one up by name, so their order
	 * does not matter, but every column it reads must be listed here.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] { 
		"_id", COL_FIRST_RUN, COL_BASIC_DATA_LOADED, COL_CALCULATE_ALLOWANCE,
		COL_PROJECT_HANDLING, COL_CAN_HANDLE_MEDIA, COL_FORCE_DEFAULT_COMPANY, COL_ONE_REPORT_PER_TRIP };
	
	/**
	 * Zero until the row is inserted or read from the table; save uses it to choose between insert
	 * and update.
	 */
	private long rowId;
	private boolean isFirstRun;
	private boolean isBasicDataLoaded;
	private boolean calculateAllowances;
	private int projectHandling;
	private boolean canHandleMedia;
	private boolean forceDefaultCompany = true;
	private boolean oneReportPerTrip = true;
	/**
	 * Copied from the application only in the cursor constructor and never saved; instances from
	 * the no-argument constructor keep it false.
	 */
	private boolean isTrying;
	
	/**
	 * Leaves rowId at zero, so a save from this instance inserts a new row; DatabaseDefinition
	 * uses it only to reach doCreate and doUpgrade.
	 */
	Configuration() {
		// Default constructor to allow creation of instance.
	}

	/**
	 * Booleans are stored as integers and only 1 reads as true; the context's application must be
	 * a TripTrackerApplication or the cast fails.
	 */
	Configuration(Cursor c, Context context) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		isFirstRun = c.getInt(c.getColumnIndex(COL_FIRST_RUN)) == 1;
		isBasicDataLoaded = c.getInt(c.getColumnIndex(COL_BASIC_DATA_LOADED)) == 1;
		calculateAllowances = c.getInt(c.getColumnIndex(COL_CALCULATE_ALLOWANCE)) == 1;
		projectHandling = c.getInt(c.getColumnIndex(COL_PROJECT_HANDLING));
		canHandleMedia = c.getInt(c.getColumnIndex(COL_CAN_HANDLE_MEDIA)) == 1;
		
		int columnIndex = c.getColumnIndex(COL_FORCE_DEFAULT_COMPANY);
		// A null maps to true, the same default the field starts with and the value the upgrade
		// writes into existing rows.
		if (c.isNull(columnIndex)) { // Column added by the upgrade to version 8.
			forceDefaultCompany = true;
		} else {
			forceDefaultCompany = c.getInt(columnIndex) == 1;
		}
		
		columnIndex = c.getColumnIndex(COL_ONE_REPORT_PER_TRIP);
		if (c.isNull(columnIndex)) { // Column added by the upgrade to version 9.
			oneReportPerTrip = true;
		} else {
			oneReportPerTrip = c.getInt(columnIndex) == 1;
		}
		
		// The try-mode flag is captured once here, so a later change in the application is not
		// seen by this instance.
		final TripTrackerApplication app = (TripTrackerApplication)context.getApplicationContext();
		isTrying = app.isTrying();
	}

	public long getRowId() { return rowId; }
	public boolean isFirstRun() { return isFirstRun; }
	public boolean isBasicDataLoaded() { return isBasicDataLoaded; }
	/**
	 * In try mode the stored value is ignored, e.g. a stored false still returns true; isFirstRun
	 * and isBasicDataLoaded are never overridden.
	 */
	public boolean calculateAllowance() { return isTrying ? true : calculateAllowances; }
	public boolean forceDefaultCompany() { return isTrying ? true : forceDefaultCompany; }
	public boolean oneReportPerTrip() { return isTrying ? true : oneReportPerTrip; }
	/**
	 * Try mode forces PROJECT_OPTIONAL (2) whatever value is stored.
	 */
	public int getProjectHandling() { return isTrying ? PROJECT_OPTIONAL : projectHandling; }
	public boolean canHandleMedia() { return isTrying ? true : canHandleMedia; }
	
	public void setFirstRun(boolean isFirstRun) { this.isFirstRun = isFirstRun; }
	public void setBasicDataLoaded(boolean isBasicDataLoaded) { this.isBasicDataLoaded = isBasicDataLoaded; }
	public void setCalculateAllowance(boolean calculate) { calculateAllowances = calculate;	}
	
	/**
	 * Accepts only 1, 2 or 3; for example 0 or 4 throws IllegalArgumentException and leaves the
	 * field unchanged.
	 */
	public void setProjectHandling(int handling) {
		if (handling != PROJECT_MANDATORY && handling != PROJECT_OPTIONAL && handling != PROJECT_NOT_USED)
			throw new IllegalArgumentException("Invalid project handling value" + handling);
		projectHandling = handling;
	}
	
	public void setCanHandleMedia(boolean canHandle) {
		canHandleMedia = canHandle;
	}
	
	public void setForceDefaultCompany(boolean force) {
		forceDefaultCompany = force;
	}
	
	/**
	 * Sets the same oneReportPerTrip field that oneReportPerTrip() reads and save writes.
	 */
	public void setOnlyOneTripPerReport(boolean onlyOneTrip) {
		oneReportPerTrip = onlyOneTrip;
	}
	
	/**
	 * Writes the stored fields, not the try-mode results of the getters, so saving in try mode
	 * keeps the user's own settings. A rowId of 0 inserts and keeps the new id, so a second save
	 * updates that row.
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(7);
		values.put(COL_FIRST_RUN, isFirstRun);
		values.put(COL_BASIC_DATA_LOADED, isBasicDataLoaded);
		values.put(COL_CALCULATE_ALLOWANCE, calculateAllowances);
		values.put(COL_PROJECT_HANDLING, projectHandling);
		values.put(COL_CAN_HANDLE_MEDIA, canHandleMedia);
		values.put(COL_FORCE_DEFAULT_COMPANY, forceDefaultCompany);
		values.put(COL_ONE_REPORT_PER_TRIP, oneReportPerTrip);
	
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(rowId) });
		}
	}

	/**
	 * Reads only the first row of appconfig_tab and returns null when the table is empty; the
	 * cursor is closed before returning.
	 */
	public static Configuration get(Context context) {
		Configuration ret = null;
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS);
		if (c.moveToFirst()) {
			ret = new Configuration(c, context);
		}
		c.close();
		return ret;
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		(new DbCreator()).doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		(new DbCreator()).doUpgrade(db, oldVersion, newVersion);
	}
	
	static class DbCreator {
		// create table appconfig_tab
		public void doCreate(SQLiteDatabase db) {
			final String createTableText =
			"create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
			"   " + COL_FIRST_RUN + " boolean not null,\n" +
			"   " + COL_BASIC_DATA_LOADED + " boolean not null,\n" +
			"   " + COL_CALCULATE_ALLOWANCE + " boolean not null,\n" +
			"   " + COL_PROJECT_HANDLING + " integer not null,\n" +
			"   " + COL_CAN_HANDLE_MEDIA + " boolean not null,\n" +
			"   " + COL_FORCE_DEFAULT_COMPANY + " boolean not null,\n" +
			"   " + COL_ONE_REPORT_PER_TRIP + " boolean not null)";

			// Seeds the single row: first run on, basic data not loaded, allowances calculated,
			// project handling optional (2), media off, default company forced and one report per
			// trip.
			final String insertRowText =
			"insert into " + TABLE_NAME + " (" + COL_FIRST_RUN + ", " + COL_BASIC_DATA_LOADED + ", " + COL_CALCULATE_ALLOWANCE +
			", " + COL_PROJECT_HANDLING + ", " + COL_CAN_HANDLE_MEDIA + ", " + COL_FORCE_DEFAULT_COMPANY + ", " + COL_ONE_REPORT_PER_TRIP + 
			") values (1, 0, 1, 2, 0, 1, 1)";
			
			db.execSQL(createTableText);
			db.execSQL(insertRowText);
		}
		
		/**
		 * Steps are cumulative: a database at version 7 runs both, one at 8 runs only the version
		 * 9 step, and one at 9 or later runs neither.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 8) {
				upgradeToVersion8(db);
			}
			if (oldVersion < 9) {
				upgradeToVersion9(db);
			}
		}
		
		/**
		 * The column is added as nullable because existing rows have no value for it; the update
		 * then sets every existing row to 1, matching the create-time default.
		 */
		private void upgradeToVersion8(SQLiteDatabase db) {
			final String addColumnText =
				"alter table " + TABLE_NAME + " add " + COL_FORCE_DEFAULT_COMPANY + " boolean";
			final String updateColumnText =
				"update " + TABLE_NAME + " set " + COL_FORCE_DEFAULT_COMPANY + " = 1";
			db.execSQL(addColumnText);
			db.execSQL(updateColumnText);
		}
		
		/**
		 * Same pattern as the version 8 step, applied to one_report_per_trip.
		 */
		private void upgradeToVersion9(SQLiteDatabase db) {
			final String addColumnText =
				"alter table " + TABLE_NAME + " add " + COL_ONE_REPORT_PER_TRIP + " boolean";
			final String updateColumnText =
				"update " + TABLE_NAME + " set " + COL_ONE_REPORT_PER_TRIP + " = 1";
			db.execSQL(addColumnText);
			db.execSQL(updateColumnText);
		}
	}
}
