/*
 * Every table here has an INTEGER _id. Reads return cursors that the caller must close, or single
 * values through queryString, which turns no row or a null into "". The settings table holds every
 * per-setting flag as text; seed writes these rows when the database is created and again on
 * reset, and the boolean readers treat only the exact text "true" as set. The other lists (sim
 * ring, SCA, call centers, Anywhere locations, portals, service providers) are edited in place
 * rather than staged. The owner row ties the stored data to one username and hostname pair.
 */
package com.dalrivio.callcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

/**
 * The app's local SQLite store: settings as (section, attribute) -> value, and the lists read from
 * the server. All instances share one open helper, so a DB works without open() and from any
 * thread. Call log, phone directory and personal directory are filled into a staging table
 * (empty/add) and swapped into the live table by replace, so open cursors requery the same table.
 */
public class DB {
	public static final String TAG = "DB";
	private static final String DATABASE_NAME = "callcontrol.db";
	private static final int DATABASE_VERSION = 1;

	// getID adds this to a display order, so the ids stay clear of Settings' TAG_* ids
	// (100001-100021, 300031) and of the small call center row ids.
	private static final int ID_BASE = 200000;
	/**
	 * Section of the settings row that holds the owner token. resetDatabase clears settings, and
	 * this row with it.
	 */
	private static final String OWNER = "Owner";

	// The setting list in display order: the rows Settings shows and the names
	// OCISession.checkAssignedServices asks the server about.
	private static final List<String> SETTINGS = Arrays.asList(
		"Call Method", "Remote Office", "Do Not Disturb", "Call Forwarding",
		"Call Forwarding Always", "Call Forwarding Busy", "Call Forwarding No Answer",
		"Call Forwarding Not Reachable", "Group Night Forwarding", "BroadWorks Anywhere",
		"BroadWorks Mobility", "Simultaneous Ring Personal", "CommPilot Express",
		"Calling Line ID Delivery Blocking", "Call Center", "Call Recording", "Voice Messaging User",
		"MEX", "Account information", "About", "Selective Call Acceptance", "Voice Portal Calling",
		"Basic Call Logs", "Call Transfer", "Client Call Control", "Client License 3", "Call Notify",
		"Mobilenabling", "CallControl_Basic_V1", "CallControl_Advance_V1", "hipper_v1",
		"onderweg_v1", "overal_v1", "medewerkervast_v1", "Vamo_v1", "PremiumVamoMobFixed_v20",
		"PremiumVamoMobOnly_v20", "VamoMobFixed_v20", "VamoMobOnly_v20", "Vamo_v2", "VastMobiel",
		"N-IPVC-856-Unity-Call-Control");
	/**
	 * These settings are seeded with showInSettings true; every other setting gets false.
	 */
	private static final List<String> SHOWN = Arrays.asList(
		"Call Method", "Remote Office", "Do Not Disturb", "Call Forwarding", "BroadWorks Anywhere",
		"BroadWorks Mobility", "Simultaneous Ring Personal", "CommPilot Express",
		"Calling Line ID Delivery Blocking", "Call Center", "Call Recording", "Voice Messaging User",
		"MEX", "Account information");
	// not BroadWorks services: assigned locally or derived by OCISession
	private static final List<String> NOT_CHECKED = Arrays.asList(
		"Call Method", "Call Forwarding", "Call Center", "MEX", "Account information", "About");
	/**
	 * The three pack lists set servicePack true in seed. isAllowedByRoutIT and isVamoAssigned test
	 * this list and the VAMO list for any assigned pack, while OTHER_PACKS only sets the flag.
	 */
	private static final List<String> ROUTIT_PACKS = Arrays.asList(
		"CallControl_Basic_V1", "CallControl_Advance_V1", "hipper_v1", "onderweg_v1", "overal_v1",
		"medewerkervast_v1");
	private static final List<String> VAMO_PACKS = Arrays.asList(
		"Vamo_v1", "PremiumVamoMobFixed_v20", "PremiumVamoMobOnly_v20", "VamoMobFixed_v20",
		"VamoMobOnly_v20", "Vamo_v2", "VastMobiel");
	private static final List<String> OTHER_PACKS = Arrays.asList(
		"N-IPVC-856-Unity-Call-Control", "Mobilenabling");
	/**
	 * Six names, matching the six placeholders in getAllCallForwardingSettings.
	 */
	private static final String[] CALL_FORWARDING_SETTINGS = {
		"Call Forwarding", "Call Forwarding Always", "Call Forwarding Busy",
		"Call Forwarding No Answer", "Call Forwarding Not Reachable", "Group Night Forwarding" };

	// personalhistory and serviceproviders are not the account's server data and survive a reset
	private static final String[] SERVER_TABLES = {
		"settings", "calllog", "calllog_new", "phonedirectory", "phonedirectory_new",
		"personaldirectory", "personaldirectory_new", "simring", "sca", "callcenters", "anywhere",
		"portals" };

	private static final String PHONE_DIRECTORY_COLUMNS = "_id, Name, DisplayName, Number, Extension, Mobile, "
		+ "EmailAddress, Department, FirstName, LastName, UserId, Title, SortName";
	private static final String CALL_CENTER_COLUMNS = "_id, ServiceUserId, Name, PhoneNumber, Extension, Available, LogoffAllowed";
	private static final String ANYWHERE_COLUMNS = "_id, description, isActive, broadworksCallControl, "
		+ "useDiversionInhibitor, answerConfirmationRequired, phoneNumber, dirty, action";

	/**
	 * One helper for the whole process, replaced only when a different application context
	 * arrives; every instance reaches the database through it.
	 */
	private static Helper helper = null;

	private static class Helper extends SQLiteOpenHelper {
		final Context context;

		Helper(Context context) {
			// SQLiteOpenHelper opens the file lazily, so onCreate runs at the first
			// getWritableDatabase call against a missing file, not here.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, section TEXT NOT NULL, attribute TEXT NOT NULL, value TEXT, UNIQUE (section, attribute))");
			// The live and staging tables are created by the same statement, so their columns line
			// up for the INSERT ... SELECT * in replace.
			for (String table : new String[] { "calllog", "calllog_new" }) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, name TEXT, phoneNumber TEXT, time TEXT, type TEXT, countryCode TEXT, epochtime INTEGER)");
			}
			for (String table : new String[] { "phonedirectory", "phonedirectory_new" }) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, Name TEXT, DisplayName TEXT, Number TEXT, Extension TEXT, Mobile TEXT, "
					+ "EmailAddress TEXT, Department TEXT, FirstName TEXT, LastName TEXT, UserId TEXT, Title TEXT, SortName TEXT)");
			}
			for (String table : new String[] { "personaldirectory", "personaldirectory_new" }) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, entryName TEXT, phoneNumber TEXT)");
			}
			// The UNIQUE phoneNumber lets the CONFLICT_REPLACE in addPersonalHistoryNumber drop
			// the earlier row for a number.
			db.execSQL("CREATE TABLE personalhistory (_id INTEGER PRIMARY KEY, name TEXT, phoneNumber TEXT UNIQUE)");
			db.execSQL("CREATE TABLE simring (_id INTEGER PRIMARY KEY, phoneNumber TEXT, description TEXT)");
			db.execSQL("CREATE TABLE sca (_id INTEGER PRIMARY KEY, phoneNumber TEXT)");
			db.execSQL("CREATE TABLE callcenters (_id INTEGER PRIMARY KEY, ServiceUserId TEXT, Name TEXT, PhoneNumber TEXT, Extension TEXT, Available TEXT, LogoffAllowed TEXT)");
			db.execSQL("CREATE TABLE anywhere (_id INTEGER PRIMARY KEY, description TEXT, isActive TEXT, broadworksCallControl TEXT, "
				+ "useDiversionInhibitor TEXT, answerConfirmationRequired TEXT, phoneNumber TEXT, dirty TEXT, action TEXT)");
			db.execSQL("CREATE TABLE portals (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, extension TEXT, language TEXT)");
			db.execSQL("CREATE TABLE serviceproviders (_id INTEGER PRIMARY KEY, displayName TEXT, name TEXT, country TEXT, assigned TEXT)");
			// seed takes the handle that onCreate is given, because getWritableDatabase must not
			// be called again from inside onCreate.
			seed(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DB(Context context) {
		// Synchronized on the class, so two threads creating a DB at the same time end up with one
		// helper.
		synchronized (DB.class) {
			// only a new application (a test run) brings a new application context
			if (helper == null || helper.context != context.getApplicationContext()) {
				helper = new Helper(context.getApplicationContext());
			}
		}
	}

	/**
	 * Forces the database to be opened, and created on first use, at this point rather than at the
	 * first query.
	 */
	public DB open() {
		db();
		return this;
	}

	private SQLiteDatabase db() {
		// getWritableDatabase returns the same open database after the first call, so calling it
		// from each method is cheap.
		return helper.getWritableDatabase();
	}

	/*** SETTINGS ***/

	private static void seed(SQLiteDatabase db) {
		// Positions count from 1: "Call Method" gets displayOrder 1, "Remote Office" 2, and so on.
		// "Mobilenabling", for example, gets showInSettings false, doNotCheckIsAssigned false and
		// servicePack true.
		for (int i = 0; i < SETTINGS.size(); i++) {
			String setting = SETTINGS.get(i);
			put(db, setting, "displayOrder", String.valueOf(i + 1));
			put(db, setting, "showInSettings", String.valueOf(SHOWN.contains(setting)));
			put(db, setting, "doNotCheckIsAssigned", String.valueOf(NOT_CHECKED.contains(setting)));
			put(db, setting, "servicePack", String.valueOf(ROUTIT_PACKS.contains(setting)
				|| VAMO_PACKS.contains(setting) || OTHER_PACKS.contains(setting)));
		}
		// Only these two sections start out as assigned; isAssigned for every other section
		// depends on later writes.
		put(db, "Account information", "isAssigned", "true");
		put(db, "About", "isAssigned", "true");
		put(db, "Call Center", "showAgentACDState", "true");
	}

	private static void put(SQLiteDatabase db, String section, String attribute, String value) {
		ContentValues values = new ContentValues();
		values.put("section", section);
		values.put("attribute", attribute);
		values.put("value", value);
		// CONFLICT_REPLACE against UNIQUE(section, attribute) turns a repeated put into an
		// overwrite. That lets seed run again over existing rows, and setAttributeValue never
		// creates a second row for a pair.
		db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the literal "" (so callers may compare with ==) when the value is missing or empty.
	 */
	public String getAttributeValue(String section, String attribute) {
		String value = queryString("SELECT value FROM settings WHERE section=? AND attribute=?", section, attribute);
		return value.length() > 0 ? value : "";
	}

	public void setAttributeValue(String section, String attribute, String value) {
		put(db(), section, attribute, value);
	}

	/**
	 * The same upsert as setAttributeValue.
	 */
	public void replaceAttributeValue(String section, String attribute, String value) {
		setAttributeValue(section, attribute, value);
	}

	/**
	 * A view id for the setting's description, or View.NO_ID when the attribute is no number.
	 */
	public int getID(String section, String attribute) {
		try {
			// getID("Remote Office", "displayOrder") reads "2" and returns 200002. A missing
			// attribute gives "", parseInt throws, and View.NO_ID comes back.
			return ID_BASE + Integer.parseInt(getAttributeValue(section, attribute));
		} catch (NumberFormatException e) {
			return View.NO_ID;
		}
	}

	/**
	 * Only the exact text "true" counts, so "TRUE", "1" or a missing row all read as false; the
	 * other is* readers work the same way.
	 */
	public boolean isAssigned(String section) {
		return getAttributeValue(section, "isAssigned").equals("true");
	}

	public boolean isActive(String section) {
		return getAttributeValue(section, "isActive").equals("true");
	}

	public boolean isDirty(String section) {
		return getAttributeValue(section, "dirty").equals("true");
	}

	public boolean showInSettings(String section) {
		return getAttributeValue(section, "showInSettings").equals("true");
	}

	/**
	 * True if any one VAMO pack section has isAssigned "true"; seed marks none of them as
	 * assigned.
	 */
	public boolean isVamoAssigned() {
		for (String pack : VAMO_PACKS) {
			if (isAssigned(pack)) return true;
		}
		return false;
	}

	public boolean isAllowedByRoutIT() {
		for (String pack : ROUTIT_PACKS) {
			if (isAssigned(pack)) return true;
		}
		return false;
	}

	public boolean showCallThroughDialingMehod() {
		// Any non-empty portalNumber under "Call Method" enables the call-through option.
		return getAttributeValue("Call Method", "portalNumber").length() > 0;
	}

	public boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public Cursor getAllSettingNames() {
		// value is TEXT, so the cast makes the sort numeric: "10" comes after "9" instead of
		// before "2".
		return db().rawQuery("SELECT section FROM settings WHERE attribute=? ORDER BY CAST(value AS INTEGER)",
			new String[] { "displayOrder" });
	}

	public Cursor getAllCallForwardingSettings() {
		// args[0] fills attribute=?, and the six names fill the IN list in order.
		String[] args = new String[CALL_FORWARDING_SETTINGS.length + 1];
		args[0] = "displayOrder";
		System.arraycopy(CALL_FORWARDING_SETTINGS, 0, args, 1, CALL_FORWARDING_SETTINGS.length);
		return db().rawQuery("SELECT section FROM settings WHERE attribute=? AND section IN (?,?,?,?,?,?) ORDER BY CAST(value AS INTEGER)", args);
	}

	/**
	 * Wipes the account's server data and seeds the setting list again.
	 */
	public void resetDatabase() {
		Log.d(TAG, "resetDatabase()");
		SQLiteDatabase db = db();
		// One transaction, so a failure partway through rolls back every delete and the reseed
		// together.
		db.beginTransaction();
		try {
			for (String table : SERVER_TABLES) {
				// settings is among these tables, so the owner row goes too and isOwner reads
				// false until setOwner runs again.
				db.delete(table, null, null);
			}
			seed(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearSettings() {
		resetDatabase();
	}

	public static String getLocalizedRecordingOption(Context context, String option) {
		// Only exact matches are translated; any other text, including a differently cased one, is
		// returned unchanged.
		if (option.equals("Never")) return context.getString(R.string.recordingOption_Never);
		if (option.equals("Always")) return context.getString(R.string.recordingOption_Always);
		if (option.equals("On Demand")) return context.getString(R.string.recordingOption_OnDemand);
		if (option.equals("On Demand with User Initiated Start")) return context.getString(R.string.recordingOption_OnDemandwithUserInitatedStart);
		if (option.equals("Always with Pause/Resume")) return context.getString(R.string.recordingOption_AlwayswithPausResume);
		return option;
	}

	/**
	 * The app has no strings for the ACD states, so the server's text is shown as it is.
	 */
	public static String getLocalizedACDState(Context context, String state) {
		return state;
	}

	/*** OWNERSHIP ***/

	// The account now in the preferences; "" when no username is set.
	private static String ownerToken(Context context) {
		// Reads the same package-named preference file that AccountFragment writes.
		SharedPreferences sp = new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
		String username = sp.getString("username", "");
		if (username.length() == 0) return "";
		// The digest covers username@hostname, so changing either one gives a different token and
		// isOwner turns false.
		return OCIClientUtil.sha256MessageDigest(username + "@" + sp.getString("hostname", ""));
	}

	public boolean isOwner(Context context) {
		String token = ownerToken(context);
		// No username means no token, and an empty token never counts as a match.
		return token.length() > 0 && token.equals(getAttributeValue(OWNER, "account"));
	}

	public void setOwner(Context context) {
		setAttributeValue(OWNER, "account", ownerToken(context));
	}

	public void resetOwner() {
		// Deletes every attribute under the owner section, not only account.
		db().delete("settings", "section=?", new String[] { OWNER });
	}

	/*** HELPERS ***/

	// First column of the first row, "" when there is none or it is null.
	private String queryString(String sql, String... args) {
		// Arguments are bound, never joined into the SQL. The cursor is closed before returning,
		// so callers get only the string.
		Cursor c = db().rawQuery(sql, args);
		String value = "";
		if (c.moveToFirst() && !c.isNull(0)) value = c.getString(0);
		c.close();
		return value;
	}

	private static String text(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// Maps SQL NULL to "", so the text fields of the CallCenter and AnywhereLocation objects
		// built here are never null.
		return c.isNull(index) ? "" : c.getString(index);
	}

	private int count(String table, String selection, String... args) {
		// A null selection counts every row of the table.
		return (int) DatabaseUtils.queryNumEntries(db(), table, selection, args);
	}

	// Moves the staging table's rows into the live table in one transaction.
	private void replace(String table) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			// SELECT * copies _id too, so live rows keep the ids they got in staging. This depends
			// on both tables having the same columns in the same order.
			db.execSQL("INSERT INTO " + table + " SELECT * FROM " + table + "_new");
			// Staging is emptied after the copy, ready for the next empty/add round.
			db.delete(table + "_new", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/*** PHONE DIRECTORY ***/

	public void emptyPhoneDirectory() {
		// Clears only the staging table; the live list stays visible until replacePhoneDirectory
		// runs.
		db().delete("phonedirectory_new", null, null);
	}

	public void addPhoneDirectoryEntry(PhoneDirectoryEntry entry) {
		ContentValues values = new ContentValues();
		values.put("Name", entry.Name);
		values.put("DisplayName", entry.DisplayName);
		values.put("Number", entry.Number);
		values.put("Extension", entry.Extension);
		values.put("Mobile", entry.Mobile);
		values.put("EmailAddress", entry.EmailAddress);
		values.put("Department", entry.Department);
		values.put("FirstName", entry.FirstName);
		values.put("LastName", entry.LastName);
		values.put("UserId", entry.UserId);
		values.put("Title", entry.Title);
		values.put("SortName", entry.SortName);
		db().insert("phonedirectory_new", null, values);
	}

	public void replacePhoneDirectory() {
		replace("phonedirectory");
	}

	public Cursor getPhoneDirectory() {
		// Case-insensitive ordering on SortName; rows whose SortName is NULL sort first.
		return db().rawQuery("SELECT " + PHONE_DIRECTORY_COLUMNS + " FROM phonedirectory ORDER BY SortName COLLATE NOCASE", null);
	}

	public Cursor getPhoneDirectoryWith(String filter) {
		// One bound pattern is used for all five columns. A filter "12" matches any name, display
		// name, number, extension or mobile containing 12, and % or _ in the filter act as
		// wildcards.
		String like = "%" + filter + "%";
		return db().rawQuery("SELECT " + PHONE_DIRECTORY_COLUMNS + " FROM phonedirectory WHERE Name LIKE ? OR DisplayName LIKE ? "
			+ "OR Number LIKE ? OR Extension LIKE ? OR Mobile LIKE ? ORDER BY SortName COLLATE NOCASE",
			new String[] { like, like, like, like, like });
	}

	public Cursor getPhoneDirectoryEntry(long _id) {
		return db().rawQuery("SELECT " + PHONE_DIRECTORY_COLUMNS + " FROM phonedirectory WHERE _id=?",
			new String[] { String.valueOf(_id) });
	}

	public int getPhoneDirectoryCount() {
		return count("phonedirectory", null);
	}

	/**
	 * The call center's name from the phone directory, "" when it is not listed.
	 */
	public String getCCName(String serviceUserId) {
		// LIMIT 1 takes a single row when several entries share the user id.
		return queryString("SELECT Name FROM phonedirectory WHERE UserId=? LIMIT 1", serviceUserId);
	}

	/*** PERSONAL DIRECTORY ***/

	public void emptyPersonalDirectory() {
		db().delete("personaldirectory_new", null, null);
	}

	public void addPersonalDirectoryEntry(PersonalDirectoryEntry entry) {
		ContentValues values = new ContentValues();
		values.put("entryName", entry.entryName);
		values.put("phoneNumber", entry.phoneNumber);
		db().insert("personaldirectory_new", null, values);
	}

	public void replacePersonalDirectory() {
		replace("personaldirectory");
	}

	public Cursor getPersonalDirectory() {
		// Ordered by _id, which replace carries over, so the list keeps the order in which entries
		// were added.
		return db().rawQuery("SELECT _id, entryName, phoneNumber FROM personaldirectory ORDER BY _id", null);
	}

	public Cursor getPersonalDirectoryEntry(long _id) {
		return db().rawQuery("SELECT _id, entryName, phoneNumber FROM personaldirectory WHERE _id=?",
			new String[] { String.valueOf(_id) });
	}

	public int getPersonalDirectoryCount() {
		return count("personaldirectory", null);
	}

	/*** CALL LOG ***/

	public void emptyCallLog() {
		db().delete("calllog_new", null, null);
	}

	/**
	 * time is the server's xs:dateTime text; it is also stored as epochtime in seconds (0 when it
	 * cannot be read).
	 */
	public void insertCallLogEntry(String type, String phoneNumber, String name, String countryCode, String time) {
		// A null or unreadable time throws inside the try. The row is still stored, with epochtime
		// 0, which puts it last in the newest-first call log.
		long epochtime = 0;
		try {
			// Milliseconds divided by 1000 give whole seconds; a zone given in the text is applied
			// during the calendar conversion.
			epochtime = DatatypeFactory.newInstance().newXMLGregorianCalendar(time).toGregorianCalendar().getTimeInMillis() / 1000;
		} catch (Exception e) {
			Log.e(TAG, "insertCallLogEntry - cannot read time " + time + ": " + e.getMessage());
		}
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("phoneNumber", phoneNumber);
		values.put("name", name);
		values.put("countryCode", countryCode);
		values.put("time", time);
		values.put("epochtime", epochtime);
		db().insert("calllog_new", null, values);
	}

	public void replaceCallLog() {
		replace("calllog");
	}

	public Cursor getEntireCallLog() {
		// Newest first by epochtime; rows with equal times keep insertion order through _id.
		return db().rawQuery("SELECT name, phoneNumber, time, type, _id, epochtime FROM calllog ORDER BY epochtime DESC, _id", null);
	}

	public String getNumberFromCallLog(int _id) {
		return queryString("SELECT phoneNumber FROM calllog WHERE _id=?", String.valueOf(_id));
	}

	public String getLastDialedNumberFromCallLog() {
		// Looks only at rows of type "placed" and returns "" when there are none.
		return queryString("SELECT phoneNumber FROM calllog WHERE type=? ORDER BY epochtime DESC, _id LIMIT 1", "placed");
	}

	/*** PERSONAL HISTORY ***/

	/**
	 * One row per number; adding a known number again moves it to the top.
	 */
	public void addPersonalHistoryNumber(String name, String phoneNumber) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("phoneNumber", phoneNumber);
		// CONFLICT_REPLACE deletes the earlier row for the number and inserts a fresh one with a
		// higher _id, which is what puts it first under _id DESC. The stored name is overwritten
		// as well.
		db().insertWithOnConflict("personalhistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Cursor getPersonalHistory() {
		return db().rawQuery("SELECT _id, phoneNumber, name FROM personalhistory ORDER BY _id DESC", null);
	}

	public int getPersonalHistoryCount() {
		return count("personalhistory", null);
	}

	/*** SIM RING NUMBERS ***/

	public void emptySimRingNumbers() {
		db().delete("simring", null, null);
	}

	public void addSimRingNumber(String phoneNumber, String description) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", phoneNumber);
		values.put("description", description);
		db().insert("simring", null, values);
	}

	public void changeSimRingNumber(String oldNumber, String newNumber) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", newNumber);
		// Matches by number, so every row holding oldNumber gets the new number; description is
		// left unchanged.
		db().update("simring", values, "phoneNumber=?", new String[] { oldNumber });
	}

	public void deleteSimRingNumber(String phoneNumber) {
		db().delete("simring", "phoneNumber=?", new String[] { phoneNumber });
	}

	public Cursor getAllSimRingNumbers() {
		return db().rawQuery("SELECT _id, phoneNumber, description FROM simring ORDER BY _id", null);
	}

	public String getSimRingNumberById(long _id) {
		// Returns "" when no row has that _id.
		return queryString("SELECT phoneNumber FROM simring WHERE _id=?", String.valueOf(_id));
	}

	public int getSimRingNumberCount() {
		return count("simring", null);
	}

	/*** SCA (VAMO DND EXCEPTION) NUMBERS ***/

	public void emptySCANumbers() {
		db().delete("sca", null, null);
	}

	public void addSCANumber(String phoneNumber) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", phoneNumber);
		db().insert("sca", null, values);
	}

	public void changeSCANumber(String oldNumber, String newNumber) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", newNumber);
		db().update("sca", values, "phoneNumber=?", new String[] { oldNumber });
	}

	public void deleteSCANumber(String phoneNumber) {
		db().delete("sca", "phoneNumber=?", new String[] { phoneNumber });
	}

	public Cursor getAllSCANumbers() {
		return db().rawQuery("SELECT _id, phoneNumber FROM sca ORDER BY _id", null);
	}

	public String getSCANumberById(long _id) {
		return queryString("SELECT phoneNumber FROM sca WHERE _id=?", String.valueOf(_id));
	}

	public int getSCANumberCount() {
		return count("sca", null);
	}

	/*** CALL CENTERS ***/

	public void emptyCallCenters() {
		db().delete("callcenters", null, null);
	}

	private static ContentValues callCenterValues(CallCenter cc) {
		ContentValues values = new ContentValues();
		values.put("ServiceUserId", cc.ServiceUserId);
		values.put("Name", cc.Name);
		values.put("PhoneNumber", cc.PhoneNumber);
		values.put("Extension", cc.Extension);
		values.put("Available", cc.Available);
		values.put("LogoffAllowed", cc.LogoffAllowed);
		return values;
	}

	public void addCallCenter(CallCenter cc) {
		db().insert("callcenters", null, callCenterValues(cc));
	}

	public void updateCallCenter(CallCenter cc) {
		// Matched by cc.id, which getCallCenter fills from _id; no other row is touched.
		db().update("callcenters", callCenterValues(cc), "_id=?", new String[] { String.valueOf(cc.id) });
	}

	public CallCenter getCallCenter(int id) {
		// Returns null when no row has this id.
		Cursor c = db().rawQuery("SELECT " + CALL_CENTER_COLUMNS + " FROM callcenters WHERE _id=?", new String[] { String.valueOf(id) });
		CallCenter cc = null;
		if (c.moveToFirst()) {
			cc = new CallCenter();
			// Column 0 is _id because CALL_CENTER_COLUMNS starts with it; moving _id in that list
			// would break this read.
			cc.id = c.getInt(0);
			cc.ServiceUserId = text(c, "ServiceUserId");
			cc.Name = text(c, "Name");
			cc.PhoneNumber = text(c, "PhoneNumber");
			cc.Extension = text(c, "Extension");
			cc.Available = text(c, "Available");
			cc.LogoffAllowed = text(c, "LogoffAllowed");
		}
		c.close();
		return cc;
	}

	public Cursor getAllCallCenters() {
		return db().rawQuery("SELECT " + CALL_CENTER_COLUMNS + " FROM callcenters ORDER BY _id", null);
	}

	public int getCallCenterCount() {
		return count("callcenters", null);
	}

	/*** ANYWHERE LOCATIONS (keyed by phoneNumber) ***/

	public void emptyAnywhereLocations() {
		db().delete("anywhere", null, null);
	}

	private static ContentValues anywhereValues(AnywhereLocation location) {
		ContentValues values = new ContentValues();
		values.put("description", location.description);
		values.put("isActive", location.isActive);
		values.put("broadworksCallControl", location.broadworksCallControl);
		values.put("useDiversionInhibitor", location.useDiversionInhibitor);
		values.put("answerConfirmationRequired", location.answerConfirmationRequired);
		values.put("phoneNumber", location.phoneNumber);
		values.put("dirty", location.dirty);
		values.put("action", location.action);
		return values;
	}

	public void addAnywhereLocation(AnywhereLocation location) {
		db().insert("anywhere", null, anywhereValues(location));
	}

	public void updateAnywhereLocation(AnywhereLocation location) {
		// Rows are found by location.phoneNumber, the same value that is written back, so this
		// call cannot change a location's number. Every matching row gets all eight columns.
		db().update("anywhere", anywhereValues(location), "phoneNumber=?", new String[] { location.phoneNumber });
	}

	public void deleteAnywhereLocation(AnywhereLocation location) {
		// Removes every row with that number.
		db().delete("anywhere", "phoneNumber=?", new String[] { location.phoneNumber });
	}

	/**
	 * null when no location has this number.
	 */
	public AnywhereLocation getAnywhereLocation(String phoneNumber) {
		Cursor c = db().rawQuery("SELECT " + ANYWHERE_COLUMNS + " FROM anywhere WHERE phoneNumber=?", new String[] { phoneNumber });
		AnywhereLocation location = null;
		if (c.moveToFirst()) {
			location = new AnywhereLocation();
			location.description = text(c, "description");
			location.isActive = text(c, "isActive");
			location.broadworksCallControl = text(c, "broadworksCallControl");
			location.useDiversionInhibitor = text(c, "useDiversionInhibitor");
			location.answerConfirmationRequired = text(c, "answerConfirmationRequired");
			location.phoneNumber = text(c, "phoneNumber");
			location.dirty = text(c, "dirty");
			location.action = text(c, "action");
		}
		c.close();
		return location;
	}

	public String getAnywhereLocationNumberById(long _id) {
		return queryString("SELECT phoneNumber FROM anywhere WHERE _id=?", String.valueOf(_id));
	}

	public Cursor getAllAnywhereLocations() {
		return db().rawQuery("SELECT " + ANYWHERE_COLUMNS + " FROM anywhere ORDER BY _id", null);
	}

	public Cursor getDirtyAnywhereLocations() {
		// dirty and isActive are stored as text, and these queries and counts match only the exact
		// text "true".
		return db().rawQuery("SELECT " + ANYWHERE_COLUMNS + " FROM anywhere WHERE dirty=? ORDER BY _id", new String[] { "true" });
	}

	public int getAnywhereLocationCount() {
		return count("anywhere", null);
	}

	public int getActiveAnywhereLocationCount() {
		return count("anywhere", "isActive=?", "true");
	}

	public int getDirtyAnywhereLocationCount() {
		return count("anywhere", "dirty=?", "true");
	}

	public String getFirstAnywhereLocationNumber() {
		// Returns the first active location in _id order, or "" when none is active.
		return queryString("SELECT phoneNumber FROM anywhere WHERE isActive=? ORDER BY _id LIMIT 1", "true");
	}

	/*** ANYWHERE PORTALS ***/

	public void emptyAnywherePortalList() {
		db().delete("portals", null, null);
	}

	public void addPortalNumber(String name, String number, String extension, String language) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("number", number);
		values.put("extension", extension);
		values.put("language", language);
		db().insert("portals", null, values);
	}

	public Cursor getAllPortalNumbers() {
		return db().rawQuery("SELECT _id, name, number, extension, language FROM portals ORDER BY _id", null);
	}

	/*** SERVICE PROVIDERS ***/

	public void emptyServiceProviderList() {
		db().delete("serviceproviders", null, null);
	}

	public void addServiceProvider(String displayName, String name, String country, String assigned) {
		ContentValues values = new ContentValues();
		values.put("displayName", displayName);
		values.put("name", name);
		values.put("country", country);
		values.put("assigned", assigned);
		db().insert("serviceproviders", null, values);
	}
}
