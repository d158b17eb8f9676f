/*
 * Prepares the on-disk database when the provider starts. A throwaway SQLiteOpenHelper opened at
 * the target version records the stored version. The file is then deleted if it is brand new or
 * older than the oldest upgradable version; otherwise the stored version is written back so the
 * real upgrade runs later.
 */
package com.draterio.triptracker.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.apputils.providers.dataprovider.DataProvider;

public final class Database extends DataProvider {
  private static final String TAG = Database.class.getSimpleName();

  @Override
  public IDbObjectManager onProviderStart() {
    DatabaseDefinition def = new DatabaseDefinition();
    InitDbHelper initHelper = new InitDbHelper(def.getDbName(), def.getDbVersion());
    initHelper.deleteDatabaseIfNeeded(def.getOldestUpgradableVersion());
    return def;
  }

  private class InitDbHelper extends SQLiteOpenHelper {
    private String dbName;
    private int oldVersion;

    InitDbHelper(String dbName, int dbVersion) {
      super(Database.this.getContext(), dbName, null, dbVersion);
      this.dbName = dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      oldVersion = -1;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      this.oldVersion = oldVersion;
    }

    /**
     * oldVersion stays 0 when the stored version already equals the target, so nothing is reset or
     * deleted. For example, version 5 with oldest 7 is deleted, version 9 is reset to 9, and a new
     * file (-1) is deleted.
     */
    void deleteDatabaseIfNeeded(int oldestVersion) {
      SQLiteDatabase db = getWritableDatabase();

      if (oldVersion >= oldestVersion) {
        try {
          db.beginTransaction();
          db.setVersion(oldVersion); // Keep the old version number so the upgrade runs later.
          db.setTransactionSuccessful(); // We only wanted to update the version attribute
        } finally {
          db.endTransaction();
        }
      }
      close();

      // Kill database if too old to perform upgrade or
      // else database was newly created
      if (oldVersion < 0 || (oldVersion > 0 && oldVersion < oldestVersion)) {
        Database.this.getContext().deleteDatabase(dbName);
      }
    }

  }
}
