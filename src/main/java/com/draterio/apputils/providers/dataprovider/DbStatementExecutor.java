package com.draterio.apputils.providers.dataprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Thread for executing statements to the database. It uses one SQLiteDatabase object passed in
 * at construction. The operations are provided to the queue by the DataProvider (client).
 */
final class DbStatementExecutor extends Thread {

    private static final String TAG = DbStatementExecutor.class.getSimpleName();
    private static final long TRANSACTION_TIMEOUT = 6000;

    private SQLiteDatabase db;
    private DbStatementQueue queue;
    private ContentResolver cr;
    private Uri auth;
    private HashMap<String, Void> modifications;
    private String txId;
    private TransactionWatchDog txWatchDog;
    /**
     * Updated on every dequeued operation; the watchdog measures idle time of an open transaction
     * from this.
     */
    private long lastDbAccess = System.currentTimeMillis();

    /**
     * Constructs a DbStatementExecutor.
     *
     * @param ctx
     * @param writeDb
     * @param auth
     * @param queue
     */
    DbStatementExecutor(Context ctx, SQLiteDatabase writeDb, String auth, DbStatementQueue queue) {
        super("DbStatementExecutor");
        this.db = writeDb;
        // tell SQLite that locking should not be performed (we're not using thread-per-connection)
        writeDb.setLockingEnabled(false);
        this.auth = Uri.parse("content://" + auth);
        this.queue = queue;
        modifications = new HashMap<String, Void>();
        cr = ctx.getContentResolver();
    }

    /**
     * Thread logic. Takes the first operation from the queue and executes it.
     */
    @Override
    public void run() {
        boolean doWork = true;

        while (doWork) {
            try {
                // While a transaction is open only operations carrying its txId are taken; others
                // stay queued until commit or rollback clears txId.
                DbStatementContainer op = queue.getFirstOperation(txId); // waits for ops

                if (op != null) {

                    lastDbAccess = System.currentTimeMillis();

                    switch (op.operation) {
                        case DbStatementContainer.INSERT:
                            insert(op);
                            break;
                        case DbStatementContainer.UPDATE:
                            update(op);
                            break;
                        case DbStatementContainer.DELETE:
                            delete(op);
                            break;
                        case DbStatementContainer.QUERY:
                            query(op);
                            break;
                        case DbStatementContainer.DDL:
                            execDDL(op);
                            break;
                        case DbStatementContainer.TX_BEGIN:
                            beginTransaction(op);
                            break;
                        case DbStatementContainer.TX_COMMIT:
                            commitTransaction(op);
                            break;
                        case DbStatementContainer.TX_ROLLBACK:
                            rollbackTransaction(op);
                            break;
                        default:
                            op.exception = new SQLException("Unknown database operation");
                            break;
                    }
                    // Always reached for a dequeued operation, even on error, so the client
                    // blocked in waitForResult is released.
                    op.setOperationComplete();
                }

            } catch (InterruptedException e) {
                // Interrupting this thread is the only way the loop ends.
                doWork = false;
            }
        }
    }

    /**
     * Begins a transaction.
     *
     * @param op
     */
    private void beginTransaction(DbStatementContainer op) {
        // Only one transaction may be open at a time; a second begin fails rather than nesting.
        if (txId != null) {
            op.exception = new SQLException("Attempt to begin transaction without tx lock");
        } else {
            try {
                // Leftover notifications from an earlier transaction are dropped so only this
                // transaction's changes get announced.
                modifications.clear();
                txId = op.txId;
                db.beginTransaction();
                if (op.exception == null) {
                    transactionKeepAlive(op);
                }
            } catch (SQLException se) {
                op.exception = se;
                // The transaction did not start, so it must not hold the executor.
                txId = null;
            }
        }
    }

    /**
     * Commits a transaction.
     *
     * @param op
     */
    private void commitTransaction(DbStatementContainer op) {
        // A null txId on op would throw NullPointerException here, not an SQLException.
        if (!op.txId.equals(txId)) {
            op.exception = new SQLException("Attempt to commit transaction without tx lock");
        } else {
            try {
                cancelTxWatchDog();
                // Marks success before endTransaction; without it endTransaction would roll back.
                db.setTransactionSuccessful();
                db.endTransaction();
                // Change notifications go out only after a successful commit, so observers never
                // see uncommitted data.
                fireNotifyChange();
            } catch (SQLException se) {
                op.exception = se;
            } finally {
                // Runs even if commit fails so the executor is freed for the next transaction.
                modifications.clear();
                txId = null;
            }
        }
    }

    /**
     * Rolls back a transaction.
     *
     * @param op
     */
    private void rollbackTransaction(DbStatementContainer op) {
        // A watchdog rollback that races a commit carries a null txId.
        if (op.txId == null || !op.txId.equals(txId)) {
            op.exception = new SQLException("Attempt to roll back transaction without tx lock");
        } else {
            try {
                cancelTxWatchDog();
                // Without setTransactionSuccessful, endTransaction discards the work.
                db.endTransaction();
            } catch (SQLException se) {
                op.exception = se;
            } finally {
                modifications.clear();
                txId = null;
            }
        }
    }

    /**
     * Helper method that starts a TxWatchDog thread.
     *
     * @param op
     */
    private void transactionKeepAlive(DbStatementContainer op) {
        if (!op.txId.equals(txId)) {
            op.exception = new SQLException("Attempt to keep transaction alive without tx lock");
        } else {
            // Only one watchdog timer exists per transaction; any earlier one is stopped first.
            cancelTxWatchDog(); // if txWatchDog is != null
            txWatchDog = new TransactionWatchDog();
            txWatchDog.schedule(new TransactionInterruptor(), TRANSACTION_TIMEOUT);
        }
    }

    /**
     * Cancels a transaction watch dog.
     */
    private synchronized void cancelTxWatchDog() {
        if (txWatchDog != null) {
            txWatchDog.cancel();
            txWatchDog = null;
        }
    }

    /**
     * Calls ContentResolver.notifyChange to notify content URIs that have been modified.
     */
    private void fireNotifyChange() {
        for (String notificationName : modifications.keySet()) {
            cr.notifyChange(Uri.withAppendedPath(auth, notificationName), null);
        }
        modifications.clear();
    }

    /**
     * Adds the supplied set of content URIs to the list of notifications to fire.
     *
     */
    private void setModified(HashMap<String, Void> notificationNames) {
        // Keys act as a set, so a table touched many times is notified once.
        modifications.putAll(notificationNames);
    }

    /**
     * Executes a query against the database. If the query is successful the resulting cursor
     * is stored in the DbStatementContainer.
     *
     * @param op
     */
    private void query(DbStatementContainer op) {
        try {
            Cursor result = db.query(op.uInfo.tableName, op.projection, op.selection, op.selectionArgs, null, null, op.sortOrder);
            result.setNotificationUri(cr, Uri.withAppendedPath(auth, op.uInfo.tableName));
            // Moving to first then back leaves the cursor before the first row, as callers expect,
            // while forcing the query to run on this thread.
            result.moveToFirst();
            result.moveToPrevious();
            op.queryResult = result;
        } catch (SQLException e) {
            op.exception = e;
        }
    }

    /**
     * Executes an insert statement against the database.
     *
     * @param op
     */
    private void insert(DbStatementContainer op) {
        // Writes are only allowed inside the transaction that currently holds the lock; a
        // transaction rolled back by the watchdog fails here.
        if (op.txId == null || !op.txId.equals(txId)) {
            Log.e(TAG, "Attempt to insert row without tx lock or transaction watch dog timeout expired");
            op.exception = new SQLException("Attempt to insert row without tx lock or transaction watch dog timeout expired");
        } else {
            if (op.exception == null) {
                Uri resultUri = Uri.withAppendedPath(auth, op.uInfo.tableName);
                try {
                    // The row id is always assigned by SQLite; a client-supplied _id is discarded.
                    if (op.values.containsKey(BaseColumns._ID)) {
                        op.values.remove(BaseColumns._ID);
                    }
                    long rowId = db.insert(op.uInfo.tableName, "", op.values);

                    // db.insert returns -1 on failure, which is turned into an exception here.
                    if (rowId > 0) {
                        op.execResult = rowId;
                        op.resultUri = ContentUris.withAppendedId(resultUri, rowId);
                        setModified(op.uInfo.notificationNames);
                    } else {
                        throw new SQLException("Unable to insert record into " + op.uInfo.tableName);
                    }
                } catch (SQLException se) {
                    op.execResult = 0;
                    op.resultUri = ContentUris.withAppendedId(resultUri, 0);
                    op.exception = se;
                }
            }
        }
    }

    /**
     * Executes an update statement against the database.
     *
     * @param op
     */
    private void update(DbStatementContainer op) {
        if (op.txId == null || !op.txId.equals(txId)) {
            Log.e(TAG, "Attempt to update row(s) without tx lock");
            op.exception = new SQLException("Attempt to update row(s) without tx lock");
        } else {
            if (op.exception == null) {
                int updatedRows = -1;
                try {
                    updatedRows = db.update(op.uInfo.tableName, op.values, op.selection, op.selectionArgs);
                } catch (SQLException e) {
                    op.exception = e;
                    op.execResult = -1;
                }
                // Zero affected rows triggers no notification; on exception execResult stays -1.
                if (updatedRows > 0) {
                    setModified(op.uInfo.notificationNames);
                }
                op.execResult = updatedRows;
            }
        }
    }

    /**
     * Executes a delete statement against the database
     * @param op
     */
    private void delete(DbStatementContainer op) {
        if (op.txId == null || !op.txId.equals(txId)) {
            Log.e(TAG, "Attempt to delete row(s) without tx lock");
            op.exception = new SQLException("Attempt to delete row(s) without tx lock");
        } else {
            if (op.exception == null) {
                int deletedRows = -1;
                try {
                    deletedRows = db.delete(op.uInfo.tableName, op.selection, op.selectionArgs);
                } catch (SQLException e) {
                    op.exception = e;
                    op.execResult = -1;
                }
                // Zero affected rows triggers no notification; on exception execResult stays -1.
                if (deletedRows > 0) {
                    setModified(op.uInfo.notificationNames);
                }
                op.execResult = deletedRows;
            }
        }
    }

    private void execDDL(DbStatementContainer op) {
        if (op.txId == null || !op.txId.equals(txId)) {
            Log.e(TAG, "Attempt to execute DDL statement without tx lock");
            op.exception = new SQLException("Attempt to execute DDL statement without tx lock");
        } else {
            if (op.exception == null) {
                try {
                    // The DDL text is carried in the selection field.
                    db.execSQL(op.selection);
                } catch (SQLException se) {
                    op.exception = se;
                }
            }
        }
    }

    /**
     * Timertask that watches long transactions and forces them to complete if no access to
     * the database has been made within the last TRANSACTION_TIMEOUT millis. The timer is rescheduled
     * if there has been access made within the timeout window.
     *
     */
    private class TransactionInterruptor extends TimerTask {
        @Override
        public void run() {
            // Example: with a 6000 ms timeout and last access 2500 ms ago, the task is rescheduled
            // for 3500 ms.
            long duration = System.currentTimeMillis() - lastDbAccess;
            if (duration >= TRANSACTION_TIMEOUT) {
                DbStatementContainer op = new DbStatementContainer();
                op.operation = DbStatementContainer.TX_ROLLBACK;
                op.txId = txId;
                // Position -1 puts the rollback at the front so it runs before other queued work;
                // it carries the current txId so the executor accepts it.
                queue.addOperation(op, -1);
                try {
                    // Blocks the timer thread until the executor has handled the rollback.
                    op.waitForResult();
                } catch (InterruptedException e) {
                }
            } else {
                // The executor thread may cancel or clear the watchdog meanwhile.
                synchronized (DbStatementExecutor.this) {
                    if (txWatchDog != null) {
                        txWatchDog.schedule(new TransactionInterruptor(), TRANSACTION_TIMEOUT - duration);
                    }
                }
            }
        }
    }

    /**
     * Helper class for scheduling TransactionInterruptor tasks.
     *
     */
    private static class TransactionWatchDog extends Timer {
        public TransactionWatchDog() {
            super("TxWatchDog");
        }
    }
}
