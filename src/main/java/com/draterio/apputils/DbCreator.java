package com.draterio.apputils;

import android.database.sqlite.SQLiteDatabase;

/**
 * This interface needs to be implemented by the client application in order for the framework to
 * interact with the proper database
 */
public interface DbCreator {
	/**
	 * Implementations receive the open database to create the schema or move it from oldVersion to
	 * newVersion.
	 */
	void doCreate(SQLiteDatabase db);
	void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);	
}
