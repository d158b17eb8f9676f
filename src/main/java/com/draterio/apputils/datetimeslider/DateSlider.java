package com.draterio.apputils.datetimeslider;

/**
 * Holder of the values a {@link TimeView} shows.
 */
@Deprecated
public class DateSlider {

	/**
	 * A time span: its label and its start and end in millis.
	 */
	public static class TimeObject {
		public final CharSequence text;
		public final long startTime;
		public final long endTime;

		/**
		 * The fields are final, so a span never changes once built; nothing checks its start
		 * against its end.
		 */
		public TimeObject(CharSequence text, long startTime, long endTime) {
			this.text = text;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
}
