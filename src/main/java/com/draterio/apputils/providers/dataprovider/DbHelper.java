/*
 * Adapts SQLiteOpenHelper to an IDbObjectManager. The manager supplies the database name and
 * version, and creating or upgrading the schema is handed to it. Each writable connection also has
 * SQLite foreign key enforcement turned on when it opens.
 */
package com.draterio.apputils.providers.dataprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draterio.apputils.db.IDbObjectManager;

/**
 * SQLiteOpenHelper needed by the DataProvider.
 *
 */
final class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = DbHelper.class.getSimpleName();
    private IDbObjectManager dbm;

    /**
     * Constructs a DbHelper.
     *
     * @param context
     * @param dbm
     */
    DbHelper(Context context, IDbObjectManager dbm) {
        // dbm is read before the field is assigned, so a null manager fails here. The null factory
        // argument selects the default cursor factory.
        super(context, dbm.getDbName(), null, dbm.getDbVersion());
        Log.d(TAG, "Constructor, setting dbm");
        this.dbm = dbm;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate, calling dbm.doCreate()");
        dbm.doCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade, calling dbm.onUpgrade()");
        dbm.doUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.d(TAG, "onOpen, enabling foreign key support.");
        // Foreign key enforcement is a per-connection setting, so it is applied on every open
        // rather than once at creation. Read-only connections skip it.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
