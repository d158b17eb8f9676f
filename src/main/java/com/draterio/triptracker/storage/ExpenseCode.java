package com.draterio.triptracker.storage;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an expense code. This table is heavily filtered on the expense rule and the company with current = 1.
 */
public final class ExpenseCode extends CloudResource implements IDbObject
{
	private static final String TAG = ExpenseCode.class.getSimpleName();

	public static final String TABLE_NAME = "expense_code_tab";
	public static final String VIEW_NAME = "expense_code";
	public static final String VIEW_MILEAGE_CODE_NAME = "mileage_code";

	public static final String COL_EXPENSE_RULE = "expense_rule";
	public static final String COL_EXPENSE_CODE = "expense_code";
	public static final String COL_PRICE = "price";
	public static final String COL_DESC = "description";
	public static final String COL_WAGE_CODE = "wage_code";
	public static final String COL_EXPENSE_TYPE = "expense_type";
	public static final String COL_TRY_ME = "try_me";
	
	public static final String[] ALL_TABLE_COLUMNS = { _ID, COL_EXPENSE_RULE, COL_EXPENSE_CODE, COL_PRICE, COL_DESC, COL_WAGE_CODE, COL_EXPENSE_TYPE, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	/**
	 * Restricts codes to the expense rule of the company whose is_current is 1; with no such
	 * company the subquery is null and no row matches.
	 */
	private static final String RULE_AND_COMPANY_FILTER = COL_EXPENSE_RULE + " = (select company.expense_rule from company where company.is_current = 1)";
	private static final String EXPENSE_CODE_WHERE = COL_EXPENSE_RULE + " = ? and " + COL_EXPENSE_CODE + " = ?";
	/**
	 * Type '1' is selected as mileage and type '3' as receipt, each for the current company's rule
	 * only.
	 */
	private static final String MILEAGE_CODE_WHERE = "expense_type = '1' and " + RULE_AND_COMPANY_FILTER;
	private static final String RECEIPT_CODE_WHERE = "expense_type = '3' and " + RULE_AND_COMPANY_FILTER;
	/**
	 * Deletes only rows whose try_me flag matches the current mode in tryme_tab, so rows of the
	 * other mode survive.
	 */
	private static final String DELETE_ALL_WHERE = "expense_code_tab.try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	private long _id;
	private String expenseRule;
	private String code;
	private Double price;
	private String description;
	private String wageCode;
	private String expenseType;
	private boolean tryMe;

	
	ExpenseCode(){}
	
	
	/**
	 * Expects a cursor positioned on a row holding every column in ALL_VIEW_COLUMNS; try_me is
	 * true only when stored as 1.
	 */
	ExpenseCode(Cursor c) {
		this._id = c.getLong(c.getColumnIndex(_ID));
		this.expenseRule = c.getString(c.getColumnIndex(COL_EXPENSE_RULE));
		this.code = c.getString(c.getColumnIndex(COL_EXPENSE_CODE));		
		// getDouble would return 0 for a null price, so a missing price is kept as null.
		this.price = c.isNull(c.getColumnIndex(COL_PRICE)) ? null : c.getDouble(c.getColumnIndex(COL_PRICE));
		this.description = c.getString(c.getColumnIndex(COL_DESC));
		this.wageCode = c.getString(c.getColumnIndex(COL_WAGE_CODE));
		this.expenseType = c.getString(c.getColumnIndex(COL_EXPENSE_TYPE));
		this.tryMe = (c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1);
	}
	
	
	public long getRowId() { return _id; }
	public void setRowId(long id) { this._id = id; }
	
	public String getExpenseRule() { return expenseRule; }
	public void setExpenseRule(String expenseRule) { this.expenseRule = expenseRule;	}
	
	public String getExpenseCode() { return code; }
	public void setExpenseCode(String expenseCode) { this.code = expenseCode; }
	
	/**
	 * NaN is treated like a missing price, both here and in save.
	 */
	public Double getPrice() { return (price == null || price.isNaN()) ? null : price; }
	public void setPrice(Double price) { this.price = price; }
	
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	
	public String getWageCode() { return wageCode; }
	public void setWageCode(String wageCode) { this.wageCode = wageCode; }
	
	public String getExpenseType() { return expenseType; }
	public void setExpenseType(String expenseType) { this.expenseType = expenseType; }
	
	public boolean isTryMe() { return tryMe; }
	public void setTryMe(boolean tryMe) { this.tryMe = tryMe; }
	
	
	public void save(Transaction tx) throws SQLException {
		// The capacity is only a hint; eight values are put.
		ContentValues values = new ContentValues(5);
		values.put(COL_EXPENSE_RULE, expenseRule);
		values.put(COL_EXPENSE_CODE, code);
		if (price == null || price.isNaN())
			values.putNull(COL_PRICE);
		else
			values.put(COL_PRICE, price);
		values.put(COL_DESC, description);
		values.put(COL_WAGE_CODE, wageCode);
		values.put(COL_EXPENSE_TYPE, expenseType);
		values.put(COL_TRY_ME, tryMe);
		
		// A row id of 0 means not yet stored, so the row is inserted and the new id kept for later
		// saves.
		if (_id == 0) {
			_id = tx.insert(TABLE_NAME, values);
		}
		else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(_id) });
		}
	}

	
	/**
	 * Static method to get an ExpenseCode from the database.
	 * @param context the context to use for the query.
	 * @param id the id of the code
	 * @return the ExpenseCode found or null if no such ExpenseCode exists.
	 * @throws SQLException on sql errors
	 */
	public static ExpenseCode get(Context context, long id) throws SQLException
	{
		ExpenseCode expenseCode = null;
		String[] whereParams = { Long.toString(id) };
		// Reads through the view, so a row of the other try_me mode is not found and null is
		// returned.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", whereParams);
		if (c.moveToFirst()) {
			expenseCode = new ExpenseCode(c);
		}
		if (c != null)
			c.close();
		return expenseCode;
	}

	
	/**
	 * Static method to get an ExpenseCode from the database.
	 * @param context the context to use for the query.
	 * @param expenseRule the expense rule of the code
	 * @param expenseCode the expense code
	 * @return the ExpenseCode found or null if no such ExpenseCode exists.
	 * @throws SQLException on sql errors
	 */
	public static ExpenseCode get(Context context, String expenseRule, String expenseCode) throws SQLException
	{
		ExpenseCode expenseCodeObject = null;
		String[] whereParams = { expenseRule, expenseCode };
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, EXPENSE_CODE_WHERE, whereParams);
		if (c.moveToFirst()) {
			expenseCodeObject = new ExpenseCode(c);
		}
		if (c != null)
			c.close();
		return expenseCodeObject;
	}

	
	/**
	 * Static method that returns those expense codes of type Mileage that are relevant
	 * for the company with current = 1.
	 * @param context the context to use while querying
	 * @return a cursor over all mileage expense codes
	 */
	public static Cursor getMileageCodes(Context context) {
		// The caller owns the returned cursor and must close it.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, MILEAGE_CODE_WHERE, null, COL_DESC);
		return c;
	}

	
	/**
	 * Static method that returns those expense codes of type Receipt that are relevant.
	 * @param context the context to use while querying
	 * @return a cursor over all receipt expense codes
	 */
	public static Cursor getReceiptCodes(Context context) {
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, RECEIPT_CODE_WHERE, null, COL_DESC);
		return c;
	}
	

	/**
	 * Get all Expense codes currently in the database.
	 * @param context the context to use while querying
	 * @return a list of all Expense codes in the database
	 */
	public static List<ExpenseCode> getAll(Context context) throws SQLException {
		List<ExpenseCode> list = new ArrayList<ExpenseCode>();
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS);
		if (c.moveToFirst()) {
			do {
				ExpenseCode expenseCode = new ExpenseCode(c);
				list.add(expenseCode);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;
	}
	
	
	/**
	 * Deletes all entities of this type.
	 * @param tx the transaction to use
	 * @return the number of rows deleted
	 */
	public static int deleteAll(final Transaction tx) {
		long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
		return (int)deletedRows;
	}
	
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	
	@Override
	public void doUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
		new DbCreator().doUpgrade(db, fromVersion, toVersion);
	}

	
	static class DbCreator {
		
		public void doCreate(SQLiteDatabase db) {
			final String createTableText = new StringBuilder(
				"create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n")
				.append("   " + COL_EXPENSE_RULE + " text not null,\n")
				.append("   " + COL_EXPENSE_CODE + " text not null,\n")
				.append("   " + COL_PRICE + " decimal,\n")
				.append("   " + COL_DESC + " text,\n")
				.append("   " + COL_WAGE_CODE + " text,\n")
				.append("   " + COL_EXPENSE_TYPE + " text,\n")
				.append("   " + COL_TRY_ME + " boolean not null)")
				.toString();

			// The view shows only rows whose try_me matches tryme_tab, so queries through it never
			// see rows of the other mode.
			final String viewFrom = "from expense_code_tab, tryme_tab where expense_code_tab.try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";	
			final String createViewText =  "create view " + VIEW_NAME + " as select\n   expense_code_tab.*\n" + viewFrom;
			// Same filter as the main view, limited to expense type '1', the type the mileage
			// query also selects on.
			final String createMileageCodeViewText =  "create view " + VIEW_MILEAGE_CODE_NAME + " as select\n   expense_code_tab.*\n" + viewFrom + "\n   and expense_code_tab.expense_type = '1'";
	
			db.execSQL(createTableText);
			db.execSQL(createViewText);
			db.execSQL(createMileageCodeViewText);
		}
		
		
		public void doUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Before version 6 the table and views did not exist, so they are created whole; later
			// versions are left untouched.
			if (oldVersion < 6)
				doCreate(db);
		}		
	}
}
