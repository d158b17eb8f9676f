/*
 * Maps one stored project row to an object and back, and holds the SQL for the project table, its
 * indexes and a filtering view. Reads go through the view, which only shows rows whose try_me flag
 * matches a value in tryme_tab, so the same lookups see either trial or real data depending on the
 * current mode. Writes and deletes go through a Transaction against the underlying table. Objects
 * start from createFromSearchResult or createDummy with rowId 0, and save inserts them once and
 * updates them afterwards. The nested DbCreator builds the schema on create and on upgrade from
 * versions below 6.
 */
package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.R;

public final class Project extends CloudResource implements IDbObject {
	private static final String TAG = Project.class.getSimpleName();
	
	// constants used for DB queries etc
	public static final String TABLE_NAME = "project_tab";
	/**
	 * Name of the view defined in DbCreator; every query method in this class reads through it,
	 * while save and the delete methods write the table directly.
	 */
	public static final String VIEW_NAME = "project";
	
	//Columns in table
	public final static String COL_COMPANY = "company";
	public final static String COL_PROJ_ID = "project_id";
	public final static String COL_SUB_PROJ_ID = "sub_project_id";
	public final static String COL_PARENT_SUB_PROJ_ID = "parent_sub_project_id";
	public final static String COL_LOCAL_NAME = "local_name";
	public final static String COL_NAME = "name";
	public final static String COL_DESC = "description";
	public final static String COL_IS_DUMMY = "is_dummy";
	public final static String COL_TRY_ME = "try_me";

	public final static String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID,
		COL_COMPANY,
		COL_PROJ_ID,
		COL_SUB_PROJ_ID,
		COL_PARENT_SUB_PROJ_ID,
		COL_LOCAL_NAME,
		COL_NAME,
		COL_DESC,
		COL_IS_DUMMY,
		COL_TRY_ME
	};
	
	public final static String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	/**
	 * is_dummy desc puts dummy rows (stored as 1) ahead of real ones (0), then sorts by
	 * description; for example a dummy row comes first, followed by real rows in description
	 * order.
	 */
	private final static String DEFAULT_ORDER = COL_IS_DUMMY + " desc, " + COL_DESC;
	/**
	 * Used as both project id and sub project id of the dummy row, so getDummy can find it with
	 * the ordinary id lookup; ProjectActivity also reuses it for its dummy ids and short name.
	 */
	public final static String DUMMY_ID = "___dummy___";

	/**
	 * Projection for exists: a single column holding the number of matching view rows, read back
	 * by index 0.
	 */
	private static final String[] COL_ROW_COUNT = {"count(*) as count"};
	private static final String WHERE_P_AND_SUBP = COL_PROJ_ID + " = ? and " + COL_SUB_PROJ_ID + " = ?";
	/**
	 * Restricts getAllRealProjects to rows with is_dummy 0, on top of the view's own try_me
	 * filter.
	 */
	private static final String ONLY_REAL_PROJECTS_WHERE = COL_IS_DUMMY + " = 0";

	//individual fields
	private long rowId;
	private String company;
	private String projectId;
	private String subProjectId;
	private String parentSubProjectId;
	private String localName;
	private String name;
	private String description;
	private boolean isDummy;
	private boolean tryMe;

	
	// default ctor used when creating and saving new project to db
	Project() { }
	
	// used when reading from db
	Project(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		this.company = c.getString(c.getColumnIndex(COL_COMPANY));
		this.projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		this.subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		this.parentSubProjectId = c.getString(c.getColumnIndex(COL_PARENT_SUB_PROJ_ID));
		this.localName = c.getString(c.getColumnIndex(COL_LOCAL_NAME));
		this.name = c.getString(c.getColumnIndex(COL_NAME));
		this.description = c.getString(c.getColumnIndex(COL_DESC));
		// save writes booleans through ContentValues, and SQLite keeps them as 1 or 0, so only a
		// stored 1 maps to true here.
		this.isDummy = c.getInt(c.getColumnIndex(COL_IS_DUMMY)) == 1;
		this.tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
		
		// harmonize representation of sub project and parent sub project between project related tables since we don't want it to be null
		if (TextUtils.isEmpty(subProjectId)) {
			subProjectId = " ";
		}
		
		if (TextUtils.isEmpty(parentSubProjectId)) {
			parentSubProjectId = " ";
		}
	}
	
	// getters
	public long getRowId() { return rowId; }
	public String getProjectId() { return projectId; }
	public String getSubProjectId() { return subProjectId; }
	public String getParentSubProjectId() { return parentSubProjectId; }
	public String getLocalName() { return localName; }
	public String getName() { return name; }
	public String getDesc() { return description; }
	public String getCompany() { return company; }
	public boolean isDummy() { return isDummy; }
	
	// setters
	public void setLocalName(String localName) { this.localName = localName; }
	public void setName(String name) { this.name = name; }
	
	// saves current project object to db (as insert or update based on existing rowId)
	public void save(Transaction tx) throws SQLException {
		// Null company, name and description are written as SQL null, while null sub project ids
		// become a single space because those columns are not null. local_name is also declared
		// not null, so localName must be set, for example with setLocalName, before the first
		// save.
		ContentValues values = new ContentValues(10);
		
		if (company == null)
			values.putNull(COL_COMPANY);
		else
			values.put(COL_COMPANY, company);

		values.put(COL_PROJ_ID, projectId);
		
		if (subProjectId == null)
			values.put(COL_SUB_PROJ_ID, " ");
		else
			values.put(COL_SUB_PROJ_ID, subProjectId);

		if (parentSubProjectId == null)
			values.put(COL_PARENT_SUB_PROJ_ID, " ");
		else
			values.put(COL_PARENT_SUB_PROJ_ID, parentSubProjectId);
		
		if (localName == null)
			values.putNull(COL_LOCAL_NAME);
		else
			values.put(COL_LOCAL_NAME, localName);
		
		if (name == null)
			values.putNull(COL_NAME);
		else
			values.put(COL_NAME, name);

		if (description == null)
			values.putNull(COL_DESC);
		else
			values.put(COL_DESC, description);

		values.put(COL_IS_DUMMY, isDummy);
		values.put(COL_TRY_ME, tryMe);
		
		// A rowId of 0 means the object has not been stored yet, since autoincrement ids start at
		// 1. The id returned by insert is kept, so a second save on the same object updates that
		// row.
		if (rowId == 0) {
			// doesn't exist in db - insert
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			// exists and have rowId - update
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}
	
	// creates project based on search result data
	public static Project createFromSearchResult(ProjectSearchResult from) {
		// localName, isDummy and rowId stay at their defaults (null, false, 0), so the caller sets
		// the local name, and a later save inserts a new real project row.
		Project p = new Project();
		p.company = from.getCompany();
		p.projectId = from.getProjectId();
		p.subProjectId = from.getSubProjectId();
		p.parentSubProjectId = from.getParentSubProjectId();
		p.name = from.getName();
		p.description = from.getDesc();
		p.tryMe = false;
		
		return p;
	}
	
	// creates a dummy project for use in try me mode
	public static Project createDummy(Context context, boolean isTrying) {
		// The dummy name from resources fills name, description and local name. tryMe takes
		// isTrying, so the view only shows this row while tryme_tab holds the matching mode value.
		String dummyName = context.getString(R.string.project_dummy_name);
		Project p = new Project();
		p.company = null;
		p.projectId = DUMMY_ID;
		p.subProjectId = DUMMY_ID;
		p.parentSubProjectId = " ";
		p.name = dummyName;
		p.description = dummyName;
		p.localName = dummyName;
		p.isDummy = true;
		p.tryMe = isTrying;
		return p;
	}
	
	public static Project get(Context context, long rowId) {
		Cursor c = null;
		Project p = null;
		
		try {
			// Because this queries the view, a row stored under the other try-me mode is not
			// found. Null is returned when nothing matches, and the cursor is closed even if the
			// constructor throws.
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
			if (c.moveToFirst()) {
				p = new Project(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return p;
	}
	
	public static Project getDummy(Context context) {
		// Works because createDummy stores DUMMY_ID in both id columns; returns null if no dummy
		// for the current mode has been saved.
		return get(context, DUMMY_ID, DUMMY_ID);
	}
	
	// retrieves a stored project from database based on project id and sub project id
	public static Project get(Context context, String projectId, String subProjectId) {
		Cursor c = null;
		Project p = null;
		
		try {
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_P_AND_SUBP, new String[] {projectId, subProjectId});
			if (c.moveToFirst()) {
				p = new Project(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return p;
	}
	
	// returns a cursor with all stored real projects (dummy projects used during try mode excluded)
	public static Cursor getAllRealProjects(Context context) {
		// The returned cursor is left open, and closing it is the caller's job.
		return DbHelper.query(context, VIEW_NAME, Project.ALL_VIEW_COLUMNS, ONLY_REAL_PROJECTS_WHERE, null, DEFAULT_ORDER);
	}
	
	// returns a cursor with all stored projects, dummy projects used during try mode included
	public static Cursor getAllProjects(Context context) {
		return DbHelper.query(context, VIEW_NAME, Project.ALL_VIEW_COLUMNS, DEFAULT_ORDER);
	}
	
	// checks whether a project with specified projectId and subProjectId exists in db
	public static boolean exists(Context context, String projectId, String subProjectId) {
		Cursor c = null;
		int projExists = 0; 
		try {
			// Example: one stored project with the given ids in the current mode gives a count of
			// 1 and true; none gives 0 and false.
			c = DbHelper.query(context, VIEW_NAME, COL_ROW_COUNT, WHERE_P_AND_SUBP, new String[] {projectId, subProjectId});
			if (c.moveToFirst()) {
				projExists = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return projExists > 0;		
	}
	
	public static int deleteAll(Transaction tx) {
		// Removes only real projects (is_dummy 0) whose try_me matches the current mode in
		// tryme_tab, so dummy rows and rows of the other mode remain. The long count is narrowed
		// to int.
		long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
		return (int)deletedRows;
	}
	
	// Deletes all trial / dummy projects from the db
	public static int deleteAllDummies(Transaction tx) {
		// Counterpart of deleteAll: removes only the dummy rows of the current mode.
		long deletedRows = tx.delete(TABLE_NAME, DELETE_DUMMY_WHERE, null);
		return (int)deletedRows;
	}
	
	/**
	 * Column names are qualified with the table name because the subquery also reads tryme_tab.
	 * Both strings are compile-time constants, so placing them after the methods that use them
	 * does not matter.
	 */
	private static final String DELETE_DUMMY_WHERE = TABLE_NAME + "." + COL_IS_DUMMY + " = 1 and " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_IS_DUMMY + " = 0 and " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}

	static class DbCreator {
		/**
		 * The view joins tryme_tab and keeps rows whose try_me is among the
		 * tryme_tab.is_tryme_mode values. It selects project_tab.*, so its columns match
		 * ALL_TABLE_COLUMNS.
		 */
		private String createViewText = "create view " + VIEW_NAME + " as select\n" +
			"   " + TABLE_NAME + ".*\n" +
			"from " + TABLE_NAME + ", tryme_tab" +
			" where " + TABLE_NAME +"."+COL_TRY_ME +" in (select tryme_tab.is_tryme_mode from tryme_tab)";
		
		/**
		 * Creates the table, then indexes on project_id, sub_project_id and local_name, then the
		 * view.
		 */
		public void doCreate(SQLiteDatabase db) {
			String createTableText	= "create table " + TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement,\n" +
				"   " + COL_COMPANY + " text,\n" +
				"   " + COL_PROJ_ID + " text not null,\n" +
				"   " + COL_SUB_PROJ_ID + " text not null,\n" +				
				"   " + COL_PARENT_SUB_PROJ_ID + " text not null,\n" +
				"   " + COL_LOCAL_NAME + " text not null,\n" +
				"   " + COL_NAME + " text,\n" +
				"   " + COL_DESC + " text,\n" +
				"   " + COL_IS_DUMMY + " boolean,\n" +
				"   " + COL_TRY_ME + " boolean)";
		
			String createProjIndexText				= "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_PROJ_ID + ")";
			String createSubProjIndexText			= "create index " + TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_SUB_PROJ_ID + ")";
			String createLocalNameIndexText			= "create index " + TABLE_NAME + "_ix3 on " + TABLE_NAME + " (" + COL_LOCAL_NAME + ")";

			db.execSQL(createTableText);
			db.execSQL(createProjIndexText);
			db.execSQL(createSubProjIndexText);
			db.execSQL(createLocalNameIndexText);
			db.execSQL(createViewText);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases from before version 6 get the full schema created; for example oldVersion
			// 5 runs doCreate, while 6 or later leaves the schema unchanged. newVersion is not
			// consulted.
			if (oldVersion < 6) {
				doCreate(db);
			}
		}
	}
}
