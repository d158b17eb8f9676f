/*
 * Robolectric tests that drive the trip screens on the try-me example data and then check both the
 * stored rows, read back through Trip and Day, and the intents the screens started, read through
 * the activity and application shadows. Each test begins from setUp, which resets the app state,
 * so no trip or day carries over from an earlier test. Trips are either created through the
 * new-trip screens or stored directly with TestData.trip; open then starts MainTripActivity on a
 * stored trip by its row id. contextMenu long-presses a day row to find out whether that day may
 * be deleted.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSDatePicker;
import com.draterio.apputils.Services;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.AlarmStarterService;
import com.draterio.triptracker.bg.TripSender;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripViewTest {
	/**
	 * Consecutive days of a trip are expected to lie exactly this many milliseconds apart, and the
	 * tests compare getTime values against it.
	 */
	private static final long DAY = Day.TWENTY_FOUR_HOURS_MILLIS;
	private TripTrackerApplication app;

	@Before
	public void setUp() throws Exception {
		// Runs before every test: it resets AppState, switches on try-me mode and loads the
		// example data.
		app = TestData.tryMe();
	}

	private MainTripActivity open(Trip trip) {
		// The row id travels in the "trip_id" extra; the first test reads the same key back from
		// the view's intent to find its new trip.
		Intent intent = new Intent(app, MainTripActivity.class).putExtra("trip_id", trip.getRowId());
		return Robolectric.buildActivity(MainTripActivity.class, intent).setup().get();
	}

	@Test
	public void newTripOpensTripViewWhereDaysAreAddedAndOpened() throws Exception {
		OldTripsActivity trips = Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		// The callback does nothing. The new trip is stored with a single day, so the list starts
		// with one row.
		MainTripActivity view = Screens.newTrip(trips, TripType.DOMESTIC, "Fair", (activity, name) -> { });
		assertEquals(1, view.getListView().getCount());
		view.findViewById(R.id.main_trip_add_day).performClick();
		ListView days = view.getListView();
		assertEquals(2, days.getCount());
		Trip trip = Trip.getByRowId(app, view.getIntent().getLongExtra("trip_id", 0));
		List<Day> stored = Day.getAllAsList(app, trip);
		// The added day must fall exactly one DAY after the first day. With a start at 0 ms, for
		// example, the second day is stored at 86,400,000 ms.
		assertEquals(stored.get(0).getDate().getTime() + DAY, stored.get(1).getDate().getTime());

		// A tap on row 1, the added day, must open DayOverviewActivity with the ids of both that
		// day and its trip.
		shadowOf(days).performItemClick(1);
		Intent dayIntent = shadowOf(view).getNextStartedActivity();
		assertEquals(DayOverviewActivity.class.getName(), dayIntent.getComponent().getClassName());
		assertEquals(stored.get(1).getRowId(), dayIntent.getLongExtra("day_id", 0));
		assertEquals(trip.getRowId(), dayIntent.getLongExtra("trip_id", 0));
	}

	@Test
	public void endTripQueuesTheTripAndTheSenderSendsIt() throws Exception {
		Trip trip = TestData.trip("Meeting", new Date(0));
		MainTripActivity view = open(trip);
		view.findViewById(R.id.main_trip_end_trip).performClick();
		EndTripActivity end = Screens.next(view);
		((CheckBox) end.findViewById(R.id.end_trip_confirm)).setChecked(true);
		// The confirm box is ticked first, so the trip is expected to end in FINISHED_CONFIRM with
		// its confirm flag set, not in the do-not-confirm state.
		end.findViewById(R.id.end_trip_ok_button).performClick();

		Trip queued = Trip.getByRowId(app, trip.getRowId());
		assertEquals(TransferState.QUEUED, queued.getTransferState());
		assertEquals(TripState.FINISHED_CONFIRM, queued.getTripState());
		assertTrue(queued.getConfirmFlag());
		assertNotNull(queued.getEndDate());
		assertEquals(OldTripsActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
		assertTrue(end.isFinishing());

		// Running the started services is expected to run exactly one, the sender, which moves the
		// trip from QUEUED to SENT_OK.
		assertEquals(1, Services.runStarted(app));
		assertEquals(TransferState.SENT_OK, Trip.getByRowId(app, trip.getRowId()).getTransferState());
	}

	@Test
	public void editDetailsMovesTheTripAndItsDaysToTheNewStartDate() throws Exception {
		// The start is normalized here, as the app stores dates, so the later checks use
		// removeTime and deNormalizeDate to compare like with like.
		Trip trip = TestData.trip("Visit", UtilsTripTracker.normalizeDate(new Date()));
		MainTripActivity view = open(trip);
		view.findViewById(R.id.main_trip_add_day).performClick();
		shadowOf(view).clickMenuItem(R.id.main_options_menu_edit_details);
		TripCommonDataChooserActivity edit = Screens.next(view);
		edit.findViewById(R.id.trip_common_data_chooser_calendar_button).performClick();
		IFSDatePicker picker = (IFSDatePicker) ShadowDialog.getLatestDialog();
		DatePicker datePicker = (DatePicker) picker.findViewById(R.id.datePickerComponent);
		datePicker.updateDate(2030, 0, 15);
		picker.findViewById(R.id.done_button).performClick();
		edit.findViewById(R.id.trip_common_data_chooser_ok).performClick();

		Trip edited = Trip.getByRowId(app, trip.getRowId());
		List<Day> days = Day.getAllAsList(app, edited);
		assertEquals(UtilsTripTracker.removeTime(edited.getStartDate()), days.get(0).getDate());
		assertEquals(days.get(0).getDate().getTime() + DAY, days.get(1).getDate().getTime());
		// SimpleDateFormat uses the default time zone, so the date of the denormalized start is
		// checked as the device would show it.
		assertEquals("2030-01-15", new java.text.SimpleDateFormat("yyyy-MM-dd").format(UtilsTripTracker.deNormalizeDate(edited.getStartDate())));
	}

	@Test
	public void editingKeepsItsTextsOverARotation() throws Exception {
		Trip trip = TestData.trip("Visit", UtilsTripTracker.normalizeDate(new Date()));
		Intent intent = new Intent(app, TripCommonDataChooserActivity.class).putExtra("trip_id", trip.getRowId());
		// The activity is set up and then rotated; the try-me caption and the edit-mode button
		// text must both survive the recreation.
		ActivityController<TripCommonDataChooserActivity> edit = Screens.rotate(Robolectric.buildActivity(TripCommonDataChooserActivity.class, intent).setup());
		assertEquals(app.getString(R.string.trip_common_data_chooser_tryme_edit_trip_caption), edit.get().getTitle().toString());
		Button ok = (Button) edit.get().findViewById(R.id.trip_common_data_chooser_ok);
		assertEquals(app.getString(R.string.trip_common_data_chooser_edit_trip_done_button_text), ok.getText().toString());
	}

	@Test
	public void tooLongInformationKeepsTheEditorOpen() throws Exception {
		OldTripsActivity trips = Robolectric.buildActivity(OldTripsActivity.class).setup().get();
		trips.findViewById(R.id.old_trips_new_trip).performClick();
		Activity chooser = Screens.next(trips);
		chooser.findViewById(R.id.trip_common_data_chooser_information_button).performClick();
		Activity editor = Screens.next(chooser);
		((EditText) editor.findViewById(R.id.long_text_editor_text)).setText(new String(new char[2001]).replace('\0', 'x'));
		// The text is 2001 'x' characters, built by replacing the NUL characters of a fresh char
		// array. The OK click must refuse it and leave the editor open.
		editor.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertFalse(editor.isFinishing());
	}

	@Test
	public void withoutAnyProjectTheNewTripScreenCanBeLeft() {
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		// Empty the project table, so the new-trip screen has no project to show. The test passes
		// as long as the screen is set up and torn down without throwing.
		tx.delete("project_tab", null, null);
		tx.commit();
		ActivityController<TripCommonDataChooserActivity> newTrip = Robolectric.buildActivity(TripCommonDataChooserActivity.class).setup();
		newTrip.pause().stop().destroy();
	}

	@Test
	public void aTripNotInProgressIsReadOnly() {
		Trip trip = TestData.trip("Done", new Date(0));
		// TestData.trip stores the trip as in progress, so the finished state has to be saved in a
		// transaction of its own before the screen opens.
		trip.setTripState(TripState.FINISHED_DO_NOT_CONFIRM);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		trip.save(tx);
		tx.commit();

		MainTripActivity view = open(trip);
		assertEquals(View.GONE, view.findViewById(R.id.main_trip_add_day).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.main_trip_end_trip).getVisibility());
	}

	@Test
	public void onlyTheLastOfSeveralDaysCanBeDeleted() {
		Trip trip = TestData.trip("Tour", new Date(0));
		MainTripActivity view = open(trip);
		// A trip with one day offers no context menu. After a day is added, the first row still
		// has none, and item 0 of the last row's menu must delete that day and its row.
		assertNull(contextMenu(view, 0));

		view.findViewById(R.id.main_trip_add_day).performClick();
		assertNull(contextMenu(view, 0));
		long lastId = view.getListView().getItemIdAtPosition(1);
		shadowOf(contextMenu(view, 1)).clickOnItem(0);
		assertNull(Day.get(app, lastId));
		assertEquals(1, view.getListView().getCount());
	}

	/** Long-presses the day row and returns the context menu shown, or null. */
	private static AlertDialog contextMenu(MainTripActivity view, int position) {
		// Pending main-looper work runs first so that the list has created its row views before
		// getChildAt reads one.
		ShadowLooper.idleMainLooper();
		// Clearing the shadow makes sure that a dialog left over from an earlier call is not
		// mistaken for this one.
		ShadowAlertDialog.reset();
		ListView list = view.getListView();
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was not shown, or no dialog at all, means this row has no context menu,
		// and the result is null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void theWakeUpAlarmStartsTheSender() throws Exception {
		// The starter service is expected to schedule an alarm. Firing that alarm's PendingIntent
		// and then idling the looper must start TripSender.
		AwakeIntentService.startWork(app, AlarmStarterService.class);
		Services.runStarted(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(TripSender.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
