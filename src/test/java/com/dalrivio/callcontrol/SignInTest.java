package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The first start and the sign-in screen, used as a user would, against the OCI stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	static final String ALICE = "alice@demo.example";
	private Host host;
	private ActivityController<callcontrolTabBar> tabBar;
	private ActivityController<AccountActivity> accountScreen;
	private AccountActivity account;

	@Before
	public void setUp() {
		host = new Host().withStandIn();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Cold start from the launcher; the tab bar goes to the background behind the sign-in screen. */
	private void start() {
		tabBar = host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// pause().stop() takes the tab bar through the lifecycle it goes through when the sign-in
		// screen covers it, so that restart().resume() later is a valid transition.
		tabBar.pause().stop();
		accountScreen = host.follow(AccountActivity.class);
		account = accountScreen.get();
		host.run(100);
	}

	private void signIn(String username, String password, String hostname, boolean ssl) {
		type(R.id.account_username, username);
		type(R.id.account_password, password);
		type(R.id.account_hostname, hostname);
		// The port follows the checkbox, using tlsPort when ssl is true and the plain port
		// otherwise, so the port and the TLS choice always match.
		type(R.id.account_port, Integer.toString(ssl ? host.tlsPort : host.port));
		((CompoundButton) account.findViewById(R.id.account_use_ssl)).setChecked(ssl);
		// The click runs the activity's own sign-in path, including its input checks, just as a
		// tap would.
		account.findViewById(R.id.account_sign_in).performClick();
	}

	/** The sign-in screen closes itself once signed in, and the tab bar comes back. */
	private void backToTheTabBar() {
		// Waits up to 60000 for the activity to call finish(). The assertion fails the test if
		// sign-in never completes within that limit.
		assertTrue(host.waitFor(account::isFinishing, 60000));
		// The finished screen is taken all the way to destroy before the tab bar restarts, which
		// is the order Android uses when the top activity closes.
		accountScreen.pause().stop().destroy();
		tabBar.restart().resume();
	}

	private void type(int id, String text) {
		((TextView) account.findViewById(id)).setText(text);
	}

	private String status() {
		return ((TextView) account.findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void theFirstStartOpensTheSignInScreen() {
		start();
		// The fragment tagged "Account" shows that the first start opened the form itself. On that
		// first start the port field is prefilled with 2208.
		assertNotNull(account.getSupportFragmentManager().findFragmentByTag("Account"));
		assertEquals("2208", ((TextView) account.findViewById(R.id.account_port)).getText().toString());
	}

	@Test
	public void signingInReturnsToTheConnectedTabBar() {
		start();
		signIn(ALICE, "Alice2208pw", "localhost", false);
		backToTheTabBar();
		// connectionState is static on OCISession, so this waits for the session the sign-in
		// started to reach OCIStateReady before the tabs are checked.
		assertTrue(host.waitFor(() -> OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady, 60000));
		TabLayout tabs = tabBar.get().findViewById(R.id.tab_layout);
		assertEquals(6, tabs.getTabCount());
		assertEquals(host.app.getString(R.string.settings), tabs.getTabAt(callcontrolTabBar.tab_settings).getText());
		// No further activity started shows that the tab bar stayed in front after sign-in.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordShowsTheError() {
		start();
		signIn(ALICE, "wrong", "localhost", false);
		// A wrong password must keep the screen open with the authentication error in its status
		// and the button enabled for a retry. The default true in getBoolean makes a missing
		// "signedin" key fail the check as well.
		assertTrue(host.waitFor(() -> status().contains(host.app.getString(R.string.Authentication_error_message)), 60000));
		assertTrue(account.findViewById(R.id.account_sign_in).isEnabled());
		assertFalse(account.isFinishing());
		assertFalse(host.prefs().getBoolean("signedin", true));
	}

	@Test
	public void anEmptyHostNameIsRefusedBeforeAnythingIsSent() {
		start();
		// A hostname of one space counts as empty, and the message is checked right after the
		// click with no wait. Because of that, no service may have started and no username may
		// have been stored.
		signIn(ALICE, "Alice2208pw", " ", false);
		assertEquals(host.app.getString(R.string.account_hostname_empty), status());
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals("", host.prefs().getString("username", ""));
	}

	@Test
	public void theTabBarReopensOnTheTabLeft() {
		host.signIn(ALICE, "Alice2208pw");
		tabBar = host.launch(null);
		tabBar.get().setSelectedTab(callcontrolTabBar.tab_settings);
		// Destroying and relaunching the activity checks that the selected tab outlives the
		// activity instance, not just a pause.
		tabBar.pause().stop().destroy();
		tabBar = host.launch(null);
		assertEquals(callcontrolTabBar.tab_settings, ((ViewPager) tabBar.get().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aLinkOnAColdStartStoresTheAccountAndShowsSettings() {
		// Static fields outlive activities within one test JVM, so db is cleared by reflection to
		// reach the cold-start path.
		ReflectionHelpers.setStaticField(callcontrolTabBar.class, "db", null); // a new process
		Uri link = Uri.parse("callcontrol://signin?user=alice@demo.example&password=Alice2208pw");
		tabBar = host.launch(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(ALICE, host.prefs().getString("username", ""));
		assertEquals("Alice2208pw", host.prefs().getString("password", ""));
		// The link stores the username and password but leaves "signedin" false. The tab bar then
		// opens on Settings instead of signing in.
		assertFalse(host.prefs().getBoolean("signedin", true));
		assertEquals(callcontrolTabBar.tab_settings, ((ViewPager) tabBar.get().findViewById(R.id.pager)).getCurrentItem());
	}
}
