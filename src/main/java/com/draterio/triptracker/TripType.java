/*
 * Trip kinds, each with the integer stored for it in the database.
 */
package com.draterio.triptracker;

public enum TripType {
	DOMESTIC(0),
	INTERNATIONAL(1),
	EXPENSE_ONLY(2),
	MILEAGE_ONLY(3),
	ENTERTAINMENT_ONLY(4),
	PERIODIC_REPORT(5);

	private int dbValue = 0;

	TripType(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	/**
	 * Maps a stored integer back to its type; values outside 0 to 5 throw
	 * IllegalArgumentException.
	 */
	public static TripType getValue(int dbValue) {
		TripType type;
		switch(dbValue) {
			case 0: type = DOMESTIC; break;
			case 1: type = INTERNATIONAL; break;
			case 2: type = EXPENSE_ONLY; break;
			case 3: type = MILEAGE_ONLY; break;
			case 4: type = ENTERTAINMENT_ONLY; break;
			case 5: type = PERIODIC_REPORT; break;
			default: throw new IllegalArgumentException("Illegal dbValue " + dbValue);
		}
		return type;
	}
}
