/*
 * Checks the password screens against the server that host starts. A warning about expiry in 5
 * days leads to ChangePassword, and a valid change updates both the server and the saved
 * preference. A refused change leaves both as they were. setUp signs the account in, then sets it
 * again with the last flag true, before each test. Results are polled through host.waitFor and
 * compared with host.standIn and the password preference.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Password expiry and change for bob@demo.example (password expires in 5 days), over TLS at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	static final String BOB = "bob@demo.example";
	private Host host;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
		host.signIn(BOB, "Bob2208pw");
		host.account(BOB, "Bob2208pw", true);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Types the same new password into the new and confirm fields so they match, then taps change.
	 * It returns the status view because the reply arrives later and callers poll its text.
	 */
	private TextView changePassword(ChangePassword screen, String currentPassword, String newPassword) {
		((EditText) screen.findViewById(R.id.account_current_password)).setText(currentPassword);
		((EditText) screen.findViewById(R.id.account_new_password)).setText(newPassword);
		((EditText) screen.findViewById(R.id.account_confirm_password)).setText(newPassword);
		screen.findViewById(R.id.btn_change_password).performClick();
		return screen.findViewById(R.id.status);
	}

	@Test
	public void theExpiryWarningLeadsToANewPasswordThatSignsIn() {
		host.launch(null);
		// The dialog appears only after launch has read the expiry, hence the wait.
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is formatted with "5", the days left for this account.
		assertEquals(host.app.getString(R.string.password_expiration_message_expire_in_days, "5"),
				shadowOf(dialog).getMessage().toString());
		// The positive button leads to ChangePassword, which host.follow picks up after the short
		// run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		ChangePassword screen = host.follow(ChangePassword.class).get();
		// the current password is typed, not filled in
		assertEquals("", ((EditText) screen.findViewById(R.id.account_current_password)).getText().toString());
		TextView status = changePassword(screen, "Bob2208pw", "Secret2209x");
		assertTrue(host.waitFor(() -> "Secret2209x".equals(host.standIn("password", BOB)), 60000));
		assertTrue(host.waitFor(() -> status.getText().toString()
				.equals(host.app.getString(R.string.change_password_password_changed_successfully)), 60000));
		// The new password is saved in the password preference as well as at the server.
		assertEquals("Secret2209x", host.prefs().getString("password", ""));
		// Signing in again with the new password shows that the server accepts it.
		host.signIn(BOB, "Secret2209x");
	}

	@Test
	public void aPasswordBreakingTheRulesIsRefused() {
		// The activity is built directly, without the expiry dialog, and given a new password that
		// the server refuses.
		TextView status = changePassword(Robolectric.buildActivity(ChangePassword.class).setup().get(), "Bob2208pw", "secret2209x");
		// endsWith is used because the status text has more before the server's error string.
		assertTrue(host.waitFor(() -> status.getText().toString().endsWith(host.app.getString(R.string.bw_error_4807)), 60000));
		// Neither the server nor the saved preference may change on a refused request.
		assertEquals("Bob2208pw", host.standIn("password", BOB));
		assertEquals("Bob2208pw", host.prefs().getString("password", ""));
	}
}
