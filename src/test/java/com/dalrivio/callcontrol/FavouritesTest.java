/*
 * Drives the Favourites tab against the server Host.withStandIn starts, which holds two personal
 * entries for the user. One test opens an entry, deletes it and checks both the server's list and
 * the closed entry view; the other opens an entry after the local list has been emptied.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Favourites tab (flavour qsc) against the OCI stand-in, as a user touches it. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	private Host host;
	private Fragment favourites;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.signIn("alice@demo.example", "Alice2208pw");
		callcontrolTabBar tabBar = host.launch(null).get();
		tabBar.setSelectedTab(callcontrolTabBar.tab_personal);
		for (Fragment f : tabBar.getSupportFragmentManager().getFragments()) {
			// The PersonalDirectory fragment is found after the tab is selected; tests then wait
			// for its two rows.
			if (f instanceof PersonalDirectory) favourites = f;
		}
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void anEntryIsShownAndDeleted() {
		ListView list = favourites.getView().findViewById(R.id.personal_directory_list);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 60000));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		host.run(100);
		View entry = favourites.getChildFragmentManager().findFragmentByTag(ShowPersonalDirectoryEntryFragment.TAG).getView();
		assertEquals("Dentist", ((TextView) entry.findViewById(R.id.contactname)).getText().toString());
		assertEquals("5555550501", ((TextView) entry.findViewById(R.id.contactnumber)).getText().toString());

		// Deleting removes the entry on the server, leaves one row and pops the entry view, so the
		// back stack is empty.
		entry.findViewById(R.id.delete_favorites_button).performClick();
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 60000));
		assertEquals(Arrays.asList("Taxi=5555550502"), host.standIn("personalPhoneList", "alice@demo.example"));
		assertEquals(0, favourites.getChildFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void anEntryDeletedMeanwhileOpensEmpty() {
		ListView list = favourites.getView().findViewById(R.id.personal_directory_list);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 60000));
		// The id is taken while the row exists; emptying and replacing the local table then leaves
		// nothing for it, and the entry view shows an empty name.
		long id = list.getAdapter().getItemId(0);
		// a read of the list finds it empty, as after a deletion on another phone
		DB db = new DB(host.app);
		db.emptyPersonalDirectory();
		db.replacePersonalDirectory();
		list.performItemClick(null, 0, id);
		host.run(100);
		View entry = favourites.getChildFragmentManager().findFragmentByTag(ShowPersonalDirectoryEntryFragment.TAG).getView();
		assertEquals("", ((TextView) entry.findViewById(R.id.contactname)).getText().toString());
	}
}
