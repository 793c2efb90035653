/*
 * Drives the Call log tab through Robolectric against the server Host.withStandIn starts. Each
 * test signs in, opens the tab, finds its list and waits for the four logged calls to load. The
 * rows are then checked for number, kind icon and formatted time, and the refresh menu item is
 * shown to reload an emptied list from the server.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.OffsetDateTime;

/** The Call log tab against the OCI stand-in, as a user touches it. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	private Host host;
	private callcontrolTabBar tabBar;
	private ListView list;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.signIn("alice@demo.example", "Alice2208pw");
		tabBar = host.launch(null).get();
		tabBar.setSelectedTab(callcontrolTabBar.tab_calllog);
		for (Fragment f : tabBar.getSupportFragmentManager().getFragments()) {
			// Keeps the list of the CallLog fragment; the wait below fails setup if four rows do
			// not arrive within 60 seconds.
			if (f instanceof CallLog) list = f.getView().findViewById(R.id.calllog_list);
		}
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 4, 60000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void assertRow(int position, String number, int icon, String time) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(number, ((TextView) row.findViewById(R.id.calllog_row_number)).getText().toString());
		// The icon is compared by the drawable resource it was created from, so each kind of call
		// must use its own resource.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
		long millis = OffsetDateTime.parse(time).toInstant().toEpochMilli();
		// The expected text is built from the ISO time with the same DateUtils flags, so it
		// follows the host's locale and time zone instead of fixing a string.
		assertEquals(DateUtils.formatDateTime(host.app, millis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_NUMERIC_DATE), ((TextView) row.findViewById(R.id.call)).getText().toString());
	}

	@Test
	public void entriesShowTheirKindAndTimeNewestFirst() {
		assertRow(0, "5555550402", R.drawable.callog_row_missed, "2024-05-02T12:30:00.000+02:00");
		assertRow(1, "5555550501", R.drawable.callog_row_placed, "2024-05-02T11:40:00.000+02:00");
		assertRow(2, "5555550101", R.drawable.callog_row_received, "2024-05-02T10:05:00.000+02:00");
	}

	@Test
	public void theRefreshMenuItemReReadsTheLog() {
		DB db = new DB(host.app);
		// Emptying and then replacing the local log leaves the shown table empty; the requery
		// makes the adapter report 0 rows before the menu item asks the server again.
		db.emptyCallLog();
		db.replaceCallLog();
		((SimpleCursorAdapter) list.getAdapter()).getCursor().requery();
		assertEquals(0, list.getAdapter().getCount());
		shadowOf(tabBar).clickMenuItem(R.id.action_refresh);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 4, 60000));
	}
}
