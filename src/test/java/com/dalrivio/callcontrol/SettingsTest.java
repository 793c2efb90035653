/*
 * Checks the Settings tab's main list. Each row's summary is checked against the server's values,
 * and each setting's dialog is followed from the tap to the value the server ends up with.
 * SettingsScreen, defined at the end, supplies the shared setUp and tearDown plus the helpers.
 * open launches the app, selects the tab and waits for the connection and the first values; shown,
 * shows, standIn and atStandIn read the screen and the server. Most checks poll through
 * host.waitFor with a limit of 60000, since the results arrive asynchronously.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Settings tab's list and its dialogs as a user works them, against the BroadWorks OCI stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsScreen {

	@Test
	public void eachRowShowsTheServersValue() {
		open();
		assertTrue(shows("Do Not Disturb", "Off"));
		assertTrue(shows("Remote Office", "Off"));
		// The forwarding row lists the active kinds, joined by a comma.
		assertTrue(shows("Call Forwarding", host.app.getString(R.string.callforwarding_busy) + ", "
				+ host.app.getString(R.string.callforwarding_no_answer)));
		assertTrue(shows("BroadWorks Anywhere", "Off (1 of 2 locations active)"));
		assertTrue(shows("BroadWorks Mobility", "On, Both (5555550211)"));
		assertTrue(shows("Simultaneous Ring Personal", "On, 2 numbers"));
		assertTrue(shows("CommPilot Express", "Profile: " + AccountFragment.getLocalizedSettingName(host.app, "Available In Office")));
		assertTrue(shows("Calling Line ID Delivery Blocking", "Off"));
		assertTrue(shows("Call Recording", DB.getLocalizedRecordingOption(host.app, "On Demand")));
		assertTrue(shows("Voice Messaging User", "On"));
		assertTrue(shows("Call Center", DB.getLocalizedACDState(host.app, "Available")));
		// The call center's join status is a separate view tagged with its id.
		assertEquals("Joined", ccStatus());
	}

	@Test
	public void doNotDisturbIsSwitchedOnWithRingSplash() {
		open();
		row("Do Not Disturb").performClick();
		// The ring splash checkbox reaches the server before the positive button is pressed.
		dialog().findViewById(R.id.dialog_row_checkbox).performClick();
		assertTrue(atStandIn("Do Not Disturb", "ringSplash", "true"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Do Not Disturb", "isActive", "true"));
		assertTrue(shows("Do Not Disturb", "On (ring splash On)"));
	}

	@Test
	public void remoteOfficeIsSwitchedOnToTheNumberEntered() {
		open();
		row("Remote Office").performClick();
		((EditText) dialog().findViewById(R.id.dialog_row_editnumber)).setText("5555550399");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Remote Office", "remoteOfficePhoneNumber", "5555550399"));
		assertEquals("true", standIn("Remote Office", "isActive"));
		assertTrue(shows("Remote Office", "On, 5555550399"));
	}

	@Test
	public void aRefusedSettingShowsTheErrorAndKeepsTheServersValue() {
		open();
		row("Remote Office").performClick();
		((EditText) dialog().findViewById(R.id.dialog_row_editnumber)).setText("555-0399");
		press(DialogInterface.BUTTON_POSITIVE);
		// The server refuses this number. The toast joins the request's failure text and the
		// server's error text with " - ".
		String error = host.app.getString(R.string.UserRemoteOfficeModifyRequestFailed) + " - " + host.app.getString(R.string.bw_error_5700);
		assertTrue(host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 60000));
		// The row and the server both keep their previous values.
		assertTrue(shows("Remote Office", "Off"));
		assertEquals("false", standIn("Remote Office", "isActive"));
		assertEquals("5555550311", standIn("Remote Office", "remoteOfficePhoneNumber"));
	}

	@Test
	public void callRecordingIsChosen() {
		open();
		row("Call Recording").performClick();
		// Item 1 of the dialog's list is expected to be Always.
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Call Recording", "recordingOption", "Always"));
		assertTrue(shows("Call Recording", DB.getLocalizedRecordingOption(host.app, "Always")));
	}

	@Test
	public void callingLineIdDeliveryBlockingIsSwitchedOn() {
		open();
		row("Calling Line ID Delivery Blocking").performClick();
		// Pressing positive with no other input switches this one on.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Calling Line ID Delivery Blocking", "isActive", "true"));
		assertTrue(shows("Calling Line ID Delivery Blocking", "On"));
	}

	@Test
	public void commPilotExpressProfileIsChosen() {
		open();
		row("CommPilot Express").performClick();
		// Item 3 is expected to be the Busy profile here, and Unavailable in the agent state
		// dialog below.
		shadowOf(dialog()).clickOnItem(3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("CommPilot Express", "profile", "Busy"));
		assertTrue(shows("CommPilot Express", "Profile: " + AccountFragment.getLocalizedSettingName(host.app, "Busy")));
	}

	@Test
	public void agentStateIsChosen() {
		open();
		row("Call Center").performClick();
		shadowOf(dialog()).clickOnItem(3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(atStandIn("Call Center", "agentACDState", "Unavailable"));
		assertTrue(shows("Call Center", DB.getLocalizedACDState(host.app, "Unavailable")));
	}

	@Test
	public void aCallCenterIsLeftAndJoined() {
		open();
		// a settings read still running empties and refills the call centers
		assertTrue(host.waitFor(() -> list().findViewWithTag("cc" + callCenterId()) != null, 60000));
		// The view is looked up again for each tap rather than kept, since a refill replaces it.
		list().findViewWithTag("cc" + callCenterId()).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Server and status view must both agree before the next tap toggles back.
		assertTrue(host.waitFor(() -> standInValues("Call Center", "callCenter/available").equals(List.of("false"))
				&& ccStatus().equals("Not joined"), 60000));
		list().findViewWithTag("cc" + callCenterId()).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> standInValues("Call Center", "callCenter/available").equals(List.of("true"))
				&& ccStatus().equals("Joined"), 60000));
	}

	@Test
	public void refreshReadsTheServersValuesAgain() {
		open();
		// Changes only the local DB and redraws that one row; refresh must bring back the server's
		// Off.
		new DB(host.app).setAttributeValue("Do Not Disturb", "isActive", "true");
		settings.updateSettingDescription("Do Not Disturb");
		assertEquals("On (ring splash Off)", shown("Do Not Disturb"));
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(shows("Do Not Disturb", "Off"));
	}

	@Test
	public void infoButtonsShowTheirHelpTexts() {
		open();
		infoButton("Do Not Disturb").performClick();
		assertEquals(host.app.getString(R.string.description_for_do_not_disturb), shadowOf(dialog()).getMessage().toString());
		infoButton("Call Recording").performClick();
		assertEquals(host.app.getString(R.string.description_for_call_recording), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void theAccountRowOpensTheSignInScreen() {
		open();
		row("Account information").performClick();
		host.follow(AccountActivity.class);
	}

	View infoButton(String setting) {
		// The info button is the row's second child.
		return ((ViewGroup) row(setting)).getChildAt(1);
	}

	String ccStatus() {
		return ((TextView) list().findViewWithTag("ccStatus" + callCenterId())).getText().toString();
	}

	int callCenterId() {
		android.database.Cursor c = new DB(host.app).getAllCallCenters();
		// The first call center's _id, or -1 when there is none.
		int id = c.moveToFirst() ? Integer.parseInt(c.getString(c.getColumnIndex("_id"))) : -1;
		c.close();
		return id;
	}
}

/** Signs alice in at the stand-in, opens the Settings tab and works its views. */
abstract class SettingsScreen {
	/**
	 * Shared by both settings test classes; setUp signs this account in, so every test starts
	 * signed in.
	 */
	static final String ALICE = "alice@demo.example";
	Host host;
	/**
	 * activity and settings are set by open, so the helpers that use them need open first.
	 */
	callcontrolTabBar activity;
	Settings settings;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.signIn(ALICE, "Alice2208pw");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Launches the app, selects the Settings tab and waits for the server's values. */
	void open() {
		// launch(null).get() gives the started tab activity.
		activity = host.launch(null).get();
		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(callcontrolTabBar.tab_settings).select();
		// Waits for a ready connection, the Call Center row, and a non-empty Call Forwarding
		// summary, so the server's values are on screen.
		assertTrue(host.waitFor(() -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady
				&& row("Call Center") != null && shown("Call Forwarding").length() > 0, 60000));
		// Keeps the last added Settings fragment in the list.
		for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof Settings && f.isAdded()) settings = (Settings) f;
	}

	View list() {
		return activity.findViewById(R.id.settingsScrollView);
	}

	View row(String setting) {
		return list().findViewWithTag(setting);
	}

	String shown(String setting) {
		// The description's view id comes from the DB under displayOrder. A missing view yields an
		// empty string, so polling keeps going instead of throwing.
		TextView description = activity.findViewById(new DB(host.app).getID(setting, "displayOrder"));
		return description == null ? "" : description.getText().toString();
	}

	boolean shows(String setting, String text) {
		// Polls the shown text until it equals text or the limit passes.
		return host.waitFor(() -> text.equals(shown(setting)), 60000);
	}

	String standIn(String service, String field) {
		return (String) host.standIn("setting", ALICE, service, field);
	}

	@SuppressWarnings("unchecked")
	List<String> standInValues(String service, String path) {
		return (List<String>) host.standIn("values", ALICE, service, path);
	}

	boolean atStandIn(String service, String field, String value) {
		// Polls the server's value of one field until it equals value.
		return host.waitFor(() -> value.equals(standIn(service, field)), 60000);
	}

	AlertDialog dialog() {
		// The most recent dialog shown; callers rely on their last tap having opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void press(int which) {
		dialog().getButton(which).performClick();
	}
}
