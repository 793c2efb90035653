/*
 * Drives the Directory tab against the server Host.withStandIn starts; setup signs in, opens the
 * tab and waits for its five entries. Tests search the list, open an entry, reorder it through the
 * display options dialog and add one of an entry's numbers to the server's personal list. Rows are
 * read as "name / numbers" from a freshly built row view.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Directory tab (flavour qsc) against the OCI stand-in, as a user touches it. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	private Host host;
	private callcontrolTabBar tabBar;
	private ListView list;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.signIn("alice@demo.example", "Alice2208pw");
		tabBar = host.launch(null).get();
		tabBar.setSelectedTab(callcontrolTabBar.tab_enterprise);
		list = directory().getView().findViewById(R.id.directory_list);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 5, 60000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private String row(int position) {
		// Builds the row's view anew and joins its name and numbers texts with " / ", the form the
		// assertions compare.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.directory_row_name)).getText() + " / "
				+ ((TextView) v.findViewById(R.id.directory_row_numbers)).getText();
	}

	private Fragment directory() {
		for (Fragment f : tabBar.getSupportFragmentManager().getFragments()) {
			// Returns the tab bar's EnterpriseDirectory fragment, or null when none is attached.
			if (f instanceof EnterpriseDirectory) return f;
		}
		return null;
	}

	private Fragment entry() {
		// An opened entry is a child fragment of the directory, found by its tag.
		return directory().getChildFragmentManager().findFragmentByTag(ShowEnterpriseDirectoryEntryFragment.TAG);
	}

	@Test
	public void theListIsSearchedAndAnEntryShown() {
		assertEquals("Alice Jansen / Extension: 111, Mobile: 5555550211", row(0));
		shadowOf(tabBar).clickMenuItem(R.id.action_search);
		((SearchView) directory().getView().findViewById(R.id.search)).setQuery("desk", false);
		// The lowercase query "desk" leaves only Front Desk.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Front Desk / Extension: 101", row(0));

		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		host.run(100);
		// Tapping the row and running 100 ms opens the entry fragment, which shows the name and
		// title.
		View view = entry().getView();
		assertEquals("Front Desk", ((TextView) view.findViewById(R.id.directory_name)).getText().toString());
		assertEquals("Receptionist", ((TextView) view.findViewById(R.id.directory_title)).getText().toString());
		// number, extension and e-mail rows
		ViewGroup rows = (ViewGroup) ((ViewGroup) view.findViewById(R.id.directory_number_rows)).getChildAt(0);
		assertEquals(3, rows.getChildCount());
	}

	@Test
	public void theDisplayOptionsReorderTheListAfterASearch() {
		shadowOf(tabBar).clickMenuItem(R.id.action_search);
		((SearchView) directory().getView().findViewById(R.id.search)).setQuery("Front", false);
		// Tapping search a second time closes it, and the full list of five returns before the
		// display options are changed.
		shadowOf(tabBar).clickMenuItem(R.id.action_search);
		assertEquals(5, list.getAdapter().getCount());

		shadowOf(tabBar).clickMenuItem(R.id.action_sortorder);
		Dialog options = ShadowDialog.getLatestDialog();
		((RadioButton) options.findViewById(R.id.display_rb_lastnamefirst)).setChecked(true);
		((RadioButton) options.findViewById(R.id.sort_rb_lastnamefirst)).setChecked(true);
		((android.app.AlertDialog) options).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With last name first for both display and sort, Front Desk now heads the list and Alice
		// Jansen moves to row 2.
		assertTrue(host.waitFor(() -> row(0).startsWith("Desk Front"), 60000));
		assertEquals("Jansen Alice", row(2).split(" / ")[0]);
	}

	@Test
	public void aNumberOfAnEntryBecomesAFavourite() {
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		host.run(100);
		entry().getView().findViewById(R.id.directory_entry_add_to_favorites_button).performClick();
		androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView numbers = choice.getListView();
		// Row 1 of the number choice is passed with id 1; the server's list must then hold "Bob
		// Smit, Extension=112".
		numbers.performItemClick(null, 1, 1);
		assertTrue(host.waitFor(() -> personalList().contains("Bob Smit, Extension=112"), 60000));
	}

	@SuppressWarnings("unchecked")
	private List<String> personalList() {
		// Returns the server's personal phone list for the user, as strings.
		return (List<String>) host.standIn("personalPhoneList", "alice@demo.example");
	}
}
