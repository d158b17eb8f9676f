package com.draterio.triptracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats amounts with a fixed number of decimals in US style ("1234.50"), and reads them back.
 */
public final class FixedDecimalFormat {
	private DecimalFormat format;

	/**
	 * Two decimals give the pattern "0.00": 1234.5 formats as "1234.50", 0.5 as "0.50". Zero
	 * decimals give "0", with no point.
	 */
	public FixedDecimalFormat(int decimals) {
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		format = new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US));
	}

	public String format(double value) {
		return format.format(value);
	}

	/**
	 * @throws ParseException when the whole text is not a number
	 */
	public double parse(String text) throws ParseException {
		String trimmed = text.trim();
		ParsePosition position = new ParsePosition(0);
		Number number = format.parse(trimmed, position);
		// DecimalFormat stops at the first character it cannot read, so "12.3x" would yield 12.3;
		// the index check rejects it.
		if (number == null || position.getIndex() != trimmed.length()) {
			throw new ParseException(text, position.getErrorIndex());
		}
		return number.doubleValue();
	}
}
