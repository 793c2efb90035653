/*
 * Exercises the phone's contacts as the app shows and uses them, with three contacts registered in
 * setUp: one number for Bert Cole, two plus company and title for Anna Berg, none for Carl Dahl.
 * Tests open the Contacts tab, a contact's view and the settings dialogs, then check what the
 * screens show and what the server's personal list holds afterwards. The helpers select tabs, tap
 * rows and read row texts; pick walks the whole ContactPicker round trip, from the dialog button
 * to the result handed back to the tab bar.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Contacts tab, the contact view, "add to favourites" and the contact picker (flavour qsc), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	static final String ALICE = "alice@demo.example";
	private Host host;
	private callcontrolTabBar tabBar;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.contacts.add("Bert Cole", false, null, null, "5555550603");
		host.contacts.add("Anna Berg", true, "Acme", "Engineer", "5555550601", "5555550602");
		host.contacts.add("Carl Dahl", false, "Acme", null);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void launch() {
		host.signIn(ALICE, "Alice2208pw");
		tabBar = host.launch(null).get();
		// Waits up to 60 seconds for the session to reach OCIStateReady, so a test starts only
		// once it is up.
		assertTrue(host.waitFor(() -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady, 60000));
	}

	/** Selects a tab as a user taps it, and returns its fragment. */
	private <T extends Fragment> T tab(int position, Class<T> type) {
		tabBar.setSelectedTab(position);
		// Running the host for 100 ms lets the tab switch's fragment transaction finish before the
		// fragments are searched; the first of the requested type is returned, and none throws.
		host.run(100);
		for (Fragment f : tabBar.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new IllegalStateException("no tab " + type.getSimpleName());
	}

	private static void tap(AdapterView<?> list, int position) {
		// Passes a null view, so the click listener gets only the position and the id the adapter
		// reports for it.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads each row's android.R.id.text1, so the list's rows must carry that id.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		}
		return texts;
	}

	@Test
	public void theContactsTabListsTheContactsWithNumbersAndSearchNarrowsThem() {
		launch();
		Contacts contacts = tab(callcontrolTabBar.tab_contacts, Contacts.class);
		ListView list = contacts.getView().findViewById(R.id.contacts_list);
		// Carl Dahl has no number, so only two names appear, in alphabetical order; the query
		// "col" then matches Bert Cole despite the case difference.
		assertEquals(List.of("Anna Berg", "Bert Cole"), texts(list));
		assertTrue(shadowOf(tabBar).clickMenuItem(R.id.action_search));
		((SearchView) contacts.getView().findViewById(R.id.search)).setQuery("col", false);
		assertEquals(List.of("Bert Cole"), texts(list));
	}

	@Test
	public void aContactShowsItsNumbersCompanyAndTitleAndAddsOneToTheFavourites() {
		launch();
		Contacts contacts = tab(callcontrolTabBar.tab_contacts, Contacts.class);
		tap(contacts.getView().findViewById(R.id.contacts_list), 0);
		host.run(100);
		View viewer = contacts.getChildFragmentManager().findFragmentByTag(ShowPhoneContactFragment.TAG).getView();
		assertEquals("Anna Berg", ((TextView) viewer.findViewById(R.id.contactname)).getText().toString());
		// Title comes before company, joined by a comma, and each of Anna Berg's two numbers gets
		// its own row.
		assertEquals("Engineer, Acme", ((TextView) viewer.findViewById(R.id.directory_department)).getText().toString());
		assertEquals(2, ((ListView) viewer.findViewById(R.id.contact_viewer_numbers)).getAdapter().getCount());

		viewer.findViewById(R.id.contact_viewer_add_to_favorites_button).performClick();
		host.run(100);
		ListView candidates = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Candidate 1 is Anna Berg's second number; tapping it must add an entry ending
		// "=5555550602" on the server and then a row for her on the Favourites tab.
		String candidate = (String) candidates.getItemAtPosition(1);
		assertTrue(candidate, candidate.endsWith("5555550602"));
		tap(candidates, 1);
		assertTrue(host.waitFor(() -> personalList().stream().anyMatch(e -> e.endsWith("=5555550602")), 60000));
		PersonalDirectory favourites = tab(callcontrolTabBar.tab_personal, PersonalDirectory.class);
		ListView list = favourites.getView().findViewById(R.id.personal_directory_list);
		assertTrue(host.waitFor(() -> texts(list).stream().anyMatch(t -> t.startsWith("Anna Berg")), 60000));
	}

	@SuppressWarnings("unchecked")
	private List<String> personalList() {
		return (List<String>) host.standIn("personalPhoneList", ALICE);
	}

	/** Taps the open dialog's picker button, picks the row of number in ContactPicker, and hands the result back as Android does. */
	private EditText pick(String number) {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_row_contact_picker_button).performClick();
		host.run(100);
		ContactPicker picker = host.follow(ContactPicker.class).get();
		ListView list = picker.findViewById(R.id.contact_picker_list);
		int row = 0;
		while (!number.equals(((Cursor) list.getItemAtPosition(row)).getString(2))) row++; // _id, name, number
		tap(list, row);
		assertTrue(picker.isFinishing());
		// The picker finishes itself on the tap; its result code and intent are delivered to the
		// tab bar by hand, and the dialog's number field is returned for checking.
		shadowOf(tabBar).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		host.run(100);
		return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_row_editnumber);
	}

	@Test
	public void theContactPickerFillsTheRemoteOfficeCallForwardingAndSimultaneousRingDialogs() {
		launch();
		Settings settings = tab(callcontrolTabBar.tab_settings, Settings.class);
		settings.getView().findViewWithTag("Remote Office").performClick();
		assertEquals("5555550603", pick("5555550603").getText().toString());

		// Each dialog is dismissed before the next setting is opened, so the latest dialog pick
		// finds belongs to that setting.
		ShadowDialog.getLatestDialog().dismiss();
		settings.getView().findViewWithTag("Call Forwarding").performClick();
		host.run(100);
		Fragment cf = settings.getChildFragmentManager().findFragmentByTag(ShowCallForwardingFragment.TAG);
		cf.getView().findViewWithTag("Call Forwarding Busy").performClick();
		assertEquals("5555550601", pick("5555550601").getText().toString());

		ShadowDialog.getLatestDialog().dismiss();
		// Back leaves the Call Forwarding screen for the settings list, where the add menu item of
		// Simultaneous Ring Personal opens the next dialog.
		tabBar.onBackPressed();
		host.run(100);
		settings.getView().findViewWithTag("Simultaneous Ring Personal").performClick();
		host.run(100);
		assertTrue(shadowOf(tabBar).clickMenuItem(R.id.action_add));
		assertEquals("5555550602", pick("5555550602").getText().toString());
	}

	@Test
	public void withoutReadContactsTheTabSaysAccessIsNotPermitted() {
		// Permission is denied before launch, so the tab opens with the not-permitted message and
		// no rows.
		shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
		launch();
		Contacts contacts = tab(callcontrolTabBar.tab_contacts, Contacts.class);
		assertEquals(host.app.getString(R.string.contact_fragment_phone_contacts_access_not_permitted),
				((TextView) contacts.getView().findViewById(R.id.empty)).getText().toString());
		assertEquals(0, ((ListView) contacts.getView().findViewById(R.id.contacts_list)).getAdapter().getCount());
	}
}
