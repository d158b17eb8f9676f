/*
 * Contract for a database object that creates its tables and upgrades them between versions.
 */
package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

public interface IDbObject
{
	public void doCreate(SQLiteDatabase db);

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
