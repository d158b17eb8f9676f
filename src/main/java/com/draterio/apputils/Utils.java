package com.draterio.apputils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A general library of full static methods that 
 * are not specific to a particular component.
 */
public final class Utils {
	private static final String IFS_FONT_FILE = "fonts/fradmcn.ttf";
	/**
	 * Cached after the first successful load. If loading fails it stays null and is retried on the
	 * next call.
	 */
	private static Typeface ifsFont;

	private Utils() {
		// all static methods
	}

	/**
	 * Attempts to replace a value based on the fields given. The replaced
	 * string should be on the following formats
	 * 
	 * {0} => Replaces the value 0. {1} => Replaces the value 1.
	 * 
	 * Formatting via dates and decimal places is not currently supported.
	 * 
	 * @param srcText
	 * @param replaceValues
	 * @return
	 */
	public static synchronized String formatString(String srcText, String... replaceValues) {
		// Each value replaces every occurrence of its {i} placeholder. Placeholders without a
		// matching value are left in the text.
		for (int i = 0; i < replaceValues.length; i++) {
			srcText = srcText.replace("{" + i + "}", replaceValues[i]);
		}
		// This is a literal replace, not a pattern, so only the exact text "{.d?}" is removed.
		srcText = srcText.replace("{.d?}", "");

		return srcText;
	}

	/**
	 * Sets the font for the specified text view as the font
	 * normally used in IFS Cloud.
	 * 
	 * @param activity
	 *            The activity containing the view.
	 * @param id
	 *            The integer ID of the text view.
	 */
	static void setIFSFont(Activity activity, int id) {
		TextView v = (TextView) activity.findViewById(id);
		v.setTypeface(Utils.getIFSFont(activity));
	}

	/**
	 * Sets the text to appear as the title of the screen.
	 * 
	 * @param screen
	 *            The activity containing the header.
	 * @param title
	 *            The text to show as title.
	 */
	public static void setTitle(Activity screen, CharSequence title) {
		TextView v = (TextView) screen.getWindow().findViewById(
				R.id.title);
		v.setText(title);
	}

	/**
	 * Sets the text to appear as the title of the screen.
	 * 
	 * @param screen
	 *            The activity containing the header.
	 * @param id
	 *            The integer ID of the text resource.
	 */
	public static void setTitle(Activity screen, int id) {
		TextView v = (TextView) screen.getWindow().findViewById(
				R.id.title);
		v.setText(id);
	}

	/**
	 * Requests the custom title feature so that the IFS header with the
	 * HOME button can be shown by {@link #setTitleWithHomeButton}.
	 * 
	 * @param screen
	 *            The activity to request the feature for
	 */
	public static void prepareTitleWithHomeButton(Activity screen) {
		// Must be called before the activity sets its content view, since window features cannot
		// be requested after that.
		screen.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * This is to render the title region
	 * 
	 * @param activity
	 * @param mainActivityClass
	 */
	public static <T> void setTitleWithHomeButton(final Activity activity,
			final Class<T> mainActivityClass) {
		Window window = activity.getWindow();
		final Context context = window.getContext();
		
		// Relies on prepareTitleWithHomeButton having been called earlier on this activity.
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_with_home_button);
		
		ImageButton b = (ImageButton) window.findViewById(R.id.home);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goHome = new Intent(context, mainActivityClass);
				
				// this clears any intent on the stack if any
				// when we close the menu we know it's always going to be the main activity
				goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				context.startActivity(goHome);
				activity.finish();
			}
		});
	}

	/**
	 * Sets the IFS font on the given text view.
	 * 
	 * @param activity
	 *            The activity used to load the font.
	 * @param view
	 *            The text view to apply the font to.
	 */
	public static void setIFSFont(Activity activity, TextView view) {
		view.setTypeface(Utils.getIFSFont(activity));
	}

	/**
	 * Checks to see if the device is connected to the network.
	 * 
	 * @param context
	 *            The context of the caller.
	 * @return true If there is active network connection or if the service is
	 *         attempting to perform an operation on the network. False otherwise.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) 
	    	context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
	
			if(ni != null) {
				return ni.isConnectedOrConnecting();
			}
		}
		
		return false;
	}

	/**
	 * Returns the font used in the system. This method provides cached
	 * access to the asset to improve rendering performance.
	 * 
	 * @param c
	 *            Context. To get at the assets.
	 * @return The IFS default font (which is probably in the IFS assets).
	 */
	private static synchronized Typeface getIFSFont(Context c) {
		if(ifsFont == null) {
			try {
				// Any failure is swallowed and null is returned, so setTypeface falls back to the
				// default font.
				ifsFont = Typeface.createFromAsset(c.getAssets(), IFS_FONT_FILE);
			} catch (Exception fileOrAssetNotFound) {
				// Ignore
			}
		}

		return ifsFont;
	}
	
	public static void simulateIconTouch(MotionEvent event, ImageView icon) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Tints the icon while it is pressed; releasing or cancelling the touch clears it.
			icon.setColorFilter(Color.argb(255, 229, 205, 242), PorterDuff.Mode.DST_ATOP);
		} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			icon.setColorFilter(null);
		}
	}

	static void checkIfAccountChanged(Application application, Context ctx, Activity onResumeActivity) {
		// The application must be an IFSApplication, otherwise this cast throws.
		if (((IFSApplication) application).hasAccountChanged()) {
			
			// set a flag to indicate to other activities which are running in this app that this app should end ASAP
			((IFSApplication) application).setCloseASAP();
			
			// go to account changed activity
			Intent i = new Intent(ctx, AccountChangedActivity.class);
			
			// clear the activities above it and reuse an existing instance on top
			i.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP
					);
			
			onResumeActivity.startActivity(i);
			// Finishing here keeps the resuming activity from continuing on the old account.
			onResumeActivity.finish();
		}
	}
	
	/**
	 * This method is concatenating the where clause. If either filterColumns or filterValues is null
	 * or empty, null is returned.
	 * @param filterColumns
	 * @param filterValues
	 * @param isExactMatch
	 * @param andRelation
	 * @return String - this is where clause
	 */
	public static String getWhereClause(String[] filterColumns, String[] filterValues, boolean isExactMatch, boolean andRelation) {
		String wClause = "";
		
		// Only the column count controls the loop. The values are checked just for being
		// non-empty, so a mismatch in length is not detected.
		if (filterColumns != null && filterColumns.length > 0 && filterValues != null && filterValues.length > 0) {
			for (int i = 0; i < filterColumns.length; i++) {
				String filterColumn = filterColumns[i];
				// For example, columns {a,b}, not exact, AND relation gives "a  LIKE ?  AND b
				// LIKE ? ". Columns are placed as given, while values bind through the ?
				// placeholders.
				wClause += filterColumn + "  " +  (isExactMatch ? "=" : "LIKE") + " ? " + (i < filterColumns.length-1 ? " "+ (andRelation ? "AND" : "OR") + " " : "");
			}
		}else
			wClause = null;
		
		return wClause;
	}
	
	/**
	 * If filter is String based filter (?) will be concatenated with %
	 * @param filterValues
	 * @param isExactMatch
	 */
	public static String[] arrangeFilterValues(String[] filterValues, boolean isExactMatch) {
		if (filterValues != null && !isExactMatch) {
			for (int i = 0; i < filterValues.length; i++) {
				// The caller's array is changed in place and is also returned. Appending "%" only
				// gives a prefix match, so "ab" becomes "ab%".
				filterValues[i] += "%";
			}
		}
		
		return filterValues;
	}
}
