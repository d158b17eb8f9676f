/*
 * Transfer status of a record, where each constant carries the integer stored for it in the
 * database.
 */
package com.draterio.triptracker;

public enum TransferState {
    NOT_SENT(0), QUEUED(1), IN_TRANSIT(2), BUSINESS_ERROR(3), COMMS_PROBLEM(4), SENT_OK(5), LOCKED(6);
    
    private int dbValue;
    
    private TransferState(int dbValue) {
        this.dbValue = dbValue; 
    }
    
    public int getDbValue() {
        return dbValue;
    }

    /**
     * Maps a stored integer back to its constant; any value outside 0 to 6 throws
     * IllegalArgumentException.
     */
    public static TransferState getValue(int dbValue) {
        switch (dbValue) {
        case 0:
            return NOT_SENT;
        case 1:
            return QUEUED;
        case 2:
            return IN_TRANSIT;
        case 3:
            return BUSINESS_ERROR;
        case 4:
            return COMMS_PROBLEM;
        case 5:
            return SENT_OK;
        case 6:
            return LOCKED;
        default:
            throw new IllegalArgumentException("Illegal dbValue " + dbValue);
        }
    }
}
