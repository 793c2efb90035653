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
		OCISession.disconnect();
		host.run(200);
		host.stop();
	}

	@Test
	public void signingInOverTlsWarnsOfTheExpiry() {
		host.launch(null);
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.password_expiration_message_expire_in_days, "5"),
				shadowOf(dialog).getMessage().toString());
	}

	private TextView changePassword(String newPassword) {
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
		((EditText) screen.findViewById(R.id.account_new_password)).setText(newPassword);
		((EditText) screen.findViewById(R.id.account_confirm_password)).setText(newPassword);
		screen.findViewById(R.id.btn_change_password).performClick();
		return screen.findViewById(R.id.status);
	}

	@Test
	public void theNewPasswordIsTheOneThatSignsIn() {
		TextView status = changePassword("Secret2209x");
		assertTrue(host.waitFor(() -> "Secret2209x".equals(host.standIn("password", BOB)), 20000));
		assertTrue(host.waitFor(() -> status.getText().toString()
				.equals(host.app.getString(R.string.change_password_password_changed_successfully)), 20000));
		assertEquals("Secret2209x", host.prefs().getString("password", ""));
		host.signIn(BOB, "Secret2209x");
	}

	@Test
	public void aPasswordBreakingTheRulesIsRefused() {
		TextView status = changePassword("secret2209x");
		assertTrue(host.waitFor(() -> status.getText().toString().endsWith(host.app.getString(R.string.bw_error_4807)), 20000));
		assertEquals("Bob2208pw", host.standIn("password", BOB));
		assertEquals("Bob2208pw", host.prefs().getString("password", ""));
	}
}
