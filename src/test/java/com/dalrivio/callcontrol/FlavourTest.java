/*
 * Tests behaviour set by the manifest meta-data and by licences, against the server
 * Host.withStandIn starts. Meta-data is changed through Host before the launch, so the app reads
 * another flavour's values. Progress is judged by OCISession and CAPSession state, the dialogs and
 * status text shown, and the intents the app starts.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Flavour meta-data, the gates before a session and the CAP licence, against the OCI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlavourTest {
	static final String ALICE = "alice@demo.example";
	private Host host;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private boolean ready() {
		// The session counts as up once its static state is OCIStateReady.
		return OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady;
	}

	@Test
	public void theDisclaimerIsAcceptedBeforeConnecting() {
		host.metaData().putBoolean("disclaimerRequired", true);
		host.signIn(ALICE, "Alice2208pw");
		host.launch(null);
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.disclaimer_text), shadowOf(disclaimer).getMessage().toString());
		host.run(1000);
		// While the disclaimer is open no session starts, even after a second of running;
		// accepting it lets the session become ready.
		assertFalse(OCISession.connected);

		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(this::ready, 60000));
	}

	@Test
	public void kpnIsRefusedByTheRoutITLicenceGate() {
		host.metaData().putString("provider", "kpn");
		ActivityController<callcontrolTabBar> tabBar = host.launch(null);
		// Without signIn no account is stored, so the launch must start AccountActivity, whose
		// fields are filled as a user would type them.
		AccountActivity account = host.follow(AccountActivity.class).get();
		((TextView) account.findViewById(R.id.account_username)).setText(ALICE);
		((TextView) account.findViewById(R.id.account_password)).setText("Alice2208pw");
		((TextView) account.findViewById(R.id.account_hostname)).setText("localhost");
		((TextView) account.findViewById(R.id.account_port)).setText(String.valueOf(host.port));
		account.findViewById(R.id.account_sign_in).performClick();
		String label = host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()).toString();
		TextView status = account.findViewById(R.id.status);
		// The status must show the licence error built from the app's label and "demo-sp".
		assertTrue(host.waitFor(() -> status.getText().toString()
				.equals(host.app.getString(R.string.license_error, label, "demo-sp")), 60000));

		// Pausing and resuming the tab bar must start AccountActivity again; follow throws
		// otherwise.
		tabBar.pause().resume();
		host.follow(AccountActivity.class);
	}

	@Test
	public void aCallFromTheKeypadIsRefusedWithoutTheCapLicence() {
		host.signIn(ALICE, "Alice2208pw");
		callcontrolTabBar tabBar = host.launch(null).get();
		assertTrue(host.waitFor(this::ready, 60000));
		tabBar.findViewById(R.id.five).performClick();
		tabBar.findViewById(R.id.five).performClick();
		tabBar.findViewById(R.id.dialButton).performClick();
		// peek leaves the call intent queued, so the next host run still delivers it to
		// CAPSession.
		Intent call = shadowOf(host.app).peekNextStartedService();
		assertEquals(CAPSession.ACTION_CALL, call.getAction());
		assertEquals("55", call.getStringExtra("number"));

		host.run(1000);
		// After a second CAPSession is still unconnected and no activity has been started.
		assertFalse(CAPSession.connected);
		// as the service was created: no CAP intent was acted on, not even connect
		assertEquals(CAPSession.ConnectionStates.CAPStateNotVerified, host.cap.get().connectionState);
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}
