/*
 * Maps one row of the trip table to a mutable Java object and back, and owns that table's schema.
 * Reads go through the "trip" view, which keeps only rows whose try_me value appears in
 * tryme_tab.is_tryme_mode, so every lookup, list and count is limited to the current try-me mode.
 * Inserts, updates and deletes go straight to trip_tab. The cursor constructor fills the fields,
 * and save() inserts when rowId is 0 or updates otherwise, keeping the generated id. The static
 * query helpers build trips from cursors they close in finally blocks, and DbCreator creates or
 * upgrades the table and rebuilds the view.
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
import com.draterio.triptracker.TransferState;
import com.draterio.triptracker.TripState;
import com.draterio.triptracker.TripTrackerApplication;
import com.draterio.triptracker.TripType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link Trip} class represents the header record for a trip.
 */
public final class Trip implements IDbObject {
    private static final String TAG = Trip.class.getSimpleName();

    /** The constants */
    public static final String VIEW_NAME = "trip";
    /**
     * Base table that save(), delete() and deleteAll() write to; the query helpers read through
     * VIEW_NAME instead.
     */
    public static final String TABLE_NAME = "trip_tab";
    
    // Type ids
    public final static int TYPE_DOMESTIC_TRIP = 0;
    public final static int TYPE_INTERNATIONAL_TRIP = 1;
    public final static int TYPE_EXPENSE_ONLY = 2;
    public final static int TYPE_MILEAGE_ONLY = 3;
    public final static int TYPE_ENTERTAINMENT_ONLY = 4;

    /** Static query parameters */
    public final static String ORDER_BY_DEFAULT = "_id";

    /**
     * Same try-me predicate the view uses, written against trip_tab so deleteAll() removes only
     * the current mode's rows from the base table.
     */
    private static final String DELETE_ALL_WHERE = "trip_tab.try_me in "
            + "(select tryme_tab.is_tryme_mode from tryme_tab)";

    /** Static columns */
    public static final String COL_TRIP_STATE = "trip_state";
    /**
     * These values are the column names stored in existing databases, so changing one also needs
     * an upgrade step that renames the column, or reads of older data will fail.
     */
    public static final String COL_XFER_STATE = "tranfer_state";
    public static final String COL_IS_CURRENT = "is_current";
    public static final String COL_TRIP_TYPE = "trip_type";
    public static final String COL_EXPENSE_ID = "expense_id";
    public static final String COL_ORG_CODE = "org_code";
    public static final String COL_COMPANY = "company";
    public static final String COL_EMP_NO = "emp_no";
    public static final String COL_PURPOSE = "purpose";
    public static final String COL_INFORMATION = "information";
    public static final String COL_EXPENSE_RULE = "expense_rule";
    public static final String COL_PROJ_ID = "project_id";
    public static final String COL_SUB_PROJ_ID = "sub_project_id";
    public static final String COL_PROJECT_ACTIVITY = "project_activity";
    public static final String COL_HAS_EXPENSE = "has_expense";
    public static final String COL_START_DATE = "start_date";
    public static final String COL_END_DATE = "end_date";
    public static final String COL_ALLOWANCE_AMOUNT = "allowance_amount";
    public static final String COL_TOTAL_AMOUNT = "total_amount";
    public static final String COL_MILEAGE_AMOUNT = "mileage_amount";
    public static final String COL_XFER_MSG = "tranfer_message";
    public static final String COL_HEADER_XFER_STATE = "header_transfer_state";
    public static final String COL_HEADER_XFER_MSG = "header_transfer_message";
    public static final String COL_TEMP_UUID = "temp_uuid";
    public static final String COL_XFER_DATE = "transfer_date";
    public static final String COL_DO_CONFIRM = "do_confirm";

    /**
     * Set from the application's isTrying() in createTrip() and compared with
     * tryme_tab.is_tryme_mode by both the view and DELETE_ALL_WHERE.
     */
    public static final String COL_TRY_ME = "try_me";

    /**
     * Order here does not matter, because Trip(Cursor) looks each column up by name. Every column
     * that constructor reads must be listed, though, or getColumnIndex returns -1 for it.
     */
    public static final String[] ALL_TABLE_COLUMNS = { 
        BaseColumns._ID, 
        COL_TRIP_STATE, 
        COL_XFER_STATE, 
        COL_IS_CURRENT, 
        COL_TRIP_TYPE,
        COL_COMPANY, 
        COL_EXPENSE_ID, 
        COL_ORG_CODE, 
        COL_EMP_NO, 
        COL_PURPOSE,
        COL_INFORMATION, 
        COL_EXPENSE_RULE, 
        COL_PROJ_ID, 
        COL_SUB_PROJ_ID, 
        COL_PROJECT_ACTIVITY,
        COL_START_DATE, 
        COL_END_DATE, 
        COL_ALLOWANCE_AMOUNT, 
        COL_TOTAL_AMOUNT, 
        COL_XFER_MSG, 
        COL_HEADER_XFER_STATE, 
        COL_HEADER_XFER_MSG, 
        COL_TEMP_UUID, COL_XFER_DATE, 
        COL_TRY_ME, 
        COL_DO_CONFIRM, 
        COL_MILEAGE_AMOUNT, 
        COL_HAS_EXPENSE
    };
    /**
     * Same array instance as ALL_TABLE_COLUMNS, which holds because the view selects trip_tab.*
     * and so exposes identical column names.
     */
    public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;

    /** Creates and upgrades the trip table and its view. */
    static class DbCreator {
        /**
         * A fresh database gets every column, including those the upgrade steps add, so new
         * installs never run the upgrades. The table is created before the view because the view
         * selects from it.
         */
        public void doCreate(SQLiteDatabase db) {
            final String createTableText = "create table " + TABLE_NAME + " ("
                    + BaseColumns._ID + " integer primary key autoincrement,\n"
                    + "   " + COL_TRIP_STATE + " integer not null,\n"
                    + "   " + COL_XFER_STATE + " integer not null,\n"
                    + "   " + COL_TRIP_TYPE + " integer not null,\n"
                    + "   " + COL_IS_CURRENT + " boolean not null,\n"
                    + "   " + COL_COMPANY + " text,\n"
                    + "   " + COL_EMP_NO + " text,\n"
                    + "   " + COL_EXPENSE_ID + " text,\n"
                    + "   " + COL_ORG_CODE + " text,\n"
                    + "   " + COL_PURPOSE + " text,\n"
                    + "   " + COL_INFORMATION + " text,\n"
                    + "   " + COL_EXPENSE_RULE + " text,\n"
                    + "   " + COL_PROJ_ID + " text,\n"
                    + "   " + COL_SUB_PROJ_ID + " text,\n"
                    + "   " + COL_PROJECT_ACTIVITY + " text,\n"
                    + "   " + COL_START_DATE + " datetime,\n"
                    + "   " + COL_END_DATE + " datetime,\n"
                    + "   " + COL_ALLOWANCE_AMOUNT + " decimal,\n"
                    + "   " + COL_TOTAL_AMOUNT + " decimal,\n"
                    + "   " + COL_MILEAGE_AMOUNT + " decimal,\n"
                    + "   " + COL_XFER_MSG + " text,\n"
                    + "   " + COL_HEADER_XFER_STATE + " integer,\n"
                    + "   " + COL_HEADER_XFER_MSG + " text,\n"
                    + "   " + COL_TEMP_UUID + " text,\n"
	                + "   " + COL_XFER_DATE + " datetime,\n"
	                + "   " + COL_TRY_ME + " boolean not null,\n"
	                + "   " + COL_HAS_EXPENSE + " boolean,\n"
                    + "   " + COL_DO_CONFIRM + " boolean)";

            db.execSQL(createTableText);
            createView(db);
        }

        /**
         * Steps are cumulative and run in order. For example, oldVersion 7 runs all three,
         * oldVersion 9 runs only the 10 and 11 steps, and oldVersion 11 or higher runs none and
         * leaves the view alone. newVersion is not used.
         */
        public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean viewMustBeReCreated = false;

            if (oldVersion < 8) {
                upgradeToVersion8(db);
                viewMustBeReCreated = true;
            }
            if (oldVersion < 10) {
                upgradeToVersion10(db);
                viewMustBeReCreated = true;
            }
            if (oldVersion < 11) {
                upgradeToVersion11(db);
                viewMustBeReCreated = true;
            }

            // The view is rebuilt once, after all column changes, rather than after each step.
            if (viewMustBeReCreated) {
                createView(db);
            }
        }

        /**
         * The drop comes first so the same method serves both fresh creation and rebuilding after
         * an upgrade; "if exists" keeps the first run from failing.
         */
        private void createView(SQLiteDatabase db) {
            final String dropViewText = "drop view if exists " + VIEW_NAME;
            final String createViewText = "create view " + VIEW_NAME + " as select\n"
                    + "   " + TABLE_NAME + ".*\n"
                    + "from " + TABLE_NAME + ", tryme_tab where " + TABLE_NAME + "." + COL_TRY_ME
                    + " in (select tryme_tab.is_tryme_mode from tryme_tab)";

            db.execSQL(dropViewText);
            db.execSQL(createViewText);
        }

        /**
         * Adds transfer_date and backfills it with the upgrade time, in epoch millis written as a
         * literal, for rows already past NOT_SENT and QUEUED. getOlderThanDays() can then age
         * those rows, while unsent rows keep null.
         */
        private void upgradeToVersion8(SQLiteDatabase db) {
            final String xferColumnText = "alter table " + TABLE_NAME + " add " + COL_XFER_DATE
                    + " datetime";
            final String xFerUpdateText = "update " + TABLE_NAME + " set " + COL_XFER_DATE
                    + " = " + System.currentTimeMillis()
                    + " where " + COL_XFER_STATE + " != " + TransferState.NOT_SENT.getDbValue()
                    + " and " + COL_XFER_STATE + " != " + TransferState.QUEUED.getDbValue(); 

            db.execSQL(xferColumnText);
            db.execSQL(xFerUpdateText);
        }

        private void upgradeToVersion10(SQLiteDatabase db) {
            // The column is added as nullable, then existing rows are set to 0 so they read back
            // as false rather than null.
            final String doConfirmColumnText = "alter table " + TABLE_NAME + " add " + COL_DO_CONFIRM
                    + " boolean";
            final String doConfirmUpdateText = "update " + TABLE_NAME + " set " + COL_DO_CONFIRM
                    + " = 0 where " + COL_DO_CONFIRM + " IS NULL";

            db.execSQL(doConfirmColumnText);
            db.execSQL(doConfirmUpdateText);
        }

        /**
         * Adds two nullable columns and backfills each with 0: mileage_amount matches the field's
         * 0.0 default, and has_expense reads back as false.
         */
        private void upgradeToVersion11(SQLiteDatabase db) {
            final String mileageAmountColumnText = "alter table " + TABLE_NAME + " add " + COL_MILEAGE_AMOUNT
                    + " decimal";
            final String mileageAmountUpdateText = "update " + TABLE_NAME + " set " + COL_MILEAGE_AMOUNT
                    + " = 0 where " + COL_MILEAGE_AMOUNT + " IS NULL";

            db.execSQL(mileageAmountColumnText);
            db.execSQL(mileageAmountUpdateText);
            
            final String hasExpenseColumnText = "alter table " + TABLE_NAME + " add " + COL_HAS_EXPENSE
                    + " boolean";
            final String hasExpenseUpdateText = "update " + TABLE_NAME + " set " + COL_HAS_EXPENSE
                    + " = 0 where " + COL_HAS_EXPENSE + " IS NULL";

            db.execSQL(hasExpenseColumnText);
            db.execSQL(hasExpenseUpdateText);
        }
    }

    /**
     * 0 means the trip has not been inserted yet; save() relies on this to choose between insert
     * and update.
     */
    private long rowId;
    private TripState tripState = TripState.IN_PROGRESS;
    private TransferState xferState = TransferState.NOT_SENT;
    private String xferMessage;
    private boolean isCurrent;

    private TripType tripType = TripType.DOMESTIC;
    private String expenseId;
    private String orgCode;
    private String company;
    private String empNo;
    private String purpose;
    private String information;
    private String expenseRule;
    private String projectId;
    private String subProjectId;
    private String projectActivity;

    private Date startDate;
    private Date endDate;
    private Date xferDate;
    /**
     * Boxed so that null can mean "allowance not calculated". isAllowanceCalculated() and save()
     * tell null apart from 0.0, unlike the primitive amounts below.
     */
    private Double allowanceAmount;
    private double totalAmount;
    private double mileageAmount;

    private TransferState headerXferState = TransferState.NOT_SENT;
    private String headerXferMessage;
    private String tempUUID;
    private boolean confirmFlag = false;
    private boolean expenseFlag = false;
    
    /**
     * Package-private and set only by createTrip() or the cursor constructor; there is no setter.
     */
    boolean tryMe;

    /**
     * Expects a cursor positioned on a row that contains all ALL_VIEW_COLUMNS. Boolean columns
     * count as true only when the stored integer is exactly 1.
     */
    Trip(Cursor c) {
        this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        this.tripState = TripState.getValue(c.getInt(c.getColumnIndex(Trip.COL_TRIP_STATE)));
        this.xferState = TransferState.getValue(c.getInt(c.getColumnIndex(Trip.COL_XFER_STATE)));
        this.xferMessage = c.getString(c.getColumnIndex(Trip.COL_XFER_MSG));
        this.isCurrent = c.getInt(c.getColumnIndex(Trip.COL_IS_CURRENT)) == 1;

        this.tripType = TripType.getValue(c.getInt(c.getColumnIndex(Trip.COL_TRIP_TYPE)));
        this.company = c.getString(c.getColumnIndex(Trip.COL_COMPANY));
        this.expenseId = c.getString(c.getColumnIndex(Trip.COL_EXPENSE_ID));
        this.orgCode = c.getString(c.getColumnIndex(Trip.COL_ORG_CODE));
        this.empNo = c.getString(c.getColumnIndex(Trip.COL_EMP_NO));
        this.purpose = c.getString(c.getColumnIndex(Trip.COL_PURPOSE));
        this.information = c.getString(c.getColumnIndex(Trip.COL_INFORMATION));
        this.expenseRule = c.getString(c.getColumnIndex(Trip.COL_EXPENSE_RULE));
        this.projectId = c.getString(c.getColumnIndex(Trip.COL_PROJ_ID));
        this.subProjectId = c.getString(c.getColumnIndex(Trip.COL_SUB_PROJ_ID));
        this.projectActivity = c.getString(c.getColumnIndex(Trip.COL_PROJECT_ACTIVITY));
        this.confirmFlag = c.getInt(c.getColumnIndex(Trip.COL_DO_CONFIRM)) == 1;
        this.expenseFlag = c.getInt(c.getColumnIndex(Trip.COL_HAS_EXPENSE)) == 1;

        // these can be null so we check before looking them up
        int colIndex = c.getColumnIndex(Trip.COL_START_DATE);
        // Dates are stored as epoch millis by save(), so the null check keeps the field null
        // instead of becoming Date(0).
        if (!c.isNull(colIndex)) {
            this.startDate = new Date(c.getLong(colIndex));
        }
        colIndex = c.getColumnIndex(Trip.COL_END_DATE);
        if (!c.isNull(colIndex)) {
            this.endDate = new Date(c.getLong(colIndex));
        }
        colIndex = c.getColumnIndex(Trip.COL_XFER_DATE);
        if (!c.isNull(colIndex)) {
            this.xferDate = new Date(c.getLong(colIndex));
        }

        // also can be null but our default is zero
        colIndex = c.getColumnIndex(Trip.COL_ALLOWANCE_AMOUNT);
        // A null allowance leaves allowanceAmount null, so isAllowanceCalculated() stays false
        // after reload. Null totals leave the primitive fields at 0.0.
        if (!c.isNull(colIndex)) {
            this.allowanceAmount = c.getDouble(colIndex);
        }
        colIndex = c.getColumnIndex(Trip.COL_TOTAL_AMOUNT);
        if (!c.isNull(colIndex)) {
            this.totalAmount = c.getDouble(colIndex);
        }
        colIndex = c.getColumnIndex(Trip.COL_MILEAGE_AMOUNT);
        if (!c.isNull(colIndex)) {
            this.mileageAmount = c.getDouble(colIndex);
        }
        
        this.headerXferState = TransferState.getValue(c
                .getInt(c.getColumnIndex(Trip.COL_HEADER_XFER_STATE)));
        this.headerXferMessage = c.getString(c.getColumnIndex(Trip.COL_HEADER_XFER_MSG));
        this.tempUUID = c.getString(c.getColumnIndex(Trip.COL_TEMP_UUID));
        // The try-me flag is restored so that a later save() writes the same mode back.
        this.tryMe = c.getInt(c.getColumnIndex(Trip.COL_TRY_ME)) == 1;
    }

    Trip() {
    }

    public boolean getConfirmFlag() {
        return confirmFlag;
    }

    public void setConfirmFlag(boolean confirm) {
        this.confirmFlag = confirm;
    }

    public boolean getExpenseFlag() {
        return expenseFlag;
    }

    public void setExpenseFlag(boolean expenseFlag) {
        this.expenseFlag = expenseFlag;
    }

    /**
     * Gets the DB id for this {@link Trip}.
     */
    public long getRowId() {
        return rowId;
    }
    
    public TripType getTripType() {
        return tripType;
    }

    public TripState getTripState() {
        return tripState;
    }

    public TransferState getTransferState() {
        return xferState;
    }

    public String getTransferMessage() {
        return xferMessage;
    }

    public TransferState getHeaderTransferState() {
        return headerXferState;
    }

    public String getHeaderTransferMessage() {
        return headerXferMessage;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getInformation() {
        return information;
    }

    public String getExpenseRule() {
        return expenseRule;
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

    public String getCompany() {
        return company;
    }

    public String getEmpNo() {
        return empNo;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    /**
     * Returns a copy so callers can't change the trip's date through the returned object; returns
     * null when no date is set. The other two date getters work the same way.
     */
    public Date getStartDate() {
        Date date = null;
        if (startDate != null) {
            date = new Date(startDate.getTime());
        }
        return date;
    }

    public Date getEndDate() {
        Date date = null;
        if (endDate != null) {
            date = new Date(endDate.getTime());
        }
        return date;
    }

    public Date getTransferDate() {
        Date date = null;
        if (xferDate != null) {
            date = new Date(xferDate.getTime());
        }
        return date;
    }
    
    /**
     * True once setAllowanceAmount() has been called, or when the loaded row had a non-null
     * allowance.
     */
    public boolean isAllowanceCalculated() {
        return this.allowanceAmount != null;
    }
    
    /**
     * Returns 0 when no allowance has been calculated, so use isAllowanceCalculated() to tell a
     * real 0.0 apart from "not calculated".
     */
    public double getAllowanceAmount() {
        double amount = 0;
        if (allowanceAmount != null) {
            amount = allowanceAmount;
        }
        return amount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getTempUUID() {
        return tempUUID;
    }

    public boolean isTryMe() {
        return tryMe;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmpNo(String empNo) {
        this.empNo = empNo;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setIsCurrent(boolean current) {
        this.isCurrent = current;
    }

    public void setTripType(TripType type) {
        this.tripType = type;
    }

    public void setTripState(TripState state) {
        this.tripState = state;
    }

    public void setTransferState(TransferState state) {
        this.xferState = state;
    }

    public void setTransferMessage(String message) {
        this.xferMessage = message;
    }

    public void setHeaderTransferState(TransferState state) {
        this.headerXferState = state;
    }

    public void setHeaderTransferMessage(String message) {
        this.headerXferMessage = message;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public void setExpenseRule(String rule) {
        this.expenseRule = rule;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setSubProjectId(String subProjectId) {
        this.subProjectId = subProjectId;
    }

    public void setProjectActivity(String activity) {
        this.projectActivity = activity;
    }

    /**
     * Stores a copy of the argument. A null argument throws NullPointerException from getTime(),
     * so a date can't be cleared through these setters.
     */
    public void setStartDate(Date date) {
        this.startDate = new Date(date.getTime());
    }

    public void setEndDate(Date date) {
        this.endDate = new Date(date.getTime());
    }

    public void setTransferDate(Date date) {
        this.xferDate = new Date(date.getTime());
    }

    /**
     * After this call the allowance counts as calculated; no setter puts it back to null.
     */
    public void setAllowanceAmount(double amount) {
        this.allowanceAmount = amount;
    }

    public void setTotalAmount(double amount) {
        this.totalAmount = amount;
    }

    public void setMileageAmount(double amount) {
        this.mileageAmount = amount;
    }

    public void setTempUUID(String uuid) {
        this.tempUUID = uuid;
    }

    /**
     * Writes every column except _id. An unsaved trip (rowId 0) is inserted and takes the new id;
     * a saved one is updated in place. Either way the row's id is returned.
     */
    public long save(Transaction tx) throws SQLException {
        final ContentValues values = new ContentValues(24);
        values.put(COL_TRIP_STATE, tripState.getDbValue());
        values.put(COL_XFER_STATE, xferState.getDbValue());
        values.put(COL_XFER_MSG, xferMessage);
        // Booleans go in through ContentValues and are read back by the cursor constructor with an
        // == 1 test.
        values.put(COL_IS_CURRENT, isCurrent);

        values.put(COL_TRIP_TYPE, tripType.getDbValue());
        values.put(COL_EXPENSE_ID, expenseId);
        values.put(COL_ORG_CODE, orgCode);
        values.put(COL_COMPANY, company);
        values.put(COL_EMP_NO, empNo);
        values.put(COL_PURPOSE, purpose);
        values.put(COL_INFORMATION, information);
        values.put(COL_EXPENSE_RULE, expenseRule);
        values.put(COL_PROJ_ID, projectId);
        values.put(COL_SUB_PROJ_ID, subProjectId);
        values.put(COL_PROJECT_ACTIVITY, projectActivity);
        values.put(COL_DO_CONFIRM, confirmFlag);
        values.put(COL_HAS_EXPENSE, expenseFlag);
        
        // deal with nullable dates
        if (startDate == null) {
            values.putNull(COL_START_DATE);
        } else {
            values.put(COL_START_DATE, startDate.getTime());
        }
        if (endDate == null) {
            values.putNull(COL_END_DATE);
        } else {
            values.put(COL_END_DATE, endDate.getTime());
        }
        if (xferDate == null) {
            values.putNull(COL_XFER_DATE);
        } else {
            values.put(COL_XFER_DATE, xferDate.getTime());
        }

        // deal with nullable allowance
        if (allowanceAmount == null) {
            // Writing NULL rather than 0 keeps the "not calculated" state across a reload.
            values.putNull(COL_ALLOWANCE_AMOUNT);
        } else {

            values.put(COL_ALLOWANCE_AMOUNT, allowanceAmount);
        }

        // amounts are never null because they have a default value
        values.put(COL_TOTAL_AMOUNT, totalAmount);
        values.put(COL_MILEAGE_AMOUNT, mileageAmount);
        values.put(COL_HEADER_XFER_STATE, headerXferState.getDbValue());
        values.put(COL_HEADER_XFER_MSG, headerXferMessage);
        values.put(COL_TEMP_UUID, tempUUID);
        values.put(COL_TRY_ME, tryMe);

        // insert or update based on rowId
        if (rowId == 0) {
            // The returned id is stored so the next save() updates this row instead of inserting a
            // duplicate.
            rowId = tx.insert(TABLE_NAME, 
                    values);
        } else {
            // The row is matched by a bound _id parameter, so only this trip's row changes.
            tx.update(TABLE_NAME, values,
                    BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
        }

        return rowId;
    }

    /**
     * Delete the current record from the database using the supplied transaction.
     */
    public void delete(Transaction tx) {
        // An unsaved trip (rowId 0) matches no row, because autoincrement ids start at 1.
        tx.delete(TABLE_NAME, BaseColumns._ID + " = ?",
                new String[] { Long.toString(rowId) });
    }

    /**
     * Delete all records of the current try-me mode from the database.
     * 
     * @param tx
     *         open transaction
     *         
     * @return the number of rows deleted
     */
    public static int deleteAll(Transaction tx) {
        // The delete count is narrowed to int for the return type.
        long deletedRows = tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
        return (int) deletedRows;
    }

    /** Create a new trip of specified type */
    public static Trip createTrip(Context context, TripType tripType) {
        // The application context must be a TripTrackerApplication, or this cast throws
        // ClassCastException.
        TripTrackerApplication app = (TripTrackerApplication) context.getApplicationContext();

        Trip t = new Trip();
        t.setTripType(tripType);
        // The mode is captured once, at creation, so the trip stays visible only in the view for
        // that mode.
        t.tryMe = app.isTrying();
        return t;
    }

    /** Get all trips in the given order */
    public static List<Trip> getAll(Context context, String orderBy) {
        // Null param and value make getManyByParam() query without a where clause, though the view
        // still limits the result to the current mode.
        return getManyByParam(context, null, null, orderBy);
    }

    /** Get all trips that were transferred more than the given number of days ago, ordered by row id. */
    public static List<Trip> getOlderThanDays(Context context, int days) {
        // The arithmetic is in long, because days 30 gives 2,592,000,000 ms, which is more than
        // the int maximum of 2,147,483,647.
        Date oldDate = new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L);
        // Rows with a null transfer_date never match, because comparing NULL with "<" is not true
        // in SQL.
        final String whereClause = COL_XFER_DATE + " < ?";
        List<Trip> list = new ArrayList<Trip>();
        Cursor c = null;
        try {
            // The cutoff is bound as a string of millis; the datetime column's numeric affinity
            // makes SQLite compare it as a number.
            c = DbHelper.query(context, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, whereClause,
                    new String[] { Long.toString(oldDate.getTime()) }, Trip.ORDER_BY_DEFAULT);
            // moveToFirst() returns false on an empty result, so an empty list is returned.
            if (c.moveToFirst()) {
                do {
                    Trip t = new Trip(c);
                    list.add(t);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /** 
     * Returns a list of all trips that are still queued for transfer, either
     * QUEUED or IN_TRANSIT.
     * 
     * @param context
     *          current android context
     */
    public static List<Trip> getWaitingForTransfer(Context context) {
        // The state values are put into the SQL as integer literals rather than bound parameters,
        // and rows in either state match.
        final String whereClause = COL_XFER_STATE + " = " + TransferState.QUEUED.getDbValue()
                + " or " + COL_XFER_STATE + " = " + TransferState.IN_TRANSIT.getDbValue();
        List<Trip> list = new ArrayList<Trip>();
        Cursor c = null;
        try {
            c = DbHelper.query(context, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, 
                    whereClause, 
                    null, Trip.ORDER_BY_DEFAULT);
            if (c.moveToFirst()) {
                do {
                    Trip t = new Trip(c);
                    list.add(t);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

       return list;
    }

    /** Get a specific trip */
    public static Trip getByRowId(Context context, long rowId) {
        return getOneByParam(context, BaseColumns._ID, Long.toString(rowId));
    }

    /** Get a specific trip using an open transaction */
    public static Trip getByRowId(Transaction tx, long rowId) {
        return getOneByParam(tx, BaseColumns._ID, Long.toString(rowId));
    }

    /** Get the current trip, or null*/
    public static Trip getCurrent(Context context) {
        // Picks the newest IN_PROGRESS trip by highest _id, selecting by trip_state rather than by
        // the is_current column. If several trips are in progress, only the newest is returned.
        List<Trip> list = getManyByParam(context, COL_TRIP_STATE, Integer.toString(TripState.IN_PROGRESS.getDbValue()), "_id desc");
        
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Returns null when no row matches; only the first row is used when several do.
     */
    private static Trip getOneByParam(Context context, String param, String value) {
        Cursor c = null;
        Trip t = null;
        try {
            c = DbHelper.query(context, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, param + " = ?",
                    new String[] { value });
            if (c.moveToFirst()) {
                t = new Trip(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return t;
    }

    /**
     * Same as the Context version, but the query runs through the supplied transaction instead of
     * DbHelper.
     */
    private static Trip getOneByParam(Transaction tx, String param, String value) {
        Cursor c = null;
        Trip t = null;
        try {
            c = tx.query(Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, param + " = ?",
                    new String[] { value });
            if (c.moveToFirst()) {
                t = new Trip(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return t;
    }

    private static List<Trip> getManyByParam(Context context, String param, String value,
            String orderBy) {
        List<Trip> list = new ArrayList<Trip>();
        Cursor c = null;
        try {
            // With both param and value null the query has no where clause; otherwise it filters
            // on "param = ?" with value bound.
            if ((param == null && value == null)) {
                c = DbHelper.query(context, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, orderBy);
            } else {
                c = DbHelper.query(context, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, param + " = ?",
                        new String[] { value }, orderBy);
            }
            if (c.moveToFirst()) {
                do {
                    Trip t = new Trip(c);
                    list.add(t);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /** Get count of queued trips */
    public static int getQueuedCount(Context context) {
        return getCountByParam(context, Trip.COL_XFER_STATE,
                Integer.toString(TransferState.QUEUED.getDbValue()));
    }

    /** Get count of trips with a business error */
    public static int getErrorCount(Context context) {
        return getCountByParam(context, Trip.COL_XFER_STATE,
                Integer.toString(TransferState.BUSINESS_ERROR.getDbValue()));
    }

    /**
     * Referring to a field declared below by its qualified name compiles, and because COL_COUNT is
     * a compile-time constant its value is inlined, so the array holds the expression rather than
     * null.
     */
    private final static String[] COUNT_COLUMNS = new String[] { Trip.COL_COUNT };

    /**
     * The alias gives the aggregate a column name; getCountByParam() reads it by position 0.
     */
    private final static String COL_COUNT = "count(*) as count";

    /**
     * Returns 0 when the cursor has no row. The count comes from the view, so it covers only the
     * current try-me mode.
     */
    private static int getCountByParam(Context context, String param, String value) {
        int count = 0;
        Cursor c = null;
        try {
            if ((param == null && value == null)) {
                c = DbHelper.query(context, Trip.VIEW_NAME, COUNT_COLUMNS);
            } else {
                c = DbHelper.query(context, Trip.VIEW_NAME, COUNT_COLUMNS, param + " = ?",
                        new String[] { value });
            }
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /** Create the trip table and view in the supplied SQLiteDatabase. **/
    @Override
    public void doCreate(SQLiteDatabase db) {
        // DbCreator keeps no state, so a new instance for each call is enough.
        new Trip.DbCreator().doCreate(db);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion decides which upgrade steps run; see DbCreator.doUpgrade.
        new Trip.DbCreator().doUpgrade(db, oldVersion, newVersion);
    }
}
