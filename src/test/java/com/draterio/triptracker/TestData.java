package com.draterio.triptracker;

import org.robolectric.RuntimeEnvironment;

import com.draterio.apputils.AppState;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Trip;
import com.draterio.triptracker.storage.TryMeDataCreator;

import java.util.Date;

/**
 * Puts the app into the state its screens expect: try-me mode with the example data, and trips
 * stored the way the trip list stores a new one.
 */
final class TestData {
	private TestData() {
	}

	static TripTrackerApplication tryMe() throws Exception {
		AppState.reset();
		TripTrackerApplication app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		app.setTryMe(true);
		TryMeDataCreator.createTryMeData(app);
		app.setFirstRun(false);
		return app;
	}

	/** A trip in progress with one day, as OldTripsActivity creates it. */
	static Trip trip(String purpose, Date start) {
		TripTrackerApplication app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		Trip trip = Trip.createTrip(app, TripType.DOMESTIC);
		trip.setCompany("10");
		trip.setPurpose(purpose);
		trip.setStartDate(start);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		trip.save(tx);
		Day.createDay(app, trip, start).save(tx);
		tx.commit();
		return trip;
	}
}
