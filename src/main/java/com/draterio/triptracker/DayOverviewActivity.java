/*
 * Shows one day of a trip as a sectioned list of mileages, receipts, deductions and benefits, and
 * travel events, with the sections picked by trip type and the allowance setting. onCreate reads
 * the trip and day row ids from the launching intent and fills the header labels. Each onResume
 * rebuilds the flat OverviewItem list with getDayData and gives it to a new ListAdapter, so the
 * list reflects changes made in an editor screen. The adapter, the click handlers and the
 * context-menu delete all index the shared overview field by list position, so a position is only
 * valid until the next rebuild. When the trip is not in progress, header buttons show plain icons
 * and get no add handler.
 */
package com.draterio.triptracker;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.DeductionAndBenefit;
import com.draterio.triptracker.storage.ExpenseCode;
import com.draterio.triptracker.storage.Mileage;
import com.draterio.triptracker.storage.Receipt;
import com.draterio.triptracker.storage.TravelEvent;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DayOverviewActivity extends IFSActivity {
	private static final String TAG = DayOverviewActivity.class.getSimpleName();
	
	/**
	 * Read once in onCreate; getDayData asks it whether allowance sections (deductions, travel
	 * events) are included.
	 */
	private Configuration config;
	private TextView dateLabel;
	private ListView eventList;

	private Trip trip;
	private Day day;
	/**
	 * True for every trip state except IN_PROGRESS; the adapter uses it to decide whether headers
	 * get add buttons and rows get long-click listeners.
	 */
	private boolean isReadOnly;
	/**
	 * Flat list of section headers and rows in display order; it is the same list the adapter
	 * holds, so a ListView position is also an index into it.
	 */
	private List<OverviewItem> overview;

	/**
	 * Both templates are loaded lazily the first time an entry without a description is seen, then
	 * reused on later rebuilds.
	 */
	private String emptyReceiptTextTemplate;
	private String emptyMileageTextTemplate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_overview_layout);
		config = Configuration.get(this);

		trip = getCurrentTrip();
		day = getCurrentDay();
		// Any state other than IN_PROGRESS makes the screen read-only for adding entries.
		isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;
		eventList = (ListView) findViewById(R.id.day_overview_list);
		dateLabel = (TextView) findViewById(R.id.day_overview_date_label);
		registerForContextMenu(eventList);
		
		// Formatting in GMT makes the shown calendar date independent of the device time zone.
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateLabel.setText(format.format(day.getDate()));

		if(((TripTrackerApplication)getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_day_overview_label);
		}
		
		// set the text viewed in the header
		TextView headerText = (TextView) findViewById(R.id.day_overview_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate means entries added, edited or deleted in the
		// editor activities show up when this screen returns to the foreground.
		setOverviewAndListAdapter();
	}

	private void setOverviewAndListAdapter() {
		overview = getDayData();
		eventList.setAdapter(new ListAdapter(this, overview));
	}

	/**
	 * Returns null when the "trip_id" extra is missing or not positive; otherwise the result of
	 * the row-id lookup.
	 */
	private Trip getCurrentTrip() {
		Trip t = null;
		long rowId = getIntent().getLongExtra("trip_id", 0);
		if(rowId > 0) 
			t = Trip.getByRowId(this, rowId);
		return t;
	}

	/**
	 * Same pattern as getCurrentTrip, using the "day_id" extra; a missing or non-positive id
	 * yields null.
	 */
	private Day getCurrentDay() {
		Day d = null;
		long rowId = getIntent().getLongExtra("day_id", 0);
		if(rowId > 0)
			d = Day.get(this, rowId);
		return d;
	}

	/**
	 * Builds sections in a fixed order: mileage, receipts, deductions, travel events. For example,
	 * an INTERNATIONAL trip with allowance on gets all four, DOMESTIC gets the first three,
	 * PERIODIC_REPORT gets mileage and receipts, MILEAGE_ONLY only mileage, EXPENSE_ONLY only
	 * receipts. Each included section starts with a HEADER row and, when it has no entries, a
	 * single DEFAULT "none" row.
	 */
	private List<OverviewItem> getDayData() {
		ArrayList<OverviewItem> items = new ArrayList<OverviewItem>();
		boolean calculateAllowance = config.calculateAllowance();
		
		if(trip.getTripType() == TripType.INTERNATIONAL 
				|| trip.getTripType() == TripType.DOMESTIC 
				|| trip.getTripType() == TripType.MILEAGE_ONLY 
				|| trip.getTripType() == TripType.PERIODIC_REPORT) {
			List<Mileage> mileages = Mileage.getAllAsList(this, day);

			items.add(new OverviewItem(ListItemCategory.MILEAGE, getString(R.string.mileage), ListItemType.HEADER));
			if(mileages.isEmpty()) {
				items.add(new OverviewItem(ListItemCategory.MILEAGE, getString(R.string.none), ListItemType.DEFAULT));
			}
			for (int i = 0; i < mileages.size(); i++) {
				Mileage mileage = mileages.get(i);
				if(TextUtils.isEmpty(mileage.getDescription())) {
					if(emptyMileageTextTemplate == null) {
						emptyMileageTextTemplate = getString(R.string.day_overview_mileage_empty_ref_template);
					}
					// Empty descriptions are replaced in memory with the template filled with the
					// 1-based position, so the third mileage of the day with no description gets
					// the template formatted with 3; no save call is made here.
					mileage.setDescription(String.format(emptyMileageTextTemplate, i+1));
				}
				items.add(new OverviewItem(ListItemCategory.MILEAGE, mileage, ListItemType.ITEM));
			}
		}
		
		if(trip.getTripType() == TripType.INTERNATIONAL 
				|| trip.getTripType() == TripType.DOMESTIC 
				|| trip.getTripType() == TripType.EXPENSE_ONLY
				|| trip.getTripType() == TripType.PERIODIC_REPORT) {
			List<Receipt> receipts = Receipt.getAllAsList(this, day);

			items.add(new OverviewItem(ListItemCategory.RECEIPT, getString(R.string.receipts), ListItemType.HEADER));
			if(receipts.isEmpty()) {
				items.add(new OverviewItem(ListItemCategory.RECEIPT, getString(R.string.none), ListItemType.DEFAULT));
			}
			for (int i = 0; i < receipts.size(); i++) {
				Receipt receipt = receipts.get(i);
				if(TextUtils.isEmpty(receipt.getDescription())) {
					if(emptyReceiptTextTemplate == null) {
						emptyReceiptTextTemplate = getString(R.string.day_overview_receipt_empty_ref_template);
					}
					// Same numbering as for mileages, counted within the receipts of this day
					// only.
					receipt.setDescription(String.format(emptyReceiptTextTemplate, i+1));
				}
				items.add(new OverviewItem(ListItemCategory.RECEIPT, receipt, ListItemType.ITEM));
			}
		}
	
		// Deductions need both a domestic or international trip and allowance calculation switched
		// on.
		if((trip.getTripType() == TripType.INTERNATIONAL || trip.getTripType() == TripType.DOMESTIC) && calculateAllowance) {
			DeductionAndBenefit dab = DeductionAndBenefit.get(this, day);
			items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deductions_and_benefits), ListItemType.HEADER));

			// A missing record and a record with every flag false both produce a single "none" row
			// instead of TEXT_ITEM rows.
			if(dab != null && 
					(dab.isDeductBreakfast() || dab.isDeductDinner() || dab.isDeductLunch() || dab.isOwnAccommodation() || dab.isTaxableBreakfast() ||
					 dab.isTaxableDinner() || dab.isTaxableLunch())) {
				// One TEXT_ITEM row is added per set flag, in the order deduct breakfast, lunch,
				// dinner, then taxable breakfast, lunch, dinner, then own accommodation.
				if(dab.isDeductBreakfast()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_deduct_breakfast), ListItemType.TEXT_ITEM));
				}
				if(dab.isDeductLunch()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_deduct_lunch), ListItemType.TEXT_ITEM));
				}
				if(dab.isDeductDinner()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_deduct_dinner), ListItemType.TEXT_ITEM));
				}
				if(dab.isTaxableBreakfast()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_taxable_breakfast), ListItemType.TEXT_ITEM));
				}
				if(dab.isTaxableLunch()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_taxable_lunch), ListItemType.TEXT_ITEM));
				}
				if(dab.isTaxableDinner()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_taxable_dinner), ListItemType.TEXT_ITEM));
				}
				if(dab.isOwnAccommodation()) {
					items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.deduction_report_lodging), ListItemType.TEXT_ITEM));
				}
			} else {
				items.add(new OverviewItem(ListItemCategory.DEDUCTIONS, getString(R.string.none), ListItemType.DEFAULT));
			}
		}

		// Travel events appear only for international trips with allowance calculation on.
		if(trip.getTripType() == TripType.INTERNATIONAL && calculateAllowance) {
			List<TravelEvent> events = TravelEvent.getAllOnDay(this, day);
			items.add(new OverviewItem(ListItemCategory.TRAVEL_EVENT, getString(R.string.travel_events), ListItemType.HEADER));
			if(events.isEmpty()) {
				items.add(new OverviewItem(ListItemCategory.TRAVEL_EVENT, getString(R.string.none), ListItemType.DEFAULT));
			}
			for (TravelEvent event : events) {
				items.add(new OverviewItem(ListItemCategory.TRAVEL_EVENT, event, ListItemType.ITEM));
			}
		}
		
		return items;
	}

	/**
	 * The add handlers pass -1 so the show handlers omit the row-id extra and the editor opens for
	 * a new entry.
	 */
	private void handleAddTravelEvent() {
		handleShowTravelEvent(-1);
	}

	private void handleAddMileage() {
		handleShowMileage(-1);
	}

	private void handleAddReceipt() {
		handleShowReceipt(-1);
	}

	private void handleAddDeductionsAndBenefits() {
		handleShowDeductionsAndBenefits();
	}
	
	/**
	 * For pos >= 0 the entry at that overview index must be a TravelEvent, since it is cast to
	 * read its row id.
	 */
	private void handleShowTravelEvent(int pos) {
		Intent intent = new Intent(this, TravelEventReportActivity.class);
		intent.putExtra("trip_id", day.getTripId());
		intent.putExtra("day_id", day.getRowId());
		if(pos >= 0) {
			intent.putExtra("travel_event_id", ((TravelEvent)overview.get(pos).item).getRowId());
		}
		startActivity(intent);
	}

	private void handleShowMileage(int pos) {
		Intent intent = new Intent(this, MileageReportActivity.class);
		intent.putExtra("trip_id", day.getTripId());
		intent.putExtra("day_id", day.getRowId());
		if(pos >= 0) {
			intent.putExtra("mileage_id", ((Mileage)overview.get(pos).item).getRowId());
		}
		startActivity(intent);
	}

	private void handleShowReceipt(int pos) {
		Intent intent = new Intent(this, ReceiptReportActivity.class);
		intent.putExtra("trip_id", day.getTripId());
		intent.putExtra("day_id", day.getRowId());
		if(pos >= 0) {
			intent.putExtra("receipt_id", ((Receipt)overview.get(pos).item).getRowId());
		}
		startActivity(intent);
	}

	/**
	 * There is a single deductions record per day, so no row id is passed; the editor is addressed
	 * by trip and day ids alone.
	 */
	private void handleShowDeductionsAndBenefits() {
		Intent intent = new Intent(this, DeductionReportActivity.class);
		intent.putExtra("trip_id", day.getTripId());
		intent.putExtra("day_id", day.getRowId());
		startActivity(intent);
	}
	
	/**
	 * Deletes the entry at the given overview index inside a transaction. Only RECEIPT, MILEAGE
	 * and TRAVEL_EVENT rows are deleted; DEDUCTIONS rows fall into the default branch, so the
	 * transaction commits with no change. The list is rebuilt afterwards whether or not the delete
	 * succeeded.
	 */
	private void deleteSequence(int pos) {
		OverviewItem item = overview.get(pos);

		Transaction tx = DbHelper.createTransaction(this);
		try{
			tx.begin();
			switch(item.itemCategory) {
				case RECEIPT: {
						Receipt r = (Receipt) item.item;
						Receipt.delete(tx, r.getRowId());
						break;
					}
				case MILEAGE: {
						Mileage m = (Mileage) item.item;
						Mileage.delete(tx, m.getRowId());
						break;
					}
				case TRAVEL_EVENT: {
						TravelEvent te = (TravelEvent) item.item;
						TravelEvent.delete(tx, te.getRowId());
						break;
					}
				default: {
						break;
				}
			}
			
			tx.commit();
		}catch (SQLException se) {
			Toast.makeText(DayOverviewActivity.this, se.getMessage(), Toast.LENGTH_LONG).show();
		}finally {
			// The transaction is still active only if commit was not reached, so this rolls back
			// exactly the failed cases.
			if(tx.isActive()) {
				tx.rollback();
			}
		}

		// Rebuilding replaces overview, which invalidates every position captured in row tags and
		// menu info before the delete.
		setOverviewAndListAdapter();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.day_overview_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes overview directly because the adapter holds exactly that list with
		// no extra header views.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.day_overview_context_menu_delete: {
					deleteSequence(info.position);
					result = true;
					break;
				}
			default: {
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}
	
	/**
	 * One list row: a category that picks the section, an itemType that picks the row layout, and
	 * a payload that is a String for HEADER, TEXT_ITEM and DEFAULT rows and a Mileage, Receipt or
	 * TravelEvent for ITEM rows.
	 */
	private static class OverviewItem {
		
		ListItemCategory itemCategory;
		Object item;
		ListItemType itemType;
		
		OverviewItem(ListItemCategory itemCategory, Object item, ListItemType itemType) {
			this.itemCategory = itemCategory;
			this.item = item;
			this.itemType = itemType;
		}
	}
	
	private enum ListItemType {
		HEADER, ITEM, TEXT_ITEM, DEFAULT;
	}
	
	private enum ListItemCategory {
		TRAVEL_EVENT, MILEAGE, RECEIPT, DEDUCTIONS;
	}

	/**
	 * Builds each row from overview by category and item type; the lazily created formatters and
	 * strings are cached in fields for the lifetime of this adapter, which is replaced on every
	 * rebuild.
	 */
	private class ListAdapter extends ArrayAdapter<OverviewItem> {
		private LayoutInflater inflater;
		private Context context;
		private DateFormat timeFormat;
		private int defaultCurrencyDecimals;
		private FixedDecimalFormat costFormat;
		/**
		 * Decimals that costFormat was built for; only meaningful once costFormat is non-null.
		 */
		private int latestDecimals;

		private String travelTextTemplate;
		private String nextDayText;
		
		ListAdapter(Context context, List<OverviewItem> list) {
			super(context, android.R.id.text1, list);
			this.context = context;
			this.inflater = LayoutInflater.from(context.getApplicationContext());
			// Read once per adapter and used for mileage amounts, which have no currency of their
			// own.
			defaultCurrencyDecimals = UtilsTripTracker.getDefaultCurrencyDecimals(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			
			final OverviewItem item = overview.get(position);
			
			switch(item.itemCategory) {
				case RECEIPT: {
					if(item.itemType == ListItemType.HEADER) {
						view = inflater.inflate(R.layout.day_overview_header_item, parent, false);
						// The header button's image and click handler depend on isReadOnly; in
						// read-only mode only the image is set and no listener is attached.
						view.setTag(position);
						
						// set the text viewed in the header
						TextView headerText = (TextView) view.findViewById(R.id.day_overview_header_item_text);
						headerText.setText((String)item.item);
						
						ImageButton receiptButton = (ImageButton) view.findViewById(R.id.day_overview_header_button);
						
						if(!isReadOnly) {
							receiptButton.setImageResource(R.drawable.receipt_add_blue);
							receiptButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									handleAddReceipt();
								}
							});
						}else {
							receiptButton.setImageResource(R.drawable.receipt_blue);
						}
						
					} else {
						view = inflater.inflate(R.layout.day_overview_data_item, parent, false);
						view.setTag(position);

						TextView lblName = (TextView) view.findViewById(R.id.day_overview_item_name);
						TextView lblCurrency = (TextView) view.findViewById(R.id.day_overview_item_currency);
						TextView lblAmount = (TextView) view.findViewById(R.id.day_overview_item_amount);
						
						String name = "";
						String currencyText = "";
						String amount = "";
						
						if(item.itemType == ListItemType.DEFAULT) {
							name = (String)item.item;
							// Returning true consumes the long press, so no context menu (and
							// therefore no delete) is offered for the "none" placeholder row.
							view.setOnLongClickListener(new OnLongClickListener() {
										public boolean onLongClick(View v) {
											return true;
										}
									});
						} else if(item.itemType == ListItemType.ITEM) {
							LinearLayout receiptInfo = (LinearLayout) view.findViewById(R.id.day_overview_info);
							receiptInfo.setTag(position);
							Receipt r = (Receipt)item.item;
							name = r.getDescription();
							// Without a currency code the currency label is hidden; in both
							// branches the amount uses the receipt's own decimals.
							if(TextUtils.isEmpty(r.getCurrencyCode())) {
								lblCurrency.setVisibility(View.GONE);
								amount = formatAmount(r.getTotalCost(), r.getCurrencyDecimals());
							}else {
								currencyText = r.getCurrencyCode();
								amount = formatAmount(r.getTotalCost(), r.getCurrencyDecimals());
							}
							
							if(!isReadOnly) {
								// An unhandled long click lets the view ask its parents for a
								// context menu, which is how delete is reached from this row; the
								// listener is only set when the trip is editable.
								receiptInfo.setOnLongClickListener(new OnLongClickListener() {
											public boolean onLongClick(View v) {
												return false;
											}
										});
							}
							// The tag set on receiptInfo above is the position passed to
							// handleShowReceipt, which casts that overview entry to Receipt.
							receiptInfo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									handleShowReceipt((Integer)v.getTag());
								}
							});
						}
						lblName.setText(name);
						lblCurrency.setText(currencyText);
						lblAmount.setText(amount);
					}
					break;
				}
				case DEDUCTIONS: {
					if(item.itemType == ListItemType.HEADER) {
						view = inflater.inflate(R.layout.day_overview_header_item, parent, false);
						view.setTag(position);
						
						// set the text viewed in the header
						TextView headerText = (TextView) view.findViewById(R.id.day_overview_header_item_text);
						headerText.setText((String)item.item);
						
						ImageButton receiptButton = (ImageButton) view.findViewById(R.id.day_overview_header_button);
						
						if(!isReadOnly ) {
							receiptButton.setImageResource(R.drawable.deductions_add_green);
							receiptButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									handleAddDeductionsAndBenefits();
								}
							});
						}else {
							receiptButton.setImageResource(R.drawable.deductions_green);
						}
						
					} else {
						view = inflater.inflate(R.layout.day_overview_data_item, parent, false);
						view.setTag(position);

						TextView lblName = (TextView) view.findViewById(R.id.day_overview_item_name);
						TextView lblCurrency = (TextView) view.findViewById(R.id.day_overview_item_currency);
						TextView lblAmount = (TextView) view.findViewById(R.id.day_overview_item_amount);
						
						String name = "";
						
						if(item.itemType == ListItemType.DEFAULT) {
							name = (String)item.item;
							view.setOnLongClickListener(new OnLongClickListener() {
										public boolean onLongClick(View v) {
											return true;
										}
									});
						} else if(item.itemType == ListItemType.TEXT_ITEM) {
							// Deduction rows only carry a label; tapping any of them opens the
							// day's single deductions editor.
							LinearLayout deductionsInfo = (LinearLayout) view.findViewById(R.id.day_overview_info);
							deductionsInfo.setTag(position);
							name = (String)item.item;

							deductionsInfo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									handleShowDeductionsAndBenefits();
								}
							});
						}
						lblName.setText(name);
						// Deductions have no amount, so both currency and amount labels are
						// hidden.
						lblCurrency.setVisibility(View.GONE);
						lblAmount.setVisibility(View.GONE);
					}
					break;
				}
				case MILEAGE: {
					if(item.itemType == ListItemType.HEADER) {
						view = inflater.inflate(R.layout.day_overview_header_item, parent, false);
						view.setTag(position);
						
						// set the text viewed in the header
						TextView headerText = (TextView) view.findViewById(R.id.day_overview_header_item_text);
						headerText.setText((String)item.item);
						
						ImageButton receiptButton = (ImageButton) view.findViewById(R.id.day_overview_header_button);
						
						if(!isReadOnly) {
							receiptButton.setImageResource(R.drawable.mileage_add_orange);
							receiptButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									handleAddMileage();
								}
							});
						}else {
							receiptButton.setImageResource(R.drawable.mileage_orange);
						}
						
					} else {
						view = inflater.inflate(R.layout.day_overview_data_item, parent, false);
						view.setTag(position);

						TextView lblName = (TextView) view.findViewById(R.id.day_overview_item_name);
						TextView lblCurrency = (TextView) view.findViewById(R.id.day_overview_item_currency);
						TextView lblAmount = (TextView) view.findViewById(R.id.day_overview_item_amount);
						
						String name = "";
						String amount = "";
						
						if(item.itemType == ListItemType.DEFAULT) {
							name = (String)item.item;
							view.setOnLongClickListener(new OnLongClickListener() {
										public boolean onLongClick(View v) {
											return true;
										}
									});
						} else if(item.itemType == ListItemType.ITEM) {
							LinearLayout mileageInfo = (LinearLayout) view.findViewById(R.id.day_overview_info);
							mileageInfo.setTag(position);

							Mileage m = (Mileage)item.item;
							name = m.getDescription();
							
							// The mileage amount is quantity times the price of the expense code,
							// formatted with the default currency decimals; for example 120 × 0.25
							// gives 30 shown at those decimals. ExpenseCode.get is expected to
							// find a code here; a code without a price counts as 0.
							ExpenseCode ec = ExpenseCode.get(context, m.getExpenseRule(), m.getExpenseCode());
							double mileagePrice = ec.getPrice() == null ? 0.0 : ec.getPrice();
							amount = formatAmount(m.getQuantity() * mileagePrice, defaultCurrencyDecimals);
							
							if(!isReadOnly) {
								mileageInfo.setOnLongClickListener(new OnLongClickListener() {
											public boolean onLongClick(View v) {
												return false;
											}
										});
							}
							mileageInfo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									handleShowMileage((Integer)v.getTag());
								}
							});
						}
						lblName.setText(name);
						// Mileage amounts carry no currency code, so only the amount label is
						// shown.
						lblCurrency.setVisibility(View.GONE);
						lblAmount.setText(amount);
					}
					break;
				}
				case TRAVEL_EVENT: {
					if(item.itemType == ListItemType.HEADER) {
						view = inflater.inflate(R.layout.day_overview_header_item, parent, false);
						view.setTag(position);
						
						// set the text viewed in the header
						TextView headerText = (TextView) view.findViewById(R.id.day_overview_header_item_text);
						headerText.setText((String)item.item);
						
						ImageButton travelButton = (ImageButton) view.findViewById(R.id.day_overview_header_button);
						
						if(!isReadOnly ) {
							travelButton.setImageResource(R.drawable.route_info_add_pink);
							travelButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									handleAddTravelEvent();
								}
							});
						}else {
							travelButton.setImageResource(R.drawable.route_info_pink);
						}
						
					} else {
						view = inflater.inflate(R.layout.day_overview_data_item, parent, false);
						view.setTag(position);

						TextView lblName = (TextView) view.findViewById(R.id.day_overview_item_name);
						TextView lblCurrency = (TextView) view.findViewById(R.id.day_overview_item_currency);
						TextView lblAmount = (TextView) view.findViewById(R.id.day_overview_item_amount);
						
						String name = "";

						if(item.itemType == ListItemType.DEFAULT) {
							name = (String)item.item;
							view.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View v) {
									return true;
								}
							});
						} else if(item.itemType == ListItemType.ITEM) {
							LinearLayout travelInfo = (LinearLayout) view.findViewById(R.id.day_overview_info);
							travelInfo.setTag(position);
							TravelEvent t = (TravelEvent)item.item;
							
							// timeFormat doubles as the marker for first use: the template, the
							// next-day text and the GMT time format are all loaded together on the
							// first travel-event row.
							if(timeFormat == null) {
								travelTextTemplate = context.getString(R.string.day_overview_travel_event_text);
								nextDayText = context.getString(R.string.main_travel_event_next_day);
								timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
								timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							}
							
							// The template always receives five arguments: departure area,
							// departure time, arrival area, arrival time, and the next-day text or
							// an empty string.
							if(t.isArrivalNextDay()) {
								name = String.format(travelTextTemplate, t.getDepartureArea(), timeFormat.format(t.getDepartureDate()),
										t.getArrivalArea(), timeFormat.format(t.getArrivalDate()), nextDayText);
							}else {
								name = String.format(travelTextTemplate, t.getDepartureArea(), timeFormat.format(t.getDepartureDate()),
										t.getArrivalArea(), timeFormat.format(t.getArrivalDate()),"");
							}

							if(!isReadOnly) {
								travelInfo.setOnLongClickListener(new OnLongClickListener() {
									public boolean onLongClick(View v) {
										return false;
									}
								});
							}
							travelInfo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									handleShowTravelEvent((Integer)v.getTag());
								}
							});
						}
						lblName.setText(name);
						lblCurrency.setVisibility(View.GONE);
						lblAmount.setVisibility(View.GONE);
					}
					break;
				}
				
				// Every ListItemCategory value has its own case, so this only runs if a category
				// is added without a matching case.
				default: {
					view = inflater.inflate(R.layout.day_overview_data_item, parent, false);
					
					view.setTag(position);

					TextView lblName = (TextView) view.findViewById(R.id.day_overview_item_name);
					TextView lblCurrency = (TextView) view.findViewById(R.id.day_overview_item_currency);
					TextView lblAmount = (TextView) view.findViewById(R.id.day_overview_item_amount);
					
					lblName.setText("Incompatible Item");
					lblCurrency.setVisibility(View.INVISIBLE);
					lblAmount.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
		
		/**
		 * Reuses one FixedDecimalFormat while consecutive calls share the same decimals. For
		 * receipts with 2, 2 and then 0 decimals, it builds a format for 2, reuses it once, then
		 * builds a new one for 0. The null check forces creation on the first call even though
		 * latestDecimals starts at 0.
		 */
		private String formatAmount(double amount, int decimals) {
			if(costFormat == null || decimals != latestDecimals) {
				costFormat = new FixedDecimalFormat(decimals);
				latestDecimals = decimals;
			}
			return costFormat.format(amount);
		}
	}
}
