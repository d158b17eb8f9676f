package com.draterio.triptracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the trip screens. Dates are stored normalized: the wall-clock time the user picked
 * in the device zone, kept as the same wall-clock time in GMT.
 */
public final class UtilsTripTracker {
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private UtilsTripTracker() {
		// all static methods
	}

	/**
	 * A device-zone date to the same wall-clock time in GMT.
	 */
	public static Date normalizeDate(Date date) {
		// In a zone at GMT+2, 10:00 local (08:00 GMT) becomes 10:00 GMT.
		return moveWallClock(date, Calendar.getInstance(), Calendar.getInstance(GMT));
	}

	/**
	 * The inverse of {@link #normalizeDate(Date)}.
	 */
	public static Date deNormalizeDate(Date date) {
		return moveWallClock(date, Calendar.getInstance(GMT), Calendar.getInstance());
	}

	private static Date moveWallClock(Date date, Calendar from, Calendar to) {
		from.setTime(date);
		// clear() makes the result depend only on the fields copied below, not on the current
		// time.
		to.clear();
		// Copying fields instead of adding an offset keeps the wall-clock time even when the two
		// dates fall on different sides of a DST change.
		to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
				from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
		to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
		return to.getTime();
	}

	/**
	 * The start of the normalized date's day.
	 */
	public static Date removeTime(Date date) {
		// Taken in GMT, where normalized dates keep their wall-clock time; in the device zone the
		// day could shift.
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The decimals of the default locale's currency.
	 */
	public static int getDefaultCurrencyDecimals(Context context) {
		// Currency.getInstance throws IllegalArgumentException when the default locale's country
		// has no currency or is missing.
		return Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits();
	}

	/**
	 * The clockwise angle that turns a picture with this EXIF orientation upright.
	 */
	public static int getAngle(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			// Flipped, transposed and unknown orientations get 0, so the picture is left as it is.
			default: return 0;
		}
	}

	public static Bitmap rotateImage(Bitmap source, int angle) {
		// At 0 the source itself comes back, not a copy, so callers must not recycle it as a new
		// bitmap.
		if (angle == 0) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Filtering smooths the rotated pixels; at 90 and 270 the new bitmap's width and height
		// swap.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
