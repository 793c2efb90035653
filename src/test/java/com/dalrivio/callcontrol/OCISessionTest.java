/*
 * Drives OCISession through its static calls against the server that host starts. It checks
 * results in three places: the messages the session sends to a registered Messenger, the local DB,
 * and the values read back through host.standIn. setUp binds the session's service, registers a
 * replyTo handler that copies each incoming message into messages, and gives OCISession and
 * CAPSession the test app. The session tests call signIn before connect, then poll with
 * host.waitFor. Connection outcomes are read from OCISession's static connected and
 * connectionState fields.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** OCISession as the app calls it, against the BroadWorks OCI stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OCISessionTest {
	static final String ALICE = "alice@demo.example";
	private Host host;
	private DB db;
	/**
	 * Filled by the replyTo handler and scanned by the polling helpers. signIn and each licence
	 * gate clear it, so older messages cannot satisfy a later wait.
	 */
	private final List<Message> messages = new ArrayList<Message>();

	@Before
	public void setUp() throws RemoteException {
		host = new Host().withStandIn();
		// Both sessions get the app context before any of the calls below.
		OCISession.setContext(host.app);
		CAPSession.setContext(host.app);
		db = new DB(host.app);
		// MSG_REGISTER_CLIENT carries replyTo, so the awaited messages have a receiver.
		Message register = Message.obtain(null, OCISession.MSG_REGISTER_CLIENT);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) keeps a copy, because the looper recycles msg once
				// handleMessage returns and its fields would be reset.
				messages.add(Message.obtain(msg));
			}
		});
		// onBind(null) returns the service's binder, wrapped here as a Messenger to send the
		// registration.
		new Messenger(host.oci.get().onBind(null)).send(register);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Polls with a limit of 60000 until a message with this what has arrived, then returns the
	 * earliest one. If none came it returns null, which the callers' assertNotNull turns into a
	 * failure.
	 */
	private Message awaitMessage(int what) {
		host.waitFor(() -> message(what) != null, 60000);
		return message(what);
	}

	/**
	 * Also matches obj by equals, so obj must not be null. Returns waitFor's result rather than
	 * the message.
	 */
	private boolean awaitMessage(int what, Object obj) {
		return host.waitFor(() -> {
			for (Message m : messages) {
				if (m.what == what && obj.equals(m.obj)) return true;
			}
			return false;
		}, 60000);
	}

	/**
	 * Linear scan in arrival order, so the earliest message wins when several share a what.
	 */
	private Message message(int what) {
		for (Message m : messages) {
			if (m.what == what) return m;
		}
		return null;
	}

	/**
	 * Sets the account with the flag false, verifies, and waits for message 9 as the sign-in test
	 * does. Clearing messages afterwards keeps the login's messages from answering a later await.
	 */
	private void signIn() {
		host.account(ALICE, "Alice2208pw", false);
		OCISession.verify();
		assertNotNull(awaitMessage(9));
		messages.clear();
	}

	@Test
	public void signInVerifiesTheAccount() {
		host.account("bob@demo.example", "Bob2208pw", false);
		OCISession.verify();
		assertNotNull(awaitMessage(9));
		// Message 9 alone is not the check: the account must also be owned by this app.
		assertTrue(db.isOwner(host.app));
		// without TLS the login stores "no expiry" under the name every reader reads, whatever the server says
		assertEquals("2147483647", db.getAttributeValue("User Information", "passwordExpiresDays"));
	}

	@Test
	public void aWrongPasswordIsRefused() {
		host.account(ALICE, "not-the-password", false);
		OCISession.verify();
		Message error = awaitMessage(6);
		assertNotNull(error);
		// The error message carries a non-empty String, and ownership stays unset.
		assertTrue(((String) error.obj).length() > 0);
		assertFalse(db.isOwner(host.app));
	}

	@Test
	public void aFullReadFillsTheStoreAndAChangeReachesTheServer() {
		signIn();
		OCISession.connect();
		// Both conditions must hold at once. A ring count of 4 shows the forwarding settings were
		// stored, and a non-empty directory shows the directory read finished too.
		assertTrue(host.waitFor(() -> db.getAttributeValue("Call Forwarding No Answer", "numberOfRings").equals("4")
				&& db.getPhoneDirectoryCount() > 0, 60000));
		assertTrue(db.isActive("Call Forwarding Busy"));
		assertEquals("5555550311", db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber"));

		db.setAttributeValue("Do Not Disturb", "isActive", "true");
		// Each change is paired with dirty set to true, the flag isDirty reads back at the end.
		db.setAttributeValue("Do Not Disturb", "dirty", "true");
		// a second change saved with the first one reaches the server too
		db.setAttributeValue("Call Forwarding Busy", "isActive", "false");
		db.setAttributeValue("Call Forwarding Busy", "dirty", "true");
		OCISession.write();
		assertTrue(host.waitFor(() -> "false".equals(host.standIn("setting", ALICE, "Call Forwarding Busy", "isActive")), 60000));
		assertTrue(host.waitFor(() -> "true".equals(host.standIn("setting", ALICE, "Do Not Disturb", "isActive")), 60000));
		// Checked only after the server holds both values; by then the Do Not Disturb flag must be
		// clear.
		assertFalse(db.isDirty("Do Not Disturb"));
	}

	@Test
	public void personalPhoneListEntriesAreAddedAndDeletedOnce() {
		signIn();
		OCISession.connect();
		// The phone list calls wait until the connection reaches OCIStateReady.
		assertTrue(host.waitFor(() -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady, 60000));
		OCISession.addToPersonalPhoneList("Smith & Sons", "5555550777");
		// Entries come back as name=number strings; the ampersand checks that the name arrives
		// unchanged.
		assertTrue(host.waitFor(() -> personalList().contains("Smith & Sons=5555550777"), 60000));
		OCISession.deletePersonalPhoneListEntry("Smith & Sons");
		// After the delete, no entry may still contain the name's text anywhere in the list.
		assertTrue(host.waitFor(() -> !personalList().toString().contains("Smith"), 60000));
	}

	@SuppressWarnings("unchecked")
	private List<String> personalList() {
		return (List<String>) host.standIn("personalPhoneList", ALICE);
	}

	@Test
	public void theSessionEndsWhenTheServerCloses() {
		signIn();
		OCISession.connect();
		assertTrue(host.waitFor(() -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady, 60000));
		// Stopping the server ends its side; the session must reset both connected and
		// connectionState.
		host.standIn("stop");
		assertTrue(host.waitFor(() -> !OCISession.connected, 60000));
		assertEquals(OCISession.ConnectionStates.OCIStateNotConnected, OCISession.connectionState);
	}

	@Test
	public void theEndOfAReplacedSessionLeavesTheNewOneReady() throws Exception {
		signIn();
		OCISession.connect();
		assertNotNull(awaitMessage(12)); // the login's reads are sent and answered
		host.run(500); // its reader waits for the next document
		// s is read before changePassword, so it still names the session being replaced.
		java.net.Socket replaced = host.oci.get().s;
		// commit writes the new_password preference synchronously, before changePassword runs.
		host.prefs().edit().putString("new_password", "Secret2209x").commit();
		OCISession.changePassword();
		assertNotNull(awaitMessage(36));
		// the replaced session's socket ends after the new session is ready, as a late reader's would
		replaced.close();
		host.run(500);
		assertTrue(OCISession.connected);
		assertEquals(OCISession.ConnectionStates.OCIStateReady, OCISession.connectionState);
	}

	@Test
	public void eachLicenceGateRefusesItsProvider() {
		// The app label fills the first slot of license_error; the second slot takes each gate's
		// expected contact.
		String label = host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()).toString();
		// Each pair is a provider key and the contact that the refusal message must show for it.
		String[][] gates = { { "vierstroom", "your administrator" }, { "kpn", "demo-sp" },
				{ "intechnology", "your administrator" }, { "onexs", "demo-sp" } };
		for (String[] gate : gates) {
			// Cleared per gate so the previous provider's error cannot match this one.
			messages.clear();
			host.prefs().edit().putString("provider", gate[0]).commit();
			host.account(ALICE, "Alice2208pw", false);
			OCISession.verify();
			// gate[0] labels each assertion, so a failure names the provider whose gate did not
			// refuse.
			assertTrue(gate[0], awaitMessage(6, host.app.getString(R.string.license_error, label, gate[1])));
			assertFalse(db.isOwner(host.app));
			assertTrue(host.waitFor(() -> !OCISession.connected, 60000));
			// the closed session's reader ends and keeps the state
			host.run(200);
			assertEquals(gate[0], OCISession.ConnectionStates.OCIStateNotLicensed, OCISession.connectionState);
		}
	}
}
