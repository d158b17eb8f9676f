/*
 * Stores one leg of travel within a trip as a row of a SQLite table and reads rows back through a
 * view that joins the table with tryme_tab, keeping only rows whose try_me value appears in
 * tryme_tab.is_tryme_mode. An instance comes from a cursor row or from the package-private empty
 * constructor plus setters, and save either inserts it or updates it depending on whether it
 * already has a row id. Reads go either through a Context via DbHelper or through an open
 * Transaction, and list results are ordered by departure time. Deleting an event rewrites the
 * departure areas of the remaining events in its trip, then saves the day the event belonged to.
 * DbCreator builds the table, its indexes and the view on create, and on upgrade from a schema
 * version below 6.
 */
package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.R;
import com.draterio.triptracker.TransferState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TravelEvent implements IDbObject {

	private static final String TAG = TravelEvent.class.getSimpleName();

	public static final String TABLE_NAME = "travelevent_tab";
	public static final String VIEW_NAME = "travelevent";

	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DAY_ID = "day_id";
	public static final String COL_DEP_DATETIME = "dep_datetime";
	public static final String COL_ARR_DATETIME = "arr_datetime";
	public static final String COL_DEP_AREA = "dep_area";
	public static final String COL_ARR_AREA = "arr_area";
	public static final String COL_ARR_NEXT_DAY = "arr_next_day";
	public static final String COL_XFER_STATE = "transfer_state";
	public static final String COL_XFER_MSG = "transfer_message";
	public static final String COL_TRY_ME = "try_me";

	public static final String[] ALL_TABLE_COLUMNS = new String[] { BaseColumns._ID, COL_TRIP_ID, COL_DAY_ID, COL_DEP_DATETIME, COL_ARR_DATETIME, COL_DEP_AREA, COL_ARR_AREA, COL_ARR_NEXT_DAY, COL_XFER_STATE, COL_XFER_MSG, COL_TRY_ME };
	/**
	 * The same array serves the view because the view selects every column of the table unchanged.
	 */
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;

	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";
	private static final String DAY_WHERE = COL_TRIP_ID + " = ? and " + COL_DAY_ID + " = ?";
	/**
	 * Used in the view definition, so every read through VIEW_NAME only sees rows whose try_me
	 * value is listed in tryme_tab.
	 */
	private static final String TRYME_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode"
		+ " from tryme_tab)";
	private static final String VIEW_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode"
		+ " from tryme_tab)";
	/**
	 * Limits deleteAll to rows whose try_me value is listed in tryme_tab, so rows with a different
	 * try_me value survive.
	 */
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode"
		+ " from tryme_tab)";

	/**
	 * Zero means the event has not been stored yet; save relies on this to choose between insert
	 * and update.
	 */
	private long rowId;
	private long tripId;
	private long dayId;
	private Date depDate;
	private Date arrDate;
	private String depArea;
	private String arrArea;
	private boolean isArrNextDay;
	/**
	 * New events start as NOT_SENT; the cursor constructor overwrites this with the stored state.
	 */
	private TransferState xferState = TransferState.NOT_SENT;
	private String xferMsg;
	private boolean tryMe;

	TravelEvent() {
		// intentionally nop
	}

	/**
	 * Columns are looked up by name, so any cursor over ALL_VIEW_COLUMNS works whatever their
	 * order. Dates are stored as epoch milliseconds, and the boolean columns count as true only
	 * when they hold exactly 1.
	 */
	TravelEvent(final Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
		this.tripId = c.getLong(c.getColumnIndex(COL_TRIP_ID));
		this.dayId = c.getLong(c.getColumnIndex(COL_DAY_ID));
		this.depDate = new Date(c.getLong(c.getColumnIndex(COL_DEP_DATETIME)));
		this.arrDate = new Date(c.getLong(c.getColumnIndex(COL_ARR_DATETIME)));
		this.depArea = c.getString(c.getColumnIndex(COL_DEP_AREA));
		this.arrArea = c.getString(c.getColumnIndex(COL_ARR_AREA));
		this.isArrNextDay = (c.getInt(c.getColumnIndex(COL_ARR_NEXT_DAY))) == 1;
		this.xferState = TransferState.getValue((c.getInt(c.getColumnIndex(COL_XFER_STATE))));
		this.xferMsg = c.getString(c.getColumnIndex(COL_XFER_MSG));
		this.tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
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

	public Date getDepartureDate() {
		// Returns a copy so a caller changing the Date cannot alter this event's stored value.
		return depDate == null ? null : new Date(depDate.getTime());
	}

	public Date getArrivalDate() {
		return arrDate == null ? null : new Date(arrDate.getTime());
	}

	public String getDepartureArea() {
		return depArea;
	}

	public String getArrivalArea() {
		return arrArea;
	}

	public boolean isArrivalNextDay() {
		return isArrNextDay;
	}

	public TransferState getXferState() {
		return xferState;
	}

	public String getXferMsg() {
		return xferMsg;
	}

	public void setTripId(final long tripId) {
		this.tripId = tripId;
	}

	public void setDayId(final long dayId) {
		this.dayId = dayId;
	}

	/**
	 * Null is rejected because save writes the date's millisecond value directly; the argument is
	 * copied so later changes to it by the caller do not leak in.
	 */
	public void setDepartureDate(final Date depDate) {
		if (depDate == null) {
			throw new IllegalArgumentException("Departure date must not be null.");
		}
		this.depDate = new Date(depDate.getTime());
	}

	public void setArrivalDate(final Date arrDate) {
		if (arrDate == null) {
			throw new IllegalArgumentException("Arrival date must not be null.");
		}
		this.arrDate = new Date(arrDate.getTime());
	}

	public void setDepartureArea(final String depArea) {
		this.depArea = depArea;
	}

	public void setArrivalArea(final String arrArea) {
		this.arrArea = arrArea;
	}

	public void setArrivalNextDay(final boolean isArrivalNextDay) {
		this.isArrNextDay = isArrivalNextDay;
	}

	public void setXferState(final TransferState xferState) {
		this.xferState = xferState;
	}

	public void setXferMsg(final String xferMsg) {
		this.xferMsg = xferMsg;
	}

	public void setTryMe(final boolean isTrying) {
		this.tryMe = isTrying;
	}

	/**
	 * Both dates and the transfer state must be set before calling, since their values are read
	 * without null checks.
	 */
	public void save(final Transaction tx) throws SQLException {
		final ContentValues values = new ContentValues(10);
		values.put(COL_TRIP_ID, tripId);
		values.put(COL_DAY_ID, dayId);
		values.put(COL_DEP_DATETIME, depDate.getTime());
		values.put(COL_ARR_DATETIME, arrDate.getTime());
		values.put(COL_DEP_AREA, depArea);
		values.put(COL_ARR_AREA, arrArea);
		// ContentValues stores the boolean as the integer 1 or 0, which matches the == 1 test in
		// the cursor constructor.
		values.put(COL_ARR_NEXT_DAY, isArrNextDay);
		values.put(COL_XFER_STATE, xferState.getDbValue());
		values.put(COL_XFER_MSG, xferMsg);
		values.put(COL_TRY_ME, tryMe);

		// On insert the new id is kept, so a second save of the same object updates that row
		// instead of inserting a duplicate.
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}

	public static void delete(final Transaction tx, final long rowId) throws SQLException {
		// The event is loaded before its row is removed, because its trip id and day id are needed
		// afterwards.
		final TravelEvent te = TravelEvent.get(tx, rowId);
		final Trip trip = Trip.getByRowId(tx, te.tripId);
		tx.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });

		// fix up all departure areas
		List<TravelEvent> events = TravelEvent.getAllAsList(tx, trip);
		String depArea = tx.getContext().getString(R.string.allowance_area_home_area_name);
		for (final TravelEvent event : events) {
			event.setDepartureArea(depArea);
			depArea = event.getArrivalArea();
			// Every remaining event is saved, including those whose departure area did not change.
			event.save(tx);
		}

		// save the day the deleted event belonged to
		final Day currentDay = Day.get(tx, te.dayId);
		currentDay.save(tx);
	}

	/**
	 * Returns an open cursor ordered by departure time; the caller must close it.
	 */
	public static Cursor getAll(final Context context, final Trip trip) throws SQLException {
		final String[] whereParams = new String[] { Long.toString(trip.getRowId()) };
		final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams, COL_DEP_DATETIME);
		return c;
	}

	public static Cursor getAll(final Transaction tx, final Trip trip) throws SQLException {
		final String[] whereParams = new String[] { Long.toString(trip.getRowId()) };
		final Cursor c = tx.query(VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams, COL_DEP_DATETIME);
		return c;
	}

	/**
	 * Reads every row into memory and closes the cursor, so the list stays usable after the
	 * database moves on.
	 */
	public static List<TravelEvent> getAllAsList(final Context context, final Trip trip) throws SQLException {
		final ArrayList<TravelEvent> list = new ArrayList<TravelEvent>();

		final Cursor c = TravelEvent.getAll(context, trip);
		if (c.moveToFirst()) {
			do {
				final TravelEvent travelEvent = new TravelEvent(c);
				list.add(travelEvent);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return list;
	}

	public static List<TravelEvent> getAllAsList(final Transaction tx, final Trip trip) throws SQLException {
		final ArrayList<TravelEvent> list = new ArrayList<TravelEvent>();

		final Cursor c = TravelEvent.getAll(tx, trip);
		if (c.moveToFirst()) {
			do {
				final TravelEvent travelEvent = new TravelEvent(c);
				list.add(travelEvent);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return list;
	}

	/**
	 * Matches on both the day's trip id and the day's row id, ordered by departure time.
	 */
	public static List<TravelEvent> getAllOnDay(final Context context, final Day day) {
		final ArrayList<TravelEvent> list = new ArrayList<TravelEvent>();

		// get travel info for this day
		final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DAY_WHERE,
				new String[] { Long.toString(day.getTripId()), Long.toString(day.getRowId()) }, COL_DEP_DATETIME);
		if (c.moveToFirst()) {
			do {
				final TravelEvent te = new TravelEvent(c);
				list.add(te);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	/**
	 * Shifts all dates of all TravelEvents in a trip to realign the first TravelEvent departure date with the given date
	 *
	 * @return List<TravelEvent> List of shifted TravelEvents (not saved)
	 */
	public static List<TravelEvent> alignDates(final Context context, final Trip trip, final Date alignTo) {
		// Index 0 is the earliest departure because the list is ordered by departure time. For
		// example, with a first departure at 1,000,000 ms and alignTo at 4,600,000 ms, the offset
		// is 3,600,000. An event departing at 2,000,000 then moves to 5,600,000, so durations and
		// gaps between events stay the same.
		final List<TravelEvent> events = getAllAsList(context, trip);
		if (events.size() > 0) {
			final long originalTime = events.get(0).getDepartureDate().getTime();
			final long offset = alignTo.getTime() - originalTime;
			for (final TravelEvent event : events) {
				event.setDepartureDate(new Date(event.getDepartureDate().getTime() + offset));
				event.setArrivalDate(new Date(event.getArrivalDate().getTime() + offset));
			}
		}
		return events;
	}

	/**
	 * Returns null when the view has no row with this id, including a stored row whose try_me
	 * value is not listed in tryme_tab.
	 */
	public static TravelEvent get(final Context context, final long rowId) throws SQLException {
		TravelEvent result = null;
		final String[] whereParams = new String[] { Long.toString(rowId) };
		final Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", whereParams);
		if (c.moveToFirst()) {
			result = new TravelEvent(c);
		}
		if (c != null) {
			c.close();
		}
		return result;
	}

	/**
	 * Same lookup as the Context variant, but it runs inside the caller's transaction so it sees
	 * that transaction's uncommitted changes.
	 */
	public static TravelEvent get(final Transaction tx, final long rowId) throws SQLException {
		TravelEvent result = null;
		final String[] whereParams = new String[] { Long.toString(rowId) };
		final Cursor c = tx.query(VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", whereParams);
		if (c.moveToFirst()) {
			result = new TravelEvent(c);
		}
		if (c != null) {
			c.close();
		}
		return result;
	}

	public static int deleteAll(Transaction tx) {
		// The row count returned by the transaction is narrowed to int for the caller.
		final long deletedRows = tx.delete(TABLE_NAME, TravelEvent.DELETE_ALL_WHERE, null);
		return (int) deletedRows;
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		final DbCreator creator = new DbCreator();
		creator.doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final DbCreator creator = new DbCreator();
		creator.doUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Holds the schema statements so doCreate and doUpgrade share one definition of table, indexes
	 * and view.
	 */
	static class DbCreator {

		public void doCreate(final SQLiteDatabase db) {
			// Date columns are declared as timestamp but receive the epoch-millisecond longs
			// written by save. When SQLite foreign key enforcement is on, deleting a day_tab row
			// also removes its events.
			final String createTableText =
				"create table " + TABLE_NAME +
				" (_id integer primary key autoincrement,"
				+ "\n   " + COL_TRIP_ID + " long not null,"
				+ "\n   " + COL_DAY_ID + " long not null,"
				+ "\n   " + COL_DEP_DATETIME + " timestamp not null,"
				+ "\n   " + COL_ARR_DATETIME + " timestamp not null,"
				+ "\n   " + COL_DEP_AREA + " text,"
				+ "\n   " + COL_ARR_AREA + " text,"
				+ "\n   " + COL_ARR_NEXT_DAY + " boolean,"
				+ "\n   " + COL_XFER_STATE + " integer,"
				+ "\n   " + COL_XFER_MSG + " text,"
				+ "\n   " + COL_TRY_ME + " boolean not null,"

				// constraints
				+ "\nforeign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)";

			// These two indexes serve the trip-id and trip-plus-day lookups used by the query
			// methods.
			final String createTripIndexText = "create index "
				+ TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_TRIP_ID + ")";

			final String createSeqIndexText = "create index "
				+ TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_DAY_ID + ")";

			db.execSQL(createTableText);
			db.execSQL(createTripIndexText);
			db.execSQL(createSeqIndexText);

			// The view is built only after the table it selects from exists.
			createView(db);
		}

		public void doUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any database older than version 6 gets the full table, indexes and view; upgrades
			// from version 6 onward change nothing here.
			if (oldVersion < 6) {
				// create table, indexes and view
				doCreate(db);
			}
		}

		private void createView(SQLiteDatabase db) {
			// The view is dropped first because the create statement has no if-not-exists clause
			// and would fail on an existing view.
			final String dropViewText = "drop view if exists " + VIEW_NAME;

			final String createViewText =
				"create view " + VIEW_NAME + " as select"
				+ "\n   " + TABLE_NAME +".*"
				+ "\nfrom " + TABLE_NAME + ", tryme_tab where "
				+ TRYME_WHERE;

			db.execSQL(dropViewText);
			db.execSQL(createViewText);
		}

	}

}
