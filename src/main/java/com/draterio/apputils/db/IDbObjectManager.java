/*
 * Supplies a database name and version, and handles creation and version-to-version upgrades.
 */
package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

public interface IDbObjectManager
{
	public String getDbName();
	public int getDbVersion();
	
	public void doCreate(SQLiteDatabase db);

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
