/*
 * Tests the background removal of old sent trips and the settings screen, each starting from an
 * app logged in against a CloudServer started in setUp. tearDown stops the server and clears the
 * account.unique_id and account.name system properties. One test sets these properties, and
 * without clearing them they would stay set in the JVM for the tests after it. The trip helper
 * saves a trip with a chosen transfer state and transfer date, so tests can set up data of any
 * age.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draterio.apputils.AccountChangedActivity;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.Services;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.OldTripsRemoverService;
import com.draterio.triptracker.storage.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import standin.AccountManagerStandIn;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAndSettingsTest {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private CloudServer server;
	private TripTrackerApplication app;

	@Before
	public void setUp() throws Exception {
		server = new CloudServer().start();
		app = (TripTrackerApplication) TestData.loggedIn(server).getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("account.unique_id");
		System.clearProperty("account.name");
	}

	/**
	 * The transfer date is now minus sentMillisAgo, so 3 * DAY gives a trip sent three days ago.
	 * begin, save and commit run in that order so the row is stored before the test reads it back
	 * by row id.
	 */
	private Trip trip(TransferState state, long sentMillisAgo) {
		Trip trip = TestData.trip("Trip", new Date());
		trip.setTransferState(state);
		trip.setTransferDate(new Date(System.currentTimeMillis() - sentMillisAgo));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		trip.save(tx);
		tx.commit();
		return trip;
	}

	@Test
	public void sentTripsOlderThanTheChosenIntervalAreDeleted() throws Exception {
		// The interval is "1", which is one day, going by the "after 7 days" summary for "7". With
		// it, oldSent at three days is past the limit and newSent at half a day is not.
		PropertyUtils.set(app, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, "1");
		Trip oldSent = trip(TransferState.SENT_OK, 3 * DAY);
		Trip oldFailed = trip(TransferState.BUSINESS_ERROR, 3 * DAY);
		Trip newSent = trip(TransferState.SENT_OK, DAY / 2);
		// Runs whatever earlier steps started, so the queue holds only OldTripsRemoverService when
		// startWork adds it.
		Services.runStarted(app);
		AwakeIntentService.startWork(app, OldTripsRemoverService.class);
		Services.runStarted(app);

		// Only a trip that is both SENT_OK and older than the interval is removed. The
		// BUSINESS_ERROR trip of the same age and the half-day-old sent trip both stay.
		assertNull(Trip.getByRowId(app, oldSent.getRowId()));
		assertNotNull(Trip.getByRowId(app, oldFailed.getRowId()));
		assertNotNull(Trip.getByRowId(app, newSent.getRowId()));
	}

	@Test
	public void settingsShowTheDeleteIntervalAndTheAccount() throws Exception {
		OldTripsActivity trips = Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		shadowOf(trips).clickMenuItem(R.id.main_options_menu_settings);
		SettingsActivity settings = Screens.next(trips);
		ListPreference delete = (ListPreference) settings.findPreference(Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL);
		// This test stores no interval, and the summary reads never. Passing "7" to the change
		// listener rewrites the summary.
		assertEquals("Sent trips are deleted: never", delete.getSummary().toString());
		// The listener is called directly, the way the preference framework calls it on a user's
		// choice, without going through the list dialog.
		delete.getOnPreferenceChangeListener().onPreferenceChange(delete, "7");
		assertEquals("Sent trips are deleted: after 7 days", delete.getSummary().toString());

		Preference account = settings.findPreference("ifsprefererences.preferences.account");
		assertEquals("Selected: " + CloudServer.setting("account.name"), account.getSummary().toString());
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		// Answering the selection leaves the summary naming the same account as before.
		assertTrue(AccountManagerStandIn.answerSelection(settings));
		assertEquals("Selected: " + CloudServer.setting("account.name"), account.getSummary().toString());
	}

	@Test
	public void tryingFromTheSettingsTakesTheTripListBackToTheLogIn() throws Exception {
		OldTripsActivity trips = Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		shadowOf(trips).clickMenuItem(R.id.main_options_menu_settings);
		SettingsActivity settings = Screens.next(trips);
		CheckBoxPreference tryMe = (CheckBoxPreference) settings.findPreference("triptracker.preferences.try_me");
		// The click listener is called without the box being toggled, and that call alone switches
		// the app to trying.
		tryMe.getOnPreferenceClickListener().onPreferenceClick(tryMe);
		assertTrue(app.isTrying());
		// Handing the settings result back to the trip list makes it start LoginActivity and
		// finish itself.
		Screens.returnResult(trips, settings);
		assertEquals(LoginActivity.class.getName(), shadowOf(trips).getNextStartedActivity().getComponent().getClassName());
		assertTrue(trips.isFinishing());
	}

	@Test
	public void anotherAccountLeadsToTheAccountChangedScreenWhichWipesTheData() throws Exception {
		Trip trip = trip(TransferState.NOT_SENT, 0);
		// The unique id and name are changed before the account is added and selected, and
		// tearDown clears both again.
		System.setProperty("account.unique_id", "7b0c2a51-0f3e-4d2a-8c1b-5e6f7a8b9c0d");
		System.setProperty("account.name", "sam@example.com");
		AccountManagerStandIn.addAccount(app, server.address());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference account = settings.findPreference("ifsprefererences.preferences.account");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		assertTrue(AccountManagerStandIn.answerSelection(settings));

		OldTripsActivity trips = Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		// Built after the change, the trip list finishes at once and starts AccountChangedActivity
		// with the intent checked below.
		assertTrue(trips.isFinishing());
		Intent changed = shadowOf(trips).getNextStartedActivity();
		assertEquals(AccountChangedActivity.class.getName(), changed.getComponent().getClassName());
		Activity wipe = Robolectric.buildActivity(AccountChangedActivity.class, changed).setup().get();
		wipe.findViewById(R.id.wipe_db_button).performClick();
		// The assertions follow this pause of a second AccountChangedActivity built from the same
		// intent.
		Robolectric.buildActivity(AccountChangedActivity.class, changed).setup().pause();
		assertNull(Trip.getByRowId(app, trip.getRowId()));
		assertTrue(app.isFirstRun());
	}
}
