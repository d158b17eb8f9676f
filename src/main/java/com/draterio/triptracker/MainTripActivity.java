package com.draterio.triptracker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The trip view: the trip's purpose and its days, each with an icon for what it holds. A tap on
 * a day opens its overview. While the trip is in progress a day can be added after the last one,
 * the last day deleted and the trip ended; otherwise the screen is read-only.
 */
public final class MainTripActivity extends IFSListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * columns and fields pair by index: the date goes to the date view, each has_* column to its
	 * icon.
	 */
	private static final String[] columns = new String[] { Day.COL_DATE, Day.COL_HAS_MILEAGE, Day.COL_HAS_RECEIPT, Day.COL_HAS_DEDUCTION, Day.COL_HAS_TRAVEL };
	private static final int[] fields = new int[] { R.id.main_trip_day_item_date, R.id.main_trip_day_item_mileage, R.id.main_trip_day_item_receipt,
			R.id.main_trip_day_item_deduction, R.id.main_trip_day_item_travel };

	private Trip trip;
	private boolean isReadOnly;
	private SimpleCursorAdapter adapter;
	private Button btnAddDay;
	private Button btnEndTrip;
	private DateFormat dateFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_trip_layout);

		btnAddDay = (Button) findViewById(R.id.main_trip_add_day);
		btnEndTrip = (Button) findViewById(R.id.main_trip_end_trip);
		btnAddDay.setOnClickListener(this);
		btnEndTrip.setOnClickListener(this);

		// Day dates are stored normalized, so they are shown in GMT as the day overview does.
		dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Built without a cursor, which onResume supplies. Flags 0 register no content observer,
		// so the list changes only through changeCursor.
		adapter = new SimpleCursorAdapter(this, R.layout.main_trip_day_item, null, columns, fields, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.main_trip_day_item_date) {
					((TextView) view).setText(dateFormat.format(new Date(cursor.getLong(columnIndex))));
				} else {
					// The has_* columns are null when the day holds nothing of that kind.
					view.setVisibility(cursor.isNull(columnIndex) ? View.GONE : View.VISIBLE);
				}
				// Returning true tells the adapter the view is bound, so it never sets text on the
				// icon views itself.
				return true;
			}
		});
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so edited details and the reports added in the day overview show.
		trip = Trip.getByRowId(this, getIntent().getLongExtra("trip_id", 0));
		// Any state other than IN_PROGRESS makes the screen read-only, hiding the buttons and the
		// delete menu.
		isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;
		TextView headerText = (TextView) findViewById(R.id.main_trip_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());
		btnAddDay.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
		btnEndTrip.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
		// changeCursor closes the previous cursor, so reloading on every resume leaves none open.
		adapter.changeCursor(Day.getAll(this, trip));
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor when the screen goes away.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v == btnAddDay) {
			addDay();
		} else if (v == btnEndTrip) {
			Intent intent = new Intent(this, EndTripActivity.class);
			intent.putExtra("trip_id", trip.getRowId());
			startActivity(intent);
		}
	}

	/**
	 * id is the day's row id from the cursor's _id column, which SimpleCursorAdapter requires.
	 */
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		Intent intent = new Intent(this, DayOverviewActivity.class);
		intent.putExtra("trip_id", trip.getRowId());
		intent.putExtra("day_id", id);
		startActivity(intent);
	}

	/**
	 * The new day follows the last one; it is saved in its own transaction and the list reloaded
	 * so it shows at once.
	 */
	private void addDay() {
		Day day = Day.createLastDay(this, trip);
		Transaction tx = DbHelper.createTransaction(this);
		try {
			tx.begin();
			day.save(tx);
			tx.commit();
		} finally {
			if (tx.isActive())
				tx.rollback();
		}
		adapter.changeCursor(Day.getAll(this, trip));
	}

	/**
	 * Only the last day can be deleted, and not when it is the trip's only day.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		long dayId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		// The && order skips the database lookup for a read-only trip or a trip with a single day.
		if (!isReadOnly && adapter.getCount() > 1 && Day.get(this, dayId).isLastDay(this)) {
			getMenuInflater().inflate(R.menu.main_trip_context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_trip_context_menu_delete) {
			// The row id comes from the long-pressed item; reloading afterwards drops the deleted
			// day from the list.
			Day.delete(this, ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
			adapter.changeCursor(Day.getAll(this, trip));
			return true;
		}
		return super.onContextItemSelected(item);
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
