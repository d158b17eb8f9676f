package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.TransferState;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for storing a DeductionAndBenefit in the database.
 */
public final class DeductionAndBenefit extends CloudResource implements IDbObject {
	private final static String TAG = DeductionAndBenefit.class.getSimpleName();
	
	public static final String TABLE_NAME = "deduction_and_benefit_tab";
	public static final String VIEW_NAME = "deduction_and_benefit";
	
	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DAY_ID = "day_id";
	public static final String COL_DEDUCT_BREAKFAST = "deduct_breakfast";
	public static final String COL_DEDUCT_LUNCH = "deduct_lunch";
	public static final String COL_DEDUCT_DINNER = "deduct_dinner";
	public static final String COL_TAXABLE_BREAKFAST = "taxable_breakfast";
	public static final String COL_TAXABLE_LUNCH = "taxable_lunch";
	public static final String COL_TAXABLE_DINNER = "taxable_dinner";
	public static final String COL_OWN_ACCOMMODATION = "own_accommodation";
	public static final String COL_XFER_STATE = "transfer_state";
	public static final String COL_XFER_MSG = "transfer_message";
	public static final String COL_TRY_ME = "try_me";
	
	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";
	private static final String DAY_WHERE = COL_DAY_ID + " = ?";
	private static final String DELETE_ALL_WHERE = DeductionAndBenefit.TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	
	public static final String[] ALL_TABLE_COLUMNS = { "_id", COL_TRIP_ID, 
														COL_DAY_ID, 
														COL_DEDUCT_BREAKFAST, 
														COL_DEDUCT_LUNCH, 
														COL_DEDUCT_DINNER, 
														COL_TAXABLE_BREAKFAST, 
														COL_TAXABLE_LUNCH, 
														COL_TAXABLE_DINNER, 
														COL_OWN_ACCOMMODATION, 
														COL_XFER_STATE, 
														COL_XFER_MSG,
														COL_TRY_ME };
	/**
	 * The view selects TABLE_NAME.*, so it exposes exactly the table's columns.
	 */
	public static final String[] ALL_VIEW_COLUMNS = DeductionAndBenefit.ALL_TABLE_COLUMNS;

	private long rowId;
	private long tripId;
	private long dayId;
	private boolean deductBreakfast;
	private boolean deductLunch;
	private boolean deductDinner;
	private boolean taxableBreakfast;
	private boolean taxableLunch;
	private boolean taxableDinner;
	private boolean ownAccommodation;
	private TransferState xferState;
	private String xferMsg;
	private boolean tryMe;

	/**
	 * New records start as NOT_SENT.
	 */
	DeductionAndBenefit() {
		xferState = TransferState.NOT_SENT;
	}

	/**
	 * Construct a DeductionAndBenefit from a Cursor. 
	 * Expects a Cursor from the VIEW_NAME!
	 * 
	 * @param cursor, from view
	 */
	DeductionAndBenefit(Cursor cursor) {
		xferState = TransferState.NOT_SENT;
		
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		tripId = cursor.getLong(cursor.getColumnIndex(COL_TRIP_ID));
		dayId = cursor.getLong(cursor.getColumnIndex(COL_DAY_ID));
		deductBreakfast = cursor.getInt(cursor.getColumnIndex(COL_DEDUCT_BREAKFAST)) == 1;
		deductLunch = cursor.getInt(cursor.getColumnIndex(COL_DEDUCT_LUNCH)) == 1;
		deductDinner = cursor.getInt(cursor.getColumnIndex(COL_DEDUCT_DINNER)) == 1;
		taxableBreakfast = cursor.getInt(cursor.getColumnIndex(COL_TAXABLE_BREAKFAST)) == 1;
		taxableLunch = cursor.getInt(cursor.getColumnIndex(COL_TAXABLE_LUNCH)) == 1;
		taxableDinner = cursor.getInt(cursor.getColumnIndex(COL_TAXABLE_DINNER)) == 1;
		ownAccommodation = cursor.getInt(cursor.getColumnIndex(COL_OWN_ACCOMMODATION)) == 1;
		// Maps the stored integer back through TransferState.getValue; the save path writes
		// getDbValue, so the two must stay inverse.
		xferState = TransferState.getValue(cursor.getInt(cursor.getColumnIndex(COL_XFER_STATE)));
		xferMsg = cursor.getString(cursor.getColumnIndex(COL_XFER_MSG));
		tryMe = cursor.getInt(cursor.getColumnIndex(COL_TRY_ME)) == 1;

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

	public boolean isDeductBreakfast() {
		return deductBreakfast;
	}

	public boolean isDeductLunch() {
		return deductLunch;
	}

	public boolean isDeductDinner() {
		return deductDinner;
	}

	public boolean isTaxableBreakfast() {
		return taxableBreakfast;
	}

	public boolean isTaxableLunch() {
		return taxableLunch;
	}

	public boolean isTaxableDinner() {
		return taxableDinner;
	}

	public boolean isOwnAccommodation() {
		return ownAccommodation;
	}

	public TransferState getXferState() {
		return xferState;
	}

	public String getXferMsg() {
		return xferMsg;
	}

	public boolean isTryMe() {
		return tryMe;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}

	public void setDayId(long dayId) {
		this.dayId = dayId;
	}

	public void setDeductBreakfast(boolean deductBreakfast) {
		this.deductBreakfast = deductBreakfast;
	}

	public void setDeductLunch(boolean deductLunch) {
		this.deductLunch = deductLunch;
	}

	public void setDeductDinner(boolean deductDinner) {
		this.deductDinner = deductDinner;
	}

	public void setTaxableBreakfast(boolean taxableBreakfast) {
		this.taxableBreakfast = taxableBreakfast;
	}

	public void setTaxableLunch(boolean taxableLunch) {
		this.taxableLunch = taxableLunch;
	}

	public void setTaxableDinner(boolean taxableDinner) {
		this.taxableDinner = taxableDinner;
	}

	public void setOwnAccommodation(boolean ownAccommodation) {
		this.ownAccommodation = ownAccommodation;
	}

	public void setXferState(TransferState xferState) {
		this.xferState = xferState;
	}

	public void setXferMsg(String xferMsg) {
		this.xferMsg = xferMsg;
	}

	void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}

	/**
	 * Save a DeductionAndBenefit to the underlying TABLE_NAME. 
	 * 
	 * @param tx
	 * @throws SQLException
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues cv = new ContentValues(12);
		cv.put(COL_TRIP_ID, tripId);
		cv.put(COL_DAY_ID, dayId);
		cv.put(COL_DEDUCT_BREAKFAST, deductBreakfast);
		cv.put(COL_DEDUCT_LUNCH, deductLunch);
		cv.put(COL_DEDUCT_DINNER, deductDinner);
		cv.put(COL_TAXABLE_BREAKFAST, taxableBreakfast);
		cv.put(COL_TAXABLE_LUNCH, taxableLunch);
		cv.put(COL_TAXABLE_DINNER, taxableDinner);
		cv.put(COL_OWN_ACCOMMODATION, ownAccommodation);
		cv.put(COL_XFER_STATE, xferState.getDbValue());
		cv.put(COL_XFER_MSG, xferMsg);
		cv.put(COL_TRY_ME, tryMe);

		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, cv);
		} else {
			tx.update(TABLE_NAME, cv, "_id = ?", new String[]{Long.toString(rowId)});
		}
	}	

	/**
	 * Gets all DeductionAndBenefit records for a specific Day.
	 * 
	 * @param context
	 * @param day - the Day
	 * @return a Cursor with all of the DeductionAndBenefit records for the supplied Day.
	 * @throws SQLException
	 */
	public static Cursor getAll(Context context, Day day) throws SQLException {
		Cursor cursor = null;

		final String[] whereParams = new String[]{Long.toString(day.getRowId())};
		cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DAY_WHERE, whereParams);

		return cursor;
	}
	
	/**
	 * Gets all DeductionAndBenefit records for a specific Trip.
	 * 
	 * @param context
	 * @param trip - the Trip
	 * @return a Cursor with all of the DeductionAndBenefit records for the supplied Trip.
	 * @throws SQLException
	 */
	public static Cursor getAll(Context context, Trip trip) throws SQLException {
		Cursor cursor = null;

		final String[] whereParams = new String[]{Long.toString(trip.getRowId())};
		cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams);

		return cursor;
	}

	/**
	 * Gets all DeductionAndBenefit records for a specific Day as a list of DeductionAndBenefit(s).
	 * 
	 * @param context
	 * @param day - the Day
	 * @return a List with all of the DeductionAndBenefit records for the supplied Day.
	 * @throws SQLException
	 */
	public static List<DeductionAndBenefit> getAllAsList(Context context, Day day) throws SQLException {
		List<DeductionAndBenefit> allDeductionAndBenefits = new ArrayList<DeductionAndBenefit>();
		Cursor cursor = getAll(context, day);
		if(cursor.moveToFirst()) {
			do {
				DeductionAndBenefit r = new DeductionAndBenefit(cursor);
				allDeductionAndBenefits.add(r);
			} while(cursor.moveToNext());
		}
		if(cursor != null) {cursor.close(); cursor = null;}

		return allDeductionAndBenefits;
	}

	/**
	 * Gets all DeductionAndBenefit records for a specific Trip as a list of DeductionAndBenefit(s).
	 * 
	 * @param context
	 * @param trip - the Trip
	 * @return a List with all of the DeductionAndBenefit records for the supplied Trip.
	 * @throws SQLException
	 */
	public static List<DeductionAndBenefit> getAllAsList(Context context, Trip trip) throws SQLException {
		List<DeductionAndBenefit> allDeductionAndBenefits = new ArrayList<DeductionAndBenefit>();
		Cursor cursor = getAll(context, trip);
		if(cursor.moveToFirst()) {
			do {
				DeductionAndBenefit r = new DeductionAndBenefit(cursor);
				allDeductionAndBenefits.add(r);
			} while(cursor.moveToNext());
		}
		if(cursor != null) {cursor.close(); cursor = null;}

		return allDeductionAndBenefits;
	}

	/**
	 * Get a DeductionAndBenefit based on it's row Id
	 *  
	 * @param context
	 * @param rowId - _id of the DeductionAndBenefit
	 * @return
	 * @throws SQLException
	 */
	public static DeductionAndBenefit get(Context context, long rowId) throws SQLException {
		DeductionAndBenefit dab = null;
		Cursor cursor = null;

		final String[] whereParams = new String[]{Long.toString(rowId)};
		cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", whereParams);

		if(cursor.moveToFirst()) 
			dab = new DeductionAndBenefit(cursor);

		if(cursor != null) {cursor.close(); cursor = null;}

		return dab;
	}

	/**
	 * Gets a DeductionAndBenefit record for a specific Day.
	 * 
	 * @param context
	 * @param day - the Day
	 * @return a DeductionAndBenefit record for the supplied Day.
	 * @throws SQLException
	 */
	public static DeductionAndBenefit get(Context context, Day day) throws SQLException {
		DeductionAndBenefit dab = null;

		if(day != null) {
			Cursor cursor = null;

			final String whereClause = DAY_WHERE;
			final String[] whereParams = new String[]{Long.toString(day.getRowId())};
			cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, whereClause, whereParams);

			if(cursor.moveToFirst()) 
				dab = new DeductionAndBenefit(cursor);

			if(cursor != null) {cursor.close(); cursor = null;}
		}

		return dab;
	}

	/**
	 * Remove a DeductionAndBenefit.
	 * 
	 * @param tx
	 * @param rowId - the DeductionAndBenefit to delete
	 */
	public static int delete(Transaction tx, long rowId) {
		int rows = (int) tx.delete(TABLE_NAME, "_id = ?", 
				new String[]{Long.toString(rowId)});
		return rows;
	}

	/**
	 * Deletes all entries in the TABLE_NAME, which matches the DELETE_ALL_WHERE clause.
	 * 
	 * @param tx
	 * @return
	 */
	public static int deleteAll(Transaction tx){
		int rows = (int) tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
		return rows;
	}

	/**
	 * Causes the underlying TABLE_NAME and VIEW_NAME to be created.
	 * 
	 * @param db
	 */
	@Override
	public void doCreate(SQLiteDatabase db) {
		DbCreator c = new DbCreator();
		c.doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DbCreator c = new DbCreator();
		c.doUpgrade(db, oldVersion, newVersion);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			final String createTable = "create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" + 
					"   " + COL_TRIP_ID + " integer not null,\n" +
					"   " + COL_DAY_ID + " integer not null,\n" +
					"   " + COL_DEDUCT_BREAKFAST + " boolean,\n" + 
					"   " + COL_DEDUCT_LUNCH + " boolean,\n" + 
					"   " + COL_DEDUCT_DINNER + " boolean,\n" + 
					"   " + COL_TAXABLE_BREAKFAST + " boolean,\n" + 
					"   " + COL_TAXABLE_LUNCH + " boolean,\n" + 
					"   " + COL_TAXABLE_DINNER + " boolean,\n" + 
					"   " + COL_OWN_ACCOMMODATION + " boolean,\n" +
					"   " + COL_XFER_STATE + " integer,\n" + 
					"   " + COL_XFER_MSG + " text,\n" +
					"   " + COL_TRY_ME + " boolean not null,\n" +
					
					"foreign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)";

			final String createTripIndex = "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_TRIP_ID + ")";
			final String createDayIndex = "create index " + TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_DAY_ID + ")";

			final String createView = "create view " + VIEW_NAME + " as select\n" + 
					"   " + TABLE_NAME + ".*\n" + 
					"from " + TABLE_NAME + ", tryme_tab where " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";

			db.execSQL(createTable);
			db.execSQL(createTripIndex);
			db.execSQL(createDayIndex);
			db.execSQL(createView);
		}

		/**
		 * Versions before 6 lack this table, so the full schema is created for them.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion < 6) {
				doCreate(db);
			}
		}
	}	
}
