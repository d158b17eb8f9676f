/*
 * Creates a one-column table holding a single row with value 'X', on a fresh database or when
 * upgrading from a version below 6; both entry points hand off to the nested creator, and
 * SELECT_ALL reads the table back.
 */
package com.draterio.triptracker.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObject;

/**
 * Dummy table holding a single row.
 */
public final class Dual implements IDbObject {

	@SuppressWarnings("unused")
	private static final String TAG = Dual.class.getSimpleName();
	
	public static final String TABLE_NAME = "dual";
	
	private static final String COL_X = "x";
	
	public static final String SELECT_ALL = "select * from " + TABLE_NAME;

	
	Dual(){}
	
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	
	@Override
	public void doUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
		new DbCreator().doUpgrade(db, fromVersion, toVersion);
	}

	
	private static class DbCreator {
		
		public void doCreate(SQLiteDatabase db) {
			final String createTableText = new StringBuilder(
				"create table " + TABLE_NAME + " (\n")
				.append("   " + COL_X + " text not null)")
				.toString();

			final String insertRowText = "insert into " + TABLE_NAME + " (" + COL_X + ") values ('X')";

			db.execSQL(createTableText);
			// Runs after the create so the new table starts with one row.
			db.execSQL(insertRowText);
		}
		
		
		public void doUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Only upgrades from below 6 create the table: 5 to 9 creates it, while 6 to 9 leaves
			// it untouched.
			if (oldVersion < 6)
				doCreate(db);
		}
	}
}
