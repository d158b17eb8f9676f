/*
 * Lets the user add or edit one travel event on a trip day: a departure time, an arrival time, an
 * arrival area and a next-day flag. onCreate loads the trip, day and event, plus the trip's event
 * and day lists, restores any times held across a restart, then builds the views. The two time
 * pickers write into departureTime and arrivalTime, and each change reruns validateAndSetOk, which
 * turns the OK button on or off. OK saves the event, rewrites every event's departure area and
 * saves the day in one transaction. Editing is disabled when the trip is not in progress.
 */
package com.draterio.triptracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.IFSDatePicker;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.AllowanceArea;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.TravelEvent;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class TravelEventReportActivity extends IFSActivity implements View.OnClickListener {


	private static final String TAG = TravelEventReportActivity.class.getSimpleName();

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DEPARTURE_TIME_DIALOG = 1;
	private static final int ARRIVAL_TIME_DIALOG = 2;

	private Button btnOK;
	private Button btnCancel;

	private ImageButton btnDepartureTime;
	private ImageButton btnArrivalTime;

	private TextView lblDepartureTime;
	private TextView lblArrivalTime;
	private TextView lblErrorMessage;
	private Spinner  cmbArrivalArea;
	private CheckBox chkArrivalNextDay;

	private Trip      trip;
	private Day       currentDay;
	private TravelEvent travelEvent;
	/**
	 * The trip's events and days as loaded in onCreate; their first entries decide which arrival
	 * areas are offered and whether the trip start check applies.
	 */
	private List<TravelEvent> events;
	private List<Day> days;

	/**
	 * Set from the event, from saved state or from a picker; null means the time is not set yet.
	 */
	private Date departureTime;
	private Date arrivalTime;

	/**
	 * Start values handed to the pickers; onClick replaces them before each dialog is shown.
	 */
	private GregorianCalendar departureTimeCal = new GregorianCalendar();
	private GregorianCalendar arrivalTimeCal = new GregorianCalendar();

	/**
	 * Areas offered in the spinner; validateAndSave reads the chosen area back from this cursor by
	 * spinner position.
	 */
	private Cursor arrivalAreas;

	private DateFormat timeFormat;
	private boolean isReadOnly;
	/**
	 * True when the activity is recreated from saved state.
	 */
	private boolean isRestart;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_event_report_layout);

		// currentDay must be loaded before getCurrentTravelEvent, which creates a new event from
		// it when no event id was passed.
		trip = getCurrentTrip();
		currentDay = getCurrentDay();
		travelEvent = getCurrentTravelEvent();
		isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;

		events = TravelEvent.getAllAsList(this, trip);
		days = Day.getAllAsList(this, trip);

		if (savedInstanceState != null) {
			isRestart = true;
			// Bundle.getLong gives 0 for a missing key, so the > 0 checks keep the event's own
			// times when nothing was saved; saved values replace them.
			long tmpDepTime = savedInstanceState.getLong("departure_time");
			if (tmpDepTime > 0) departureTime = new Date(tmpDepTime);

			long tmpArrTime = savedInstanceState.getLong("arrival_time");
			if (tmpArrTime > 0) arrivalTime = new Date(tmpArrTime);
		}

		initializeUI();
		// Runs again after initializeUI, once the spinner has its adapter, so the area check sees
		// a selection.
		validateAndSetOk();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only set times are stored; an unset time is left out and comes back as 0, which onCreate
		// reads as not set.
		if (departureTime != null)
			outState.putLong("departure_time", departureTime.getTime());
		if (arrivalTime != null)
			outState.putLong("arrival_time", arrivalTime.getTime());

		super.onSaveInstanceState(outState);
	}

	private IFSDatePicker.onDateSetListener departureTimeSetListener
			= new IFSDatePicker.onDateSetListener() {

		// Stores the picked time on the current day, shows it and revalidates, then removes the
		// dialog so the next showDialog builds a fresh one from the updated calendar.
		public void onDateSet(Calendar setDate) {
			departureTime = createDateFromCalendar(setDate);
			lblDepartureTime.setText(formatTime(departureTime));
			validateAndSetOk();
			removeDialog(DEPARTURE_TIME_DIALOG);
		}
	};

	private IFSDatePicker.onDateSetListener arrivalTimeSetListener
			= new IFSDatePicker.onDateSetListener() {

		public void onDateSet(Calendar setDate) {
			arrivalTime = createDateFromCalendar(setDate);
			lblArrivalTime.setText(formatTime(arrivalTime));
			validateAndSetOk();
			removeDialog(ARRIVAL_TIME_DIALOG);
		}
	};

	/**
	 * Called by showDialog for an id with no live dialog; since both listeners remove their dialog
	 * on set or cancel, each open builds a new time-only picker from the current calendar.
	 */
	protected Dialog onCreateDialog(int id) {
		IFSDatePicker dialog;
		switch(id) {
			case DEPARTURE_TIME_DIALOG:
				dialog = new IFSDatePicker(this, departureTimeCal, IFSDatePicker.DateTimePickerFormat.TIME_ONLY);
				dialog.setOnDateSetListener(departureTimeSetListener);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(DEPARTURE_TIME_DIALOG);
					}
				});
				break;
			case ARRIVAL_TIME_DIALOG:
				dialog = new IFSDatePicker(this, arrivalTimeCal, IFSDatePicker.DateTimePickerFormat.TIME_ONLY);
				dialog.setOnDateSetListener(arrivalTimeSetListener);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(ARRIVAL_TIME_DIALOG);
					}
				});
				break;
			default:
				throw new IllegalStateException("Not implemented");
		}
		return dialog;
	}

	private void initializeUI() {

		// In try-me mode the screen gets its own title.
		if (((TripTrackerApplication)getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_report_travel_event_label);
		}

		// initialize the header text
		View headerView = findViewById(R.id.travel_event_report_header);
		TextView headerText = (TextView) headerView.findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());

		lblDepartureTime = (TextView) findViewById(R.id.travel_event_report_departure_time);
		lblArrivalTime = (TextView) findViewById(R.id.travel_event_report_arrival_time);
		cmbArrivalArea = (Spinner) findViewById(R.id.travel_event_report_arrival_area);
		btnDepartureTime = (ImageButton) findViewById(R.id.travel_event_report_departure_time_button);
		btnArrivalTime = (ImageButton) findViewById(R.id.travel_event_report_arrival_time_button);
		chkArrivalNextDay = (CheckBox) findViewById(R.id.travel_event_report_arrival_next_day);
		lblErrorMessage = (TextView) findViewById(R.id.travel_event_report_error_message);

		btnOK = (Button) findViewById(R.id.travel_event_report_ok_button);
		btnCancel = (Button) findViewById(R.id.travel_event_report_cancel_button);
		btnCancel.setOnClickListener(this);

		// In read-only mode the buttons get no click listeners, so only Cancel reacts.
		if (isReadOnly) {
			// if the trip is not in progress, set all views to disabled.
			btnOK.setEnabled(false);
			btnOK.setText(R.string.general_save);
			btnDepartureTime.setEnabled(false);
			btnArrivalTime.setEnabled(false);
			chkArrivalNextDay.setEnabled(false);
			cmbArrivalArea.setEnabled(false);
		}
		else {
			btnOK.setOnClickListener(this);
			btnDepartureTime.setOnClickListener(this);
			btnArrivalTime.setOnClickListener(this);

			// A row id of 0 marks an event not yet stored, so the button reads Add; otherwise
			// Save.
			if (travelEvent.getRowId() == 0) { btnOK.setText(R.string.general_add); }
			else { btnOK.setText(R.string.general_save); }

			validateAndSetOk();
		}

		createAndSetArrivalAreaAdapter();

		// Set the departure and arrival times
		if (departureTime != null)
			lblDepartureTime.setText(formatTime(departureTime));
		if (arrivalTime != null)
			lblArrivalTime.setText(formatTime(arrivalTime));

		// On a restart the check box keeps the state the framework restored to it; the event's
		// flag is applied only on a fresh start.
		if (!isRestart)
			chkArrivalNextDay.setChecked(travelEvent.isArrivalNextDay());
	}

	public void onClick(View v) {
		if (v == btnOK) {
			if (validateAndSave())
				finish();
		}
		else if (v == btnCancel) {
			finish();
		}
		else if (v == btnDepartureTime) {
			departureTimeCal = new GregorianCalendar();
			// Picker default: an unset departure on a new event uses today through normalizeDate,
			// an existing event reuses its stored departure; the value goes through
			// deNormalizeDate before it reaches the calendar.
			if (departureTime == null) {
				if (travelEvent.getRowId() == 0) // new - use the current date as default date
					departureTime = UtilsTripTracker.normalizeDate(new Date());
				else                             // existing - reuse the departure date
					departureTime = travelEvent.getDepartureDate();
			}

			departureTimeCal.setTime(UtilsTripTracker.deNormalizeDate(departureTime));
			showDialog(DEPARTURE_TIME_DIALOG);
		}
		else if (v == btnArrivalTime) {
			arrivalTimeCal = new GregorianCalendar();
			// With no arrival yet, the picker starts at the departure time, or at today when that
			// is also unset.
			if (arrivalTime == null) {
				if (departureTime == null)
					arrivalTime = UtilsTripTracker.normalizeDate(new Date()); // departure time not set, use current date
				else
					arrivalTime = departureTime; // set arrival date to same day as the departure date.
			}

			arrivalTimeCal.setTime(UtilsTripTracker.deNormalizeDate(arrivalTime));
			showDialog(ARRIVAL_TIME_DIALOG);
		}
	}

	/**
	 * Returns null when the intent has no positive trip_id.
	 */
	private Trip getCurrentTrip() {
		Trip t = null;
		long rowId = getIntent().getLongExtra("trip_id", 0);
		if (rowId > 0)
			t = Trip.getByRowId(this, rowId);
		return t;
	}

	private Day getCurrentDay() {
		Day d = null;
		long rowId = getIntent().getLongExtra("day_id", 0);
		if (rowId > 0)
			d = Day.get(this, rowId);
		return d;
	}

	/**
	 * Loads the event named by travel_event_id, or creates one on currentDay when the id is absent
	 * or 0, and seeds departureTime and arrivalTime from it.
	 */
	private TravelEvent getCurrentTravelEvent() {

		TravelEvent t;
		long rowId = getIntent().getLongExtra("travel_event_id", 0);
		if (rowId > 0)
			t = TravelEvent.get(this, rowId);
		else
			t = currentDay.createTravelEvent();

		departureTime = t.getDepartureDate();
		arrivalTime   = t.getArrivalDate();
		return t;
	}

	/**
	 * True when the trip has no events; otherwise true only when this event's row id equals that
	 * of the first listed event.
	 */
	private boolean isFirstTravelEvent() {
		boolean first = true;
		if (events.size() >= 1)
			first = ((travelEvent.getRowId() == 0 && events.size() < 1)
					|| travelEvent.getRowId() == events.get(0).getRowId());
		return first;
	}

	/**
	 * True when the trip has no days or the current day is the first listed.
	 */
	private boolean isFirstDay() {
		boolean first = true;
		if (days.size() >= 1)
			first = currentDay.getRowId() == days.get(0).getRowId();
		return first;
	}

	private void createAndSetArrivalAreaAdapter() {
		
		// The first event of a trip is offered every area except home; later events get all areas.
		if (isFirstTravelEvent())
			arrivalAreas = AllowanceArea.getAllExceptHomeAsCursor(this, trip.getExpenseRule());
		else
			arrivalAreas = AllowanceArea.getAllAsCursor(this, trip.getExpenseRule());

		// Ties the cursor's lifecycle to the activity's.
		startManagingCursor(arrivalAreas);

		// Get the arrival area for the travel event - if none specified use first in list
		int initPos = 0;
		// Looks for the event's stored area in the cursor's area column; with no match or no
		// stored area the spinner starts at position 0. The cursor is rewound before the adapter
		// takes it.
		if (travelEvent != null && travelEvent.getArrivalArea() != null) {
			String arrArea = travelEvent.getArrivalArea();
			if (arrivalAreas.moveToFirst()) {
				int colArea = arrivalAreas.getColumnIndex("area");
				do {
					if (arrArea.equals(arrivalAreas.getString(colArea))) {
						initPos = arrivalAreas.getPosition();
						break;
					}
				} while (arrivalAreas.moveToNext());
				arrivalAreas.moveToFirst();
			}
		}

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				arrivalAreas, new String[] { "area" }, new int[] { android.R.id.text1 });

		adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
		cmbArrivalArea.setAdapter(adapter);

		if (initPos >= 0) {
			cmbArrivalArea.setSelection(initPos);
		}
	}

	/**
	 * Formats in GMT with the locale's short time style, matching the GMT times built by
	 * createDateFromCalendar; null in gives null out, and the format is created once and reused.
	 */
	private String formatTime(Date date) {
		String result = null;
		if(date != null) {
			if(timeFormat == null) {
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			result = timeFormat.format(date);
		}
		return result;
	}

	/**
	 * Each failed check overwrites errorText, so the last failing one is shown: with both times
	 * set, no area selected and a first-day departure before trip start, the early-departure
	 * message wins. Empty text and an enabled OK mean every check passed.
	 */
	private void validateAndSetOk() {
		boolean isValid = true;
		String errorText = "";

		// Both departure and arrival times required
		if (departureTime == null || arrivalTime == null) {
			errorText = getString(R.string.travel_event_report_time_not_set_error);
			isValid = false;
		}

		// Arrival area must have been set.
		if (departureTime != null && arrivalTime != null) {
			if (cmbArrivalArea.getSelectedItem() == null) {
				errorText = getString(R.string.travel_event_report_arrived_in_not_specified);
				isValid = false;
			}
		}

		// Departure time must not be earlier than the trip start date
		if (departureTime != null && isFirstTravelEvent() && isFirstDay()) {
			if (departureTime.getTime() < trip.getStartDate().getTime()) {
				errorText = getString(R.string.travel_event_report_departure_early_error);
				isValid = false;
			}
		}

		lblErrorMessage.setText(errorText);
		btnOK.setEnabled(isValid);
	}

	private boolean validateAndSave() {
		boolean isOk = false;

		String arrivalArea = null;
		// If the spinner position does not map to a cursor row, the event is saved with a null
		// area.
		if (arrivalAreas.moveToPosition(cmbArrivalArea.getSelectedItemPosition())) {
			arrivalArea = arrivalAreas.getString(arrivalAreas.getColumnIndex("area"));
		}

		travelEvent.setArrivalArea(arrivalArea);
		travelEvent.setArrivalDate(arrivalTime);
		travelEvent.setDepartureDate(departureTime);
		travelEvent.setArrivalNextDay(chkArrivalNextDay.isChecked());

		// One transaction covers the event, the departure areas of all events and the day, so a
		// failure leaves none of them changed.
		Transaction tx = DbHelper.createTransaction(this);
		try {
			tx.begin();
			travelEvent.save(tx);

			// sort out the departure area on travel events, based on which event comes before.

			// get a current list of events for the trip, the travelevent in question is included.
			List<TravelEvent> events = TravelEvent.getAllAsList(tx, trip);

			// assign the arrival area on the current event to the departure area on the next event.
			String departure = getString(R.string.allowance_area_home_area_name);
			// Chains areas in list order: the first event departs from the home area and each
			// later one from the previous event's arrival, e.g. events arriving in A then B get
			// departures home then A; every event is saved again.
			for(TravelEvent event : events) {
				event.setDepartureArea(departure);
				departure = event.getArrivalArea();
				event.save(tx);
			}

			// save the current day
			currentDay.save(tx);

			tx.commit();
			isOk = true;
		}
		catch (SQLException e) {
			if (tx.isActive()) { tx.rollback(); }
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return isOk;
	}

	/**
	 * Keeps only hour and minute from the picker and puts them on the current day's date in GMT,
	 * with seconds and milliseconds cleared; minutes round down to the picker interval, e.g. with
	 * an interval of 15, minute 37 gives 37 / 15 = 2, times 15 = 30.
	 */
	private Date createDateFromCalendar(Calendar selectedDate) {
		// Round the minutes down to the nearest minute interval of the picker
		int minute = (selectedDate.get(Calendar.MINUTE) / IFSDatePicker.MINUTEINTERVAL) * IFSDatePicker.MINUTEINTERVAL;

		// Use only the time from the calendar
		GregorianCalendar tmpCal = new GregorianCalendar();
		tmpCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		tmpCal.setTime(currentDay.getDate());
		tmpCal.set(Calendar.MILLISECOND, 0);
		tmpCal.set(Calendar.SECOND, 0);
		tmpCal.set(Calendar.MINUTE, minute);
		tmpCal.set(Calendar.HOUR_OF_DAY, selectedDate.get(Calendar.HOUR_OF_DAY));

		return tmpCal.getTime();
	}
}
