/*
 * Utility methods that turn epoch-millisecond timestamps and Date objects into call-duration
 * strings, relative "time ago" labels and whole-day counts. getInstance must be called before the
 * instance methods: it loads the localized label strings once and stores the Context that
 * formatCallDuration and getTimeDiffString use for resources. The static helpers isYesterday,
 * daysBetween and truncateToDate need no instance. All comparisons use the device's default time
 * zone and locale via Calendar and Date.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils extends DateUtils {
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;
	/**
	 * Computed in int arithmetic, 86,400 × 1000 = 86,400,000, which fits in an int before being
	 * widened to long.
	 */
	public final static long millisInADay = SECONDS_PER_DAY * 1000;

	/**
	 * Filled once at class load from the default locale; DateFormatSymbols returns this array
	 * indexed by the Calendar day constants, so index 0 is unused.
	 */
	public static String[] weekdays = new DateFormatSymbols().getWeekdays();
	private static Context mCtx;
	private static DateTimeUtils instance = null;

	private static String mTimestampLabelJustNow;
	private static String mTimestampLabelMinutesAgo;
	private static String mTimestampLabelHoursAgo;
	private static String mTimestampLabelHourAgo;
	private static String mTimestampLabelToday;
	private static String mTimestampLabelYesterday;

	/**
	 * The Context is replaced on every call, but the labels are read only on the first call. A
	 * later locale change therefore does not refresh them.
	 */
	public static DateTimeUtils getInstance(Context c) {
		mCtx = c;
		if (instance == null) {
			instance = new DateTimeUtils();
			Resources resources = c.getResources();

			mTimestampLabelYesterday = resources
					.getString(R.string.calllog_timestamp_yesterday);

			mTimestampLabelToday = resources
					.getString(R.string.calllog_timestamp_today);

			mTimestampLabelJustNow = resources
					.getString(R.string.calllog_timestamp_just_now);

			mTimestampLabelMinutesAgo = resources
					.getString(R.string.calllog_timestamp_minutes_ago);
			mTimestampLabelHoursAgo = resources
					.getString(R.string.calllog_timestamp_hours_ago);
			mTimestampLabelHourAgo = resources
					.getString(R.string.calllog_timestamp_hour_ago);
		}
		return instance;
	}

	/**
	 * The absolute difference makes timestamps in the future format the same as ones in the past.
	 */
	public String calculateCallDurationFrom(long aDate) {
		long lDate = new Date().getTime();

		return formatCallDuration(Math.abs(aDate - lDate));
	}

	/**
	 * Example: 3,725,000 ms is 3725 s, giving 5 seconds, 2 minutes, 1 hour and 0 days, so the
	 * result is "01:02:05". Zero gives "00:00".
	 */
	public String formatCallDuration(long mseconds) {
		// msec to sec
		mseconds = mseconds / 1000;

		long seconds = mseconds % 60;
		long minutes = (mseconds / 60) % 60;
		long hours = ((mseconds / 60) / 60) % 24;
		long days = ((mseconds / 60) / 60) / 24;

		String ret = "";
		if (days > 0)
			ret = days + mCtx.getResources().getString(R.string.duration_day);

		// Hours are dropped once the span reaches two days, so 2 days 3 hours 4 min 5 s gives
		// days+label then ":05".
		if (hours > 0 && days < 2) {
			if (ret.length() > 0) {
				ret = ret + ", ";
			}
			ret = ret + String.format("%02d", hours);
		}

		// Minutes appear only for spans under one day; 1 day 1 hour gives days+label, ", 01", then
		// ":00".
		if (days == 0) {
			if (ret.length() > 0) {
				ret = ret + ":";
			}
			ret = ret + String.format("%02d", minutes);
		}

		if (ret.length() > 0) {
			ret = ret + ":";
		}
		ret = ret + String.format("%02d", seconds);

		return ret;
	}

	/**
	 * Subtracting one calendar day from now and comparing year and day-of-year keeps 1 January
	 * correct, since yesterday then falls in the previous year.
	 */
	public static boolean isYesterday(long d) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(d);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

		return (yesterday.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Relies on labels loaded by getInstance. h and m are truncated toward zero: 90 minutes ago
	 * gives h=1 and m=30, and 45 minutes ago gives h=0 and m=45.
	 */
	public String getTimeDiffString(long timedate) {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(timedate);

		long timeDiffMillis = now.getTimeInMillis() - date.getTimeInMillis();
		long h = timeDiffMillis / (60 * 60 * 1000);
		long m = (timeDiffMillis / (60 * 1000)) - (h * 60);
		boolean today = DateTimeUtils.isToday(timedate);
		boolean yesterday = DateTimeUtils.isYesterday(timedate);

		// From 1 to 11 whole hours, the hour count is passed to the singular or plural format
		// string.
		if (h > 0 && h < 12) {
			if (h == 1) {
				return String.format(mTimestampLabelHourAgo, h);
			}

			return String.format(mTimestampLabelHoursAgo, h);
		}

		// Under an hour, the minute count is used. A timestamp less than a minute old, or one in
		// the future, gives m≤0 and so the just-now label.
		if (h <= 0) {
			if (m > 0) { // 1 minute ago ... 59 minutes ago.
				return String.format(mTimestampLabelMinutesAgo, m);
			}

			return mTimestampLabelJustNow;
		}

		// 12 hours or more falls through to an absolute numeric date with time.
		return DateUtils.formatDateTime(mCtx, timedate,
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_NUMERIC_DATE);
	}

	/**
	 * Both dates are cut to local midnight before subtracting, and half a day is added or removed
	 * before the integer division so the result rounds to the nearest day. Example: a 23-hour gap
	 * across a clock change is 82,800 s; adding 43,200 gives 126,000, and 126,000 / 86,400 = 1.
	 */
	public static long daysBetween(Date d1, Date d2) {
		long d1Seconds = truncateToDate(d1).getTime() / 1000;
		long d2Seconds = truncateToDate(d2).getTime() / 1000;
		long dDiffSeconds = d2Seconds - d1Seconds;
		if (dDiffSeconds >= 0) {
			dDiffSeconds += SECONDS_PER_DAY / 2;
		} else {
			dDiffSeconds -= SECONDS_PER_DAY / 2;
		}

		return dDiffSeconds / SECONDS_PER_DAY;
	}

	/**
	 * Works on a clone so the caller's Date is not changed.
	 */
	public static Date truncateToDate(Date d) {
		if (d instanceof java.sql.Date) {
			return d;
		}

		d = (Date) d.clone();
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		// setSeconds leaves the milliseconds, so this rounds the time down to a whole second.
		d.setTime(d.getTime() / 1000 * 1000);
		return d;
	}

}
