/*
 * Maps stored project activity rows to objects and back, and holds the schema for the activity
 * table, its indexes and a filtering view. Lookups by row id or short name read the view, which
 * only shows rows whose try_me matches a tryme_tab mode, while save and the three delete methods
 * write the table through a Transaction. Activities are tied to projects by project id and sub
 * project id, and the dummy activity reuses Project.DUMMY_ID for all three of its ids. DbCreator
 * builds the schema on create and adds indexes when upgrading from before version 9.
 */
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
import com.draterio.triptracker.R;

public final class ProjectActivity extends CloudResource implements IDbObject {
	@SuppressWarnings("unused")
	private static final String TAG = ProjectActivity.class.getSimpleName();
	
	// constants used for DB queries etc
	public static final String TABLE_NAME = "activity_tab";
	public static final String VIEW_NAME = "activity";
	
	//Columns in table
	public final static String COL_PROJ_ID = "project_id";
	public final static String COL_SUB_PROJ_ID = "sub_project_id";
	public final static String COL_SHORT_NAME = "short_name";
	public final static String COL_DESC = "description";
	public final static String COL_IS_DUMMY = "is_dummy";
	public final static String COL_TRY_ME = "try_me";

	public final static String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID,
		COL_PROJ_ID,
		COL_SUB_PROJ_ID,
		COL_SHORT_NAME,
		COL_DESC,
		COL_IS_DUMMY,
		COL_TRY_ME,
	};
	
	public final static String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;

	private final static String WHERE_SHORT_NAME = COL_SHORT_NAME + " = ?";
	/**
	 * Deletes by project and sub project, but like the other delete filters it only touches rows
	 * whose try_me matches the current mode; try_me is qualified with the table name because the
	 * subquery reads tryme_tab.
	 */
	private final static String DELETE_WHERE_P_AND_SUBP = COL_PROJ_ID + " = ? and " + COL_SUB_PROJ_ID + " = ? and " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private final static String DELETE_DUMMY_WHERE = TABLE_NAME + "." + COL_IS_DUMMY + " = 1 and " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private final static String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_IS_DUMMY + " = 0 and " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	/**
	 * Dummy rows (is_dummy 1) sort before real ones, then by short name; callers outside the class
	 * reach it as ORDER_BY_DEFAULT.
	 */
	private final static String DEFAULT_ORDER = COL_IS_DUMMY + " desc, " + COL_SHORT_NAME;
	
	public final static String ORDER_BY_DEFAULT = DEFAULT_ORDER;
	
	//individual fields
	private long rowId;
	
	private String projectId;
	
	private String subProjectId;
	
	private String shortName;
	
	private String description;

	private boolean isDummy;
	private boolean tryMe;

	// default ctor 
	ProjectActivity() { }
	
	// used when reading from db
	ProjectActivity(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		this.projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		this.subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		this.shortName = c.getString(c.getColumnIndex(COL_SHORT_NAME));
		this.description = c.getString(c.getColumnIndex(COL_DESC));
		// Only a stored 1 counts as true; save writes booleans through ContentValues, which SQLite
		// keeps as 1 or 0.
		this.isDummy = c.getInt(c.getColumnIndex(COL_IS_DUMMY)) == 1;
		this.tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	// getters
	public String getShortName() { return shortName; }
	public String getProjectId() { return projectId; }
	public String getSubProjectId() { return subProjectId; }
	public String getDesc() { return description; }
	public boolean isDummy() { return isDummy; }
	
	// saves current project activity object to db (as insert or update based on existing rowId)
	public void save(Transaction tx) throws SQLException {
		// All columns are written as they are. project_id, sub_project_id and short_name are
		// declared not null, so they must be set before saving. rowId 0 marks an unsaved object,
		// and the id kept from insert turns later saves into updates.
		ContentValues values = new ContentValues(6);

		values.put(COL_PROJ_ID, projectId);
		values.put(COL_SUB_PROJ_ID, subProjectId);
		values.put(COL_SHORT_NAME, shortName);
		values.put(COL_DESC, description);
		values.put(COL_IS_DUMMY, isDummy);
		values.put(COL_TRY_ME, tryMe);
		
		if (rowId == 0) {
			// doesn't exist in db - insert
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			// exists and have rowId - update
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}
	
	// retrieves a stored Activity from database based on rowId
	public static ProjectActivity get(Context context, long rowId) {
		Cursor c = null;
		ProjectActivity pa = null;
		
		try {
			// Reads the view, so an activity saved under the other try-me mode gives null; the
			// cursor is closed even if construction throws.
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
			if (c.moveToFirst()) {
				pa = new ProjectActivity(c);
			}
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		
		return pa;
	}
	
	// retrieves a stored Activity from database based on shortName
	public static ProjectActivity getByShortName(Context context, String shortName) {
		Cursor c = null;
		ProjectActivity pa = null;
		
		try {
			// Only the first matching row is read, and there is no ordering, so with duplicate
			// short names the row returned depends on the database's row order.
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_SHORT_NAME, new String[] { shortName });
			if (c.moveToFirst()) {
				pa = new ProjectActivity(c);
			}
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		
		return pa;
	}

	public static ProjectActivity getDummy(Context context) {
		// Finds the row createDummy stores, since its short name is Project.DUMMY_ID; returns null
		// if none exists in the current mode.
		return getByShortName(context, Project.DUMMY_ID);
	}
	
	// deletes all project activities for the specified projectId and subProjectId and returns the number of deleted activities
	public static int delete(Transaction tx, String projectId, String subProjectId) {
		// Example: ids P1 and S1 delete only the P1/S1 activities whose try_me matches the mode in
		// tryme_tab; the long count is narrowed to int.
		long deletedRows = tx.delete(TABLE_NAME, DELETE_WHERE_P_AND_SUBP, new String[] { projectId, subProjectId });
		return (int)deletedRows;
	}
	
	// Deletes all real (non-dummy) activities from the db
	public static int deleteAll(Transaction tx) {
		// Removes real activities (is_dummy 0) of the current mode, while dummies and the other
		// mode's rows remain.
		long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
		return (int)deletedRows;
	}

	// Deletes all trial / dummy activities from the db
	public static int deleteAllDummies(Transaction tx) {
		long deletedRows = tx.delete(TABLE_NAME, DELETE_DUMMY_WHERE, null);
		return (int)deletedRows;
	}
	
	// creates a dummy activity for use in try me mode
	public static ProjectActivity createDummy(Context context, boolean isTrying) {
		String dummyName = context.getString(R.string.project_activity_dummy_name);
		ProjectActivity pa = new ProjectActivity();
		// All three id columns get Project.DUMMY_ID, which ties the dummy activity to the dummy
		// project and lets getDummy find it by short name. tryMe decides which mode's view shows
		// it.
		pa.projectId = Project.DUMMY_ID;
		pa.subProjectId = Project.DUMMY_ID;
		pa.shortName = Project.DUMMY_ID;
		pa.description = dummyName;
		pa.isDummy = true;
		pa.tryMe = isTrying;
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
			// try_me is not null here; save always supplies it from a boolean field.
			String createTableText = "create table " + TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement,\n" +
				"   " + COL_PROJ_ID + " text not null,\n" +
				"   " + COL_SUB_PROJ_ID + " text not null,\n" +
				"   " + COL_SHORT_NAME + " text not null,\n" +
				"   " + COL_DESC + " text,\n" +
				"   " + COL_IS_DUMMY + " boolean,\n" +
				"   " + COL_TRY_ME + " boolean not null)";

			db.execSQL(createTableText);
			
			createProjectAndShortnameIndexes(db);
			createView(db);
		}
		
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			boolean viewMustBeReCreated = false;
			
			// Databases below version 9 get the two composite indexes; for example oldVersion 8
			// adds them, and 9 or later runs nothing here.
			if (oldVersion<9) {
				upgradeToVersion9(db);
			}
			
			if (viewMustBeReCreated) {
				createView(db);
			}
		}
		
		private void createView(SQLiteDatabase db) {
			// Dropping first lets createView run against a database that already has the view
			// without failing.
			String dropViewText = "drop view if exists " + VIEW_NAME;
			String createViewText = "create view " + VIEW_NAME + " as select\n" +
					"   " + TABLE_NAME + ".*\n" +
					"from " + TABLE_NAME + ", tryme_tab" +
					" where " + TABLE_NAME +"."+COL_TRY_ME +" in (select tryme_tab.is_tryme_mode from tryme_tab)";

			db.execSQL(dropViewText);
			db.execSQL(createViewText);
		}
		
		private void upgradeToVersion9(SQLiteDatabase db) {
			createProjectAndShortnameIndexes(db);
		}

		private void createProjectAndShortnameIndexes(SQLiteDatabase db) {
			// Both indexes end in try_me, matching the view filter and delete conditions that pair
			// try_me with the project ids or the short name.
			String addProjectIndexText = "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_PROJ_ID + ", " + COL_SUB_PROJ_ID + ", " + COL_TRY_ME + ")";
			String addShortNameIndexText = "create index " + TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_SHORT_NAME + ", " + COL_TRY_ME + ")";

			db.execSQL(addProjectIndexText);
			db.execSQL(addShortNameIndexText);
		}
	}
}
