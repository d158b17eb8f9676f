package com.draterio.triptracker.storage;

import static android.provider.BaseColumns._ID;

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

/**
 * Represents a mileage record.
 */
public final class Mileage implements IDbObject {

	private static final String TAG = Mileage.class.getSimpleName();
	
	public static final String TABLE_NAME = "mileage_tab";
	public static final String VIEW_NAME = "mileage";
	private static final String RECENT_VIEW_NAME = "recent_mileage";

	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DAY_ID = "day_id";
	public static final String COL_DESC = "description";
	public static final String COL_QUANTITY = "quantity";
	public static final String COL_QUANTITY_UNIT = "quantity_unit";
	public static final String COL_EXP_RULE = "expense_rule";
	public static final String COL_EXP_CODE = "expense_code";
	public static final String COL_EXP_COST = "expense_cost";
	public static final String COL_EXP_DESC = "expense_desc";
	public static final String COL_XFER_STATE = "transfer_state";
	public static final String COL_XFER_MSG = "transfer_message";
	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_PROJECT_ACTIVITY = "project_activity";
	public static final String COL_TRY_ME = "try_me";
	
	public static final String[] ALL_TABLE_COLUMNS = { _ID, COL_TRIP_ID, COL_DAY_ID, COL_DESC, COL_QUANTITY, COL_QUANTITY_UNIT, COL_EXP_RULE, COL_EXP_CODE, COL_EXP_COST, COL_EXP_DESC, COL_XFER_STATE, COL_XFER_MSG, COL_PROJ_ID, COL_SUB_PROJ_ID, COL_PROJECT_ACTIVITY, COL_TRY_ME };
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	public static final String[] RECENT_VIEW_COLUMNS = { COL_DESC };
	
	private static final String DAY_WHERE = COL_DAY_ID + " = ?";
	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";

	/**
	 * Only rows of the current try_me mode are removed.
	 */
	private static final String DELETE_ALL_WHERE = "mileage_tab.try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";
	
	private long _id;
	private long tripId;
	private long dayId;
	private String description;
	private double quantity;
	private String quantityUnit;
	private String expenseRule;
	private String expenseCode;
	private double expenseCost;
	private String expenseDesc;
	private TransferState xferState = TransferState.NOT_SENT;
	private String xferMsg;
	private String projectId;
	private String subProjectId;
	private String projectActivity;
	private boolean tryMe;
	
	
	Mileage(){}
	

	/**
	 * Expects a cursor positioned on a row with every column in ALL_VIEW_COLUMNS; null numbers
	 * read back as 0.
	 */
	Mileage(Cursor c) {
		this._id = c.getLong(c.getColumnIndex(_ID));
		this.tripId = c.getLong(c.getColumnIndex(COL_TRIP_ID));
		this.dayId = c.getLong(c.getColumnIndex(COL_DAY_ID));
		this.description = c.getString(c.getColumnIndex(COL_DESC));
		this.quantity = c.getDouble(c.getColumnIndex(COL_QUANTITY));
		this.quantityUnit = c.getString(c.getColumnIndex(COL_QUANTITY_UNIT));
		this.expenseRule = c.getString(c.getColumnIndex(COL_EXP_RULE));
		this.expenseCode = c.getString(c.getColumnIndex(COL_EXP_CODE));
		this.expenseCost = c.getDouble(c.getColumnIndex(COL_EXP_COST));
		this.expenseDesc = c.getString(c.getColumnIndex(COL_EXP_DESC));
		this.xferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_XFER_STATE)));
		this.xferMsg = c.getString(c.getColumnIndex(COL_XFER_MSG));
		this.projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		this.subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		this.projectActivity = c.getString(c.getColumnIndex(COL_PROJECT_ACTIVITY));
		this.tryMe = (c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1);
	}
	
	
	public long getRowId() { return _id; }
	public long getTripId() { return tripId; }
	public long getDayId() { return dayId; }	
	public String getDescription() { return description; }
	public double getQuantity() { return quantity; }
	public String getQuantityUnit() { return quantityUnit; }
	public String getExpenseRule() { return expenseRule; }
	public String getExpenseCode() { return expenseCode; }
	public double getExpenseCost() { return expenseCost; }
	public String getExpenseDescription() { return expenseDesc; }
	public TransferState getTransferState() { return xferState; }
	public String getTransferMessage() { return xferMsg; }
	public String getProjectId() { return projectId; }
	public String getSubProjectId() { return subProjectId; }
	public String getProjectActivity() { return projectActivity; }

	void setTripId(long tripId) { this.tripId = tripId; }
	void setDayId(long dayId) { this.dayId = dayId; }	
	public void setDescription(String description) { this.description = description; }
	public void setQuantity(double quantity) { this.quantity = quantity; }
	public void setQuantityUnit(String quantityUnit) { this.quantityUnit = quantityUnit; }
	public void setExpenseRule(String expenseRule) { this.expenseRule = expenseRule; }
	public void setExpenseCode(String expenseCode) { this.expenseCode = expenseCode; }
	public void setExpenseCost(double expenseCost) { this.expenseCost = expenseCost; }
	public void setExpenseDescription(String desc) { this.expenseDesc = desc; }
	public void setTransferState(TransferState state) { this.xferState = state; }
	public void setTransferMessage(String message) { this.xferMsg = message; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public void setSubProjectId(String subProjectid) { this.subProjectId = subProjectid; }
	public void setProjectActivity(String projectActivity) { this.projectActivity = projectActivity; }

	void setTryMe(boolean tryMe) { this.tryMe = tryMe; } 
	
	
	public void save(Transaction tx) throws SQLException {
		// The capacity is only a hint; fifteen values are put.
		ContentValues values = new ContentValues(15);
		values.put(COL_TRIP_ID, tripId);
		values.put(COL_DAY_ID, dayId);
		values.put(COL_DESC, description);
		values.put(COL_QUANTITY, quantity);
		values.put(COL_QUANTITY_UNIT, quantityUnit);
		values.put(COL_EXP_RULE, expenseRule);
		values.put(COL_EXP_CODE, expenseCode);
		values.put(COL_EXP_COST, expenseCost);
		values.put(COL_EXP_DESC, expenseDesc);
		values.put(COL_XFER_STATE, xferState.getDbValue());
		values.put(COL_XFER_MSG, xferMsg);
		values.put(COL_PROJ_ID, projectId);
		values.put(COL_SUB_PROJ_ID, subProjectId);
		values.put(COL_PROJECT_ACTIVITY, projectActivity);
		values.put(COL_TRY_ME, tryMe);
		
		// A row id of 0 means not yet stored; insert then keeps the new id so a second save
		// updates the same row.
		if (_id == 0) {
			_id = tx.insert(TABLE_NAME, values);
		}
		else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(_id) });
		}
	}

	
	/**
	 * Gets a Mileage cursor from the database.
	 * @param context the context to use for the query.
	 * @param day the day to use as parent.
	 * @return a cursor representing all mileage records for the day.
	 * @throws SQLException on sql errors
	 */
	public static Cursor getAll(final Context context, final Day day) throws SQLException {
		// The day must already be saved, or its row id matches no mileage.
		String[] whereParams = { Long.toString(day.getRowId()) };
		// The returned cursor must be closed by the caller; getAllAsList does this itself.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DAY_WHERE, whereParams);
		return c;
	}
	

	/**
	 * Gets a Mileage cursor from the database.
	 * @param context the context to use for the query.
	 * @param trip the trip to use as parent.
	 * @return a cursor representing all mileage records for the trip.
	 * @throws SQLException on sql errors
	 */
	public static Cursor getAll(final Context context, final Trip trip) throws SQLException {
		String[] whereParams = { Long.toString(trip.getRowId()) };
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams);
		return c;
	}

	
	/**
	 * Gets a Mileage list from the database.
	 * @param context the context to use for the query.
	 * @param day the day to use as parent.
	 * @return a list of all Mileage records for the day.
	 * @throws SQLException on sql errors
	 */
	public static List<Mileage> getAllAsList(final Context context, final Day day) throws SQLException {
		List<Mileage> list = new ArrayList<Mileage>();
		Cursor c = getAll(context, day);
		if (c.moveToFirst()) {
			do {
				Mileage m = new Mileage(c);
				list.add(m);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	
	/**
	 * Gets a Mileage list from the database.
	 * @param context the context to use for the query.
	 * @param trip the trip to use as parent.
	 * @return a list of all Mileage records for the trip.
	 * @throws SQLException on sql errors
	 */
	public static List<Mileage> getAllAsList(final Context context, final Trip trip) throws SQLException {
		List<Mileage> list = new ArrayList<Mileage>();
		Cursor c = getAll(context, trip);
		if (c.moveToFirst()) {
			do {
				Mileage m = new Mileage(c);
				list.add(m);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	
	/**
	 * Gets a list of distinct recently used mileage descriptions.
	 * @param context the context to use for queries
	 * @return all recently used mileage descriptions
	 */
	public static String[] getRecentMileageList(Context context) {
		// The array is sized from the row count before reading, so each distinct description fills
		// one slot; an empty view gives an empty array.
		Cursor c = DbHelper.query(context, RECENT_VIEW_NAME, RECENT_VIEW_COLUMNS, COL_DESC);
		final String[] recent = new String[c.getCount()];
		if (c.moveToFirst()) {
			int index = 0;
			do { recent[index++] = c.getString(0); } while (c.moveToNext());
		}
		c.close();
		return recent;	
	}
	
	
	/**
	 * Static method to get a Mileage from the database.
	 * @param context the context to use for the query
	 * @param id the id of the mileage
	 * @return the Mileage found or null if no such Mileage exists.
	 * @throws SQLException on sql errors
	 */
	public static Mileage get(final Context context, final long id) throws SQLException
	{
		Mileage mileage = null;
		String[] whereParams = { Long.toString(id) };
		// Looks up through the view, so a row of the other try_me mode yields null.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", whereParams);
		if (c.moveToFirst()) {
			mileage = new Mileage(c);
		}
		if (c != null)
			c.close();
		return mileage;
	}
	
	
	/**
	 * Deletes an entity by primary key.
	 * @param tx the transaction to use
	 * @param id the id of the entity to delete
	 * @return the number of rows deleted
	 */
	public static int delete(final Transaction tx, final long id) {
		long deletedRows = tx.delete(TABLE_NAME, "_id = ?", new String[] { Long.toString(id) });
		return (int)deletedRows;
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
				.append("   " + COL_TRIP_ID + " integer not null,\n")
				.append("   " + COL_DAY_ID + " integer not null,\n")
				.append("   " + COL_DESC + " text,\n")
				.append("   " + COL_QUANTITY + " decimal,\n")
				.append("   " + COL_QUANTITY_UNIT + " text,\n")
				.append("   " + COL_EXP_RULE + " text,\n")
				.append("   " + COL_EXP_CODE + " text,\n")
				.append("   " + COL_EXP_COST + " decimal,\n")
				.append("   " + COL_EXP_DESC + " text,\n")
				.append("   " + COL_XFER_STATE + " integer,\n")
				.append("   " + COL_XFER_MSG + " text,\n")
				.append("   " + COL_PROJ_ID + " text,\n")
				.append("   " + COL_SUB_PROJ_ID + " text,\n")
				.append("   " + COL_PROJECT_ACTIVITY + " text,\n")
				.append("   " + COL_TRY_ME + " boolean not null,\n")
				.append("foreign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)")
				.toString();
			
			// Indexes back the trip and day lookups used by getAll.
			final String createTripIndexText = "create index mileage_tab_ix1 on " + TABLE_NAME + " (trip_id)";
			final String createDayIndexText = "create index mileage_tab_ix2 on " + TABLE_NAME + " (day_id)";
	
			db.execSQL(createTableText);
			db.execSQL(createTripIndexText);
			db.execSQL(createDayIndexText);
			// The views are built by the same method the upgrade uses so both paths give the same
			// definitions.
			createView(db);
		}
		
		
		public void doUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			boolean viewMustBeReCreated = false;
			// Versions before 9 lack the project columns; the view selects mileage_tab.* and so is
			// rebuilt to show them.
			if (oldVersion < 9) {
				upgradeToVersion9(db);
				viewMustBeReCreated = true;
			}
			
			if (viewMustBeReCreated)
				createView(db);
		}
		
		private void createView(SQLiteDatabase db) {
			final String dropViewText = "drop view if exists " + VIEW_NAME;
			final String dropRecentViewText = "drop view if exists " + RECENT_VIEW_NAME;
			final String createViewText =  "create view " + VIEW_NAME + " as select\n   mileage_tab.*\n   from mileage_tab, tryme_tab where mileage_tab.try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";
			final String createRecentViewText =  "create view " + RECENT_VIEW_NAME + " as select distinct\n   " + COL_DESC + "\n   from " + VIEW_NAME;

			// The recent view reads from the mileage view, so it is dropped first and recreated
			// after it.
			db.execSQL(dropRecentViewText);
			db.execSQL(dropViewText);
			db.execSQL(createViewText);
			db.execSQL(createRecentViewText);
		}

		
		private void upgradeToVersion9(SQLiteDatabase db) {
			// Added columns are nullable, so existing rows get null for them.
			final String addProjectIdText = "alter table mileage_tab add " + COL_PROJ_ID + " text";
			final String addSubProjectIdText = "alter table mileage_tab add " + COL_SUB_PROJ_ID + " text";
			final String addProjectActivityText = "alter table mileage_tab add " + COL_PROJECT_ACTIVITY + " text";
		
			db.execSQL(addProjectIdText);
			db.execSQL(addSubProjectIdText);
			db.execSQL(addProjectActivityText);
		}
	}
}
