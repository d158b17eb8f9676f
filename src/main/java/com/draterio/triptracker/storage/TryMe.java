/*
 * Keeps a single boolean flag, whether the app is in try-me mode, in its own SQLite table. Either
 * get overload builds an instance from the first row of a query, using a Context or an open
 * Transaction, and returns null when the table has no row. save writes the in-memory flag back
 * through the caller's transaction. doCreate and doUpgrade hand off to DbCreator, which creates
 * the table and seeds its one row with the flag set.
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

/**
 * Class that represents base data on current setup, such as the tryme mode.
 * 
 */
public final class TryMe implements IDbObject {
	public static final String TABLE_NAME = "tryme_tab";
	
	public static final String COL_TRYME_MODE = "is_tryme_mode";
	public static final String[] ALL_TABLE_COLUMNS = {
		"_id",
		COL_TRYME_MODE
	};	
	
	@SuppressWarnings("unused")
	private static final String TAG = TryMe.class.getSimpleName();
	
	private boolean tryMe;
	
	TryMe() {}
	
	TryMe(Cursor c) { 
		// SQLite keeps the boolean column as an integer, so a stored 1 gives true and any other
		// value gives false.
		tryMe = c.getInt(c.getColumnIndex(COL_TRYME_MODE)) == 1;
	}
	
	public boolean isTrying() {
		return tryMe;
	}
	
	public void setTryMeMode(boolean mode) {
		tryMe = mode;
	}

	public static TryMe get(Context context) {
		TryMe tmpTryMe = null;
		final Cursor c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS);
		// Only the first row is read; any further rows are ignored.
		if(c.moveToFirst()) 
			tmpTryMe = new TryMe(c);
		// The cursor is closed on both paths, whether or not a row was found.
		c.close();
		return tmpTryMe;
	}	

	public static TryMe get(Transaction tx) {
		TryMe tmpTryMe = null;
		final Cursor c = tx.query(TABLE_NAME, ALL_TABLE_COLUMNS);
		if(c.moveToFirst()) 
			tmpTryMe = new TryMe(c);
		c.close();
		return tmpTryMe;
	}
	
	public void save(Transaction tx) throws SQLException {
		final ContentValues values = new ContentValues(5);
		values.put(COL_TRYME_MODE, tryMe);
		// With no where clause the update touches every row in the table, which is the single
		// seeded row; on an empty table nothing is written and no row is added.
		tx.update(TABLE_NAME, values, null, null);		
	}	

	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}	
	
	private static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			final String createTableText = "create table tryme_tab (_id integer primary key autoincrement,\n   " +
				"is_tryme_mode boolean not null)";
			// Seeding the row with 1 makes a freshly created database start in try-me mode.
			final String insertRowText = "insert into tryme_tab (is_tryme_mode) values (1)";	
			
			db.execSQL(createTableText);
			db.execSQL(insertRowText);
		}	
		
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases below version 6 get the table created and seeded here: an upgrade from 5
			// to 7 creates it, while one from 6 to 7 does nothing.
			if(oldVersion < 6) {					
				doCreate(db);
			}
		}		
	}	
	
}
