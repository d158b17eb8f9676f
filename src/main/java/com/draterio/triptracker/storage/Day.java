package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.UtilsTripTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is used for either storing a Day in the TABLE_NAME or showing it from the VIEW_NAME.
 * 
 * Table does not contain the has* columns.
 * 
 * It is not allowed to make an UPDATE towards the VIEW_NAME
 */
public final class Day implements IDbObject {
	private final static String TAG = Day.class.getSimpleName();
	public static final String TABLE_NAME = "day_tab";
	public static final String VIEW_NAME = "day";
	
	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DATE = "day_date";
	public static final String COL_HAS_MILEAGE = "has_mileage";
	public static final String COL_HAS_MEMO = "has_memo";
	public static final String COL_HAS_RECEIPT = "has_receipt";
	public static final String COL_HAS_ENTERTAINMENT = "has_entertaniment";
	public static final String COL_HAS_DEDUCTION = "has_deduction";
	public static final String COL_HAS_TRAVEL = "has_travel";
	public static final String COL_TRY_ME = "try_me";
	
	/**
	 * Rows are visible only when their try_me value appears in tryme_tab, so demo data and real
	 * data stay apart in the same tables.
	 */
	private static final String TRYME_WHERE = Day.TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";
	private static final String DELETE_ALL_WHERE = Day.TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	private static final String VIEW_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";

	public static final String[] ALL_TABLE_COLUMNS = {"_id", COL_TRIP_ID, COL_DATE, COL_TRY_ME};
	public static final String[] ALL_VIEW_COLUMNS = {"_id", COL_TRIP_ID, COL_DATE, COL_HAS_MILEAGE, COL_HAS_RECEIPT, COL_HAS_ENTERTAINMENT, COL_HAS_MEMO, COL_HAS_DEDUCTION, COL_HAS_TRAVEL, COL_TRY_ME};
	/**
	 * Aggregate query: one row holding the latest date and an _id taken from the matching row,
	 * used to find the last Day of a trip.
	 */
	public static final String[] LAST_DAY_COLUMNS = {"_id", "max(" + COL_DATE + ") as max_day_number"};
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the product stays inside int range before being widened
	 * to long.
	 */
	public static final long TWENTY_FOUR_HOURS_MILLIS = 24 * 60 * 60 * 1000;
	
	private long rowId;
	private long tripId;
	private Date dayDate;
	private boolean hasMileage;
	private boolean hasReceipt;
	private boolean hasEntertainment;
	private boolean hasMemo;
	private boolean hasDeduction;
	private boolean hasTravel;
	private boolean tryMe;
	
	Day () {
		
	}

	/**
	 * Construct a Day from a Cursor. 
	 * Expects a Cursor from the VIEW_NAME!
	 * 
	 * @param cursor
	 */
	Day (Cursor cursor) {
		this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		this.tripId = cursor.getLong(cursor.getColumnIndex(COL_TRIP_ID));
		// Dates are stored as epoch milliseconds, so they are rebuilt from a long.
		this.dayDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
		this.hasMileage = !cursor.isNull(cursor.getColumnIndex(COL_HAS_MILEAGE));
		this.hasReceipt = !cursor.isNull(cursor.getColumnIndex(COL_HAS_RECEIPT));
		this.hasEntertainment = !cursor.isNull(cursor.getColumnIndex(COL_HAS_ENTERTAINMENT));
		this.hasMemo = !cursor.isNull(cursor.getColumnIndex(COL_HAS_MEMO));
		this.hasDeduction = !cursor.isNull(cursor.getColumnIndex(COL_HAS_DEDUCTION));
		this.hasTravel = !cursor.isNull(cursor.getColumnIndex(COL_HAS_TRAVEL));
		this.tryMe = cursor.getInt(cursor.getColumnIndex(COL_TRY_ME)) == 1;
	}

	public long getRowId() {
		return rowId;
	}

	public long getTripId() {
		return tripId;
	}

	public Date getDate() {
		// Returns a copy so callers cannot change this Day's date through the returned object.
		return new Date(this.dayDate.getTime());
	}

	public boolean hasMileage() {
		return hasMileage;
	}

	public boolean hasReceipt() {
		return hasReceipt;
	}

	public boolean hasEntertainment() {
		return hasEntertainment;
	}

	public boolean hasMemo() {
		return hasMemo;
	}

	public boolean hasDeduction() {
		return hasDeduction;
	}
	
	public boolean hasTravel() {
		return hasTravel;
	}

	/**
	 * Strips the time of day through UtilsTripTracker.removeTime, so every stored date is
	 * normalized by that helper.
	 */
	void setDate(Date date) {
		this.dayDate = UtilsTripTracker.removeTime(date);
	}

	/**
	 * Save a Day to the underlying TABLE_NAME. 
	 * 
	 * @param tx
	 * @throws SQLException
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues cv = new ContentValues(3);
		cv.put(COL_TRIP_ID, tripId);
		cv.put(COL_DATE, dayDate.getTime());

		cv.put(COL_TRY_ME, tryMe);


		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, cv);
		} else {
			tx.update(TABLE_NAME, cv, "_id = ?", new String[]{Long.toString(rowId)});
		}
	}

	/**
	 * Gets all Day records for a specific Trip.
	 * 
	 * @param context
	 * @param trip - the Trip
	 * @return a Cursor with all of the Day records for the supplied Trip.
	 * @throws SQLException
	 */
	public static Cursor getAll(Context context, Trip trip) throws SQLException {
		Cursor cursor = null;
		
		final String[] whereParams = new String[]{Long.toString(trip.getRowId())};
		// Ordered by day date, so the first entry is the trip's earliest day; alignDates depends
		// on this.
		cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams, COL_DATE);
		
		return cursor;
	}
	
	/**
	 * Gets all Day records for a specific Trip as a List of Day(s).
	 * 
	 * @param context
	 * @param trip - the Trip
	 * @return a List with all of the Day records for the suppleid Trip.
	 * @throws SQLException
	 */
	public static List<Day> getAllAsList(Context context, Trip trip) throws SQLException {
		List<Day> allDays = new ArrayList<Day>();
		Cursor cursor = getAll(context, trip);
		if(cursor.moveToFirst()) {
			do {
				Day day = new Day(cursor);
				allDays.add(day);
			} while(cursor.moveToNext());
		}
		// The cursor is closed only after every row has been copied into a Day, because
		// Day(Cursor) reads the current row.
		if(cursor != null) {cursor.close(); cursor = null;}

		return allDays;
	}

	/**
	 * Get a Day based on it's row Id
	 *  
	 * @param context
	 * @param rowId - _id of the Day
	 * @return
	 * @throws SQLException
	 */
	public static Day get(Context context, long rowId) throws SQLException {
		Day day = null;
		Cursor cursor = null;

		final String[] whereParams = new String[]{Long.toString(rowId)};
		cursor = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", whereParams);

		if(cursor.moveToFirst()) 
			day = new Day(cursor);

		if(cursor != null) {cursor.close(); cursor = null;}

		return day;
	}

	/**
	 * Get a Day based on it's row Id, using a transaction to ensure that it 
	 * takes part in a pending transaction.
	 *  
	 * @param tx
	 * @param rowId - _id of the Day
	 * @return
	 * @throws SQLException
	 */
	public static Day get(Transaction tx, long rowId) throws SQLException {
		Day day = null;
		Cursor cursor = null;

		final String[] whereParams = new String[]{Long.toString(rowId)};
		cursor = tx.query(VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", whereParams);

		if(cursor.moveToFirst()) 
			day = new Day(cursor);

		if(cursor != null) {cursor.close(); cursor = null;}

		return day;
	}
	
	/**
	 * Checks if a Day is the last Day in the Trip,
	 * i.e. the Day with the most recent date.
	 * 
	 * @param context
	 * @return
	 */
	public boolean isLastDay(Context context) {
		Cursor cursor = null;
		final String[] whereParams = new String[]{Long.toString(tripId)};
		long lastDayRowId = -1;
		cursor = DbHelper.query(context, VIEW_NAME, LAST_DAY_COLUMNS, TRIP_WHERE, whereParams);
		if(cursor.moveToFirst()) {
			lastDayRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		if(cursor != null) {cursor.close(); cursor = null;}
		
		return (lastDayRowId == rowId);
	}
	
	/**
	 * Returns an unsaved Day one day after the trip's latest day, or null when the trip has no
	 * days.
	 */
	public static Day createLastDay(Context context, Trip forTrip) {
		Day day = null;
		
		Cursor cursor = null;
		final String[] whereParams = new String[]{Long.toString(forTrip.getRowId())};
		long lastDayRowId = -1;
		cursor = DbHelper.query(context, VIEW_NAME, LAST_DAY_COLUMNS, TRIP_WHERE, whereParams);
		if(cursor.moveToFirst()) {
			lastDayRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		if(cursor != null) {cursor.close(); cursor = null;}
		
		// get() can return null if the row vanished between the two queries, in which case
		// createCopy would throw.
		if(lastDayRowId > 0) {
			Day lastDay = get(context, lastDayRowId);
			day = lastDay.createCopy();
			//Advance to Day to the next day!
			day.setDate(new Date(day.getDate().getTime() + TWENTY_FOUR_HOURS_MILLIS));
		}
		
		return day;
	}
	
	/**
	 * Builds an unsaved Day (rowId 0) that takes its trip id and try_me mode from the Trip.
	 */
	public static Day createDay(Context context, Trip forTrip, Date dayDate) {
		Day day = new Day();
		day.tripId = forTrip.getRowId();
		day.setDate(new Date(dayDate.getTime()));
		day.tryMe = forTrip.isTryMe();
		return day;
	}
	
	/**
	 * Align the dates for a Trip and it's associated
	 * Days to the preferred start date for the Trip.
	 * 
	 * @param context
	 * @param trip The Trip to align
	 * @param startDate The date to start the Trip from
	 * @return
	 */
	public static List<Day> alignDates(Context context, Trip trip, Date startDate) {
		long timeOffset;
		
		List<Day> days = getAllAsList(context, trip);
		if(days.size() > 0) {
			long originalStartTime = days.get(0).getDate().getTime();

			//now we know the exact offset to use, from the supplied startDate
			timeOffset = startDate.getTime() - originalStartTime;
			
			//align all dates with the above offset
			for(Day day : days) {
				// setDate strips the time again after the offset is added.
				day.setDate(new Date(day.getDate().getTime() + timeOffset));
			}
		}
		
		return days;
	}
	
	/**
	 * Remove a Day and all it's associated children.
	 * 
	 * @param context
	 * @param rowId - the Day to delete
	 */
	public static void delete(Context context, long rowId) {
		Transaction tx = DbHelper.createTransaction(context);
		try {
			tx.begin();
			tx.delete(TABLE_NAME, "_id = ?", 
					new String[]{Long.toString(rowId)});
			tx.commit();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		finally {
			// Rolls back when commit was not reached, so a failed delete leaves no open
			// transaction.
			if(tx.isActive()) {
				tx.rollback();
			}
		}
	}
	
	/**
	 * Create a child Mileage.
	 * 
	 * @return
	 */
	public Mileage createMileage() {
		Mileage m = new Mileage();
		m.setTripId(this.tripId);
		m.setDayId(this.rowId);
		m.setTryMe(this.tryMe);
		return m;
	}
	
	/**
	 * Create a child Receipt.
	 * 
	 * @return
	 */
	public Receipt createReceipt() {
		Receipt r = new Receipt();
		r.setTripId(this.tripId);
		r.setDayId(this.rowId);
		r.setTryMe(this.tryMe);
		return r;
	}
	
	/**
	 * Create a child DeductionAndBenefit.
	 * 
	 * @return
	 */
	public DeductionAndBenefit createDeductionAndBenefit() {
		DeductionAndBenefit d = new DeductionAndBenefit();
		d.setTripId(this.tripId);
		d.setDayId(this.rowId);
		d.setTryMe(this.tryMe);
		return d;
	}
	
	/**
	 * Create a child TravelEvent.
	 * 
	 * @return
	 */
	public TravelEvent createTravelEvent() {
		TravelEvent t = new TravelEvent();
		t.setTripId(this.tripId);
		t.setDayId(this.rowId);
		t.setTryMe(this.tryMe);
		return t;
	}
	
	/**
	 * Creates a copy from the current Day.
	 * The copy has rowId = 0 and is not saved to the DB.
	 */
	public Day createCopy() {
		Day day = new Day();
		day.dayDate = this.dayDate;
		day.tripId = this.tripId;
		day.tryMe = this.tryMe;
		return day;
	}
	
	/**
	 * Deletes all days in the TABLE_NAME, which matches the TRYME_WHERE clause.
	 * 
	 * @param tx
	 * @return
	 */
	public static int deleteAll(Transaction tx){
		int rows = (int) tx.delete(TABLE_NAME, TRYME_WHERE, null);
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

	/**
	 * Upgrades the underlying TABLE_NAME and VIEW_NAME.
	 * 
	 * @param db
	 */
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DbCreator c = new DbCreator();
		c.doUpgrade(db, oldVersion, newVersion);
	}

	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			final String createTable = "create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" + 
			   "   " + COL_TRIP_ID + " long not null,\n" +
			   "   " + COL_DATE + " date not null,\n" +

			   "   " + COL_TRY_ME + " boolean not null,\n" +
			"foreign key (trip_id) references trip_tab(_id) on delete cascade)";

			final String createIndex = "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (trip_id, day_date)";
			
			db.execSQL(createTable);
			db.execSQL(createIndex);
			
			createView(db);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than version 6 have no Day tables, so upgrading from them creates
			// the full schema.
			if(oldVersion < 6) {
				doCreate(db);
			}
		}
		
		/**
		 * The view is dropped first so that it can be rebuilt without failing when it already
		 * exists.
		 */
		private void createView(SQLiteDatabase db) {
			final String dropView = "drop view if exists " + VIEW_NAME;
			
			//from
			final String from = "from " + TABLE_NAME + ", tryme_tab where " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";

			//has mileage
			final String hasMileage = "(select 'Y' from dual where exists (select 1 from mileage_tab where mileage_tab.day_id = " + Day.TABLE_NAME + "._id))";

			//has receipt
			final String hasReceipt = "(select 'Y' from dual where exists (select 1 from receipt_tab where receipt_tab.day_id = " + Day.TABLE_NAME + "._id))";

			//has deduction
			final String hasDeduction = "(select 'Y' from dual where exists (select 1 from deduction_and_benefit_tab where deduction_and_benefit_tab.day_id = " + Day.TABLE_NAME + "._id))";

			//has travel
			final String hasTravel = "(select 'Y' from dual where exists (select 1 from travelevent_tab where travelevent_tab.day_id = " + Day.TABLE_NAME + "._id))";

			//has entertainment
			final String hasEntertainment = "null as has_entertaniment";

			//has memo
			final String hasMemo = "null as has_memo";
			
			//view; each has_* column is 'Y' when child rows exist for the day, otherwise null
			final String createView = "create view " + VIEW_NAME + " as select\n" + 
			   "   " + TABLE_NAME + "._id as _id,\n" +
			   "   " + COL_TRIP_ID + ",\n" + 
			   "   " + COL_DATE + ",\n" + 
			   "   " + hasMileage + " as " + COL_HAS_MILEAGE + ",\n" +
			   "   " + hasMemo + ",\n" +
			   "   " + hasReceipt + " as " + COL_HAS_RECEIPT + ",\n" +
			   "   " + hasEntertainment + ",\n" +
			   "   " + hasDeduction + " as " + COL_HAS_DEDUCTION + ",\n" +
			   "   " + hasTravel + " as " + COL_HAS_TRAVEL + ",\n" +
			   "   " + COL_TRY_ME + "\n" + from;
			
			db.execSQL(dropView);
			db.execSQL(createView);
		}
	}
	
}
