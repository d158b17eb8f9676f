/*
 * Defines views for a date slider. Each view holds a time range and a display text, and setVals
 * copies both from a DateSlider.TimeObject or from another TimeView, so one view can take over
 * another's state. TimeLayoutView stacks one or two TextViews in a vertical LinearLayout.
 * DayTimeLayoutView builds on it and recolours itself when the range falls on a Sunday.
 * TimeTextView keeps its text in a single TextView and reads it back from there.
 */
package com.draterio.apputils.datetimeslider;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

@Deprecated
public interface TimeView 
{
	/**
	 * These are the bounds of the range the view stands for. DayTimeLayoutView passes the end to
	 * Calendar.setTimeInMillis, so it is treated as epoch milliseconds.
	 */
	public long getStartTime();
	public long getEndTime();
	public void setVals(DateSlider.TimeObject to);
	public void setVals(TimeView other);
	public String getTimeText();
	
	public class TimeLayoutView extends LinearLayout implements TimeView
	{
		protected TextView topView;
		protected TextView bottomView;
		/**
		 * This is set only when the view is built as the centre view. DayTimeLayoutView reads it
		 * to choose colours when it switches between Sunday and workday.
		 */
		protected boolean isCenter = false;
		
		protected long startTime;
		protected long endTime;
		protected String text;
		
		/**
		 * Without the format flag, the view gets the two-line layout.
		 */
		public TimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight)
		{
			super(context);
			setupView(context, isCenterView, topTextSize, bottomTextSize, lineHeight, true);
		}
		
		public TimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight, boolean is12HourFormat)
		{
			super(context);
			setupView(context, isCenterView, topTextSize, bottomTextSize, lineHeight, is12HourFormat);
		}
		
		/**
		 * In the two-line layout, the top view hugs the bottom of its space and the bottom view
		 * hugs the top, so the two lines meet in the middle. For the centre view, the top padding
		 * shrinks as the text grows: a size of 30 gives 5-(int)2.0 = 3, while a size of 14 gives
		 * 5-(int)0.93 = 5.
		 */
		protected void setupView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight, boolean is12HourFormat)
		{
			setOrientation(LinearLayout.VERTICAL);
			
			if (is12HourFormat)
			{
				topView = new TextView(context);
				topView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, topTextSize);
				
				bottomView = new TextView(context);
				bottomView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bottomTextSize);
				
				topView.setLineSpacing(0.0f, lineHeight);
				
				if (isCenterView)
				{
					isCenter = true;
					
					topView.setTypeface(Typeface.DEFAULT_BOLD);
					topView.setTextColor(0xff333333);
					
					bottomView.setTypeface(Typeface.DEFAULT_BOLD);
					bottomView.setTextColor(0xff444444);
					
					topView.setPadding(0, 5-(int)(topTextSize/15.0), 0, 0);
				}
				else
				{
					topView.setPadding(0, 5, 0, 0);
					
					topView.setTextColor(0xff666666);
					bottomView.setTextColor(0xff666666);
				}
				
				addView(topView);
				addView(bottomView);
			}
			else
			{
				// The one-line branch never creates bottomView, so it stays null. setText checks
				// for that null before splitting.
				setGravity(Gravity.CENTER_VERTICAL);			
				topView = new TextView(context);
				topView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, topTextSize);
				topView.setLineSpacing(0.0f, lineHeight);
				
				if (isCenterView)
				{
					isCenter = true;
					
					topView.setTypeface(Typeface.DEFAULT_BOLD);
					topView.setTextColor(0xff333333);
					
					topView.setPadding(0, 0, 0, 10);
				}
				else
				{
					topView.setPadding(0, 0, 0, 8);
					
					topView.setTextColor(0xff666666);
				}
				addView(topView);
			}
		}

		@Override
		public void setVals(DateSlider.TimeObject to)
		{
			// The text is stored as a String before setText runs, because setText splits this
			// stored field. The times are copied afterwards.
			this.text = to.text.toString();
			setText();
			
			startTime = to.startTime;
			endTime = to.endTime;
		}
		
		@Override
		public void setVals(TimeView other)
		{
			this.text = other.getTimeText();
			setText();
			
			startTime = other.getStartTime();
			endTime = other.getEndTime();	
		}
		
		protected void setText()
		{
			// With a space, only the first two pieces are shown. For example, "10 AM" puts "10" on
			// top and "AM" below, and any further pieces are dropped. The one-line layout has no
			// bottom view and shows the whole text.
			if (text.contains(" ") && bottomView != null)
			{				
				String[] splitTime = text.split(" ");
			
				topView.setText(splitTime[0]);
				bottomView.setText(splitTime[1]);
			}
			else
			{
				topView.setText(text);
			}
		}
		
		@Override
		public String getTimeText()
		{
			return text;
		}

		@Override
		public long getStartTime()
		{
			return startTime;
		}

		@Override
		public long getEndTime()
		{
			return endTime;
		}
	}
	
	/**
	 * This view always uses the two-line layout, so bottomView exists for both colour methods.
	 * isSunday records the colouring currently applied, so colours change only when the day
	 * actually changes.
	 */
	public class DayTimeLayoutView extends TimeLayoutView
	{
		protected boolean isSunday = false;
		
		public DayTimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight)
		{
			super(context, isCenterView, topTextSize, bottomTextSize, lineHeight, true);
		}
		
		@Override
		public void setVals(DateSlider.TimeObject to)
		{
			super.setVals(to);
			
			// The day is taken from the end time in the device's default time zone.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(to.endTime);
			if ((c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) && !isSunday)
			{
				isSunday = true;
				colorMeSunday();
			}
			else if (isSunday && (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))
			{
				isSunday = false;
				colorMeWorkday();
			}
		}
		
		protected void colorMeSunday()
		{
			if (isCenter)
			{
				bottomView.setTextColor(0xff773333);
				topView.setTextColor(0xff553333); 
			}
			else
			{
				bottomView.setTextColor(0xff442222);
				topView.setTextColor(0xff553333);
			}
		}
		
		protected void colorMeWorkday()
		{
			if (isCenter)
			{
				topView.setTextColor(0xff333333); 
				bottomView.setTextColor(0xff444444); 
			}
			else
			{
				topView.setTextColor(0xff666666);
				bottomView.setTextColor(0xff666666);
			}
		}
		
		@Override
		public void setVals(TimeView other)
		{
			super.setVals(other);
			
			// The other view must itself be a DayTimeLayoutView; otherwise this cast throws
			// ClassCastException. Its isSunday flag is copied instead of recomputing the day.
			DayTimeLayoutView otherDay = (DayTimeLayoutView)other;
			if (otherDay.isSunday && !isSunday)
			{
				isSunday = true;
				colorMeSunday();
			}
			else if (isSunday && !otherDay.isSunday)
			{
				isSunday = false;
				colorMeWorkday();
			}
		}
	}
	
	/**
	 * The text lives only in the TextView, so getTimeText returns whatever setText last received,
	 * converted to a String.
	 */
	public class TimeTextView extends TextView implements TimeView
	{
		private long startTime;
		private long endTime;
		
		public TimeTextView(Context context, boolean isCenterView, int textSize)
		{
			super(context);
			setupView(isCenterView, textSize);
		}
		
		protected void setupView(boolean isCenterView, int textSize)
		{
			setGravity(Gravity.CENTER);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			
			if (isCenterView)
			{
				setTypeface(Typeface.DEFAULT_BOLD);
				setTextColor(0xff333333);				
			}
			else
			{
				setTextColor(0xff666666);
			}
		}
		
		@Override
		public void setVals(DateSlider.TimeObject to)
		{
			// Both setVals overloads set the text first and then the range.
			setText(to.text);
			startTime = to.startTime;
			endTime = to.endTime;
		}
		
		@Override
		public void setVals(TimeView other)
		{
			setText(other.getTimeText());
			startTime = other.getStartTime();
			endTime = other.getEndTime();			
		}

		@Override
		public long getStartTime()
		{
			return startTime;
		}

		@Override
		public long getEndTime()
		{
			return endTime;
		}
		
		@Override
		public String getTimeText()
		{
			return this.getText().toString();
		}
	}
}
