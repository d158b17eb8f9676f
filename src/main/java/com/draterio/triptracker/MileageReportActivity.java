/*
 * Lets the user add or edit one mileage entry for a day of a trip: route description, distance,
 * expense code and, optionally, a project and activity. onCreate loads the trip, day and mileage
 * from intent ids and fills the latest* fields from saved state, the existing mileage, or stored
 * properties plus the trip's project. onResume rebuilds the widgets from those fields. Changing
 * the code or distance recomputes the amount as price times distance. OK validates the input and
 * saves the mileage together with its day in one transaction before finishing. Trips that are not
 * in progress open read-only.
 */
package com.draterio.triptracker;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.ExpenseCode;
import com.draterio.triptracker.storage.Mileage;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.Trip;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

public final class MileageReportActivity extends IFSActivity implements View.OnClickListener, 
		AdapterView.OnItemSelectedListener {

	private static final String TAG = MileageReportActivity.class.getSimpleName();
	
	/**
	 * Keys for the instance-state bundle. The expense rule and code keys also name the persistent
	 * properties that preselect the last used code for the next new entry.
	 */
	private static final String LATEST_MILEAGE_CODE = "mileage.latest_mileage_code";
	private static final String LATEST_EXPENSE_RULE = "mileage.latest_expense_rule";

	private static final String LATEST_PROJ_ID = "mileage.latest_project";
	private static final String LATEST_SUB_PROJ_ID = "mileage.latest_sub_project";
	private static final String LATEST_PROJECT_ACTIVITY = "mileage.latest_project_activity";

	private RelativeLayout projectActivityBox;
	private AutoCompleteTextView txtRouteInfo;
	private TextView lblPrice;
    private TextView lblAmount;
    private TextView lblProject;
    private TextView lblProjectActivity;
	
	private EditText txtDistance;
	private Spinner cmbExpenseCode;
	private Button btnOK;
	private Button btnCancel;
	private ImageButton btnProjectActivity;

	/**
	 * Loaded from the intent extras trip_id, day_id and mileage_id; mileage stays null when a new
	 * entry is being added.
	 */
	private Trip trip;
	private Day currentDay;
	private Mileage mileage;
	private boolean isReadOnly;
	/**
	 * Mileage expense codes backing the spinner; validateAndSave reads the selected row directly
	 * from this cursor.
	 */
	private Cursor expenseCodes;
	/**
	 * Price of the selected expense code, which setAmount multiplies by the distance.
	 */
	private double currentPrice;
	
	private Configuration config;
	
	/**
	 * True after recreation from saved state, so initializeUI does not overwrite the restored
	 * field text with the stored mileage.
	 */
	private boolean isRestart;

	/**
	 * The current expense code and project choice; they survive recreation through
	 * onSaveInstanceState and are what gets written to the mileage on save.
	 */
	private String latestExpenseRule;
	private String latestMileageCode;
	private String latestProjectId;
	private String latestSubProjectId;
	private String latestProjectActivity;
	
    /**
     * currencyFormat uses the default locale's currency fraction digits, e.g. 2 for euros;
     * numberFormat always uses one decimal, for distances.
     */
    private FixedDecimalFormat currencyFormat;
    private FixedDecimalFormat numberFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mileage_report_layout);
		
		trip = getCurrentTrip();
		currentDay = getCurrentDay();
		mileage = getCurrentMileage();
		
		config = Configuration.get(this);
		
		// Three sources of values. A fresh start editing a mileage copies its values. A fresh
		// start for a new entry uses the last saved code and the trip's project data. A recreation
		// takes everything from the bundle. trip must not be null here, so a trip_id extra is
		// required.
		if (savedInstanceState == null) {
			isRestart = false;
			if (mileage != null) {
				latestExpenseRule = mileage.getExpenseRule();
				latestMileageCode = mileage.getExpenseCode();
				latestProjectId = mileage.getProjectId();
				latestSubProjectId = mileage.getSubProjectId();
				latestProjectActivity = mileage.getProjectActivity();
			} else {
				latestExpenseRule = PropertyUtils.get(this, LATEST_EXPENSE_RULE, null);
				latestMileageCode = PropertyUtils.get(this, LATEST_MILEAGE_CODE, null);
				
				//initialize project data to use trip project data
				latestProjectId = trip.getProjectId();
				latestSubProjectId = trip.getSubProjectId();
				latestProjectActivity = trip.getProjectActivity();
			}
		} else {
			isRestart = true;
			latestExpenseRule = savedInstanceState.getString(LATEST_EXPENSE_RULE);
			latestMileageCode = savedInstanceState.getString(LATEST_MILEAGE_CODE);
			latestProjectId = savedInstanceState.getString(LATEST_PROJ_ID);
			latestSubProjectId = savedInstanceState.getString(LATEST_SUB_PROJ_ID);
			latestProjectActivity = savedInstanceState.getString(LATEST_PROJECT_ACTIVITY);
		}
		
		// Any state other than IN_PROGRESS disables editing in initializeUI.
		isReadOnly = (trip.getTripState() != TripState.IN_PROGRESS);
		
	    int currDeciCount = Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits();
	    currencyFormat = new FixedDecimalFormat(currDeciCount);
	    numberFormat = new FixedDecimalFormat(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initializeUI();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The code is taken from the spinner's current selection, not from the latest fields; null
		// is stored when no code is found for that id.
		ExpenseCode expenseCode = ExpenseCode.get(this, cmbExpenseCode.getSelectedItemId());
		outState.putString(LATEST_EXPENSE_RULE, expenseCode != null ? expenseCode.getExpenseRule() : null);
		outState.putString(LATEST_MILEAGE_CODE, expenseCode != null ? expenseCode.getExpenseCode() : null);
		
		outState.putString(LATEST_PROJ_ID, latestProjectId);
		outState.putString(LATEST_SUB_PROJ_ID, latestSubProjectId);
		outState.putString(LATEST_PROJECT_ACTIVITY, latestProjectActivity);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs on every resume, for example after returning from ProjectChooserActivity, so widgets,
	 * adapters and listeners are set again each time. In read-only mode only Cancel gets a
	 * listener; OK, the spinner and the distance watcher are wired only when editing.
	 */
	private void initializeUI() {
		if (((TripTrackerApplication) getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_report_mileage_label);
		}
		
		TextView headerText = (TextView) findViewById(R.id.mileage_report_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());
		
		projectActivityBox = (RelativeLayout) findViewById(R.id.mileage_report_project_activity_box);
		txtRouteInfo = (AutoCompleteTextView) findViewById(R.id.mileage_report_route_description);
		txtDistance = (EditText) findViewById(R.id.mileage_report_route_length);
		cmbExpenseCode = (Spinner) findViewById(R.id.mileage_report_code);
		btnOK = (Button) findViewById(R.id.mileage_report_ok_button);
		btnCancel = (Button) findViewById(R.id.mileage_report_cancel_button);
		
		btnProjectActivity = (ImageButton) findViewById(R.id.mileage_report_project_activity_button);
		
		lblPrice = (TextView) findViewById(R.id.mileage_report_price);
		lblAmount = (TextView) findViewById(R.id.mileage_report_amount);
		
		lblProject = (TextView) findViewById(R.id.mileage_report_project);
		lblProjectActivity = (TextView) findViewById(R.id.mileage_report_project_activity);
				
		setProjectActivityBox();
		
		if (mileage != null && !isRestart) {
			txtRouteInfo.setText(mileage.getDescription());
			txtDistance.setText(numberFormat.format(mileage.getQuantity()));
		}
		
		createAndSetRouteAdapter();
		createAndSetExpenseCodeAdapter();
		
		btnCancel.setOnClickListener(this);
		
		if (isReadOnly) {
			btnOK.setEnabled(false);
			btnOK.setText(R.string.general_save);
			txtRouteInfo.setEnabled(false);
			txtDistance.setEnabled(false);
			cmbExpenseCode.setEnabled(false);
			
			//update amount
			lblPrice.setText(currencyFormat.format(currentPrice));
			setAmount();
		} else {
			btnOK.setOnClickListener(this);
			
			if (mileage == null) {
				btnOK.setText(R.string.general_add);
			} else {
				btnOK.setText(R.string.general_save);
			}
			
			cmbExpenseCode.setOnItemSelectedListener(this);
			
			txtDistance.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					setAmount();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnOK) {
			if (validateAndSave()) {
				finish();
			}
		} else if (v == btnCancel) {
			finish();
		} else if (v == btnProjectActivity) {
			// The current project choice is passed to the chooser, which returns its result under
			// the same extra keys to onActivityResult.
			Intent intent = new Intent(this, ProjectChooserActivity.class);

			intent.putExtra("project", latestProjectId);
			intent.putExtra("subproject", latestSubProjectId);
			intent.putExtra("shortname", latestProjectActivity);
			
			intent.putExtra("trip_id", trip.getRowId());
			
			startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Returns null when the extra is missing or not positive; getCurrentDay and getCurrentMileage
	 * follow the same pattern.
	 */
	private Trip getCurrentTrip() {
		Trip trip = null;
		
		long tripId = getIntent().getLongExtra("trip_id", 0);
		if (tripId > 0) {
			trip = Trip.getByRowId(this, tripId);
		}
		
		return trip;
	}

	private Day getCurrentDay() {
		Day day = null;
		
		long dayId = getIntent().getLongExtra("day_id", 0);
		if (dayId > 0) {
			day = Day.get(this, dayId);
		}

		return day;
	}

	private Mileage getCurrentMileage() {
		Mileage mileage = null;
		
		long mileageId = getIntent().getLongExtra("mileage_id", 0);
		if (mileageId > 0) {
			mileage = Mileage.get(this, mileageId);
		}
		
		return mileage;
	}
	
	private void setProjectActivityBox() {
		// The project box appears only when a trip may have several reports and projects are used
		// at all. In read-only mode the chooser button is invisible but still takes up its space.
		boolean boxVisible = (!config.oneReportPerTrip()) && (config.getProjectHandling() != Configuration.PROJECT_NOT_USED);

		if (boxVisible) {
			//set project & activity texts
			setProjectActivityText();	
			
			projectActivityBox.setVisibility(View.VISIBLE);
			
			if (!isReadOnly) {
				btnProjectActivity.setVisibility(View.VISIBLE);
				btnProjectActivity.setOnClickListener(this);
			} else {
				btnProjectActivity.setVisibility(View.INVISIBLE);
			}
		} else {
			projectActivityBox.setVisibility(View.GONE);
		}
	}
	
	private void setProjectActivityText() {
		Project p = null;
		ProjectActivity a = null;
		
		// An empty activity short name, including null, shows the dummy project and activity
		// instead of loading from the database.
		if (TextUtils.isEmpty(latestProjectActivity)) {
			//no activity chosen - set to "empty" dummy project and activity
			p = Project.getDummy(this);
			a = ProjectActivity.getDummy(this);
		} else {
			//load project and activty data from database
			p = Project.get(this, latestProjectId, latestSubProjectId);
			a = ProjectActivity.getByShortName(this, latestProjectActivity);
		}
	
		lblProject.setText(p.getLocalName());
		lblProjectActivity.setText(a.getDesc());
	}
	
	private void createAndSetRouteAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,															// context
                android.R.layout.simple_dropdown_item_1line,					// resource
                Mileage.getRecentMileageList(this)								// recent entries
         );
		txtRouteInfo.setAdapter(adapter);
	}
	
	/**
	 * Scans the cursor for the row whose expense_rule and expense_code both equal the latest
	 * values. That row's position becomes the initial selection and its price seeds currentPrice.
	 * With no match, or no latest values, the first row is selected. The cursor is moved back to
	 * the first row before the adapter uses it.
	 */
	private void createAndSetExpenseCodeAdapter() {
		expenseCodes = ExpenseCode.getMileageCodes(this);
		startManagingCursor(expenseCodes);

		// find the latest selected row
		int initPos = 0;
		
		if (latestExpenseRule != null && latestMileageCode != null) {
			if (expenseCodes.moveToFirst()) {
				int ruleId = expenseCodes.getColumnIndex("expense_rule");
				int codeId = expenseCodes.getColumnIndex("expense_code");

				do {
					if (latestExpenseRule.equals(expenseCodes.getString(ruleId)) && latestMileageCode.equals(expenseCodes.getString(codeId))) {
						initPos = expenseCodes.getPosition();
						currentPrice = expenseCodes.getDouble(expenseCodes.getColumnIndex("price"));
						break;
					}
				} while (expenseCodes.moveToNext());

				expenseCodes.moveToFirst();
			}
		}
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,											// context
                android.R.layout.simple_spinner_item,			// resource
                expenseCodes,									// list cursor
                new String[] { "description" },					// columns
                new int[] { android.R.id.text1 }				// widgets to put columns in 
            );
		adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
		cmbExpenseCode.setAdapter(adapter);
		
		if (initPos >= 0) {
			cmbExpenseCode.setSelection(initPos);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the project chooser is started for a result here, so requestCode is not checked; a
		// cancelled chooser keeps the previous choice.
		if (resultCode == RESULT_OK) {
			latestProjectId = data.getStringExtra("project");
			latestSubProjectId = data.getStringExtra("subproject");
			latestProjectActivity = data.getStringExtra("shortname");
			
			setProjectActivityText();
		}
	}

	/**
	 * Returns true only after a successful commit. Every invalid field shows a toast and returns
	 * false, which keeps the activity open.
	 */
	private boolean validateAndSave() {
		boolean result = false;

		String desc = txtRouteInfo.getText().toString();

		//convert using US number format
		double dist;
		// Parses with the US locale, so the decimal separator is a point. NumberFormat.parse reads
		// the leading number, e.g. "12.5" gives 12.5, and throws only when the text does not start
		// with a number.
		NumberFormat f = NumberFormat.getInstance(new Locale("en", "US"));
		try {
			dist = f.parse(txtDistance.getText().toString()).doubleValue();
		} catch (java.text.ParseException e) {
			Toast.makeText(this, R.string.mileage_report_activity_invalid_quantity, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// must be within range
		if (dist < 0 || dist > Integer.MAX_VALUE) {
			Toast.makeText(this, R.string.mileage_report_activity_invalid_quantity, Toast.LENGTH_LONG).show();
			return false;
		}

		//validate project 
		if (trip.getTripType() == TripType.PERIODIC_REPORT && config.getProjectHandling() == Configuration.PROJECT_MANDATORY) {
			if (TextUtils.isEmpty(latestProjectId) || TextUtils.isEmpty(latestSubProjectId) || TextUtils.isEmpty(latestProjectActivity)) {
				Toast.makeText(this, R.string.mileage_report_activity_invalid_project, Toast.LENGTH_LONG).show();
				return false;
			}
			
			Project proj = Project.get(this, latestProjectId, latestSubProjectId);
			ProjectActivity act = ProjectActivity.getByShortName(this, latestProjectActivity);
			if (proj.isDummy() || act.isDummy()) {
				Toast.makeText(this, R.string.mileage_report_activity_invalid_project, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		
		//Project data is only kept for periodic reports when projects are used
		if (trip.getTripType() != TripType.PERIODIC_REPORT || config.getProjectHandling() == Configuration.PROJECT_NOT_USED) {
			latestProjectId = null;
			latestSubProjectId = null;
			latestProjectActivity = null;
		}
		
		// check if something is selected in the expense spinner
		if (cmbExpenseCode.getSelectedItem() == null) {
			Toast.makeText(this, "Invalid mileage code.", Toast.LENGTH_LONG).show();

		} else { // a valid code is selected - save
			String rule = null;
			String code = null;
			double price = 0;
			String expenseDesc = null;
			// If the selected position cannot be reached, rule and code stay null and the price
			// stays 0.
			if (expenseCodes.moveToPosition(cmbExpenseCode.getSelectedItemPosition())) {
				rule = expenseCodes.getString(expenseCodes.getColumnIndex("expense_rule"));
				code = expenseCodes.getString(expenseCodes.getColumnIndex("expense_code"));
				price = expenseCodes.getDouble(expenseCodes.getColumnIndex("price"));
				expenseDesc = expenseCodes.getString(expenseCodes.getColumnIndex("description"));
			}
			
			Mileage mileageToSave = mileage;
			if (mileageToSave == null) {
				// New entries are created from the current day, so adding an entry needs a day_id
				// extra.
				mileageToSave = currentDay.createMileage();
			}
			
			mileageToSave.setDescription(desc);
			mileageToSave.setQuantity(dist);
			mileageToSave.setExpenseRule(rule);
			mileageToSave.setExpenseCode(code);
			mileageToSave.setExpenseCost(price);
			mileageToSave.setExpenseDescription(expenseDesc);
			mileageToSave.setProjectId(latestProjectId);
			mileageToSave.setSubProjectId(latestSubProjectId);
			mileageToSave.setProjectActivity(latestProjectActivity);
			
			// The mileage and its day are saved together or not at all. On SQLException the
			// transaction is rolled back and the method returns false without a toast.
			Transaction transaction = DbHelper.createTransaction(this);
			try {
				transaction.begin();
				
				mileageToSave.save(transaction);
				currentDay.save(transaction);
				
				transaction.commit();
			} catch (SQLException se) {
				if (transaction.isActive()) {
					transaction.rollback();
				}
				return false;
			}

			// save latest values
			PropertyUtils.set(this, LATEST_EXPENSE_RULE, rule);
			PropertyUtils.set(this, LATEST_MILEAGE_CODE, code);

			result = true;
		}

		return result;
	}
	
    
    /**
     * Empty, unparsable or negative text counts as 0. Example: price 0.30 and distance "150.0"
     * show 45.00 with two currency digits.
     */
    private void setAmount() {
    	// update the amount
    	double qty = 0;
    	
    	String qtyString = txtDistance.getText().toString();
    	if (!TextUtils.isEmpty(qtyString)) {
			try {
				qty = numberFormat.parse(qtyString);
			} catch (ParseException e) {
			}
			//negative qty is handled as "invalid" qty
			if (qty < 0) {
				qty = 0;
			}
    	}
		
		lblAmount.setText(currencyFormat.format(currentPrice * qty));
    }

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
		if (spinner == cmbExpenseCode) {
			ExpenseCode expCode = ExpenseCode.get(this, id);
			// Remembered so the spinner keeps this code when onResume rebuilds it.
			latestExpenseRule = expCode.getExpenseRule();
			latestMileageCode = expCode.getExpenseCode();
			// A missing price counts as 0, so the amount shows zero instead of failing.
			currentPrice = expCode.getPrice() == null ? 0.0 : expCode.getPrice().doubleValue();
			lblPrice.setText(currencyFormat.format(currentPrice));
			
			setAmount();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
		return;
	}
    
}
