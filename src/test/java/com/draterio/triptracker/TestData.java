package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.draterio.apputils.AppState;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.Trip;
import com.draterio.triptracker.storage.TryMeDataCreator;

import java.util.Date;

import standin.AccountManagerStandIn;
import standin.CloudServer;

/**
 * Puts the app into the state its screens expect: try-me mode with the example data, and trips
 * stored the way the trip list stores a new one.
 */
final class TestData {
	private TestData() {
	}

	/**
	 * Clears the AppState an earlier test left, turns on try-me with its example data, then clears
	 * the first-run flag. Returns the application so callers can query its storage.
	 */
	static TripTrackerApplication tryMe() throws Exception {
		AppState.reset();
		TripTrackerApplication app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		app.setTryMe(true);
		TryMeDataCreator.createTryMeData(app);
		app.setFirstRun(false);
		return app;
	}

	/** Taps log in, agrees to select an account and picks the stand-in's account. */
	static LoginActivity logIn(String cloudAddress) throws Exception {
		AppState.reset();
		TripTrackerApplication app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		AccountManagerStandIn.install(app, 8);
		AccountManagerStandIn.addAccount(app, cloudAddress);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_in_image_button).performClick();
		// This accepts the dialog the log-in button opened. The assert fails the test unless an
		// account selection was then requested.
		clickPositive();
		assertTrue(AccountManagerStandIn.answerSelection(login));
		return login;
	}

	/** Logs in and waits for the basic data download, then takes its result back to the log-in. */
	static LoginActivity loggedIn(CloudServer server) throws Exception {
		LoginActivity login = logIn(server.address());
		Activity download = finishedDownload(login);
		// A finished activity means the download succeeded. If it stopped on its error dialog, the
		// test fails here.
		assertTrue(download.isFinishing());
		Screens.returnResult(login, download);
		return login;
	}

	/**
	 * Fails if no dialog has been shown, or if the newest one is not an AlertDialog. Idling the
	 * main looper lets the click's follow-up work run before the caller goes on.
	 */
	static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The download activity once it has finished or shows its error. */
	static Activity finishedDownload(LoginActivity login) throws Exception {
		// Forgets earlier dialogs, so the wait goes by what the download shows. Otherwise the
		// log-in's confirmation, which is not a ProgressDialog, would end the wait at once.
		ShadowDialog.reset();
		Activity download = Screens.next(login);
		assertEquals(BasicDataDownloadActivity.class, download.getClass());
		// Ends once the latest dialog is anything but a ProgressDialog, including no dialog at
		// all.
		Screens.waitFor(() -> download.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return download;
	}

	/** A trip in progress with one day and no project, as OldTripsActivity creates it. */
	static Trip trip(String purpose, Date start) {
		return trip(TripType.DOMESTIC, purpose, start);
	}

	static Trip trip(TripType type, String purpose, Date start) {
		TripTrackerApplication app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		// The company fields come from Company.getCurrent, so a company must be current first; the
		// tests call tryMe.
		Trip trip = Trip.createTrip(app, type);
		Company company = Company.getCurrent(app);
		trip.setCompany(company.getCompanyId());
		trip.setEmpNo(company.getEmpNo());
		trip.setExpenseRule(company.getExpenseRule());
		trip.setOrgCode(company.getOrgCode());
		trip.setProjectId(Project.DUMMY_ID);
		trip.setSubProjectId(Project.DUMMY_ID);
		trip.setProjectActivity(Project.DUMMY_ID);
		trip.setPurpose(purpose);
		trip.setStartDate(start);
		// The trip and its first day are written in one transaction, with the trip saved before
		// its day is created.
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		trip.save(tx);
		Day.createDay(app, trip, start).save(tx);
		tx.commit();
		return trip;
	}
}
