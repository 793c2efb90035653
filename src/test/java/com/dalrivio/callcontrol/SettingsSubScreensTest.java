/*
 * Opens each Settings sub-screen from its row and works its controls as a user would. It then
 * checks both the value the server holds and the summary the main list shows. SettingsScreen
 * supplies sign-in, launch and polling; this class adds helpers that find a sub-screen fragment by
 * tag and tap list rows by phone number. Some controls send their change as soon as they are
 * touched, before any dialog button is pressed, and the tests assert at the server in that order.
 * DeviceSpinner replaces AbsSpinner.setSelection(int) for every test in this class.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

/** The Settings tab's sub-screens (Show*Fragment) as a user works them, against the BroadWorks OCI stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSubScreensTest.DeviceSpinner.class)
public class SettingsSubScreensTest extends SettingsScreen {

	/** Taps the row of the main list and waits for the sub-screen it opens. */
	View subScreen(String setting, String tag) {
		// Launches the app again through open before tapping the row.
		open();
		row(setting).performClick();
		// Both the fragment and its view must exist, so callers never get a null view.
		assertTrue(host.waitFor(() -> fragment(tag) != null && fragment(tag).getView() != null, 60000));
		return fragment(tag).getView();
	}

	Fragment fragment(String tag) {
		// Sub-screens are children of the Settings fragment and are looked up in its child
		// manager. findFragmentByTag matches the whole tag, trailing space included.
		return settings.getChildFragmentManager().findFragmentByTag(tag);
	}

	View callForwarding(String setting) {
		// Rows inside the forwarding screen are tagged with their service names.
		return subScreen("Call Forwarding", "callcontrolCallForwardingFragment ").findViewWithTag(setting);
	}

	/** Taps the list row that shows number (the lists key their rows by number). */
	void tapListRow(ListView list, String number, java.util.function.LongFunction<String> numberOf) {
		// Rows are matched by mapping each item id to a number through numberOf. The first match
		// is clicked with a freshly made row view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (number.equals(numberOf.apply(list.getAdapter().getItemId(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// A missing row fails the test instead of clicking nothing.
		throw new AssertionError("no row for " + number);
	}

	@Test
	public void callForwardingAlwaysIsSwitchedOnWithRingSplash() {
		callForwarding("Call Forwarding Always").performClick();
		// The checkbox change reaches the server before the positive button is pressed.
		dialog().findViewById(R.id.dialog_row_checkbox).performClick();
		assertTrue(atStandIn("Call Forwarding Always", "isRingSplashActive", "true"));
		// Positive switches this service on here but switches Busy off in the next test, so it
		// flips the current state.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Call Forwarding Always", "isActive", "true"));
		assertTrue(shows("Call Forwarding Always", "On, to 5555550211 (ring splash On)"));
		// The main list's Call Forwarding row then names always-forwarding.
		assertTrue(shows("Call Forwarding", host.app.getString(R.string.callforwarding_always)));
	}

	@Test
	public void callForwardingBusyIsSwitchedOff() {
		View row = callForwarding("Call Forwarding Busy");
		assertTrue(shows("Call Forwarding Busy", "On, to 5555550101"));
		row.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Call Forwarding Busy", "isActive", "false"));
		assertTrue(shows("Call Forwarding Busy", "Off"));
	}

	@Test
	public void callForwardingNoAnswerTakesTheNumberOfRingsChosen() {
		callForwarding("Call Forwarding No Answer").performClick();
		((Spinner) dialog().findViewById(R.id.cfna_numberOfRings_spinner)).setSelection(2);
		// Selecting position 2 sends the change with no button pressed, and the server then holds
		// 3 rings.
		assertTrue(atStandIn("Call Forwarding No Answer", "numberOfRings", "3"));
		assertTrue(shows("Call Forwarding No Answer", "On, to 5555550211 after 3 rings"));
	}

	@Test
	public void callForwardingNotReachableIsSwitchedOnToTheNumberEntered() {
		callForwarding("Call Forwarding Not Reachable").performClick();
		((EditText) dialog().findViewById(R.id.dialog_row_editnumber)).setText("5555550398");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Call Forwarding Not Reachable", "forwardToPhoneNumber", "5555550398"));
		// Confirming a number also switches the service on.
		assertEquals("true", standIn("Call Forwarding Not Reachable", "isActive"));
		assertTrue(shows("Call Forwarding Not Reachable", "On, to 5555550398"));
	}

	@Test
	public void groupNightForwardingIsShownReadOnly() {
		View row = callForwarding("Group Night Forwarding");
		assertTrue(shows("Group Night Forwarding", "Use group setting (Auto On)"));
		// The description view is disabled, and tapping the row opens no dialog at all.
		assertFalse(activity.findViewById(new DB(host.app).getID("Group Night Forwarding", "displayOrder")).isEnabled());
		row.performClick();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void simultaneousRingIsSwitchedOffAndItsIncomingCallsModeChosen() {
		View screen = subScreen("Simultaneous Ring Personal", "callcontrolSimRingFragment ");
		assertTrue(shows("Simultaneous Ring Personal", "On, 2 numbers"));
		// Each control on this screen sends its change by itself, without a dialog.
		screen.findViewById(R.id.simring_active_checkbox).performClick();
		assertTrue(atStandIn("Simultaneous Ring Personal", "isActive", "false"));
		screen.findViewById(R.id.simring_incomingCalls_DonotRingifonaCall).performClick();
		assertTrue(atStandIn("Simultaneous Ring Personal", "incomingCalls", "Do not Ring if on a Call"));
		assertTrue(shows("Simultaneous Ring Personal", "Off"));
	}

	@Test
	public void simultaneousRingNumbersAreAddedChangedAndDeleted() {
		ListView list = subScreen("Simultaneous Ring Personal", "callcontrolSimRingFragment ").findViewById(R.id.simring_list);
		assertTrue(shows("Simultaneous Ring Personal", "On, 2 numbers"));
		DB db = new DB(host.app);
		// Adding goes through the options menu action, which opens the number dialog.
		shadowOf(activity).clickMenuItem(R.id.action_add);
		((EditText) dialog().findViewById(R.id.dialog_row_editnumber)).setText("5555550313");
		press(DialogInterface.BUTTON_POSITIVE);
		// The new number is appended after the two existing ones, and the list must also show 3
		// rows.
		assertTrue(host.waitFor(() -> simRing().equals(List.of("5555550211", "5555550312", "5555550313"))
				&& list.getAdapter().getCount() == 3, 60000));
		// Rows are matched through the DB's number for each item id.
		tapListRow(list, "5555550313", db::getSimRingNumberById);
		((EditText) dialog().findViewById(R.id.dialog_row_editnumber)).setText("5555550314");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> simRing().equals(List.of("5555550211", "5555550312", "5555550314")), 60000));
		assertTrue(shows("Simultaneous Ring Personal", "On, 3 numbers"));
		// Neutral on an existing row's dialog deletes it; the remaining numbers keep their order.
		tapListRow(list, "5555550211", db::getSimRingNumberById);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.waitFor(() -> simRing().equals(List.of("5555550312", "5555550314")), 60000));
		assertTrue(shows("Simultaneous Ring Personal", "On, 2 numbers"));
	}

	List<String> simRing() {
		// The server's numbers for the service, in order.
		return standInValues("Simultaneous Ring Personal", "simRingPhoneNumber");
	}

	@Test
	public void anywhereAlertsAllLocations() {
		subScreen("BroadWorks Anywhere", "AnywhereFragment ").findViewById(R.id.anywhere_ringall_checkbox).performClick();
		assertTrue(atStandIn("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", "true"));
		// The leading On follows this flag: the main list shows Off (1 of 2) before the tap, and
		// the active count is unchanged.
		assertTrue(shows("BroadWorks Anywhere", "On (1 of 2 locations active)"));
	}

	@Test
	public void anywhereLocationsAreAddedChangedAndDeleted() {
		ListView list = subScreen("BroadWorks Anywhere", "AnywhereFragment ").findViewById(R.id.anywhereList);
		DB db = new DB(host.app);
		shadowOf(activity).clickMenuItem(R.id.action_add);
		((EditText) dialog().findViewById(R.id.anywhere_row_number)).setText("5555550411");
		((EditText) dialog().findViewById(R.id.anywhere_row_description)).setText("Desk");
		// Tapping the active checkbox makes the new location active.
		dialog().findViewById(R.id.anywhere_row_active).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> locations("phoneNumber").contains("5555550411"), 60000));
		assertEquals(List.of("Mobile", "Home", "Desk"), locations("description"));
		assertEquals(List.of("true", "false", "true"), locations("isActive"));
		// 2 of 3 active: per the isActive list above, the first location and the new one.
		assertTrue(shows("BroadWorks Anywhere", "Off (2 of 3 locations active)"));
		tapListRow(list, "5555550311", db::getAnywhereLocationNumberById);
		((EditText) dialog().findViewById(R.id.anywhere_row_description)).setText("Home office");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> locations("description").equals(List.of("Mobile", "Home office", "Desk")), 60000));
		// Deleting the first location, which is active, leaves Home office inactive and Desk
		// active, so 1 of 2.
		tapListRow(list, "5555550211", db::getAnywhereLocationNumberById);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.waitFor(() -> locations("phoneNumber").equals(List.of("5555550311", "5555550411")), 60000));
		assertTrue(shows("BroadWorks Anywhere", "Off (1 of 2 locations active)"));
	}

	List<String> locations(String field) {
		// The location/ prefix selects a field of each location.
		return standInValues("BroadWorks Anywhere", "location/" + field);
	}

	/** A device's spinner: setSelection(int) tells the listener at the next layout, with the selected view. */
	@Implements(AbsSpinner.class)
	public static class DeviceSpinner extends ShadowAbsSpinner {
		/**
		 * The AbsSpinner being shadowed, injected by Robolectric.
		 */
		@RealObject AbsSpinner spinner;

		@Implementation
		protected void setSelection(int position) {
			// Forwards to the framework's own method through the reflector, not to
			// ShadowAbsSpinner's.
			reflector(Real.class, spinner).setSelection(position);
		}

		@ForType(AbsSpinner.class)
		interface Real {
			@Direct
			void setSelection(int position);
		}
	}

	@Test
	public void mobilityRingsThePhonesChosen() {
		((Spinner) subScreen("BroadWorks Mobility", "callcontrolMobilityFragment ").findViewById(R.id.mobility_phonesToRing)).setSelection(1, false);
		assertTrue(atStandIn("BroadWorks Mobility", "phonesToRing", "Mobile"));
		// The summary shows the localized ring choice together with its number.
		assertTrue(shows("BroadWorks Mobility", "On, " + AccountFragment.getLocalizedSettingName(host.app, "Mobile") + " (5555550211)"));
	}

	@Test
	public void voiceMessagingAlwaysRedirects() {
		// The checkbox sends its change immediately, with no dialog.
		subScreen("Voice Messaging User", "callcontrolVMFragment ").findViewById(R.id.vm_alwaysRedirectToVoiceMail_checkbox).performClick();
		assertTrue(atStandIn("Voice Messaging User", "alwaysRedirectToVoiceMail", "true"));
		assertTrue(shows("Voice Messaging User", "On, " + host.app.getString(R.string.alwaysRedirectToVoiceMail)));
	}
}
