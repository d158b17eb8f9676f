/*
 * Stores each company's currencies in currency_tab and reads them back through the currency view.
 * The view shows only rows with a positive rate whose try_me matches an is_tryme_mode value in
 * tryme_tab. getAllAsCursor, getAll, getByRowId and get read through the view, while save and
 * deleteAll act on the table itself. A text form of the inversion flag, held in inverted, is
 * turned into the boolean lazily by isInverted or by save.
 */
package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class Currency extends CloudResource implements IDbObject {
	private static final String TAG = Currency.class.getSimpleName();
	public static final String TABLE_NAME = "currency_tab";
	public static final String VIEW_NAME = "currency";
	public static final String COL_COMPANY = "company";
	public static final String COL_CURRENCY_CODE = "currency_code";
	public static final String COL_DESC = "description";
	public static final String COL_CONV_FACTOR = "conv_factor";
	public static final String COL_ROUNDING = "rounding";
	public static final String COL_DECIMALS = "decimals";
	public static final String COL_INVERTED = "is_inverted";
	public static final String COL_RATE = "currency_rate";
	public static final String COL_TRY_ME = "try_me";
	/**
	 * The view selects currency_tab.*, so it has the same columns as the table and one list serves
	 * both.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] {
		"_id", COL_COMPANY, COL_CURRENCY_CODE, COL_DESC, COL_CONV_FACTOR, COL_ROUNDING, COL_DECIMALS, COL_INVERTED, COL_RATE, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS; 
	private static final String COMPANY_WHERE = COL_COMPANY + " = ?"; 
	private static final String COMPANY_AND_CODE_WHERE = COMPANY_WHERE + " and " + COL_CURRENCY_CODE + " = ?";
	/**
	 * Keeps only rows whose try_me equals an is_tryme_mode value in tryme_tab.
	 */
	private static final String VIEW_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (" + "select " 
		+ "tryme_tab.is_tryme_mode from tryme_tab)";
	/**
	 * Same condition as VIEW_WHERE, so deleteAll removes only rows whose try_me matches tryme_tab
	 * and leaves the others in place.
	 */
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (" + "select " 
	+ "tryme_tab.is_tryme_mode from tryme_tab)";
	
	private String company;
	private long rowId;
	private String description;
	private String code;
	private double convFactor;
	private double currencyRounding;
	private int decimalsInRate;
	private boolean isInverted;
	private double currencyRate;
	/**
	 * Text form of the inversion flag; while it is non-null it takes precedence over isInverted
	 * until it is converted.
	 */
	private String inverted;
	private boolean tryMe;
	
	Currency() {
		// Default constructor to allow creation of instance.
	}
	
	Currency(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		company = c.getString(c.getColumnIndex(COL_COMPANY));
		description = c.getString(c.getColumnIndex(COL_DESC));
		code = c.getString(c.getColumnIndex(COL_CURRENCY_CODE));
		convFactor = c.getDouble(c.getColumnIndex(COL_CONV_FACTOR));
		currencyRounding = c.getDouble(c.getColumnIndex(COL_ROUNDING));
		decimalsInRate = c.getInt(c.getColumnIndex(COL_DECIMALS));
		isInverted = c.getInt(c.getColumnIndex(COL_INVERTED)) == 1;
		currencyRate = c.getDouble(c.getColumnIndex(COL_RATE));
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	public long getRowId() { return rowId; }
	public String getCurrencyCode() { return code; }
	public double getConversionFactor() { return convFactor; }
	public double getRounding() { return currencyRounding; }
	public int getDecimals() { return decimalsInRate; }
	public double getRate() { return currencyRate; }

	/**
	 * Converts a pending text value once: TRUE in any letter case gives true, and anything else,
	 * including an empty string, gives false. The text is then cleared, so later calls return the
	 * cached boolean.
	 */
	public boolean isInverted() {
		if (inverted != null) {
			isInverted = inverted.equalsIgnoreCase("TRUE");
			inverted = null;
		}
		return isInverted;
	}

	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(9);
		values.put(COL_COMPANY, company);
		values.put(COL_DESC, description);
		values.put(COL_CURRENCY_CODE, code);
		values.put(COL_CONV_FACTOR, convFactor);
		values.put(COL_ROUNDING, currencyRounding);
		values.put(COL_DECIMALS, decimalsInRate);

		// Unlike isInverted, an empty string is ignored here and left pending, so the existing
		// boolean is written.
		if (!TextUtils.isEmpty(inverted)) {
			isInverted = inverted.equalsIgnoreCase("TRUE");
			inverted = null;
		}
		values.put(COL_INVERTED, isInverted);

		values.put(COL_RATE, currencyRate);
		values.put(COL_TRY_ME, tryMe);
		
		// A rowId of 0 inserts and keeps the generated id; later saves update that row.
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(rowId)});
		}
	}
	
	/**
	 * Returns an open cursor on the view, filtered to one company; the caller must close it, as
	 * getAll does.
	 */
	public static Cursor getAllAsCursor(Context context, String company) throws SQLException {
		final String[] whereParams = new String[] { 
			company 
		};
		Cursor ret = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, COMPANY_WHERE, whereParams, COL_CURRENCY_CODE);
		return ret;
	}

	/**
	 * Returns an empty list when the company has no currencies visible in the view.
	 */
	public static List<Currency> getAll(Context context, String company) throws SQLException {
		ArrayList<Currency> list = new ArrayList<Currency>();
		final Cursor c = getAllAsCursor(context, company);
		if (c.moveToFirst()) {
			do {
				final Currency cur = new Currency(c);
				list.add(cur);
			} while (c.moveToNext());
		}
		if (c != null) c.close();
		return list;
	}
	
	/**
	 * Reads through the view, so a row with a rate of 0 or less, or with a try_me value not in
	 * tryme_tab, yields null even though it exists in the table.
	 */
	public static Currency getByRowId(Context context, long id) throws SQLException {
		Currency ret = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[] {
				Long.toString(id)
		});
		if (c.moveToFirst()) {
			ret = new Currency(c);
		}
		if (c != null)
			c.close();
		return ret;
	}
	
	/**
	 * Only the first matching row is returned, or null when none is visible.
	 */
	public static Currency get(Context context, String company, String code) throws SQLException {
		Currency ret = null;
		final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, 
				COMPANY_AND_CODE_WHERE, new String[] { company, code });
		if (c.moveToFirst()) {
			ret = new Currency(c);
		}
		if (c != null) c.close();
		return ret;
	}

	/**
	 * The deleted-row count is narrowed to int.
	 */
	public static int deleteAll(Transaction tx) {
		final long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
		return (int)deletedRows;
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
		// create table currency_tab
		public void doCreate(SQLiteDatabase db) {
			// create table
			final String createTableText =
			"create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
			"   " + COL_COMPANY + " text not null,\n" +
			"   " + COL_CURRENCY_CODE + " text not null,\n" +
			"   " + COL_DESC + " text,\n" +
			"   " + COL_CONV_FACTOR + " decimal not null,\n" +
			"   " + COL_ROUNDING + " decimal not null,\n" +
			"   " + COL_DECIMALS + " integer not null,\n" +
			"   " + COL_INVERTED + " boolean not null,\n" +
			"   " + COL_RATE + " decimal,\n" +
			"   " + COL_TRY_ME + " boolean not null)";

			// create company and currency code index.
			final String createCompanyAndCurrencyIndex = 
			"create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + 
			" (" + COL_COMPANY + ", " + COL_CURRENCY_CODE + ")";

			db.execSQL(createTableText);
			db.execSQL(createCompanyAndCurrencyIndex);
			// The view is built last because it selects from the table created just above.
			createView(db);
		}
		
		/**
		 * A database older than version 6 gets the table, index and view built from scratch; from
		 * version 6 on, nothing changes here.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 6) {
				doCreate(db);
			}
		}
		
		/**
		 * Dropping first lets the view be rebuilt under the same name. A null rate, or one of 0 or
		 * less, fails the > 0 test and hides the row.
		 */
		private void createView(SQLiteDatabase db) {
			// drop view
			final String dropViewText = "drop view if exists " + VIEW_NAME;
			
			// create view
			final String createViewText =
				"create view " + VIEW_NAME + " as select\n" +
				"   " + TABLE_NAME + ".*\n" +
				"from " + TABLE_NAME + ", tryme_tab where " + TABLE_NAME + "." + Currency.COL_RATE + " > 0" + " and " + VIEW_WHERE;
			db.execSQL(dropViewText);
			db.execSQL(createViewText);
		}
	}
}
