/*
 * Trip lifecycle states, each with the integer stored for it in the database.
 */
package com.draterio.triptracker;

public enum TripState {

	IN_PROGRESS(0),
	FINISHED_DO_NOT_CONFIRM(1),
	FINISHED_CONFIRM(2);

	private int dbValue;

	TripState(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	/**
	 * Maps a stored integer back to its state; any value outside 0 to 2 throws
	 * IllegalArgumentException.
	 */
	public static TripState getValue(int dbValue) {
		TripState state;
		switch(dbValue) {
			case 0: state = IN_PROGRESS; break;
			case 1: state = FINISHED_DO_NOT_CONFIRM; break;
			case 2: state = FINISHED_CONFIRM; break;
			default: throw new IllegalArgumentException("Illegal dbValue " + dbValue);
		}
		return state;
	}
}
