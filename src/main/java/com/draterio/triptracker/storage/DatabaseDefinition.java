/*
 * Declares database.db at version 11 and passes creation and upgrade on to each stored type, whose
 * own doCreate and doUpgrade decide what to run. Database deletes files below version 7 instead of
 * upgrading them.
 */
package com.draterio.triptracker.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObjectManager;

public final class DatabaseDefinition implements IDbObjectManager {
	@Override
	public int getDbVersion() {
		return 11;
	}
	
	/**
	 * Database reads this to decide whether an existing file is upgraded or deleted; raising it
	 * discards more of the older databases.
	 */
	int getOldestUpgradableVersion() {
		return 7;
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		// Order matters where one object reads another's table: TryMe is created before Currency,
		// whose view reads tryme_tab.
		new Dual().doCreate(db);
		new TryMe().doCreate(db);
		new Configuration().doCreate(db);
		new Company().doCreate(db);
		new Currency().doCreate(db);
		new ExpenseCode().doCreate(db);
		new AllowanceArea().doCreate(db);
		new Project().doCreate(db);
		new ProjectActivity().doCreate(db);
		new ProjectActivitySearchResult().doCreate(db);
		new ProjectSearchResult().doCreate(db);
		new Trip().doCreate(db);
		new Mileage().doCreate(db);
		new Receipt().doCreate(db);
		new DeductionAndBenefit().doCreate(db);
		new TravelEvent().doCreate(db);
		new Day().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every object receives the same old and new versions and skips the steps that do not
		// apply; for example, from version 8, Configuration runs only its version 9 column step.
		new Dual().doUpgrade(db, oldVersion, newVersion);
		new TryMe().doUpgrade(db, oldVersion, newVersion);
		new Configuration().doUpgrade(db, oldVersion, newVersion);
		new Company().doUpgrade(db, oldVersion, newVersion);
		new Currency().doUpgrade(db, oldVersion, newVersion);
		new ExpenseCode().doUpgrade(db, oldVersion, newVersion);
		new AllowanceArea().doUpgrade(db, oldVersion, newVersion);
		new Project().doUpgrade(db, oldVersion, newVersion);
		new ProjectActivity().doUpgrade(db, oldVersion, newVersion);
		new ProjectSearchResult().doUpgrade(db, oldVersion, newVersion);
		new ProjectActivitySearchResult().doUpgrade(db, oldVersion, newVersion);
		new Trip().doUpgrade(db, oldVersion, newVersion);
		new Mileage().doUpgrade(db, oldVersion, newVersion);
		new Receipt().doUpgrade(db, oldVersion, newVersion);
		new DeductionAndBenefit().doUpgrade(db, oldVersion, newVersion);
		new TravelEvent().doUpgrade(db, oldVersion, newVersion);
		new Day().doUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public String getDbName() {
		return "database.db";
	}
}
