/*
 * A one-row cursor with result and exception columns that reports a transaction's outcome. Exactly
 * one of setSuccess or setFailure may be called. The query methods then read that row.
 */
package com.draterio.apputils.providers.dataprovider;

import android.database.MatrixCursor;

/**
 * Simple result cursor to be used in transaction operations.
 *
 */
final class TxResult extends MatrixCursor {

  private static final String RESULT_OK = "ok";
  private static final String RESULT_FAIL = "fail";

  private static final String NO_EXCEPTION = "";

  private static final String[] COLUMNS = new String[] { "result", "exception" };
  private static final String[] OK_ROW = new String[] { RESULT_OK, NO_EXCEPTION };

  /**
   * Set by the first setter, so a second call throws IllegalStateException and the cursor never
   * holds more than one row.
   */
  private boolean frozen = false;

  TxResult() {
    super(COLUMNS);
  }

  void setSuccess() {
    if (frozen)
      throw new IllegalStateException("Result has already been set");


    addRow(OK_ROW);
    frozen = true;
  }

  void setFailure(Exception e) {
    if (frozen) {
      throw new IllegalStateException("Result has already been set");
    }

    // A null exception message leaves the exception column null.
    addRow(new String[] { RESULT_FAIL, e.getMessage() });
    frozen = true;
  }

  boolean isSuccess() {
    // Before any setter has run, moveToFirst fails, so isSuccess gives false and getErrorMessage
    // gives "Unknown error".
    return moveToFirst() ? RESULT_OK.equals(getString(0)) : false;
  }

  String getErrorMessage() {
    return moveToFirst() ? getString(1) : "Unknown error";
  }
}
