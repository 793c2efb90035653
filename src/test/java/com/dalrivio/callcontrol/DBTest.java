/*
 * Checks DB and ObscuredSharedPreferences directly on the Robolectric application, with no server
 * involved. Attribute values are read back through a second DB instance to show they are stored
 * rather than held per object, and list tables are filled through their empty, add and replace
 * calls before their cursors are read. The owner and preference tests write through a fresh
 * ObscuredSharedPreferences wrapper each time.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's own store and preferences, as the screens and OCISession use them. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final DB db = new DB(ctx);

	private SharedPreferences prefs() {
		return new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE));
	}

	@Test
	public void attributesAreUpsertedAndMissingOnesAreTheEmptyLiteral() {
		// assertSame shows that a missing attribute and one stored as "" both come back as the
		// very same "" literal, which isActive reads as false.
		assertSame("", db.getAttributeValue("Do Not Disturb", "isActive"));
		db.setAttributeValue("Do Not Disturb", "isActive", "");
		assertSame("", db.getAttributeValue("Do Not Disturb", "isActive"));
		assertFalse(db.isActive("Do Not Disturb"));
		db.setAttributeValue("Do Not Disturb", "isActive", "true");
		db.replaceAttributeValue("Do Not Disturb", "dirty", "true");
		db.setAttributeValue("Do Not Disturb", "isAssigned", "false");
		// A second instance sees the values the first wrote, and a later replace by the first is
		// seen by it as well.
		DB other = new DB(ctx);
		assertTrue(other.isActive("Do Not Disturb"));
		assertTrue(other.isDirty("Do Not Disturb"));
		assertFalse(other.isAssigned("Do Not Disturb"));
		db.replaceAttributeValue("Do Not Disturb", "isActive", "false");
		assertFalse(other.isActive("Do Not Disturb"));
	}

	@Test
	public void resetSeedsTheSettingListInDisplayOrder() {
		db.setAttributeValue("Remote Office", "isAssigned", "true");
		db.resetDatabase();
		assertFalse(db.isAssigned("Remote Office"));
		List<String> names = new ArrayList<String>();
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = db.getAllSettingNames();
		while (c.moveToNext()) {
			String name = c.getString(0);
			names.add(name);
			int id = db.getID(name, "displayOrder");
			assertFalse(ids.contains(id));
			// Each setting name's displayOrder ID must be unique and pass the checked bounds; the
			// reset has also cleared the isAssigned set before it.
			assertTrue(id > 100021 && id != 300031);
			ids.add(id);
		}
		c.close();
		assertTrue(names.indexOf("Remote Office") < names.indexOf("Call Forwarding"));
		assertTrue(db.showInSettings("Account information"));
		assertFalse(db.showInSettings("Call Forwarding Busy"));
		assertEquals("true", db.getAttributeValue("Call Forwarding", "doNotCheckIsAssigned"));
		assertEquals("true", db.getAttributeValue("Vamo_v1", "servicePack"));
		assertFalse(db.isVamoAssigned());
		// isAllowedByRoutIT is false after the reset and turns true once CallControl_Basic_V1 is
		// marked assigned.
		assertFalse(db.isAllowedByRoutIT());
		db.setAttributeValue("CallControl_Basic_V1", "isAssigned", "true");
		assertTrue(db.isAllowedByRoutIT());
	}

	@Test
	public void ownerIsTiedToTheAccountInThePreferences() {
		prefs().edit().putString("username", "alice").putString("hostname", "oci.example").commit();
		// Ownership is recorded for the username and hostname in the preferences: changing the
		// username drops it, changing it back restores it, and resetOwner clears it.
		assertFalse(db.isOwner(ctx));
		db.setOwner(ctx);
		assertTrue(db.isOwner(ctx));
		prefs().edit().putString("username", "bob").commit();
		assertFalse(db.isOwner(ctx));
		prefs().edit().putString("username", "alice").commit();
		assertTrue(db.isOwner(ctx));
		db.resetOwner();
		assertFalse(db.isOwner(ctx));
	}

	@Test
	public void listCursorsHaveTheColumnsTheScreensIndex() {
		PhoneDirectoryEntry e = new PhoneDirectoryEntry();
		e.Name = "Doe, Jane";
		e.Number = "+3120555";
		db.emptyPhoneDirectory();
		db.addPhoneDirectoryEntry(e);
		Cursor dir = db.getPhoneDirectory();
		// An added entry is not visible through getPhoneDirectory until replacePhoneDirectory
		// runs; the cursor already open then sees it after requery.
		assertEquals(0, dir.getCount());
		db.replacePhoneDirectory();
		dir.requery();
		assertEquals(1, dir.getCount());
		assertEquals("_id", dir.getColumnName(0));
		assertEquals("Name", dir.getColumnName(1));
		db.emptyCallLog();
		db.insertCallLogEntry("missed", "+3120555", "Jane", "31", "2026-01-02T10:00:00.000+01:00");
		db.replaceCallLog();
		Cursor log = db.getEntireCallLog();
		assertTrue(log.moveToFirst());
		assertEquals("missed", log.getString(log.getColumnIndex("type")));
		// Screens index these cursors by position, so _id must stay column 4 of the call log and
		// phoneNumber column 1 of the sim-ring numbers.
		assertEquals("_id", log.getColumnName(4));
		db.addSimRingNumber("+3120666", "");
		Cursor sr = db.getAllSimRingNumbers();
		assertEquals("phoneNumber", sr.getColumnName(1));
		assertEquals(1, db.getSimRingNumberCount());
	}

	@Test
	public void preferencesSurviveASecondInstanceButAreNotStoredPlain() {
		prefs().edit().putString("password", "s3cret-pw").putInt("port", 2208).putBoolean("useSSL", true).commit();
		SharedPreferences again = prefs();
		assertEquals("s3cret-pw", again.getString("password", ""));
		assertEquals(2208, again.getInt("port", 0));
		assertTrue(again.getBoolean("useSSL", false));
		assertEquals("x", again.getString("missing", "x"));
		SharedPreferences raw = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		assertTrue(raw.contains("password"));
		// The key is stored under its own name, but its value does not appear in plain text.
		assertFalse(raw.getAll().toString().contains("s3cret-pw"));
		raw.edit().putString("port", "not obscured").commit();
		// A value not written through the wrapper cannot be read back as an int and yields the
		// default 7.
		assertEquals(7, again.getInt("port", 7));
	}
}
