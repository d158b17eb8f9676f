/*
 * Lets the user view and edit one day's meal deductions, taxable meals and own-accommodation flag
 * for a trip. onCreate loads the trip, the day and any existing DeductionAndBenefit from ids in
 * the intent, fills the checkboxes and disables editing unless the trip is in progress. Pressing
 * OK copies the checkbox states into the existing record, or into a new one created from the day.
 * It saves the record and the day in one transaction and closes the screen only on success; Cancel
 * closes without saving.
 */
package com.draterio.triptracker;

import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.DeductionAndBenefit;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DeductionReportActivity extends IFSActivity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = DeductionReportActivity.class.getSimpleName();

	private CheckBox chkDeductBreakfast;
	private CheckBox chkDeductLunch;
	private CheckBox chkDeductDinner;
	private CheckBox chkTaxBreakfast;
	private CheckBox chkTaxLunch;
	private CheckBox chkTaxDinner;
	private CheckBox chkLodging;
	private Button btnOK;
	private Button btnCancel;
	
	private TextView lblWeekday;
	private TextView lblDate;
	
	/**
	 * Loaded once in onCreate from the intent ids; currentDeduction is null when the day has no
	 * saved record yet.
	 */
	private Trip trip;
	private Day currentDay;
	private DeductionAndBenefit currentDeduction;
	/**
	 * True for any trip state other than IN_PROGRESS; then OK and every checkbox are disabled,
	 * while Cancel stays usable.
	 */
	private boolean isReadOnly;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deduction_report_layout);
	
		trip = getCurrentTrip();
		// currentDay must be loaded before getCurrentDeduction, which looks the record up by this
		// day.
		currentDay = getCurrentDay();
		currentDeduction = getCurrentDeduction();
		isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;
		
		lblWeekday = (TextView) findViewById(R.id.deduction_report_weekday);
		lblDate = (TextView) findViewById(R.id.deduction_report_date);
		
		// initialize input fields
		chkDeductBreakfast = (CheckBox) findViewById(R.id.deduction_report_deduct_breakfast);
		chkDeductLunch = (CheckBox) findViewById(R.id.deduction_report_deduct_lunch);
		chkDeductDinner = (CheckBox) findViewById(R.id.deduction_report_deduct_dinner);
		chkTaxBreakfast = (CheckBox) findViewById(R.id.deduction_report_taxable_breakfast);
		chkTaxLunch = (CheckBox) findViewById(R.id.deduction_report_taxable_lunch);
		chkTaxDinner = (CheckBox) findViewById(R.id.deduction_report_taxable_dinner);
		chkLodging = (CheckBox) findViewById(R.id.deduction_report_lodging);
		
		btnOK = (Button) findViewById(R.id.deduction_report_ok_button);
		btnCancel = (Button) findViewById(R.id.deduction_report_cancel_button);
		btnCancel.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnOK.setEnabled(!isReadOnly);
		chkDeductBreakfast.setEnabled(!isReadOnly);
		chkDeductLunch.setEnabled(!isReadOnly);
		chkDeductDinner.setEnabled(!isReadOnly);
		chkTaxBreakfast.setEnabled(!isReadOnly);
		chkTaxLunch.setEnabled(!isReadOnly);
		chkTaxDinner.setEnabled(!isReadOnly);
		chkLodging.setEnabled(!isReadOnly);
		
		// The purpose label sits inside the header view, so it is looked up within that view.
		TextView headerText = (TextView) findViewById(R.id.deduction_report_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());
		
		if (((TripTrackerApplication)getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_report_deductions_label);
		}

		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		lblDate.setText(format.format(currentDay.getDate()));
		// The EEEE pattern yields the full weekday name, for example Monday, in the default
		// locale.
		DateFormat weekdayFormat = new SimpleDateFormat("EEEE");
		lblWeekday.setText(weekdayFormat.format(currentDay.getDate()));

		// Without a saved record, the boxes keep the states set in the layout.
		if (currentDeduction != null) {
			chkDeductBreakfast.setChecked(currentDeduction.isDeductBreakfast());
			chkDeductLunch.setChecked(currentDeduction.isDeductLunch());
			chkDeductDinner.setChecked(currentDeduction.isDeductDinner());
			
			chkTaxBreakfast.setChecked(currentDeduction.isTaxableBreakfast());
			chkTaxLunch.setChecked(currentDeduction.isTaxableLunch());
			chkTaxDinner.setChecked(currentDeduction.isTaxableDinner());
			
			chkLodging.setChecked(currentDeduction.isOwnAccommodation());
		}
		
		// An existing record relabels OK as save; otherwise the layout's own label stays.
		if (currentDeduction != null) {
			btnOK.setText(R.string.general_save);
		}
	}

	public void onClick(View v) {
		if (v == btnOK) {
			// The screen closes only if the save succeeded; on failure it stays open with the
			// user's choices intact.
			if (validateAndSave()) {
				finish();
			}
		}
		else if (v == btnCancel) {
			finish();
		}
	}
	
	private Trip getCurrentTrip() {
		Trip t = null;
		
		// Only positive ids are looked up; a missing extra reads as 0 and yields null.
		long rowId = getIntent().getLongExtra("trip_id", 0);
		if (rowId > 0) {
			t = Trip.getByRowId(this, rowId);
		}
		
		return t;
	}

	private Day getCurrentDay() {
		Day d = null;
		
		// Same rule as for the trip: a missing or non-positive day id leaves the day null.
		long rowId = getIntent().getLongExtra("day_id", 0);
		if (rowId > 0) {
			d = Day.get(this, rowId);
		}
		
		return d;
	}
	
	private DeductionAndBenefit getCurrentDeduction() {
		return DeductionAndBenefit.get(this, currentDay);
	}

	private boolean validateAndSave() {
		// check for old data, create new data if none exists
		DeductionAndBenefit d = currentDeduction;
		if (d == null) {
			d = currentDay.createDeductionAndBenefit();
		}

		// Each checkbox maps one to one onto a flag, so unchecking a box clears a flag that was
		// stored before.
		d.setDeductBreakfast(chkDeductBreakfast.isChecked());
		d.setDeductLunch(chkDeductLunch.isChecked());
		d.setDeductDinner(chkDeductDinner.isChecked());

		d.setTaxableBreakfast(chkTaxBreakfast.isChecked());
		d.setTaxableLunch(chkTaxLunch.isChecked());
		d.setTaxableDinner(chkTaxDinner.isChecked());
		
		d.setOwnAccommodation(chkLodging.isChecked());
		
		// save everything in a transaction
		Transaction tx = DbHelper.createTransaction(this);
		boolean success = false;
		try
		{
			tx.begin();
			// The record and the day are written in the same transaction, so after an SQLException
			// neither change is committed.
			d.save(tx);
			currentDay.save(tx);
			tx.commit();
			success = true;
		}
		catch (SQLException e) {
			// Only SQLException is caught; it rolls back an open transaction, tells the user and
			// returns false, keeping the screen open.
			if (tx.isActive()) {
				tx.rollback();
			}
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// True only when commit returned without an SQLException.
		return success;
	}
}
