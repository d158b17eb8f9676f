package com.draterio.apputils;

import android.util.Base64;
import android.util.Log;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is a container for type converting methods, e.g. dates, which
 * is not natively supported by Java.
 */
public final class TypeConverter {
	private static final String TAG = "TypeConverter";
	
	/**
	 * An instance of the date format used for all date parsing/creation.
	 * We enable default use of Locale.US, 3 (SHORT), UTC 
	 */
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);

	/** An instance of the number format use for all number parsing/creation. */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

	static {
		// DateFormat and NumberFormat are not thread safe, so every use is guarded by a lock on
		// the shared instance.
		synchronized (dateFormat) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		synchronized (numberFormat) {
			// Grouping is off so that 1234567 formats as "1234567" rather than "1,234,567".
			numberFormat.setGroupingUsed(false);
			// The default of three fraction digits would round doubles such as 0.0125.
			numberFormat.setMaximumFractionDigits(340);
		}
	}

	/**
	 * Parses the date using the US locale.
	 * 
	 * @param dateString the date as a String.
	 * @return Date or null if the date could not be parsed.
	 */
	public static Date serialDateToNative(String dateString) {
		try {
			synchronized (dateFormat) {
				return dateFormat.parse(dateString);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Formats the date using the US locale.
	 * 
	 * @param date the date.
	 * @return the date as a String or null if the date is null.
	 */
	public static String nativeDateToSerial(Date date) {
		if (date == null) {
			return null;
		} else {
			synchronized (dateFormat) {
				return dateFormat.format(date);
			}
		}
	}

	/**
	 * Parses the integer value.
	 * 
	 * @param intString the integer as a String.
	 * @return the parsed integer value.
	 */
	public static int serialIntToNative(String intString) {
		int ret = 0;
		try {
			synchronized (numberFormat) {
				// Any fraction is truncated by intValue. Unparseable input returns 0, which cannot
				// be told apart from a real zero.
				ret = numberFormat.parse(intString).intValue();
			}
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing integer string", e);
		}
		return ret;
	}
	
	/**
	 * Formats the integer value.
	 * 
	 * @param i the integer.
	 * @return the integer as a String.
	 */
	public static String nativeIntToSerial(int i) {
		synchronized (numberFormat) {
			return numberFormat.format(i);
		}
	}

	public static double serialDoubleToNative(String doubleString) {
		double ret = 0;
		try {
			synchronized (numberFormat) {
				ret = numberFormat.parse(doubleString).doubleValue();
			}
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing double string", e);
		}
		return ret;
	}
	
	public static String nativeDoubleToSerial(double d) {
		synchronized (numberFormat) {
			return numberFormat.format(d);
		}
	}

	
	/**
	 * Converts the byte array into a Base64 encoded string.
	 * 
	 * @param byteData a byte array
	 * @return a String of the byte array encoded as base64.
	 */
	public static String nativeBinaryToSerial(byte[] byteData) {
		// Both null and an empty array give null, never an empty string.
		if (byteData == null || byteData.length <= 0) {
			return null;
		} else {
			// Output has no trailing '=' padding and no line breaks, so the decoder has to accept
			// unpadded input.
			return Base64.encodeToString(byteData, Base64.NO_PADDING | Base64.NO_WRAP);
		}
	}
	
	/**
	 * Converts the string byte into a byte array.
	 * 
	 * @param byteString a Base 64 encoded string.
	 * @return a byte array.
	 */
	public static byte[] serialBinaryToNative(String byteString) {
		if (byteString == null || byteString.length() <= 0) {
			return null;
		} else {
			// The same flags as the encoder are used so the two calls are symmetric.
			return Base64.decode(byteString, Base64.NO_PADDING | Base64.NO_WRAP);
		}
	}
	
	
	
}
