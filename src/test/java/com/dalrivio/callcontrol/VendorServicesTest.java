/*
 * setUp starts a Host with withStandIn() and a VendorWebStandIn loaded from stubs/vendor-data.txt,
 * and tearDown stops both. The usage and promo tests sign in through Host and open the tab bar.
 * They then wait for both the vendor side and a ready OCI session, so no connection is still
 * pending when the test ends. The provider and activation tests call CCServiceProviders or
 * CCActivation directly and wait for their callback to set done.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** CCUsage, CCPromo, CCServiceProviders and CCActivation against the vendor web services stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VendorServicesTest {
	static final String ALICE = "alice@demo.example";
	static final String CODE = "UPGRADE24CODEFORALICE001";
	Host host;
	VendorWebStandIn vendor;
	/**
	 * Set by the callbacks passed to CCServiceProviders and CCActivation, and polled with waitFor
	 * until it becomes true.
	 */
	boolean done;

	@Before
	public void setUp() throws Exception {
		host = new Host().withStandIn();
		vendor = new VendorWebStandIn(Paths.get("stubs/vendor-data.txt"));
		// Bound on 443, the default HTTPS port.
		vendor.start(443);
	}

	@After
	public void tearDown() {
		host.stop();
		vendor.stop();
	}

	@Test
	public void returningToTheTabBarReportsUsageWithTheAccount() {
		host.signIn(ALICE, "Alice2208pw");
		host.launch(null);
		// Waits for exactly one report, so the report being checked comes from this one launch.
		assertTrue(host.waitFor(() -> vendor.reports().size() == 1 && ready(), 60000));
		Map<String, String> report = vendor.reports().get(0);
		// The account arrives only as its MD5 digest under "d", and "u" must be absent, so the
		// plain username never appears in the report.
		assertEquals(OCIClientUtil.md5MessageDigest(ALICE), report.get("d"));
		assertEquals("localhost", report.get("h"));
		assertEquals("false", report.get("ssl"));
		assertEquals("Call Control", report.get("appname"));
		assertEquals("1.12(2912)", report.get("appversion"));
		assertEquals("false", report.get("ccc"));
		assertNull(report.get("u"));
	}

	/** A tab-bar test ends with its OCI session settled, so no late socket thread reaches the next test. */
	boolean ready() {
		return OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady;
	}

	/** Signs in as winther, comes back once the offer was asked for, and says whether Settings shows it. */
	boolean upgradeRowShown() {
		host.metaData().putString("provider", "winther");
		host.signIn(ALICE, "Alice2208pw");
		// "stale" has 5 characters. The wait below ends once promoCode no longer has length 5,
		// which happens when the app has replaced it with a 24-character code or cleared it to "".
		host.prefs().edit().putString("promoCode", "stale").commit();
		ActivityController<callcontrolTabBar> tabBar = host.launch(null);
		assertTrue(host.waitFor(() -> host.prefs().getString("promoCode", "").length() != 5 && ready(), 60000));
		// pause().resume() runs the tab bar's resume path again after the code arrived. The
		// Settings tab is then selected, so the page shown is the one built with the code now
		// stored.
		tabBar.pause().resume();
		((TabLayout) tabBar.get().findViewById(R.id.tab_layout)).getTabAt(callcontrolTabBar.tab_settings).select();
		assertTrue(host.waitFor(this::ready, 60000));
		// The upgrade row is found by its tag "promoCode" inside the settings scroll view. A row
		// that is missing counts as not shown.
		View row = tabBar.get().findViewById(R.id.settingsScrollView).findViewWithTag("promoCode");
		return row != null && row.getVisibility() == View.VISIBLE;
	}

	@Test
	public void wintherOffersTheUpgradeWithTheStoresCode() {
		// The vendor data is keyed by the SHA-512 of the account's MD5, so the lookup matches only
		// if the app hashes in that order.
		vendor.putCode(OCIClientUtil.sha512MessageDigest(OCIClientUtil.md5MessageDigest(ALICE)), CODE);
		assertTrue(upgradeRowShown());
		assertEquals(CODE, host.prefs().getString("promoCode", ""));
	}

	@Test
	public void wintherWithoutACodeDropsTheOldOneAndOffersNothing() {
		// With no code registered, the old "stale" value ends as "" and the row stays hidden.
		assertFalse(upgradeRowShown());
		assertEquals("", host.prefs().getString("promoCode", ""));
	}

	@Test
	public void serviceProvidersReplaceTheStoredList() {
		// A provider that is absent from the vendor list is stored first. The expected rows lack
		// it, so the update must replace the table rather than merge into it.
		new DB(host.app).addServiceProvider("Gone", "gone", "SE", "true");
		new CCServiceProviders().updateServiceProviders(host.app, () -> done = true);
		assertTrue(host.waitFor(() -> done, 60000));
		List<String> rows = new ArrayList<String>();
		// The table is read with plain SQL in _id order, so the check covers both what was stored
		// and the order of the rows.
		try (SQLiteDatabase db = host.app.openOrCreateDatabase("callcontrol.db", 0, null);
				Cursor c = db.rawQuery("SELECT displayName, name, country, assigned FROM serviceproviders ORDER BY _id", null)) {
			while (c.moveToNext()) rows.add(c.getString(0) + ";" + c.getString(1) + ";" + c.getString(2) + ";" + c.getString(3));
		}
		assertEquals(List.of("Demo Telecom;demo;NL;true", "Example Voice;examplevoice;DK;false",
				"Sample Carrier;samplecarrier;DE;true", "other;;;false"), rows);
	}

	@Test
	public void activationLookupIsRefusedAndChangesNoPreference() {
		// READ_PHONE_STATE is granted so that a missing permission cannot be what ends the
		// activation check.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		host.account(ALICE, "Alice2208pw", false);
		new CCActivation().checkActivationCode(host.app, () -> done = true);
		assertTrue(host.waitFor(() -> done, 60000));
		// After the refused lookup, the username and hostname stored by host.account are
		// unchanged.
		assertEquals(ALICE, host.prefs().getString("username", ""));
		assertEquals("localhost", host.prefs().getString("hostname", ""));
	}
}
