/*
 * Lists the stored trips and lets the user open one, create one or delete one, and shows any
 * creation or removal error in a dialog. A managed cursor over the trip view, sorted by trip state
 * and then by newest start date, feeds OldTripsAdapter, which fills each row by hand. Tapping a
 * row opens MainTripActivity after a transaction that may reopen the trip. The new-trip button
 * runs a chooser, and getNewTrip turns its result into a saved trip plus its first day. Deletion
 * runs on TripRemoverAsync, which is detached and passed to the next instance across configuration
 * changes, and reports back through onAsyncTaskFinished; errorMessage carries failure text from
 * either path into onCreateDialog.
 */
package com.draterio.triptracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.bg.OldTripsRemoverService;
import com.draterio.triptracker.bg.TripRemoverAsync;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class OldTripsActivity extends IFSListActivity implements ConfigAwareActivity, View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = OldTripsActivity.class.getSimpleName();
	/**
	 * Empty column and view-id arrays mean SimpleCursorAdapter binds nothing itself. getView fills
	 * each row, and the view binder turns down all default binding.
	 */
	private static final String[] columns = new String[] {};
	private static final int[] fields = new int[] {};
	private static final int layout = R.layout.old_trip_list_item;
	private Button btnNewTrip;
	private Configuration config;
	/**
	 * Set just before showDialog so onCreateDialog can format it into the error message.
	 */
	private String errorMessage;
	/**
	 * The running removal task, or null when none runs. It is kept across recreation through
	 * onRetainNonConfigurationInstance.
	 */
	private TripRemoverAsync remover;

	private static final int TRIP_CREATION_ERROR  = 1;
	private static final int TRIP_REMOVAL_ERROR   = 2;
	/**
	 * Activity request code, matched only in onActivityResult, so it is kept apart from the dialog
	 * ids above.
	 */
	private static final int TRIP_BOOTSTRAP_CHOOSER   = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.old_trips_layout);
		
		// if activity was re-created pickup the existing AsyncTask
		if (savedInstanceState != null) {
			// The old instance detached this task before handing it over. attach rebinds its
			// callbacks so onAsyncTaskFinished reaches this instance.
			remover = (TripRemoverAsync)getLastNonConfigurationInstance();
			if (remover != null) {
				remover.attach(this);
			}
		}
		
		// get the configuration object
		config = Configuration.get(this);
		
		// get controls
		btnNewTrip = (Button)findViewById(R.id.old_trips_new_trip);
		btnNewTrip.setOnClickListener(this);	
		
		// Rows are grouped by trip_state ascending, and within each state the newest start_date
		// comes first.
		final String ORDER_BY = "trip_state asc, start_date desc";
		Cursor c = DbHelper.query(this, Trip.VIEW_NAME, Trip.ALL_VIEW_COLUMNS, ORDER_BY);
		
		// The activity now handles the cursor's lifecycle: it deactivates it on stop, requeries on
		// restart and closes it on destroy.
		startManagingCursor(c);
		
		// get the list adapter and set it to the list
		OldTripsAdapter adapter = new OldTripsAdapter(this, R.layout.old_trip_list_item, c, columns, fields);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(this);
		
		if(((TripTrackerApplication)getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_old_trips_list_label);
		}
		
		// A long press on a row opens the menu inflated in onCreateContextMenu, and
		// onContextItemSelected handles the choice.
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// ensure that old trips are automatically removed
		AwakeIntentService.startWork(this, OldTripsRemoverService.class);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching before the handover stops the task from calling back into this instance while
		// it is destroyed. Null is returned when no removal runs.
		if (remover != null) 
			remover.detach();
		
		return remover;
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
		// Falls back to the superclass only when MainMenuHandler did not consume the item.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		AlertDialog.Builder aBuilder = null;
		
		switch (dialogId) {
		case TRIP_CREATION_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.old_trip_trip_creation_error), errorMessage))
				.setCancelable(false)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// removeDialog is used instead of dismiss because a dialog made through
						// showDialog is cached. Removing it makes onCreateDialog rebuild it next
						// time with the current errorMessage.
						OldTripsActivity.this.removeDialog(TRIP_CREATION_ERROR);
					}
				});
			
			dialog = aBuilder.create();
			break;
		case TRIP_REMOVAL_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.old_trip_trip_removal_error), errorMessage))
				.setCancelable(false)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OldTripsActivity.this.removeDialog(TRIP_REMOVAL_ERROR);
					}
				});
			
			dialog = aBuilder.create();
			break;
		// Unknown ids yield null, so no dialog is shown.
		default:
			break;
		}
		
		return dialog;
	}
	
	public void onItemClick(AdapterView<?> listView, View view, int position, final long id) {
		Intent i = new Intent(this, MainTripActivity.class);

		// Reading the trip's transfer state and possibly reopening it happen in one transaction.
		Transaction tx = DbHelper.createTransaction(this);
		boolean isOkToShow = true;
		
		try {
			tx.begin();
			Trip currentTrip = Trip.getByRowId(tx, id);

			// IN_TRANSIT locks the trip: nothing is changed and a toast appears instead. Any state
			// other than SENT_OK is set back to IN_PROGRESS and saved. SENT_OK trips open
			// unchanged.
			if (currentTrip.getTransferState() == TransferState.IN_TRANSIT) {
				isOkToShow = false;
			} else if (currentTrip.getTransferState() != TransferState.SENT_OK) {
				currentTrip.setTripState(TripState.IN_PROGRESS);
				currentTrip.save(tx);
			}
			
			tx.commit();
		} finally {
			// The transaction is still active only if commit was not reached because an exception
			// is escaping. It is rolled back, and the exception keeps propagating.
			if (tx.isActive())
				tx.rollback();
		}
		
		if(!isOkToShow) {
			Toast.makeText(this, getString(R.string.old_trip_locked), Toast.LENGTH_LONG).show();
		} else {
			i.putExtra("trip_id", id);
			i.putExtra("started_from", getClass().getSimpleName());
			startActivity(i);
		}
	}

	public void onClick(View v) {
		if (v == btnNewTrip) {
			startCommonDataChooser();
		}
	}

	private void startCommonDataChooser() {
		Intent intent = new Intent(this, TripCommonDataChooserActivity.class);
		startActivityForResult(intent, TRIP_BOOTSTRAP_CHOOSER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser or a failed result does nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == TRIP_BOOTSTRAP_CHOOSER) {
				// getNewTrip returns 0 on failure, so the trip view opens only for a row that was
				// committed.
				long rowId = getNewTrip(data);
				// start the trip view
				if (rowId > 0) {
					Intent intent = new Intent(this, MainTripActivity.class);
					intent.putExtra("trip_id", rowId);
					intent.putExtra("started_from", getClass().getSimpleName());
					startActivity(intent);
				}
			} else if (requestCode == Constants.TRYME_MODE_REQUEST) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	
	
	
	/**
	 * Creates and persists a new trip from the data returned by the chooser
	 */
	private long getNewTrip(Intent data) {
		long rowId = 0;
		
		// get data from bundle
		int tripType = data.getIntExtra("trip_type", 0);
		String purpose = data.getStringExtra("purpose");
		String information = data.getStringExtra("information");

		long projActivityId = data.getLongExtra("project_activity_id", 0);
		long startMillis = data.getLongExtra("start_date", 0);
		Company company = Company.getByCompanyId(this, data.getStringExtra("company"));
		
		// create trip headers
		Trip t = Trip.createTrip(this, TripType.getValue(tripType));
		// The employee, expense rule and org code headers are copied from the chosen company
		// record.
		t.setCompany(company.getCompanyId());
		t.setEmpNo(company.getEmpNo());
		t.setExpenseRule(company.getExpenseRule());
		t.setOrgCode(company.getOrgCode());

		// When projects are not used, no project activity is looked up and the trip keeps no
		// project fields.
		if (config.getProjectHandling() != Configuration.PROJECT_NOT_USED) {
			ProjectActivity projectActivity = ProjectActivity.get(this, projActivityId);
			t.setProjectId(projectActivity.getProjectId());
			t.setSubProjectId(projectActivity.getSubProjectId());
			t.setProjectActivity(projectActivity.getShortName());
		}
		
		t.setPurpose(purpose);
		t.setInformation(information);
  	    // A start of 0 or less leaves the date that createTrip gave the trip. The first Day reads
  	    // getStartDate, so the trip and the day agree either way.
  	    if(startMillis > 0) 
			t.setStartDate(new Date(startMillis));
		
		// try to persist the trip and the first day to the database
		Transaction tx = DbHelper.createTransaction(this);
		try {
			tx.begin();
			// The trip is saved first so its row exists before the day that belongs to it is
			// written.
			rowId = t.save(tx);
			Day day = Day.createDay(this, t, t.getStartDate());
			day.save(tx);
			tx.commit();
		} catch (SQLException e) {
			errorMessage = e.getMessage();
			if (tx.isActive())
				tx.rollback();
			showDialog(TRIP_CREATION_ERROR);
			// save may already have returned an id before the day insert failed. Resetting to 0
			// keeps the caller from opening a row that was rolled back.
			rowId = 0;
		}
		
		return rowId;
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.old_trips_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// info.id is the row id of the long-pressed list item, taken from the cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch(item.getItemId()) {
		case R.id.old_trips_context_menu_delete:
			deleteTrip(info.id);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	private void deleteTrip(long rowId) {
		// Any earlier reference is replaced, so only this latest task is matched in
		// onAsyncTaskFinished.
		remover = new TripRemoverAsync(this);
		remover.execute(rowId);
	}
	
	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
	}

	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// Results from a task that is no longer referenced are ignored.
		if (sender == remover) {
			// reset AsyncTask
			remover = null;
			
			// check for errors
			if (result != null) {
				errorMessage = (String)result;
				showDialog(TRIP_REMOVAL_ERROR);
			}
		}
	}

	
	/**
	 * This class will setup the layout for each trip row item (the row in which information about a single trip will be shown).
	 */
	private class OldTripsAdapter extends SimpleCursorAdapter {
		private FixedDecimalFormat amountFormat;
		private LayoutInflater inflater;
		private String ongoingDescTemplate;

        OldTripsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            inflater = LayoutInflater.from(context);
			ongoingDescTemplate = getString(R.string.old_trip_ongoing_trip);
			// The decimal count comes from the currency of the default locale, for example 2 for
			// euro locales and 0 for yen.
			int nDecimals = Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits();
			amountFormat = new FixedDecimalFormat(nDecimals);
			setViewBinder(new OldTripsViewBinder());
        }
        
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			TagItem t;
			
			// Rows are recycled: child views are looked up once per new row and kept in a TagItem
			// tag for later reuse.
			if (convertView == null) {
				v = inflater.inflate(R.layout.old_trip_list_item, parent, false);
				t = new TagItem();
				t.desc = (TextView)v.findViewById(R.id.old_trip_item_desc);
				t.sdate = (TextView)v.findViewById(R.id.old_trip_item_date);
				t.idPrompt = (TextView)v.findViewById(R.id.old_trip_item_id_prompt);
				t.id = (TextView)v.findViewById(R.id.old_trip_item_id);
				t.amountPrompt = (TextView)v.findViewById(R.id.old_trip_item_amount_prompt);
				t.amount = (TextView)v.findViewById(R.id.old_trip_item_amount);
				t.stat = (ImageView)v.findViewById(R.id.old_trip_item_state_image);
				v.setTag(t);
			} else {
				v = convertView;
				t = (TagItem)convertView.getTag();
			}
			
			Cursor c = getCursor();
			// Rows of the list map one-to-one to cursor rows, so position selects the matching
			// trip.
			c.moveToPosition(position);
			
			// retrieve values from row
			String ifsID = c.getString(c.getColumnIndex("expense_id"));
			TripState endState = TripState.getValue(c.getInt(c.getColumnIndex("trip_state")));
			int xferStateDb = c.getInt(c.getColumnIndex("tranfer_state"));
			
			Log.d(TAG, c.getString(c.getColumnIndex("trip_state")));
			Log.d(TAG, c.getString(c.getColumnIndex("purpose")));
			
			TransferState xferState = TransferState.getValue(xferStateDb);

			// DECODING THE ICON
			switch (xferState) {
				case NOT_SENT:
					switch (endState) {
						// new trip, trip in progress or canceld but not yet queued for transfer
						case IN_PROGRESS:
							t.stat.setImageResource(R.drawable.trip_state_new);
							break;
						// ended trip or canceld but not yet queued for transfer
						default:
							t.stat.setImageResource(R.drawable.trip_state_ended);
							break;
					}
					break;
				case QUEUED:
					t.stat.setImageResource(R.drawable.trip_state_queued);
					break;
				case IN_TRANSIT:
					t.stat.setImageResource(R.drawable.trip_state_queued);
					break;
				case SENT_OK:
					t.stat.setImageResource(R.drawable.trip_state_sent);
					break;
				case BUSINESS_ERROR:
					t.stat.setImageResource(R.drawable.trip_state_sent_with_error);
				break;
			}

			// DECODING THE TEXT
			String tripDesc = c.getString(c.getColumnIndex("purpose"));
			// Ongoing trips have their purpose wrapped in the ongoing-trip template.
			if (endState == TripState.IN_PROGRESS) {
				t.desc.setText(String.format(ongoingDescTemplate, tripDesc));
			} else {
				t.desc.setText(tripDesc);
			}

			// Date
			Date date = UtilsTripTracker.deNormalizeDate(new Date(c.getLong(c.getColumnIndex("start_date"))));
			DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			t.sdate.setText(dateFormat.format(date) + " " + timeFormat.format(date));

			// Amounts
			double totalAmount = 0.0;
			double allowance = 0.0;
			double mileage = 0.0;
 
			int colIndex = c.getColumnIndex("total_amount");
    		if (!c.isNull(colIndex))
    			totalAmount = c.getDouble(colIndex);

			colIndex = c.getColumnIndex("allowance_amount");
    		if (!c.isNull(colIndex))
    			allowance = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("mileage_amount");
    		if (!c.isNull(colIndex))
    			mileage = c.getDouble(colIndex);

    		// is expense summary information needed?
    		boolean hasExpense = false;
    		colIndex = c.getColumnIndex("has_expense");
    		if (!c.isNull(colIndex))
    			hasExpense = c.getInt(colIndex) != 0;
			
			// only show amount and id if trip has expense defined
			if (!TextUtils.isEmpty(ifsID)) {
				t.idPrompt.setVisibility(View.VISIBLE);
				t.id.setVisibility(View.VISIBLE);
				t.id.setText(ifsID);
				t.amountPrompt.setVisibility(View.VISIBLE);
				t.amount.setVisibility(View.VISIBLE);
				t.amount.setText(amountFormat.format(allowance + mileage + totalAmount));
			} else {
				t.idPrompt.setVisibility(View.GONE);
				t.id.setVisibility(View.GONE);
				t.amountPrompt.setVisibility(View.GONE);
				t.amount.setVisibility(View.GONE);
			}
			
			return(v);
		}
		
		private class OldTripsViewBinder implements ViewBinder {

			/**
			 * Returning true tells SimpleCursorAdapter the view is already handled, so no default
			 * binding happens.
			 */
			public boolean setViewValue (View view, Cursor cursor, int columnIndex) {
				return true;
			}
			
		}

		/**
		 * Holds the row's child views so getView avoids a findViewById call for each bind.
		 */
		class TagItem {
			TextView desc, sdate, idPrompt, id, amountPrompt, amount;
			ImageView stat;
		}
	}
}
