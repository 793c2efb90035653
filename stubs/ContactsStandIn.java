/*
 * ContactsStandIn - a stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY),
 * for tests and local runs under Robolectric, which has no contacts database. The host helper
 * registers it the way Android registers the system's provider. It holds the contacts a test or the
 * start example puts in with add(), in an in-memory SQLite database, and answers the queries the app
 * makes (Contacts, CommonDataKinds.Phone, Data with the Organization rows, PhoneLookup by number)
 * with the projection, selection and order the app passes. There are no contact photos: each
 * contact's photo is an empty one.
 */
package com.dalrivio.callcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

public class ContactsStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, starred INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1, data2, data3 FROM data"
				+ " JOIN contacts ON contacts._id = contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** Puts a contact in: its name, whether it is starred, company and title (or null), and its mobile numbers. */
	public long add(String name, boolean starred, String company, String title, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
		contact.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
			db.insert("data", null, phone);
		}
		if (company != null || title != null) {
			ContentValues org = new ContentValues();
			org.put("contact_id", id);
			org.put("mimetype", Organization.CONTENT_ITEM_TYPE);
			org.put(Organization.COMPANY, company);
			org.put(Organization.TITLE, title);
			db.insert("data", null, org);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			// the contacts that have the number, compared as phone numbers
			StringBuilder ids = new StringBuilder("-1");
			Cursor phones = db.query("phones", new String[] { "contact_id", Phone.NUMBER }, null, null, null, null, null);
			while (phones.moveToNext()) {
				if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment())) ids.append(",").append(phones.getLong(0));
			}
			phones.close();
			return db.query("contacts", projection, "_id IN (" + ids + ")", null, null, null, sortOrder);
		}
		if (path.startsWith("/data/phones")) return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		if (path.startsWith("/data")) return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		if (path.matches("/contacts/\\d+")) {
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		}
		if (path.matches("/contacts/\\d+/photo")) {
			// a contact's photo: the stand-in holds no pictures, so an empty one
			return db.query("contacts", new String[] { "x'' AS " + ContactsContract.Contacts.Photo.PHOTO }, "_id = ?",
					new String[] { uri.getPathSegments().get(1) }, null, null, null);
		}
		if (path.equals("/contacts")) return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gives null here, whereas Android's contacts provider answers its uris with a
		// MIME type, such as Contacts.CONTENT_TYPE for the contacts directory.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the app does not write the phone's contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not write the phone's contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not write the phone's contacts");
	}
}
