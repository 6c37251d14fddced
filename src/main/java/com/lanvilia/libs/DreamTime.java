package com.lanvilia.libs;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dream times travel as "yyyy-MM-dd'T'HH:mm:ss'Z'". As in CalendarActivity, the fields are read as
 * the local wall time, so the day a dream shows on is the day it was written for.
 */
public class DreamTime {

	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static Date parse(String isoTime) {
		if (isoTime == null)
			return null;
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoTime, new ParsePosition(0));
	}

	private static String format(String isoTime, String pattern) {
		Date date = parse(isoTime);
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static String getCurrentISOTime() {
		return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * The SQLite form "yyyy-MM-dd HH:mm:ss", which DATE() understands; null if it can't be read.
	 */
	public static String getDatetimeFromISOTime(String isoTime) {
		Date date = parse(isoTime);
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	public static int getDayFromISOTime(String isoTime) {
		Date date = parse(isoTime);
		if (date == null)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public static String getMonthShortFromISOTime(String isoTime) {
		return format(isoTime, "MMM");
	}

	public static String getMonthAndYearFromISOTime(String isoTime) {
		return format(isoTime, "MMMM yyyy");
	}
}
