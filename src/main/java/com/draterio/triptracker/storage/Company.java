/*
 * Keeps the companies available to the user in a local SQLite table. It reads them through a view
 * that shows only rows whose try_me flag matches the mode in tryme_tab, plus a companion view that
 * counts those rows. Rows become objects through the cursor constructor, and save writes them back
 * inside a caller's Transaction, inserting when no row id is set. Lookups for the current company,
 * the default company or a company id share getByParam, which returns the first matching view row.
 * DbCreator builds the table and both views.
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

import java.util.ArrayList;
import java.util.List;

public final class Company extends CloudResource implements IDbObject {	
	private static final String TAG = Company.class.getSimpleName();
	
	public static final String TABLE_NAME = "company_tab";
	public static final String VIEW_NAME = "company";
	public static final String COUNT_VIEW_NAME = "company_count";
	
	public static final String COL_ID = "company_id";
	public static final String COL_DESC = "description";
	public static final String COL_CURRENCY = "currency";
	public static final String COL_CURRENT = "is_current";
	public static final String COL_DEFAULT = "is_default";
	public static final String COL_EMP_NO = "emp_no";
	public static final String COL_EXPENSE_RULE = "expense_rule";
	public static final String COL_ORG_CODE = "org_code";
	public static final String COL_TRY_ME = "try_me";

	public static final String COL_COUNT = "companies";
	
	public static final String[] ALL_TABLE_COLUMNS = { BaseColumns._ID, COL_ID, COL_DESC, COL_CURRENCY, COL_CURRENT, COL_DEFAULT, COL_EMP_NO, COL_EXPENSE_RULE, COL_ORG_CODE, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS; // These are exactly the same
	public static final String[] ALL_COUNT_VIEW_COLUMNS = new String[] { COL_COUNT };
	
	/**
	 * Rows qualify when their try_me value is one of the tryme_tab.is_tryme_mode values. deleteAll
	 * reuses this clause, so the other mode's companies survive a delete.
	 */
	private static final String VIEW_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private static final String DELETE_ALL_WHERE = VIEW_WHERE;
	/**
	 * Puts the default company first, then sorts the rest by description.
	 */
	private static final String DEFAULT_ORDER_BY = COL_DEFAULT + " desc, " + COL_DESC + " asc";
	
	/**
	 * Stays zero until the row is stored; save uses it to decide between insert and update.
	 */
	private long rowId;
	private String companyId;
	private String description;
	private String currencyCode;
	private boolean isCurrent;
	private boolean isDefault;
	private String empNo;
	private String expenseRule;
	private String orgCode;
	private boolean tryMe;
	
	Company() { }
	
	/**
	 * Maps the row the cursor is positioned on. The flags are true only when the stored integer is
	 * 1.
	 */
	Company(Cursor c) {
		rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		companyId = c.getString(c.getColumnIndex(COL_ID));
		description = c.getString(c.getColumnIndex(COL_DESC));
		currencyCode = c.getString(c.getColumnIndex(COL_CURRENCY));
		isCurrent = c.getInt(c.getColumnIndex(COL_CURRENT)) == 1;
		isDefault = c.getInt(c.getColumnIndex(COL_DEFAULT)) == 1;
		empNo = c.getString(c.getColumnIndex(COL_EMP_NO));
		expenseRule = c.getString(c.getColumnIndex(COL_EXPENSE_RULE));
		orgCode = c.getString(c.getColumnIndex(COL_ORG_CODE));
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	public long getRowId() {
		return rowId;
	}

	public String getCompanyId() {
		return companyId;
	}
	
	public String getName() {
		return description;
	}
	
	public String getCurrency() {
		return currencyCode;
	}
	
	public boolean isCurrent() {
		return isCurrent;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public String getEmpNo() {
		return empNo;
	}
	
	public String getExpenseRule() {
		return expenseRule;
	}
	
	public String getOrgCode() {
		return orgCode;
	}
	
	/**
	 * Changes only this object. The flag reaches the database on the next save, and other
	 * companies keep whatever is_current value they already have.
	 */
	public void setCurrent(boolean mode) {
		isCurrent = mode;
	}
	
	/**
	 * Writes nine columns and leaves _ID out, so the table assigns the id on insert.
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(9);
		values.put(COL_ID, companyId);
		values.put(COL_DESC, description);
		values.put(COL_CURRENCY, currencyCode);
		values.put(COL_CURRENT, isCurrent);
		values.put(COL_DEFAULT, isDefault);
		values.put(COL_EMP_NO, empNo);
		values.put(COL_EXPENSE_RULE, expenseRule);
		values.put(COL_ORG_CODE, orgCode);
		values.put(COL_TRY_ME, tryMe);
		
		if(rowId == 0) {		
			// Storing the generated id makes later saves on this object update the same row.
			rowId = tx.insert(TABLE_NAME, values);
		}
		else {
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {Long.toString(rowId)});
		}
	}
	
	/**
	 * Returns the first current-mode company with is_current set to 1, or null if there is none.
	 * If several rows carry the flag, the first row the query returns wins.
	 */
	public static Company getCurrent(Context context) throws SQLException {
		return getByParam(context, COL_CURRENT, "1"); // No single quotes needed				
	}
	
	public static Company getDefault(Context context) throws SQLException {
		return getByParam(context, COL_DEFAULT, "1"); // No single quotes needed		
	}
	
	/**
	 * Two companies are equal when their company ids match; row id, mode and all other fields are
	 * ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Company) {
			Company c = (Company)o;
			return (this.companyId.equals(c.companyId));
		}		
		
		return false;
	}
	
	public static Company getByCompanyId(Context context, String companyId) {
		return getByParam(context, COL_ID, companyId); 
	}
	
	/**
	 * Reads the single count(*) row of the count view, so the result covers only the current mode.
	 * Returns 0 if no row comes back.
	 */
	public static int getCount(Context context) throws SQLException {
		int companies = 0;
		Cursor c = null;
		try {
			c = DbHelper.query(context, COUNT_VIEW_NAME, ALL_COUNT_VIEW_COLUMNS);
			if (c.moveToFirst()) {
				companies = c.getInt(c.getColumnIndex(COL_COUNT));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return companies;
	}
	
	/**
	 * The column name is concatenated into the where clause, while the value is bound as a
	 * parameter, so callers pass one of the COL_ constants. The finally block closes the cursor
	 * even when reading the row throws.
	 */
	private static Company getByParam(Context context, String param, String value) {
		Company cmp = null;
		Cursor c = null;
		try {
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, param + " = ?", new String[] { value });
			if (c.moveToFirst()) {
				cmp = new Company(c);				
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return cmp;
	}
	
	/**
	 * Builds the list in DEFAULT_ORDER_BY. The list is empty when no companies exist in the
	 * current mode.
	 */
	public static List<Company> getAllAsList(Context context) throws SQLException {
		ArrayList<Company> list = new ArrayList<Company>();
		Cursor c = getAllAsCursor(context);
		if (c.moveToFirst()) {
			do {
				Company cmp = new Company(c);
				list.add(cmp);
			}
			while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}	
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DEFAULT_ORDER_BY);
	}
	
	/**
	 * Clears only the current mode's companies and returns the number of rows removed.
	 */
	public static int deleteAll(Transaction tx) {
		return (int)tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {			
			final String CREATE_TABLE =
				"create table " + TABLE_NAME + " (" +
				BaseColumns._ID + " integer primary key autoincrement,\n   " +
				COL_ID + " text not null,\n   " +
				COL_DESC + " text not null,\n   " +
				COL_CURRENCY + " text,\n   " +
				COL_CURRENT + " boolean,\n   " +
				COL_DEFAULT + " boolean,\n   " +
				COL_EMP_NO + " text,\n   " +
				COL_EXPENSE_RULE + " text,\n   " +
				COL_ORG_CODE + " text,\n   " +
				COL_TRY_ME + " boolean not null)";
			
			final String CREATE_VIEW = 
				"create view " + VIEW_NAME + " as select\n   " + TABLE_NAME + ".*\n" + 
				"from " + TABLE_NAME + ", tryme_tab where " + VIEW_WHERE;
			
			// Applies count(*) with the same mode filter as the main view, so getCount agrees with
			// what the view lists.
			final String CREATE_COUNT_VIEW = 
				"create view " + COUNT_VIEW_NAME + " as select" + "\n   count(*) as " + COL_COUNT + "\n " +
				"from " + TABLE_NAME + ", tryme_tab where " + VIEW_WHERE;
			
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_VIEW);
			db.execSQL(CREATE_COUNT_VIEW);
		}
		
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No upgrade needed
		}
	}
}
