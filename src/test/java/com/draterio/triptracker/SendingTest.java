/*
 * Sends trips to a CloudServer through the app's background sender and checks both the stored trip
 * and what the server received. setUp logs in against a fresh server. Each test builds or queues a
 * trip, runs the started services, then reloads the trip to read its transfer state, message,
 * server id and totals. Failures are also checked through the server's request log, whose last
 * entry shows whether the server's expense was removed. tearDown stops the server and clears the
 * media size limit that one test sets as a system property.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.Services;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.TripSender;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Receipt;
import com.draterio.triptracker.storage.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
	/**
	 * A new server for each test; tests expect the first expense it creates to get id 5001.
	 */
	private CloudServer server;
	private TripTrackerApplication app;

	@Before
	public void setUp() throws Exception {
		server = new CloudServer().start();
		LoginActivity login = TestData.loggedIn(server);
		// All later storage calls use the application of this logged-in activity.
		app = (TripTrackerApplication) login.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		// Clears the limit the picture test sets, so it cannot carry over into other tests.
		System.clearProperty("cloud.media_max_bytes");
	}

	@Test
	public void aReportedTripIsSentAndGetsTheServersIdAndTotal() throws Exception {
		OldTripsActivity trips = org.robolectric.Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		// The empty lambda skips screenshots; only the screens are driven.
		MainTripActivity tripView = Screens.newTrip(trips, TripType.INTERNATIONAL, "Fair", (activity, name) -> { });
		// Clicking the first row of the trip view opens its first day.
		shadowOf(tripView.getListView()).performItemClick(0);
		Activity day = Screens.next(tripView);
		// Reports a mileage, a receipt with a photo, deductions and one travel event.
		Screens.reportDay(day, (activity, name) -> { });
		// A second travel event makes the first one's arrival a leg of the route.
		day = org.robolectric.Robolectric.buildActivity(DayOverviewActivity.class, day.getIntent()).setup().get();
		// The rebuilt overview lists the first travel event, and the header button in row 7 starts
		// the report of a second one.
		Screens.clickInRow((android.widget.ListView) day.findViewById(R.id.day_overview_list), 7, R.id.day_overview_header_button);
		Activity back = Screens.next(day);
		Screens.pickTime(back, R.id.travel_event_report_departure_time_button, 23, 55);
		Screens.pickTime(back, R.id.travel_event_report_arrival_time_button, 23, 55);
		back.findViewById(R.id.travel_event_report_ok_button).performClick();
		// Ending the trip needs the confirm box ticked before OK.
		tripView.findViewById(R.id.main_trip_end_trip).performClick();
		Activity end = Screens.next(tripView);
		((CheckBox) end.findViewById(R.id.end_trip_confirm)).setChecked(true);
		end.findViewById(R.id.end_trip_ok_button).performClick();
		// Runs the services started so far, which sends the ended trip.
		Services.runStarted(app);

		Trip sent = Trip.getByRowId(app, tripView.getIntent().getLongExtra("trip_id", 0));
		assertEquals(TransferState.SENT_OK, sent.getTransferState());
		assertEquals(TripState.FINISHED_CONFIRM, sent.getTripState());
		assertEquals("5001", sent.getExpenseId());
		// 42 km at 2.5 and 120.50 EUR at 11.5; a day abroad at 2 x 260 less a fifth for breakfast.
		assertEquals(105 + 1385.75, sent.getTotalAmount(), 0.001);
		// 2 x 260 is 520, and a fifth of that, 104, comes off for breakfast, which leaves 416.
		assertEquals(416, sent.getAllowanceAmount(), 0.001);
		assertEquals("Confirmed", server.expense("5001").get("ExpenseStatus").getAsString());
		// One media entry, for the receipt photo.
		assertEquals(1, server.expense("5001").getAsJsonArray("Media").size());
		assertEquals("[\"London\"]", server.expense("5001").getAsJsonArray("RouteAreas").toString());
	}

	/** A queued trip with one receipt of this expense code, stored as the report screens store it. */
	private Trip queuedTrip(String expenseCode) {
		Trip trip = TestData.trip("Meeting", new Date());
		Day day = Day.getAllAsList(app, trip).get(0);
		Receipt receipt = day.createReceipt();
		// The receipt takes the trip's expense rule, as the report screens do.
		receipt.setExpenseRule(trip.getExpenseRule());
		receipt.setExpenseCode(expenseCode);
		receipt.setDescription("Taxi");
		receipt.setTotalCost(30);
		receipt.setTaxAmount(5);
		trip.setEndDate(new Date());
		// An end date and the QUEUED state make this a trip for the sender to send.
		trip.setTransferState(TransferState.QUEUED);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		receipt.save(tx);
		trip.save(tx);
		tx.commit();
		return trip;
	}

	private Trip send(Trip trip) throws Exception {
		// Queues TripSender work and runs it, then reloads the trip by row id so the assertions
		// see what the sender stored.
		AwakeIntentService.startWork(app, TripSender.class);
		Services.runStarted(app);
		return Trip.getByRowId(app, trip.getRowId());
	}

	@Test
	public void aBusinessErrorIsKeptAndTheServersExpenseRemoved() throws Exception {
		Trip failed = send(queuedTrip("NOPE"));
		assertEquals(TransferState.BUSINESS_ERROR, failed.getTransferState());
		assertEquals("Expense code NOPE is not valid", failed.getTransferMessage());
		// No server id is kept after a business error, and the created expense is gone, as the
		// last request shows.
		assertNull(failed.getExpenseId());
		assertNull(server.expense("5001"));
		assertEquals("TripTracker.TripTrackerHeader REMOVE", last(server.requests()));
	}

	@Test
	public void aForeignReceiptIsSentWithItsFullCurrencyRate() throws Exception {
		Trip trip = queuedTrip("TAXI");
		Receipt receipt = Receipt.getAllAsList(app, trip).get(0);
		receipt.setCurrencyCode("GBP");
		receipt.setTotalCost(100);
		save(receipt, trip);
		// The total is 1321.45 rather than 100, so the GBP cost is converted before it counts.
		assertEquals(1321.45, send(trip).getTotalAmount(), 0.001);
	}

	@Test
	public void aPictureTheServerRefusesFailsTheTrip() throws Exception {
		// Limits media on the server to 10 bytes; the 64 by 48 JPEG below is larger.
		System.setProperty("cloud.media_max_bytes", "10");
		Trip trip = queuedTrip("TAXI");
		Receipt receipt = Receipt.getAllAsList(app, trip).get(0);
		File picture = new File(app.getFilesDir(), "receipt.jpg");
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		receipt.setPictureFile(picture.getPath());
		save(receipt, trip);
		Trip failed = send(trip);
		assertEquals(TransferState.BUSINESS_ERROR, failed.getTransferState());
		assertEquals("The media of receipt.jpg is larger than 10 bytes", failed.getTransferMessage());
		// The trip stays in progress after the failure, and the expense is removed again.
		assertEquals(TripState.IN_PROGRESS, failed.getTripState());
		assertEquals("TripTracker.TripTrackerHeader REMOVE", last(server.requests()));
	}

	/**
	 * Stores a changed receipt and its trip in one transaction.
	 */
	private void save(Receipt receipt, Trip trip) {
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		receipt.save(tx);
		trip.save(tx);
		tx.commit();
	}

	@Test
	public void aResendAfterAnErrorRemovesTheOldExpenseFirst() throws Exception {
		// The first send fails on NOPE; the receipt's code is then corrected and the trip queued
		// again.
		Trip trip = send(queuedTrip("NOPE"));
		Receipt receipt = Receipt.getAllAsList(app, trip).get(0);
		receipt.setExpenseCode("TAXI");
		trip.setTransferState(TransferState.QUEUED);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		receipt.save(tx);
		trip.save(tx);
		tx.commit();
		// Counts the earlier requests so that only the resend's requests are checked.
		int before = server.requests().size();

		Trip sent = send(trip);
		List<String> resend = server.requests().subList(before, server.requests().size());
		// The resend removes the earlier expense before creating a new one, which gets id 5002.
		assertEquals(Arrays.asList("TripTracker.TripTrackerHeader REMOVE", "TripTracker.TripTrackerHeader CREATE"), resend.subList(0, 2));
		assertEquals(TransferState.SENT_OK, sent.getTransferState());
		assertEquals("5002", sent.getExpenseId());
		assertEquals(30, sent.getTotalAmount(), 0);
	}

	@Test
	public void offlineTheTripStaysQueued() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// With no active network the sender sees the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Trip trip = send(queuedTrip("TAXI"));
		assertEquals(TransferState.QUEUED, trip.getTransferState());
		// No trip request reaches the server, and the trip stays queued.
		assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("TripTracker.TripTrackerHeader")));
	}

	private static String last(List<String> list) {
		// Expects a non-empty list; an empty one throws.
		return list.get(list.size() - 1);
	}
}
