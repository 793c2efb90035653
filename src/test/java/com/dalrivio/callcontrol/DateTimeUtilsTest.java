/*
 * Checks DateTimeUtils formatting against the app's string resources.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's foundation: the app's resources reach first-commit code under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final DateTimeUtils utils = DateTimeUtils.getInstance(ctx);

	@Test
	public void callDurationsUseTheDayLabel() {
		// 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05; 90061000 ms is one day plus 1 h 1 min 1
		// s, shown as the day count and label, then 01:01 without seconds.
		assertEquals("01:02:05", utils.formatCallDuration(3725000));
		assertEquals("1" + ctx.getString(R.string.duration_day) + ", 01:01", utils.formatCallDuration(90061000));
	}

	@Test
	public void callLogTimestampsReadTheLabels() {
		long now = System.currentTimeMillis();
		assertEquals(ctx.getString(R.string.calllog_timestamp_just_now), utils.getTimeDiffString(now));
		// The offsets sit 500 ms past five minutes and three hours, and the labels are filled with
		// the longs 5L and 3L.
		assertEquals(String.format(ctx.getString(R.string.calllog_timestamp_minutes_ago), 5L),
				utils.getTimeDiffString(now - 5 * 60 * 1000 - 500));
		assertEquals(String.format(ctx.getString(R.string.calllog_timestamp_hours_ago), 3L),
				utils.getTimeDiffString(now - 3 * 60 * 60 * 1000 - 500));
	}
}
