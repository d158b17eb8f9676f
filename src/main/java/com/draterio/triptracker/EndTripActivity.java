/*
 * onCreate loads the trip named by the trip_id extra and takes endDate from its stored end date or
 * from now. The date dialog and setEndDate keep endDate rounded to the picker's minute step and
 * normalized. endTrip copies endDate and the checkbox into the trip, saves it in one transaction,
 * starts TripSender and brings OldTripsActivity to the front. The options menu is delegated to
 * MainMenuHandler.
 */
package com.draterio.triptracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.IFSDatePicker;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.TripSender;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Ends a trip: the end date and whether the report is to be confirmed. The trip is then queued,
 * TripSender is started and the trip list is shown again.
 */
public final class EndTripActivity extends IFSActivity implements View.OnClickListener {

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the date picker without
	 * checking it.
	 */
	private static final int END_DATE_DIALOG = 1;

	private Trip trip;
	/**
	 * Always held normalized, and copied into the trip only when OK is pressed.
	 */
	private Date endDate;
	private TextView lblEndDate;
	private CheckBox chkConfirm;
	private ImageButton btnDate;
	private Button btnOk;
	private Button btnCancel;
	private DateFormat dateFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_trip_layout);

		trip = Trip.getByRowId(this, getIntent().getLongExtra("trip_id", 0));
		TextView headerText = (TextView) findViewById(R.id.end_trip_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());

		lblEndDate = (TextView) findViewById(R.id.end_trip_end_date);
		chkConfirm = (CheckBox) findViewById(R.id.end_trip_confirm);
		btnDate = (ImageButton) findViewById(R.id.end_trip_calendar_button);
		btnOk = (Button) findViewById(R.id.end_trip_ok_button);
		btnCancel = (Button) findViewById(R.id.end_trip_cancel_button);
		btnDate.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Shown in GMT, since stored dates are normalized.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// A stored end date is already normalized, so it is used unchanged; only a fresh one goes
		// through setEndDate's rounding.
		if (trip.getEndDate() != null) {
			endDate = trip.getEndDate();
		} else {
			Calendar cal = Calendar.getInstance();
			setEndDate(cal);
		}
		lblEndDate.setText(dateFormat.format(endDate));
		chkConfirm.setChecked(trip.getConfirmFlag());
	}

	/**
	 * Rounds the minute down to the picker's step and keeps the date normalized.
	 */
	private void setEndDate(Calendar cal) {
		// Integer division drops the remainder: were the step 15, minute 37 gives 37 / 15 = 2, and
		// 2 * 15 = 30.
		cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / IFSDatePicker.MINUTEINTERVAL) * IFSDatePicker.MINUTEINTERVAL);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		endDate = UtilsTripTracker.normalizeDate(cal.getTime());
	}

	public void onClick(View v) {
		if (v == btnDate) {
			showDialog(END_DATE_DIALOG);
		} else if (v == btnOk) {
			endTrip();
		} else if (v == btnCancel) {
			// Cancel leaves the trip untouched, since endDate lives only in this screen until
			// endTrip.
			finish();
		}
	}

	private void endTrip() {
		// Checked gives FINISHED_CONFIRM and unchecked gives FINISHED_DO_NOT_CONFIRM; the transfer
		// state is QUEUED either way.
		boolean doConfirm = chkConfirm.isChecked();
		trip.setEndDate(endDate);
		trip.setConfirmFlag(doConfirm);
		trip.setTripState(doConfirm ? TripState.FINISHED_CONFIRM : TripState.FINISHED_DO_NOT_CONFIRM);
		trip.setTransferState(TransferState.QUEUED);
		Transaction tx = DbHelper.createTransaction(this);
		try {
			tx.begin();
			trip.save(tx);
			tx.commit();
		} finally {
			// Still active only when save or commit threw; the rollback undoes the partial write,
			// and the exception still propagates, skipping the sender and the navigation below.
			if (tx.isActive())
				tx.rollback();
		}
		// Started only after the commit, so a failed save never starts TripSender.
		AwakeIntentService.startWork(this, new Intent(this, TripSender.class));

		Intent intent = new Intent(this, OldTripsActivity.class);
		// CLEAR_TOP closes the screens above an existing OldTripsActivity in the task rather than
		// stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		GregorianCalendar cal = new GregorianCalendar();
		// The picker works in device time, so the normalized endDate is turned back into the
		// device-zone wall clock the user chose.
		cal.setTime(UtilsTripTracker.deNormalizeDate(endDate));
		IFSDatePicker picker = new IFSDatePicker(this, cal);
		picker.setOnDateSetListener(new IFSDatePicker.onDateSetListener() {
			@Override
			public void onDateSet(Calendar setDate) {
				// The picked date gets the same rounding and normalization as the initial one.
				setEndDate(setDate);
				lblEndDate.setText(dateFormat.format(endDate));
				// Removing rather than dismissing drops the cached dialog, so the next showDialog
				// builds a picker from the current endDate.
				removeDialog(END_DATE_DIALOG);
			}
		});
		picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(END_DATE_DIALOG);
			}
		});
		return picker;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return MainMenuHandler.createMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return MainMenuHandler.prepareMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = MainMenuHandler.itemSelected(this, item);
		return handled ? true : super.onOptionsItemSelected(item);
	}
}
