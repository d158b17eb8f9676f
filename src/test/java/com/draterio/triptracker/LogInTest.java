/*
 * Tests the login flow against a CloudServer: the basic data download and the screens after it,
 * the errors when the server is stopped or refuses the token, the account manager checks, and
 * try-me mode. setUp resets the app state and starts a new server for each test. tearDown stops
 * the server and clears cloud.data, which one test points at a changed copy of the server's data.
 * Most tests reach the download screen through TestData.logIn and let it end with
 * TestData.finishedDownload. They then follow login with Screens.returnResult and Screens.next.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Spinner;

import com.draterio.apputils.AppState;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Currency;
import com.draterio.triptracker.storage.ExpenseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AccountManagerStandIn;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
	private TripTrackerApplication app;
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		server = new CloudServer().start();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cloud.data");
	}

	@Test
	public void logInDownloadsTheBasicDataAndOpensTheTripList() throws Exception {
		LoginActivity login = TestData.logIn(server.address());
		Activity download = TestData.finishedDownload(login);
		assertTrue(download.isFinishing());
		// The download's result has to reach login before login starts its next screen.
		Screens.returnResult(login, download);

		Activity projects = Screens.next(login);
		assertEquals(OfferProjectDownloadActivity.class, projects.getClass());
		// The projects screen is opened with initial_load set to true on the first login.
		assertTrue(projects.getIntent().getBooleanExtra("initial_load", false));
		// Backing out without picking projects sends login on to the trip list.
		projects.onBackPressed();
		Screens.returnResult(login, projects);
		assertEquals(OldTripsActivity.class, Screens.next(login).getClass());
		assertFalse(app.isTrying());
		assertFalse(app.isFirstRun());

		// These counts and values come from the data the server serves: two companies with company
		// 10 current, 3 currencies for it, 8 expense codes, and no price on the SE hotel code.
		assertEquals(2, Company.getAllAsList(app).size());
		assertEquals("10", Company.getCurrent(app).getCompanyId());
		assertEquals(3, Currency.getAll(app, "10").size());
		assertEquals(8, ExpenseCode.getAll(app).size());
		assertEquals(null, ExpenseCode.get(app, "SE", "HOTEL").getPrice());
		assertEquals(2, Configuration.get(app).getProjectHandling());
		Activity newTrip = Robolectric.buildActivity(TripCommonDataChooserActivity.class).setup().get();
		// The new-trip screen's company spinner lists both downloaded companies.
		assertEquals(2, ((Spinner) newTrip.findViewById(R.id.trip_common_data_chooser_company)).getCount());
	}

	@Test
	public void withoutProjectsTheLogInGoesStraightToTheTripList() throws Exception {
		File data = File.createTempFile("cloud-data", ".json");
		String json = new String(Files.readAllBytes(new File(CloudServer.setting("cloud.data")).toPath()), StandardCharsets.UTF_8);
		// The replace only matches the exact text "ProjectHandling": 2 with one space. If the text
		// is not found, the copy is unchanged.
		Files.write(data.toPath(), json.replace("\"ProjectHandling\": 2", "\"ProjectHandling\": 3").getBytes(StandardCharsets.UTF_8));
		System.setProperty("cloud.data", data.getPath());
		// The server is stopped and started again after cloud.data points at the changed copy.
		server.stop();
		server = new CloudServer().start();

		LoginActivity login = TestData.logIn(server.address());
		Screens.returnResult(login, TestData.finishedDownload(login));
		// With the changed value, login skips the projects screen, goes straight to the trip list
		// and finishes itself.
		assertEquals(OldTripsActivity.class, Screens.next(login).getClass());
		assertTrue(login.isFinishing());
	}

	@Test
	public void anUnreachableServerShowsTheErrorAndFallsBackToTryMe() throws Exception {
		// The server is stopped before logging in, so the download goes to an address where
		// nothing is listening.
		server.stop();
		LoginActivity login = TestData.logIn(server.address());
		Activity download = TestData.finishedDownload(login);
		// The positive button of the error dialog ends the download screen.
		TestData.clickPositive();
		assertTrue(download.isFinishing());
		Screens.returnResult(login, download);
		// After the failed login the app is in try-me mode, with the try button enabled.
		assertTrue(app.isTrying());
		assertTrue(login.findViewById(R.id.log_in_try_it_button).isEnabled());
	}

	@Test
	public void aDownloadErrorStaysOnTopWhenTheScreenResumesOrRotates() throws Exception {
		server.stop();
		LoginActivity login = TestData.logIn(server.address());
		// Earlier dialogs are forgotten, so getLatestDialog only sees those of this download.
		ShadowDialog.reset();
		// A controller is kept, rather than the activity alone, so the download screen can be
		// paused, resumed and recreated below.
		ActivityController<BasicDataDownloadActivity> download = Robolectric.buildActivity(BasicDataDownloadActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		// Waits until a dialog other than the progress dialog, the error, is the latest one.
		Screens.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// After a pause and resume, and again after recreate, the latest dialog must still not be
		// a progress dialog covering the error.
		download.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		download.recreate();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void aRefusedLogInIsReported() throws Exception {
		LoginActivity login = TestData.logIn(server.address());
		AccountManager manager = AccountManager.get(app);
		// The first account's stored token is set to "wrong" before the download, and the error
		// message then contains Invalid Credentials.
		manager.setAuthToken(manager.getAccountsByType(AccountManagerStandIn.ACCOUNT_TYPE)[0], AccountManagerStandIn.ACCOUNT_TYPE, "wrong");
		TestData.finishedDownload(login);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("Invalid Credentials"));
	}

	@Test
	public void aMissingOrOldAccountManagerOrNoAccountIsExplained() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_in_image_button).performClick();
		// With nothing installed, the log-in button asks for the account manager to be installed.
		assertEquals(login.getString(R.string.login_activity_install_acct_manager), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		AccountManagerStandIn.install(app, 7);
		// The dialog is reset before each click so that the previous message is not read again.
		ShadowAlertDialog.reset();
		login.findViewById(R.id.log_in_image_button).performClick();
		// install(app, 7) still gets the install message, while install(app, 8) below gets the
		// create-account message, since no account has been added.
		assertEquals(login.getString(R.string.login_activity_install_acct_manager), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		AccountManagerStandIn.install(app, 8);
		ShadowAlertDialog.reset();
		login.findViewById(R.id.log_in_image_button).performClick();
		assertEquals(login.getString(R.string.login_activity_create_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestData.clickPositive();
		// The positive button starts the account selection for a result, with
		// ACTION_ACCOUNT_SELECT.
		assertEquals(AccountManagerStandIn.ACTION_ACCOUNT_SELECT, shadowOf(login).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void tryMeFillsTheExampleDataAndRefusesServerActions() throws Exception {
		// tryMe returns the trip list in try-me mode, with the try-me title and the example
		// company.
		OldTripsActivity trips = Screens.tryMe((activity, name) -> { });
		assertEquals(trips.getString(R.string.manifest_tryme_old_trips_list_label), trips.getTitle().toString());
		assertEquals("Example Company", Company.getCurrent(app).getName());

		shadowOf(trips).clickMenuItem(R.id.main_options_menu_edit_projects);
		// In try-me mode, editing projects only shows this toast and starts no screen.
		assertEquals(trips.getString(R.string.tryme_mode_action_not_supported), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(trips).getNextStartedActivity());

		// A new LoginActivity offers to continue trying, since the app is still in try-me mode.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(again.getString(R.string.log_in_button_continue_trying),
				((android.widget.Button) again.findViewById(R.id.log_in_try_it_button)).getText().toString());
	}

	@Test
	public void theLogInMenuSelectsAnAccountAndShowsAbout() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.menu_about_item);
		assertEquals(com.draterio.apputils.AboutActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		AccountManagerStandIn.install(app, 8);
		AccountManagerStandIn.addAccount(app, server.address());
		// Selecting an account from the menu leaves the app at its first run and starts no other
		// screen.
		shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
		assertTrue(AccountManagerStandIn.answerSelection(login));
		assertTrue(app.isFirstRun());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
