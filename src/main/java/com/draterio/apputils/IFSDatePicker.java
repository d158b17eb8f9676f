package com.draterio.apputils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This is used to Show date time picker for the application ({@link IFSDatePicker}) works as same as {@link DatePickerDialog}.
 * The add features.
 * <li>Single Dialog for Date and Time together.</li>
 * <li>have a callback interface that will notifies when date or time changed.</li>
 * <li>Used 12/24 hour format based on the device settings.</li>
 * <li>Callback interface to notifies when Done is clicked.</li>
 * The {@link IFSDatePicker} can show date,time or both date and time. Set the {@link DateTimePickerFormat} to get the required format.
 */
public class IFSDatePicker extends Dialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, View.OnClickListener {

	/**
	 * {@link DateTimePickerFormat} decides the display format of the Date picker 
	 * in the application.  
	 * 
	 */
	public enum DateTimePickerFormat{
		DATE_ONLY,
		TIME_ONLY,
		DATE_TIME
	}
	
	
	/**
	 * This is callback interface that is notifies when date time changes. 
	 * Register to {@link IFSDatePicker#setOnDateTimeChange(onDateTimeChangeListener)} for getting notification.
	 */
	public interface onDateTimeChangeListener{
		public void onDateTimeChange(Calendar dateTime); 
	}
	/**
	 * Public, static and not final, so any caller can change it for every picker; nothing in this
	 * class reads it.
	 */
	public static int MINUTEINTERVAL = 5;
	private boolean is24Hrs = false; 
	private DateFormat dateFormat, timeFormat;
	/**
	 * Holds the caller's Calendar object itself when built from a Calendar, so every date or time
	 * change edits the caller's instance in place.
	 */
	private Calendar date; 
	private Context applicationContext;
	private DatePicker dp;
	private TimePicker tp;
	private Button btn;
	private TextView title;
	private ImageView titleImage;
	private onDateSetListener dateSetListener;
	private DateTimePickerFormat uiFormat;
	private onDateTimeChangeListener dateTimeChangeListener;
	
	/** Constructor of {@link IFSDatePicker} class. This gets the Format of Date time picker.
	 * @param context	Provide Calling Activity context.
	 * @param startDate	The start date that needs to be shown.
	 * @param format	Provide {@link DateTimePickerFormat}, which defines what the picker will show.
	 */
	public IFSDatePicker(Context context, Calendar startDate, DateTimePickerFormat format) {
		super(context); 
		// The same Calendar is kept, not a copy; a null startDate leaves the pickers uninitialised
		// and the title reads "Date Not Available.".
		this.date = startDate;
		this.applicationContext = context;
		this.uiFormat = format; 
	}
	
	/** Constructor of {@link IFSDatePicker} class. This gets the Format of Date time picker.
	 * @param context	Provide Calling Activity context.
	 * @param startDate	The start date that needs to be shown.
	 * @param format	Provide {@link DateTimePickerFormat}, which defines what the picker will show.
	 */
	public IFSDatePicker(Context context, Date startDate, DateTimePickerFormat format) {
		super(context); 
		// Built from a Date, the picker works on a fresh Calendar, so the caller's Date is never
		// modified.
		this.date = Calendar.getInstance();
		this.date.setTime(startDate);
		this.applicationContext = context;
		this.uiFormat = format; 
	}
	
	/** Constructor of {@link IFSDatePicker} class. This shows Date and Time picker.
	 * @param context	Provide Calling Activity context.
	 * @param startDate	The start date that needs to be shown.
	 */
	public IFSDatePicker(Context context, Calendar startDate) {
		this(context, startDate, DateTimePickerFormat.DATE_TIME);
	}

	/** Constructor of {@link IFSDatePicker} class. This gets the Format of Date time picker.
	 * @param context	Provide Calling Activity context.
	 * @param format	Provide {@link DateTimePickerFormat}, which defines what the picker will show.
	 */
	public IFSDatePicker(Context context, DateTimePickerFormat format) {
       this(context, new Date(), format);
	}
	
	/** Constructor of {@link IFSDatePicker} class. This shows Date and Time picker.
	 * @param context	Provide Calling Activity context.
	 * @param startDate	The start date that needs to be shown.
	 */
	public IFSDatePicker(Context context, Date startDate) {
		this(context, startDate, DateTimePickerFormat.DATE_TIME);
	}
	
	/** Constructor of {@link IFSDatePicker} class. This shows Date and Time picker.
	 * @param context	Provide Calling Activity context.
	 */
	public IFSDatePicker(Context context) {
		this(context, new Date(), DateTimePickerFormat.DATE_TIME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ifs_date_picker); 
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		dp = (DatePicker)findViewById(R.id.datePickerComponent);
		tp = (TimePicker)findViewById(R.id.timePickerComponent);
		btn = (Button)findViewById(R.id.done_button);
		title = (TextView) findViewById(R.id.header_text);
		titleImage = (ImageView) findViewById(R.id.header_image);
		// The guards use Honeycomb-only methods, so calling them on older releases would fail.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Stops the parent from saving the time picker's state along with the dialog's own;
			// onSaveInstanceState stores the date, and onRestoreInstanceState restores it and
			// calls initUI to re-apply it.
			tp.setSaveFromParentEnabled(false);
		}
		tp.setSaveEnabled(true);
		 
		// These formats are read here, not in the constructor, so they follow the device settings
		// current when the dialog is created; getFormattedDateString needs them set first.
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(applicationContext);
		timeFormat = android.text.format.DateFormat.getTimeFormat(applicationContext);
		is24Hrs = android.text.format.DateFormat.is24HourFormat(applicationContext);
		
		btn.setOnClickListener(this);
		// Must run after the views and formats are assigned, since initUI uses dp, tp, is24Hrs
		// and, through the title, the formats.
		initUI();
	}
	
	private void initUI(){
		// With no date, neither picker is initialised or hidden, and setTitle is never called.
		if(date != null){
			setTitle(getFormattedDateString());
			
			if(uiFormat == DateTimePickerFormat.DATE_ONLY || uiFormat == DateTimePickerFormat.DATE_TIME){
				// Calendar.MONTH is zero-based, as DatePicker.init expects, so no month offset is
				// needed.
				dp.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), this);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					dp.setCalendarViewShown(false);
				}
			}else{
				dp.setVisibility(View.GONE);
			}
			
			if(uiFormat == DateTimePickerFormat.TIME_ONLY || uiFormat == DateTimePickerFormat.DATE_TIME){
				tp.setIs24HourView(is24Hrs);
				// A listener left from an earlier call would copy the old minute into date while
				// the hour is set, so it is only attached once both are set.
				tp.setOnTimeChangedListener(null);
				tp.setCurrentHour(date.get(Calendar.HOUR_OF_DAY)); 
				tp.setCurrentMinute(date.get(Calendar.MINUTE));
				tp.setOnTimeChangedListener(this);
			}else{
				tp.setVisibility(View.GONE);
			}
		}
	}
	
	/** Set the {@link IFSDatePicker} title to the given title.
	 * @param title	{@link CharSequence} text
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Writes to the header TextView from the layout, not the window title, so it may only be
		// called after onCreate has found the view.
		this.title.setText(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Both listeners ignore the values they are given and re-read every visible picker in
		// setDateTime, so date always reflects the full current selection.
		setDateTime();
		setTitle(getFormattedDateString());
		if(dateTimeChangeListener != null)
			this.dateTimeChangeListener.onDateTimeChange(date);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		setDateTime();
		setTitle(getFormattedDateString());
		if(dateTimeChangeListener != null)
			this.dateTimeChangeListener.onDateTimeChange(date);
	}
	
	@Override
	public void onClick(View v) { 
		if(dateSetListener != null){
			// The shared date object is passed, not a copy; a listener that keeps it will see
			// later changes.
			dateSetListener.onDateSet(date);
		}
		// The dialog is dismissed even when no listener is set, so Done always closes it.
		dismiss();		
	}

	/**
	 * When this {@link IFSDatePicker#onClick(View)} is completed, 'callBack' will be called.
	 * @param newListener
	 */
	public void setOnDateSetListener(onDateSetListener newListener) {
		dateSetListener = newListener;		
	}
	
	/** Call Back when date time changes in {@link IFSDatePicker}. 
	 * @param newListener	Instance of {@link onDateTimeChangeListener}
	 */
	public void setOnDateTimeChange(onDateTimeChangeListener newListener){
		this.dateTimeChangeListener = newListener;
	}
	
	/**
	 * @param imageId Resource id of the icon to show in the header.
	 */
	public void setTitleIcon(int imageId){
		// Only valid after onCreate, because titleImage is still null before the layout is inflated.
		this.titleImage.setImageResource(imageId);
	}
	 
	private void setDateTime(){
		if(uiFormat == DateTimePickerFormat.DATE_ONLY){
			// Date-only mode clears the hour and minute to 0:00, so the stored Calendar holds
			// midnight of the chosen day.
			date.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0);
		}else if (uiFormat == DateTimePickerFormat.TIME_ONLY){
			// Time-only mode overwrites the date with year 1, February 1 (MONTH is zero-based), so
			// only the hour and minute carry meaning.
			date.set(1,1,1, tp.getCurrentHour(), tp.getCurrentMinute());
		}else{
			date.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
		}
	} 
	
	public String getFormattedDateString(){
		String result = "";
		if(date != null){
			if(uiFormat == DateTimePickerFormat.DATE_ONLY){
				result = dateFormat.format(date.getTime());
			}else if(uiFormat == DateTimePickerFormat.TIME_ONLY){ 
				result = timeFormat.format(date.getTime());
			}else{
				// Date and time are joined by one space, for example "Jan 5, 2020 3:05 PM" in a US
				// locale.
				result = dateFormat.format(date.getTime()) + " " + timeFormat.format(date.getTime());
			}
		}else{
			result = "Date Not Available.";
		}
		return result;
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState(); 
		// Stored as epoch milliseconds; this throws if date is null, for example after the
		// Calendar constructor was given null.
		state.putLong("DATE", date.getTimeInMillis());
		state.putBoolean("HOUR", is24Hrs);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored Calendar is a new GregorianCalendar in the default zone, so from here on
		// changes no longer reach the Calendar the caller passed in.
		date = new GregorianCalendar();
		date.setTimeInMillis(savedInstanceState.getLong("DATE"));
		is24Hrs = savedInstanceState.getBoolean("HOUR");
		initUI();
	}
	
	/** Listener registered with {@link IFSDatePicker#setOnDateSetListener(onDateSetListener)}.
	 *
	 */
	public interface onDateSetListener{
		/** Called when the Done button of {@link IFSDatePicker} is clicked.
		 * @param date	Selected Date Calendar instance from {@link IFSDatePicker}
		 */
		public void onDateSet(Calendar date);
	}
	 
}
