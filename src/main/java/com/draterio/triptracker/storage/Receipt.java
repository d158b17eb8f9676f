/*
 * Persists receipts in a SQLite table and reads them through a view that keeps only rows whose
 * try_me flag is found in tryme_tab.is_tryme_mode. A Receipt is filled through setters or loaded
 * from a cursor row. It is then written by save inside a caller's Transaction, inserting while
 * rowId is 0 and updating that row afterwards. Static readers select by row id, day or trip and
 * return either an open Cursor or a list built from one. Deletes act on the table directly, either
 * by id or for the current try-me mode. The nested DbCreator builds the table, its trip and day
 * indexes and the view, and adds the project columns when upgrading from versions below 9.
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
import com.draterio.triptracker.TransferState;

import java.util.ArrayList;
import java.util.List;

public final class Receipt implements IDbObject {

	private static final String TAG = Receipt.class.getSimpleName();

	public static final String TABLE_NAME = "receipt_tab";
	public static final String VIEW_NAME = "receipt";

	public static final String COL_TRIP_ID		= "trip_id";
	public static final String COL_DAY_ID		= "day_id";
	public static final String COL_DESC			= "description";
	public static final String COL_CURR_CODE	= "currency_code";
	public static final String COL_CURR_RATE	= "currency_rate";
	public static final String COL_CURR_DECIMALS	= "currency_decimals";
	public static final String COL_TOTAL_COST	= "total_cost";
	public static final String COL_TAX_AMOUNT	= "tax_amount";
	public static final String COL_PIC_FILE		= "picture_file";
	public static final String COL_EXP_RULE		= "expense_rule";
	public static final String COL_EXP_CODE		= "expense_code";
	public static final String COL_EXP_COST		= "expense_cost";
	public static final String COL_EXP_DESC		= "expense_desc";
	public static final String COL_XFER_STATE	= "transfer_state";
	public static final String COL_XFER_MSG		= "transfer_message";
	public static final String COL_PIC_XFER_STATE	= "picture_transfer_state";
	public static final String COL_PIC_XFER_MSG		= "picture_transfer_message";
	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_PROJECT_ACTIVITY = "project_activity";
	public static final String COL_TRY_ME		= "try_me";
	
	/**
	 * The cursor constructor reads every name in this array, so any query whose rows become
	 * Receipts must project all of them. The view selects table.*, so ALL_VIEW_COLUMNS reuses the
	 * same array.
	 */
	public static final String[] ALL_TABLE_COLUMNS = { "_id", COL_TRIP_ID, COL_DAY_ID, COL_DESC, COL_CURR_CODE, COL_CURR_RATE, COL_CURR_DECIMALS, COL_TOTAL_COST, COL_TAX_AMOUNT, COL_PIC_FILE, COL_EXP_RULE, COL_EXP_CODE, COL_EXP_COST, COL_EXP_DESC, COL_XFER_STATE, COL_XFER_MSG, COL_PIC_XFER_STATE, COL_PIC_XFER_MSG, COL_PROJ_ID, COL_SUB_PROJ_ID, COL_PROJECT_ACTIVITY, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	/**
	 * The trip and day clauses take a row id converted with Long.toString. Example: a day with
	 * rowId 42 binds "42".
	 */
	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";
	private static final String DAY_WHERE = COL_DAY_ID + " = ?";
	/**
	 * Uses the same try_me test as the view, so deleteAll removes only rows of the current try-me
	 * mode and leaves the other mode's rows in place.
	 */
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	/**
	 * Stays 0 until the first save inserts the row; after that it holds the value returned by the
	 * insert.
	 */
	private long 	rowId;
	private long	tripId;
	private long	dayId;
	private String	description;
	private String	currencyCode;
	private double	currencyRate;
	private int	currencyDecimals;
	private double	totalCost;
	private double	taxAmount;
	private String	pictureFile;
	private String	expenseRule;
	private String	expenseCode;
	private double	expenseCost;
	private String	expenseDesc;
	/**
	 * New receipts start as NOT_SENT for both the receipt and its picture. save stores each state
	 * as its getDbValue integer, and the cursor constructor maps it back with
	 * TransferState.getValue.
	 */
	private TransferState xferState = TransferState.NOT_SENT;
	private String	xferMsg;
	private TransferState pictureXferState = TransferState.NOT_SENT;
	private String	pictureXferMsg;
    private String 	projectId;
    private String 	subProjectId;    
	private String	projectActivity;
	private boolean tryMe;
	
	/**
	 * Leaves rowId at 0 and tryMe false, so the first save inserts a row flagged as not try-me.
	 */
	Receipt() {
		// default constructor
	}
	
	Receipt(Cursor c) {
		rowId 		= c.getLong(c.getColumnIndex("_id"));
		tripId 		= c.getLong(c.getColumnIndex(COL_TRIP_ID));
		dayId 		= c.getLong(c.getColumnIndex(COL_DAY_ID));
		description = c.getString(c.getColumnIndex(COL_DESC));
		currencyCode = c.getString(c.getColumnIndex(COL_CURR_CODE));
		currencyRate = c.getDouble(c.getColumnIndex(COL_CURR_RATE));
		currencyDecimals = c.getInt(c.getColumnIndex(COL_CURR_DECIMALS));
		totalCost	= c.getDouble(c.getColumnIndex(COL_TOTAL_COST));
		taxAmount = c.getDouble(c.getColumnIndex(COL_TAX_AMOUNT));
		pictureFile = c.getString(c.getColumnIndex(COL_PIC_FILE));
		expenseRule = c.getString(c.getColumnIndex(COL_EXP_RULE));
		expenseCode = c.getString(c.getColumnIndex(COL_EXP_CODE));
		expenseCost = c.getDouble(c.getColumnIndex(COL_EXP_COST));
		expenseDesc = c.getString(c.getColumnIndex(COL_EXP_DESC));
		// Transfer states are read as integers and converted back to TransferState values.
		xferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_XFER_STATE)));
		xferMsg = c.getString(c.getColumnIndex(COL_XFER_MSG));
		pictureXferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_PIC_XFER_STATE)));
		pictureXferMsg = c.getString(c.getColumnIndex(COL_PIC_XFER_MSG));
		projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		projectActivity = c.getString(c.getColumnIndex(COL_PROJECT_ACTIVITY));
		// Only a stored 1 reads as true.
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}
	
	public long getRowId() {
		return rowId;
	}
	
	public long getTripId() {
		return tripId;
	}
	
	public long getDayId() {
		return dayId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public double getCurrencyRate() {
		return currencyRate;
	}
	
	public int getCurrencyDecimals() {
		return currencyDecimals;
	}
	
	public double getTotalCost() {
		return totalCost;
	}
	
	public double getTaxAmount() {
		return taxAmount;
	}
	
	public String getPictureFile() {
		return pictureFile;
	}
	
	public String getExpenseRule() {
		return expenseRule;
	}
	
	public String getExpenseCode() {
		return expenseCode;
	}
	
	public double getExpenseCost() {
		return expenseCost;
	}
	
	public String getExpenseDesc() {
		return expenseDesc;
	}
	
	public TransferState getXferState() {
		return xferState;
	}

	public String getXferMsg() {
		return xferMsg;
	}
	
	public TransferState getPictureXferState() {
		return pictureXferState;
	}

	public String getPictureXferMsg() {
		return pictureXferMsg;
	}
	
	public String getProjectId() {
		return projectId;
	}

	public String getSubProjectId() {
		return subProjectId;
	}

	public String getProjectActivity() {
		return projectActivity;
	}

	public boolean isTryMe() {
		return tryMe;
	}
	
	public void setTripId(long tripId) {
		this.tripId = tripId;
	}
	
	public void setDayId(long dayId) {
		this.dayId = dayId;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	
	public void setCurrencyRate(double currencyRate) {
		this.currencyRate = currencyRate;
	}
	
	public void setCurrencyDecimals(int currencyDecimals) {
		this.currencyDecimals = currencyDecimals;
	}
	
	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}
	
	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}
	
	public void setPictureFile(String pictureFile) {
		this.pictureFile = pictureFile;
	}
	
	public void setExpenseRule(String expenseRule) {
		this.expenseRule = expenseRule;
	}
	
	public void setExpenseCode(String expenseCode) {
		this.expenseCode = expenseCode;
	}
	
	public void setExpenseCost(double expenseCost) {
		this.expenseCost = expenseCost;
	}
	
	public void setExpenseDesc(String expenseDesc) {
		this.expenseDesc = expenseDesc;
	}
	
	public void setXferState(TransferState xferState) {
		this.xferState = xferState;
	}

	public void setXferMsg(String xferMsg) {
		this.xferMsg = xferMsg;
	}

	public void setPictureXferState(TransferState xferState) {
		this.pictureXferState = xferState;
	}

	public void setPictureXferMsg(String xferMsg) {
		this.pictureXferMsg = xferMsg;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setSubProjectId(String subProjectid) {
		this.subProjectId = subProjectid;
	}

	public void setProjectActivity(String projectActivity) {
		this.projectActivity = projectActivity;
	}
	
	public void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}
	
    /**
     * Every field is written on each save, and unset strings are written as null. tripId and dayId
     * are primitive longs, so a receipt whose trip or day was never set is saved with 0 in those
     * not-null columns.
     */
    public void save(Transaction tx) throws SQLException {
    	ContentValues values = new ContentValues(19);
       	values.put(COL_TRIP_ID, tripId);
       	values.put(COL_DAY_ID, dayId);
    	values.put(COL_DESC, description);
    	values.put(COL_CURR_CODE, currencyCode);
    	values.put(COL_CURR_RATE, currencyRate);
    	values.put(COL_CURR_DECIMALS, currencyDecimals);
    	values.put(COL_TOTAL_COST, totalCost);
    	values.put(COL_TAX_AMOUNT, taxAmount);
    	values.put(COL_PIC_FILE, pictureFile);
    	values.put(COL_EXP_RULE, expenseRule);
    	values.put(COL_EXP_CODE, expenseCode);
    	values.put(COL_EXP_COST, expenseCost);
    	values.put(COL_EXP_DESC, expenseDesc);
    	values.put(COL_XFER_STATE, xferState.getDbValue());
    	values.put(COL_XFER_MSG, xferMsg);
    	values.put(COL_PIC_XFER_STATE, pictureXferState.getDbValue());
    	values.put(COL_PIC_XFER_MSG, pictureXferMsg);
    	values.put(COL_PROJ_ID, projectId);
    	values.put(COL_SUB_PROJ_ID, subProjectId);    	
    	values.put(COL_PROJECT_ACTIVITY, projectActivity);
    	values.put(COL_TRY_ME, tryMe);

    	// Inserts on the first save and keeps the new id, so later saves update this row instead
    	// of duplicating it.
    	if (rowId == 0) {
    		rowId = tx.insert(TABLE_NAME, values);
    	} else {
    		tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(rowId)});
    	}
    }
	
    /**
     * Get all the receipts for the given day.
     * 
     * @param day - The day to get receipts for.
     * @return a {@link Cursor} containing the receipts.
     * @throws SQLException
     */
    public static Cursor getAll(Context context, Day day) throws SQLException {
    	// Returns the open cursor from the view, filtered by day_id. The caller owns the cursor
    	// and must close it, and only receipts of the current try-me mode are included.
    	String whereParams[] = {Long.toString(day.getRowId())};
    	final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DAY_WHERE, whereParams);
    	return c;
	}

    /**
     * Get all the receipts for the given trip.
     * 
     * @param trip - The trip to get receipts for.
     * @return a {@link Cursor} containing the receipts.
     * @throws SQLException
     */
    public static Cursor getAll(Context context, Trip trip) throws SQLException {
    	// Same as the day variant but filters on trip_id. The returned cursor must be closed by
    	// the caller.
    	String whereParams[] = {Long.toString(trip.getRowId())};
    	final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams);
    	return c;
	}
    
    /**
     * Turns each row of the day cursor into a Receipt and closes the cursor itself. The result is
     * an empty list when the day has no receipts.
     */
    public static List<Receipt> getAllAsList(Context context, Day day) throws SQLException {
    	final ArrayList<Receipt> list = new ArrayList<Receipt>();
    	final Cursor c = getAll(context, day);
    	if (c.moveToFirst()) {
    		do {
    			Receipt r = new Receipt(c);
    			list.add(r);
    		} while (c.moveToNext());
    	}
    	if (c != null) {
			c.close();
    	}
    	
    	return list;
	}

    /**
     * Turns each row of the trip cursor into a Receipt and closes the cursor itself. The result is
     * an empty list when the trip has no receipts.
     */
    public static List<Receipt> getAllAsList(Context context, Trip trip) throws SQLException {
    	final ArrayList<Receipt> list = new ArrayList<Receipt>();
    	final Cursor c = getAll(context, trip);
    	if (c.moveToFirst()) {
    		do {
    			Receipt r = new Receipt(c);
    			list.add(r);
    		} while (c.moveToNext());
    	}
    	if (c != null) {
			c.close();
    	}
    	
    	return list;
	}

    /**
     * Returns null when no row has this id, and also when the row belongs to the other try-me
     * mode, because the lookup goes through the view.
     */
    public static Receipt get(Context context, long id) throws SQLException {
    	Receipt r = null;
    	final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[] {Long.toString(id)});
    	if (c.moveToFirst()) {
    		r = new Receipt(c);
    	}
    	if (c != null) {
			c.close();
    	}
    	
    	return r;
	}
    
    /**
     * Delete the receipt with the given Id
     * 
     * @param id the row Id of the row to be deleted
     * @return the number of deleted rows
     */
    public static int delete(Transaction tx, long id) {
    	// Deletes from the table rather than the view, so the row is removed whatever its try-me
    	// mode. Because _id is the primary key, the count is 0 or 1.
    	long deletedRows = tx.delete(TABLE_NAME, "_id = ?", new String[] {Long.toString(id)});
    	return (int) deletedRows;
    }
    
    /**
     * Delete all receipts of the current try-me mode.
     * 
     * @return The number of receipts that were deleted.
     */
    public static int deleteAll(Transaction tx) {
    	// The where clause has no placeholders, so no arguments are passed.
    	long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
    	return (int) deletedRows;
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
			// day_id references day_tab with on delete cascade, so when SQLite enforces foreign
			// keys, deleting a day also removes its receipts. try_me is not null, so every row
			// belongs to one mode.
			String createTableText = "create table " + TABLE_NAME + " (" +
				"_id"								+ " integer primary key autoincrement,\n   " +
				COL_TRIP_ID							+ " integer not null,\n   " +
				COL_DAY_ID							+ " integer not null,\n   " +
				COL_DESC							+ " text,\n   " +
				COL_CURR_CODE						+ " text,\n   " +
				COL_CURR_RATE						+ " decimal,\n   " +
				COL_CURR_DECIMALS					+ " integer,\n   " +
				COL_TOTAL_COST						+ " decimal,\n   " +
				COL_TAX_AMOUNT						+ " decimal,\n   " +
				COL_PIC_FILE						+ " text,\n   " +
				COL_EXP_RULE						+ " text,\n   " +
				COL_EXP_CODE						+ " text,\n   " +
				COL_EXP_COST						+ " decimal,\n   " +
				COL_EXP_DESC						+ " text,\n   " +
				COL_XFER_STATE      				+ " integer,\n   " +
				COL_XFER_MSG						+ " text,\n   " +
				COL_PIC_XFER_STATE      			+ " integer,\n   " +
				COL_PIC_XFER_MSG					+ " text,\n   " +
				COL_PROJ_ID							+ " text,\n   " +
				COL_SUB_PROJ_ID						+ " text,\n   " +
				COL_PROJECT_ACTIVITY      			+ " text,\n   " +
				COL_TRY_ME							+ " boolean not null,\n" +
				"foreign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)";
			
			// These indexes serve the trip and day lookups in getAll.
			String createTripIndexText = "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_TRIP_ID + ")"; 
			String createDayIndexText = "create index " + TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_DAY_ID + ")";
			
			db.execSQL(createTableText);
			db.execSQL(createTripIndexText);
			db.execSQL(createDayIndexText);
			
			// The view is created through createView, the same path used on upgrade, so a fresh
			// database and an upgraded one get identical view text.
			createView(db);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Set by any upgrade step that changes the table, so the view is rebuilt once after
			// all column changes are applied.
			boolean viewMustBeReCreated = false;
			// Databases below version 9 lack the project id, sub project id and project activity
			// columns.
			if (oldVersion < 9) {
				upgradeToVersion9(db);
				viewMustBeReCreated = true;
			}
			
			if (viewMustBeReCreated) {
				createView(db);
			}
		}
		
		/**
		 * Dropping first lets this run both on a fresh database, where no view exists yet, and on
		 * upgrade, where an older view must be replaced.
		 */
		private void createView(SQLiteDatabase db) {
			String dropViewText = "drop view if exists " + VIEW_NAME;
			String createViewText = 
				"create view " + VIEW_NAME + " as select\n   " +
				TABLE_NAME + ".*\n" +
				"from " + TABLE_NAME + ", tryme_tab where " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
			
			db.execSQL(dropViewText);
			db.execSQL(createViewText);
		}
				
		/**
		 * Adds the three columns as nullable text. Rows that already exist get null in each of
		 * them until they are saved again.
		 */
		private void upgradeToVersion9(SQLiteDatabase db) {
			String addProjectIdText =
				"alter table " + TABLE_NAME + " add " + COL_PROJ_ID + " text";
			String addSubProjectIdText =
				"alter table " + TABLE_NAME + " add " + COL_SUB_PROJ_ID + " text";
			String addProjectActivityText =
				"alter table " + TABLE_NAME + " add " + COL_PROJECT_ACTIVITY + " text";
			
			db.execSQL(addProjectIdText);
			db.execSQL(addSubProjectIdText);
			db.execSQL(addProjectActivityText);
		}
	}
}
