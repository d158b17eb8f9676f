/*
 * Stores allowance areas for each expense rule in a local SQLite table. Reads go through a view
 * that keeps only rows whose try_me flag matches the mode held in tryme_tab, so normal and try-me
 * data sit side by side in one table. Objects come from cursor rows through the package-private
 * constructor, or are filled in directly by createHomeAreas, and save inserts or updates depending
 * on whether a row id has been assigned. Static readers query the view by rule, name, id or home
 * flag, while writers run inside a caller-supplied Transaction. DbCreator builds the table, a
 * unique index, the mode view and a distinct-rule view on top of it.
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

import java.util.ArrayList;
import java.util.List;

public final class AllowanceArea extends CloudResource implements IDbObject {
	private static final String TAG = AllowanceArea.class.getSimpleName();
	
	public static final String TABLE_NAME = "allowance_area_tab";
	public static final String VIEW_NAME = "allowance_area";
	public static final String DISTINCT_RULE_VIEW_NAME = "allowance_area_distinct_rule";
	
	public static final String COL_EXPENSE_RULE = "expense_rule";
	public static final String COL_AREA = "area";
	public static final String COL_IS_HOME = "is_home_area";
	public static final String COL_TRY_ME = "try_me";
	
	public static final String[] ALL_TABLE_COLUMNS = { BaseColumns._ID, COL_EXPENSE_RULE, COL_AREA, COL_IS_HOME, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS; 
	public static final String[] ALL_DISTINCT_RULE_VIEW_COLUMNS = new String[] { COL_EXPENSE_RULE };
	
	/**
	 * Matches rows whose try_me value appears among the tryme_tab.is_tryme_mode values. It serves
	 * as the view filter and, through DELETE_ALL_WHERE, limits deletes to the current mode.
	 */
	private static final String VIEW_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private static final String EXPENSE_RULE_WHERE = COL_EXPENSE_RULE + " = ?";
	private static final String EXPENSE_RULE_WHERE_HOME = COL_EXPENSE_RULE + " = ? and " + COL_IS_HOME + " = 1";
	private static final String EXPENSE_RULE_WHERE_NOT_HOME = COL_EXPENSE_RULE + " = ? and " + COL_IS_HOME + " = 0";
	private static final String EXPENSE_RULE_AND_NAME_WHERE = COL_EXPENSE_RULE + " = ? and " + COL_AREA + " = ?";
	private static final String DELETE_ALL_WHERE = VIEW_WHERE;
	/**
	 * Home rows (is_home_area 1) sort ahead of the rest, and areas are then ordered by name.
	 */
	private static final String DEFAULT_ORDER = COL_IS_HOME + " desc, " + COL_AREA + " asc";
	
	/**
	 * Zero means the row is not stored yet; save uses this to choose between insert and update.
	 */
	private long rowId;
	private String expenseRule;
	private String area;
	private boolean isHomeArea;
	private boolean tryMe;
	
	AllowanceArea() { }
	
	/**
	 * Reads the row the caller has already positioned the cursor on. The integer flags become true
	 * only when the stored value is exactly 1.
	 */
	AllowanceArea(Cursor c) {
		rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		expenseRule = c.getString(c.getColumnIndex(COL_EXPENSE_RULE));
		area = c.getString(c.getColumnIndex(COL_AREA));
		isHomeArea = c.getInt(c.getColumnIndex(COL_IS_HOME)) == 1;
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	public long getRowId() {
		return rowId;
	}
	
	public String getExpenseRule() {
		return expenseRule;
	}
	
	public String getArea() {
		return area;
	}

	public boolean isHomeArea() {
		return isHomeArea;
	}
	
	/**
	 * Booleans are put into ContentValues as Boolean values, and the cursor constructor reads 1
	 * back as true. A new row with the same rule, area and try_me as an existing one collides with
	 * the unique index built in DbCreator.
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(4);
		values.put(COL_EXPENSE_RULE, expenseRule);
		values.put(COL_AREA, area);
		values.put(COL_IS_HOME, isHomeArea);
		values.put(COL_TRY_ME, tryMe);
		
		if(rowId == 0) {		
			// Keeps the generated id so that the next save on this instance updates the row
			// instead of inserting again.
			rowId = tx.insert(TABLE_NAME, values);
		}
		else {
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {Long.toString(rowId)});
		}
	}
	
	/**
	 * Returns the first view row matching both the rule and the area name in the current mode, or
	 * null when there is none.
	 */
	public static AllowanceArea get(Context context, String expenseRule, String name) {
		String[] whereParams = { expenseRule, name };
		AllowanceArea area = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, EXPENSE_RULE_AND_NAME_WHERE, whereParams);
		if (c.moveToFirst()) {
			area = new AllowanceArea(c);
		}
		c.close();
		return area;
	}
	
	public static AllowanceArea get(Context context, long rowId) throws SQLException {
		String[] whereParams = { Long.toString(rowId) };
		AllowanceArea area = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", whereParams);
		if (c.moveToFirst()) {
			area = new AllowanceArea(c);
		}
		c.close();
		return area;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAllAsCursor(Context context, String expenseRule) throws SQLException {
		String[] whereParams = { expenseRule };
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, EXPENSE_RULE_WHERE, whereParams, DEFAULT_ORDER);
	}

	public static Cursor getAllExceptHomeAsCursor(Context context, String expenseRule) throws SQLException {
		String[] whereParams = { expenseRule };
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, EXPENSE_RULE_WHERE_NOT_HOME, whereParams, DEFAULT_ORDER);
	}

	/**
	 * Drains the cursor into a list in DEFAULT_ORDER. The list is empty when the rule has no areas
	 * in the current mode.
	 */
	public static List<AllowanceArea> getAll(Context context, String expenseRule) throws SQLException {
		ArrayList<AllowanceArea> list = new ArrayList<AllowanceArea>();
		Cursor c = getAllAsCursor(context, expenseRule);
		if (c.moveToFirst()) {
			do {
				AllowanceArea cur = new AllowanceArea(c);
				list.add(cur);
			}
			while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}
	
	public static List<AllowanceArea> getAllExceptHome(Context context, String expenseRule) throws SQLException {
		ArrayList<AllowanceArea> list = new ArrayList<AllowanceArea>();
		Cursor c = getAllExceptHomeAsCursor(context, expenseRule);
		if (c.moveToFirst()) {
			do {
				AllowanceArea cur = new AllowanceArea(c);
				list.add(cur);
			}
			while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * Looks only at rows flagged as home for the rule and returns the first one. Returns null if
	 * createHomeAreas has not produced a home row for that rule.
	 */
	public static AllowanceArea getHomeArea(Context context, String expenseRule) throws SQLException {
		AllowanceArea area = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, EXPENSE_RULE_WHERE_HOME, new String[] { expenseRule });
		if (c.moveToFirst()) {
			area = new AllowanceArea(c);				
		}
		if (c != null) {
			c.close();
		}
		return area;
	}
	
	/**
	 * Deletes from the table rather than the view, but the where clause spares rows of the other
	 * mode. Returns the number of rows removed.
	 */
	public static int deleteAll(Transaction tx) {
		return (int)tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
	}

	/**
	 * Rebuilds the home areas for the given mode, one row per distinct rule, named from a string
	 * resource. For example, with rules A and B visible, it deletes the old home rows and then
	 * inserts (A, home name, home, isTrying) and (B, home name, home, isTrying).
	 */
	public static void createHomeAreas(Context context, Transaction tx, boolean isTrying) {
		final String homeArea = context.getString(R.string.allowance_area_home_area_name);
		
		// Removing the old home rows first keeps the inserts from colliding with the unique index.
		// When isTrying matches the mode in tryme_tab, a rule whose only visible rows were home
		// rows drops out of the distinct query below and gets no new home area.
		String whereClause = COL_IS_HOME + " = 1 and " + COL_TRY_ME + " = " + ((isTrying) ? "1" : "0");
		tx.delete(TABLE_NAME, whereClause, null);
		
		// The distinct view reads through the mode view, so only rules visible in the current mode
		// get a home area, whatever isTrying is.
		Cursor c = tx.query(DISTINCT_RULE_VIEW_NAME, ALL_DISTINCT_RULE_VIEW_COLUMNS);
		
		if (c.moveToFirst()) {
			do {
				AllowanceArea area = new AllowanceArea();
				area.expenseRule = c.getString(c.getColumnIndex(COL_EXPENSE_RULE));
				area.area = homeArea;
				area.isHomeArea = true;
				area.tryMe = isTrying;
				area.save(tx);
			}
			while (c.moveToNext());
		}
		c.close();
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Holds the schema statements. The execSQL order matters: the index needs the table, and the
	 * distinct view selects from the mode view.
	 */
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			final String CREATE_TABLE =
				"create table " + TABLE_NAME + " (" +
						BaseColumns._ID + " integer primary key autoincrement,\n   " +
						COL_EXPENSE_RULE + " text not null,\n   " +
						COL_AREA + " text not null,\n   " +
						COL_IS_HOME + " boolean not null,\n   " +
						COL_TRY_ME + " boolean not null)";
			
			final String CREATE_EXPENSE_RULE_INDEX =
				"create unique index " + TABLE_NAME + "_ux1 on " + TABLE_NAME + " (" + COL_EXPENSE_RULE + ", " + COL_AREA + ", " + COL_TRY_ME + ")";
			
			// Joins tryme_tab into the select, so that table must exist before the view can be
			// queried.
			final String CREATE_VIEW = 
				"create view " + VIEW_NAME + " as select\n   " + TABLE_NAME + ".*\nfrom " + TABLE_NAME + ", tryme_tab where " + VIEW_WHERE;
			
			final String CREATE_DISTINCT_RULE_VIEW =
				"create view " + DISTINCT_RULE_VIEW_NAME + " as select distinct\n   " + COL_EXPENSE_RULE + "\n from " + VIEW_NAME;
			
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_EXPENSE_RULE_INDEX);
			db.execSQL(CREATE_VIEW);
			db.execSQL(CREATE_DISTINCT_RULE_VIEW);
		}
		
		/**
		 * A database below version 6 gets the full schema created here; from version 6 up, nothing
		 * changes.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 6) {
				doCreate(db);
			}
		}
	}
}
