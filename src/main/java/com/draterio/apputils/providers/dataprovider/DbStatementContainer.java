/*
 * Carries one request and its result between a client thread and the executor thread. The client
 * fills the request fields, then blocks in waitForResult. The executor writes queryResult,
 * execResult, resultUri or exception, then calls setOperationComplete to release the client.
 */
package com.draterio.apputils.providers.dataprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Transport object used to pass data between the DataProvider (client) and DbStatementExecutor.
 * (Internal)
 */
final class DbStatementContainer {

    /**
     * The executor switches on operation; any other value completes with an unknown-operation
     * exception.
     */
    static final int TX_BEGIN = 1;
    static final int TX_COMMIT = 2;
    static final int TX_ROLLBACK = 3;

    static final int QUERY = 5;
    static final int INSERT = 6;
    static final int UPDATE = 7;
    static final int DELETE = 8;
    static final int DDL = 9;

    int operation;
    String txId;
    DataProvider.UriInfo uInfo;
    Uri uri;
    Cursor queryResult;
    long execResult;
    Uri resultUri;
    ContentValues values;
    String selection;
    String[] selectionArgs;
    String sortOrder;
    String[] projection;
    Exception exception;

    /**
     * Guarded by this object's monitor and never reset, so each container serves a single request.
     */
    private boolean ready = false;

    synchronized void setOperationComplete() {
        ready = true;
        notify();
    }

    synchronized void waitForResult() throws InterruptedException {
        // Looping handles spurious wakeups, and it returns at once if completion happened before
        // the wait began.
        while (!ready) {
            wait();
        }
    }
}
