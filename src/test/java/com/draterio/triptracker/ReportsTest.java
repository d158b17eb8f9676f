/*
 * Drives the day overview and the report screens it opens (mileage, receipt, deductions and travel
 * events) under Robolectric, and checks what each screen stores or refuses. Each test builds a
 * fresh trip through day(), which shows the overview of its first day. add() or controller() then
 * clicks a section header and starts the report screen the overview asked for, with Screens
 * passing started intents and results between activities. Saved rows are read back through the
 * storage classes, using the trip_id and day_id extras of the overview's intent. Tests that need
 * project handling first log in against a CloudServer through loggedIn() and stop it in a finally
 * block.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.draterio.apputils.IFSDatePicker;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.AllowanceArea;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.DeductionAndBenefit;
import com.draterio.triptracker.storage.Mileage;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.Receipt;
import com.draterio.triptracker.storage.TravelEvent;
import com.draterio.triptracker.storage.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * The application TestData.tryMe returns; every storage lookup and transaction in these tests
	 * goes through it.
	 */
	private TripTrackerApplication app;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from the state TestData.tryMe sets up.
		app = TestData.tryMe();
	}

	/** The overview of the trip's first day, with the trip started at midnight of a past day. */
	private DayOverviewActivity day(TripType type) {
		// The start is 20000 whole TWENTY_FOUR_HOURS_MILLIS after the epoch, so it falls at the
		// start of a day in those units; the travel event test relies on this when it moves the
		// start by 12 hours.
		Trip trip = TestData.trip(type, "Visit", new Date(Day.TWENTY_FOUR_HOURS_MILLIS * 20000));
		// The overview opens on the first of the days Day.getAllAsList returns for the trip.
		Day first = Day.getAllAsList(app, trip).get(0);
		// DayOverviewActivity reads the trip and day to show from these two extras, and later
		// tests reuse this intent to rebuild the same overview.
		Intent intent = new Intent(app, DayOverviewActivity.class).putExtra("trip_id", trip.getRowId()).putExtra("day_id", first.getRowId());
		// setup() takes the activity through create, start and resume, so its list is filled
		// before it is returned.
		return Robolectric.buildActivity(DayOverviewActivity.class, intent).setup().get();
	}

	/**
	 * Rows alternate between a section header and its entries, and an empty section shows a single
	 * None row. So with all four sections and no entries, the headers sit at positions 0, 2, 4 and
	 * 6.
	 */
	private static ListView sections(Activity day) {
		return (ListView) day.findViewById(R.id.day_overview_list);
	}

	/** Opens the report of the section whose header is at this position. */
	private static <T extends Activity> T add(DayOverviewActivity day, int headerPosition) throws Exception {
		// Builds the row at headerPosition through the adapter and clicks its button, which makes
		// the overview start the report screen; Screens.next then builds that started activity.
		Screens.clickInRow(sections(day), headerPosition, R.id.day_overview_header_button);
		return Screens.next(day);
	}

	private static List<String> texts(Activity day) {
		ListView list = sections(day);
		List<String> texts = new ArrayList<String>();
		// Goes through the adapter rather than the visible children, so every row counts even if
		// the list was never laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.day_overview_header_item_text);
			// Header rows carry day_overview_header_item_text; other rows lack it and fall back to
			// day_overview_item_name, which reads None for an empty section.
			texts.add((text != null ? text : (TextView) row.findViewById(R.id.day_overview_item_name)).getText().toString());
		}
		return texts;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void theSectionsFollowTheTripType() {
		// Only the international type shows travel events; the expense-only and mileage-only types
		// keep one section each.
		assertEquals("[Mileage, None, Receipts, None, Deductions and benefits, None, Travel events, None]", texts(day(TripType.INTERNATIONAL)).toString());
		assertEquals("[Mileage, None, Receipts, None, Deductions and benefits, None]", texts(day(TripType.DOMESTIC)).toString());
		assertEquals("[Receipts, None]", texts(day(TripType.EXPENSE_ONLY)).toString());
		assertEquals("[Mileage, None]", texts(day(TripType.MILEAGE_ONLY)).toString());
	}

	@Test
	public void aMileageIsSavedAndShownInTheDay() throws Exception {
		DayOverviewActivity day = day(TripType.DOMESTIC);
		MileageReportActivity mileage = add(day, 0);
		type(mileage, R.id.mileage_report_route_description, "Office to plant");
		type(mileage, R.id.mileage_report_route_length, "42");
		// The amount updates as the distance is typed; 21.00 for 42 means a rate of 0.5 per unit
		// in the data tryMe sets up.
		assertEquals("21.00", ((TextView) mileage.findViewById(R.id.mileage_report_amount)).getText().toString());
		mileage.findViewById(R.id.mileage_report_ok_button).performClick();
		assertTrue(mileage.isFinishing());

		// Reads the mileage back by the day_id extra; get(0) is the new one because this day had
		// none before.
		Mileage saved = Mileage.getAllAsList(app, Day.get(app, day.getIntent().getLongExtra("day_id", 0))).get(0);
		assertEquals(42.0, saved.getQuantity(), 0);
		// No code was chosen on the screen, so CAR is the code it saves without a choice.
		assertEquals("CAR", saved.getExpenseCode());
		// A newly built overview reloads the day, so the route description replaces None at
		// position 1 under the mileage header.
		DayOverviewActivity again = Robolectric.buildActivity(DayOverviewActivity.class, day.getIntent()).setup().get();
		assertEquals("Office to plant", texts(again).get(1));
	}

	@Test
	public void aMileageNeedsAValidDistance() throws Exception {
		MileageReportActivity mileage = add(day(TripType.DOMESTIC), 0);
		// One value does not parse as a number and the other is negative; both must be refused the
		// same way.
		for (String distance : new String[] { "abc", "-5" }) {
			type(mileage, R.id.mileage_report_route_length, distance);
			mileage.findViewById(R.id.mileage_report_ok_button).performClick();
			assertEquals(mileage.getString(R.string.mileage_report_activity_invalid_quantity), ShadowToast.getTextOfLatestToast());
			// A refusal keeps the screen open, so the same activity takes the next value.
			assertFalse(mileage.isFinishing());
		}
	}

	/** The report of the section whose header is at this position, as a screen that can pause and rotate. */
	private static <T extends Activity> ActivityController<T> controller(DayOverviewActivity day, int headerPosition, Class<T> type) {
		// Unlike add(), returns the controller, so the test can drive lifecycle steps such as
		// pause and resume on the report screen.
		Screens.clickInRow(sections(day), headerPosition, R.id.day_overview_header_button);
		return Robolectric.buildActivity(type, shadowOf(day).getNextStartedActivity()).setup();
	}

	@Test
	public void theChosenMileageCodeStaysWhenTheScreenResumes() throws Exception {
		// Logs in with optional projects before the trip is built; the finally block stops the
		// server even when an assertion fails.
		CloudServer server = loggedIn(Configuration.PROJECT_OPTIONAL);
		try {
			ActivityController<MileageReportActivity> mileage = controller(day(TripType.DOMESTIC), 0, MileageReportActivity.class);
			Spinner codes = (Spinner) mileage.get().findViewById(R.id.mileage_report_code);
			// Position 1 is an entry other than the first, so a reset to the first entry would
			// show in the assertion.
			codes.setSelection(1);
			// Runs the posted main-thread work, including the selection callback, before the
			// lifecycle changes.
			ShadowLooper.idleMainLooper();
			// The same instance pauses and resumes, and the assertion checks that resuming did not
			// pick another code.
			mileage.pause().resume();
			ShadowLooper.idleMainLooper();
			assertEquals(1, codes.getSelectedItemPosition());
		} finally {
			server.stop();
		}
	}

	/** Logs in through the cloud server replacement, with a report per period and this project handling. */
	private CloudServer loggedIn(int projectHandling) throws Exception {
		// start() returns the running server, which the caller must stop.
		CloudServer server = new CloudServer().start();
		TestData.loggedIn(server);
		Configuration config = Configuration.get(app);
		config.setProjectHandling(projectHandling);
		// Allows several trips per report, which fits a report per period.
		config.setOnlyOneTripPerReport(false);
		// The changed settings are saved in a transaction that is begun before the save and
		// committed after it, so they are stored before any screen of the test opens.
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		config.save(tx);
		tx.commit();
		return server;
	}

	@Test
	public void aPeriodicReportsMileageTakesItsProjectActivityFromTheChooser() throws Exception {
		CloudServer server = loggedIn(Configuration.PROJECT_OPTIONAL);
		try {
			// For a periodic report the mileage header is still at position 0.
			MileageReportActivity mileage = add(day(TripType.PERIODIC_REPORT), 0);
			mileage.findViewById(R.id.mileage_report_project_activity_button).performClick();
			// The project button starts the chooser, which Screens.next builds from the started
			// intent.
			ProjectChooserActivity chooser = Screens.next(mileage);
			((Spinner) chooser.findViewById(R.id.project_chooser_project)).setSelection(1);
			chooser.findViewById(R.id.project_chooser_ok_button).performClick();
			// The chooser's result reaches the mileage screen only when it is handed back here, as
			// the system does after the chooser finishes.
			Screens.returnResult(mileage, chooser);
			type(mileage, R.id.mileage_report_route_length, "10");
			mileage.findViewById(R.id.mileage_report_ok_button).performClick();

			Mileage saved = Mileage.getAllAsList(app, Day.get(app, mileage.getIntent().getLongExtra("day_id", 0))).get(0);
			// The stored short name resolves to a ProjectActivity that is not the dummy one, so
			// the chooser's pick was saved.
			assertFalse(ProjectActivity.getByShortName(app, saved.getProjectActivity()).isDummy());
		} finally {
			server.stop();
		}
	}

	@Test
	public void withMandatoryProjectsAReportNeedsARealProject() throws Exception {
		CloudServer server = loggedIn(Configuration.PROJECT_MANDATORY);
		try {
			DayOverviewActivity day = day(TripType.PERIODIC_REPORT);
			// Neither screen chooses a project, so with PROJECT_MANDATORY both saves must fail.
			MileageReportActivity mileage = add(day, 0);
			type(mileage, R.id.mileage_report_route_length, "10");
			mileage.findViewById(R.id.mileage_report_ok_button).performClick();
			assertEquals(mileage.getString(R.string.mileage_report_activity_invalid_project), ShadowToast.getTextOfLatestToast());
			// The same overview opens the receipt screen from header position 2 while the mileage
			// screen stays open.
			ReceiptReportActivity receipt = add(day, 2);
			type(receipt, R.id.receipt_total_cost, "10.00");
			receipt.findViewById(R.id.receipt_save_receipt_button).performClick();
			assertEquals(receipt.getString(R.string.receipt_report_activity_invalid_project), ShadowToast.getTextOfLatestToast());
			// Neither refused screen finishes.
			assertFalse(mileage.isFinishing() || receipt.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aReceiptIsSavedWithItsPhoto() throws Exception {
		// Taking a picture needs mounted external storage and a camera, so both are faked before
		// the screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		DayOverviewActivity day = day(TripType.INTERNATIONAL);
		ReceiptReportActivity receipt = add(day, 2);
		type(receipt, R.id.receipt_total_cost, "120.50");
		type(receipt, R.id.receipt_tax_amount, "20.00");
		type(receipt, R.id.save_receipt_reference, "Hotel");
		((Spinner) receipt.findViewById(R.id.receipt_currency_code)).setSelection(1);
		// The picture button first asks for a permission. grantPermission answers it, and only
		// then does takePicture find the capture request, so the order of these calls matters.
		receipt.findViewById(R.id.add_receipt_picture_button).performClick();
		Screens.grantPermission(receipt);
		Screens.takePicture(receipt);
		// Once a picture arrives, the preview shows and the add button hides.
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.receipt_picture).getVisibility());
		assertEquals(View.GONE, receipt.findViewById(R.id.add_receipt_picture_button).getVisibility());
		receipt.findViewById(R.id.receipt_save_receipt_button).performClick();
		assertTrue(receipt.isFinishing());

		Receipt saved = Receipt.getAllAsList(app, Day.get(app, day.getIntent().getLongExtra("day_id", 0))).get(0);
		assertEquals(120.5, saved.getTotalCost(), 0);
		assertEquals(20.0, saved.getTaxAmount(), 0);
		// The text typed into save_receipt_reference is stored as the description.
		assertEquals("Hotel", saved.getDescription());
		// Selection 1 of the currency spinner must be stored as some currency code.
		assertNotNull(saved.getCurrencyCode());
		File picture = new File(saved.getPictureFile());
		assertTrue(picture.length() > 0);
		// The photo file holds the JPEG that takePicture wrote, and it lies under external
		// storage.
		assertTrue(picture.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
	}

	@Test
	public void aNewPhotoReplacesTheOldAndDeleteRemovesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReceiptReportActivity receipt = add(day(TripType.DOMESTIC), 2);
		receipt.findViewById(R.id.add_receipt_picture_button).performClick();
		Screens.grantPermission(receipt);
		Screens.takePicture(receipt);
		// Photos are kept in this directory under external storage; the picture just taken is its
		// only file, so index 0 is that picture.
		File pictures = new File(Environment.getExternalStorageDirectory(), "TripTracker/.receipts");
		File first = pictures.listFiles()[0];
		// Deleting removes the file from disk and brings back the add button in place of the
		// preview.
		receipt.findViewById(R.id.delete_picture_button).performClick();
		assertFalse(first.exists());
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.add_receipt_picture_button).getVisibility());
		assertEquals(View.GONE, receipt.findViewById(R.id.receipt_picture).getVisibility());
	}

	@Test
	public void aRefusedStoragePermissionExplainsWhereToAllowIt() throws Exception {
		// Only the camera is faked here; storage is not set as mounted.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReceiptReportActivity receipt = add(day(TripType.DOMESTIC), 2);
		receipt.findViewById(R.id.add_receipt_picture_button).performClick();
		// Answers the permission request, with request code 1, as denied, as the system does when
		// the user refuses.
		receipt.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog that follows carries the title of the permission explanation.
		assertEquals(receipt.getString(R.string.receipt_report_activity_RunPer_head), shadowOf(rationale).getTitle().toString());
		// After a refusal the screen must not start the camera capture.
		assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(receipt).getNextStartedActivityForResult().intent.getAction()));
	}

	@Test
	public void aReceiptNeedsValidAmounts() throws Exception {
		ReceiptReportActivity receipt = add(day(TripType.DOMESTIC), 2);
		// A total that does not parse is refused before anything else is checked.
		type(receipt, R.id.receipt_total_cost, "ten");
		receipt.findViewById(R.id.receipt_save_receipt_button).performClick();
		assertEquals(receipt.getString(R.string.receipt_report_activity_invalid_total_amount), ShadowToast.getTextOfLatestToast());

		type(receipt, R.id.receipt_total_cost, "10.00");
		// A tax of 12.00 exceeds the total of 10.00 and is refused.
		type(receipt, R.id.receipt_tax_amount, "12.00");
		receipt.findViewById(R.id.receipt_save_receipt_button).performClick();
		assertEquals(receipt.getString(R.string.receipt_report_activity_tax_amount_more_than_total), ShadowToast.getTextOfLatestToast());
		// Neither refusal closes the screen.
		assertFalse(receipt.isFinishing());
	}

	@Test
	public void theDeductionsOfTheDayAreSaved() throws Exception {
		DayOverviewActivity day = day(TripType.DOMESTIC);
		DeductionReportActivity deductions = add(day, 4);
		// All seven check boxes are set, so every flag read back must be true.
		for (int id : new int[] { R.id.deduction_report_deduct_breakfast, R.id.deduction_report_deduct_lunch, R.id.deduction_report_deduct_dinner,
				R.id.deduction_report_taxable_breakfast, R.id.deduction_report_taxable_lunch, R.id.deduction_report_taxable_dinner, R.id.deduction_report_lodging }) {
			((CheckBox) deductions.findViewById(id)).setChecked(true);
		}
		deductions.findViewById(R.id.deduction_report_ok_button).performClick();

		DeductionAndBenefit saved = DeductionAndBenefit.get(app, Day.get(app, day.getIntent().getLongExtra("day_id", 0)));
		// The lodging box is stored as the own accommodation flag.
		assertTrue(saved.isDeductBreakfast() && saved.isDeductLunch() && saved.isDeductDinner() && saved.isTaxableBreakfast()
				&& saved.isTaxableLunch() && saved.isTaxableDinner() && saved.isOwnAccommodation());
	}

	@Test
	public void aTravelEventIsSavedFromHome() throws Exception {
		DayOverviewActivity day = day(TripType.INTERNATIONAL);
		TravelEventReportActivity travel = add(day, 6);
		// Picks 08:00, then 10:30, through the screen's time dialogs.
		Screens.pickTime(travel, R.id.travel_event_report_departure_time_button, 8, 0);
		Screens.pickTime(travel, R.id.travel_event_report_arrival_time_button, 10, 30);
		travel.findViewById(R.id.travel_event_report_ok_button).performClick();
		assertTrue(travel.isFinishing());

		// Travel events are read by trip_id because they are listed per trip, not per day.
		TravelEvent saved = TravelEvent.getAllAsList(app, Trip.getByRowId(app, day.getIntent().getLongExtra("trip_id", 0))).get(0);
		// The test picks no areas, yet the departure is the home area and the arrival is Berlin.
		assertEquals(app.getString(R.string.allowance_area_home_area_name), saved.getDepartureArea());
		assertEquals("Berlin", saved.getArrivalArea());
		// 10:30 less 08:00 is 2.5 hours, or 9,000,000 ms.
		assertEquals(2.5 * 60 * 60 * 1000, saved.getArrivalDate().getTime() - saved.getDepartureDate().getTime(), 0);
	}

	@Test
	public void aRestoredTimePickerKeepsTheChosenTime() throws Exception {
		DayOverviewActivity day = day(TripType.INTERNATIONAL);
		TravelEventReportActivity travel = add(day, 6);
		// Opens the departure time dialog, an IFSDatePicker that holds a TimePicker.
		travel.findViewById(R.id.travel_event_report_departure_time_button).performClick();
		IFSDatePicker picker = (IFSDatePicker) ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePickerComponent);
		time.setHour(14);
		time.setMinute(45);
		// What the system does for a rotated screen: its new instance builds the dialog again and
		// hands it the state the old one saved.
		Bundle state = picker.onSaveInstanceState();
		// A second instance built from the same intent plays the activity that is recreated after
		// rotation.
		TravelEventReportActivity rotated = Robolectric.buildActivity(TravelEventReportActivity.class, travel.getIntent()).setup().get();
		rotated.findViewById(R.id.travel_event_report_departure_time_button).performClick();
		IFSDatePicker rebuilt = (IFSDatePicker) ShadowDialog.getLatestDialog();
		// The saved state must carry 14:45 into the rebuilt dialog.
		rebuilt.onRestoreInstanceState(state);
		time = (TimePicker) rebuilt.findViewById(R.id.timePickerComponent);
		assertEquals(14, time.getHour());
		assertEquals(45, time.getMinute());
	}

	@Test
	public void aTravelEventNeedsTimesAnAreaAndADepartureAfterTheStart() throws Exception {
		DayOverviewActivity day = day(TripType.INTERNATIONAL);
		TravelEventReportActivity travel = add(day, 6);
		TextView error = (TextView) travel.findViewById(R.id.travel_event_report_error_message);
		// Before any time is picked, the screen shows the time-not-set message and keeps OK
		// disabled.
		assertEquals(travel.getString(R.string.travel_event_report_time_not_set_error), error.getText().toString());
		assertFalse(travel.findViewById(R.id.travel_event_report_ok_button).isEnabled());

		Trip trip = Trip.getByRowId(app, day.getIntent().getLongExtra("trip_id", 0));
		// Moves the trip start 12 hours later, to the middle of its first day, since the trip
		// started at the start of a day.
		trip.setStartDate(new Date(trip.getStartDate().getTime() + 12 * 60 * 60 * 1000));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		trip.save(tx);
		// Removing all allowance areas in the same transaction leaves no area to arrive in.
		AllowanceArea.deleteAll(tx);
		tx.commit();
		// Opens a fresh report screen, which reads the changed trip.
		travel = add(day, 6);
		error = (TextView) travel.findViewById(R.id.travel_event_report_error_message);
		Screens.pickTime(travel, R.id.travel_event_report_departure_time_button, 8, 0);
		// 08:00 is before the noon start, so the departure is refused as too early.
		assertEquals(travel.getString(R.string.travel_event_report_departure_early_error), error.getText().toString());
		Screens.pickTime(travel, R.id.travel_event_report_departure_time_button, 14, 0);
		Screens.pickTime(travel, R.id.travel_event_report_arrival_time_button, 15, 0);
		// 14:00 and 15:00 pass the time checks, so the remaining error is the missing arrival
		// area.
		assertEquals(travel.getString(R.string.travel_event_report_arrived_in_not_specified), error.getText().toString());
		assertFalse(travel.findViewById(R.id.travel_event_report_ok_button).isEnabled());
	}

	@Test
	public void aReportIsDeletedFromTheDayContextMenu() throws Exception {
		DayOverviewActivity day = day(TripType.DOMESTIC);
		MileageReportActivity mileage = add(day, 0);
		type(mileage, R.id.mileage_report_route_length, "10");
		mileage.findViewById(R.id.mileage_report_ok_button).performClick();
		// Rebuilds the overview so that it lists the saved mileage.
		day = Robolectric.buildActivity(DayOverviewActivity.class, day.getIntent()).setup().get();

		ListView list = sections(day);
		// Runs pending main-thread work so the list lays out its children and getChildAt(1)
		// returns the mileage row.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Opens the context menu of the row under the mileage header, which shows as an alert
		// dialog.
		list.showContextMenuForChild(list.getChildAt(1));
		// The first menu item deletes the report.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Mileage.getAllAsList(app, Day.get(app, day.getIntent().getLongExtra("day_id", 0))).isEmpty());
		// The same overview shows None again without being rebuilt.
		assertEquals("None", texts(day).get(1));
	}
}
