package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

/**
 * Activity search result row stored locally and filtered through its view by the current try-me
 * mode.
 */
public final class ProjectActivitySearchResult extends CloudResource implements IDbObject {
	@SuppressWarnings("unused")
	private static final String TAG = ProjectActivitySearchResult.class.getSimpleName();
	
	// constants used for DB queries etc
	public static final String TABLE_NAME = "activity_search_result_tab";
	public static final String VIEW_NAME = "activity_search_result";
	
	//Columns in table
	public final static String COL_SHORT_NAME = "short_name";
	public final static String COL_DESC = "description";
	public final static String COL_TRY_ME = "try_me";

	public final static String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID,
		COL_SHORT_NAME,
		COL_DESC,
		COL_TRY_ME
	};
	
	public final static String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;

	//individual fields
	private long rowId;
	
	private String shortName;
	
	private String description;
	private boolean tryMe;

	
	// default ctor used when creating and saving new activity object to db
	ProjectActivitySearchResult() { }
	
	// used when reading from db by view of search result table
	ProjectActivitySearchResult(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		this.shortName = c.getString(c.getColumnIndex(COL_SHORT_NAME));
		this.description = c.getString(c.getColumnIndex(COL_DESC));
		this.tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	// getters
	public String getShortName() { return shortName; }
	public String getDesc() { return description; }
	
	// saves current search result object to db (as insert or update based on existing rowId)
	public void save(Transaction tx) throws SQLException {
		// Capacity hint only; three columns are written.
		ContentValues values = new ContentValues(5);

		// short_name is declared not null, so a null short name makes the write fail.
		values.put(COL_SHORT_NAME, shortName);
		values.put(COL_DESC, description);
		values.put(COL_TRY_ME, tryMe);
		
		// rowId 0 means not yet stored; after insert the generated id is kept for updates.
		if (rowId == 0) {
			// doesn't exist in db - insert
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			// exists and have rowId - update
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}
	
	// creates a try me search result from short name and description
	public static ProjectActivitySearchResult createTryMeActivity(String shortName, String desc) {
		ProjectActivitySearchResult pa = new ProjectActivitySearchResult();
		pa.shortName = shortName;
		pa.description = desc;
		pa.tryMe = true;
		return pa;
	}
	
	// retrieves a stored activity search result based on shortName
	public static ProjectActivitySearchResult getByShortName(Context context, String shortName) {
		return getByParam(context, COL_SHORT_NAME, shortName);
	}
	
	/**
	 * The column name is concatenated into the SQL; only column constants should be passed, while
	 * the value is bound.
	 */
	private static ProjectActivitySearchResult getByParam(Context context, String param, String value) {
		Cursor c = null;
		ProjectActivitySearchResult pa = null;
		
		try {
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, param + " = ?", new String[] { value });
			if (c.moveToFirst()) {
				pa = new ProjectActivitySearchResult(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return pa;
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}

	// helper class for creating and upgrading
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			String createTableText = "create table " + TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement,\n" +
					"   " + COL_SHORT_NAME + " text not null,\n" +
					"   " + COL_DESC + " text,\n" +
					"   " + COL_TRY_ME + " boolean)";

			// Same try-me filter as the other views, joined with tryme_tab.
			String createViewFromText = "from " + TABLE_NAME + ", tryme_tab" +
					" where " + TABLE_NAME +"."+COL_TRY_ME +" in (select tryme_tab.is_tryme_mode from tryme_tab)";
			
			String createViewText = "create view " + VIEW_NAME + " as select\n" +
					"   " + TABLE_NAME + "." + BaseColumns._ID  + ",\n" + 
					"   " + COL_SHORT_NAME + ",\n" + 
					"   " + COL_DESC + ",\n" +
					"   " + COL_TRY_ME + "\n" + 
					createViewFromText;

			db.execSQL(createTableText);
			db.execSQL(createViewText);
		}
		
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only databases older than version 6 create the table and view here.
			if (oldVersion < 6) {
				doCreate(db);
			}
		}
	}
}
