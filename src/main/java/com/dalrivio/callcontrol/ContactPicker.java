/*
 * Presents one row per phone number from the device's contact data, sorted by display name, and
 * hands back the tapped number. onCreate sets up an adapter with no cursor and fills it at once
 * only when READ_CONTACTS is already held. Otherwise the empty view explains the refusal, and the
 * result of the permission prompt decides whether the query runs. onDestroy releases the adapter's
 * cursor.
 */
package com.dalrivio.callcontrol;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Lists the phone's contact numbers; a tap returns RESULT_OK with the number in the String extra
 * "phoneNumber".
 */
public class ContactPicker extends AppCompatActivity {
	public static final String TAG = "ContactPicker";

	private SimpleCursorAdapter mAdapter = null;

	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// For a cursor adapter the item is the shared cursor, already moved to the tapped row,
			// so the number is read straight from it.
			Cursor c = (Cursor) av.getItemAtPosition(position);
			String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			Log.d(TAG, "onItemClick() - phoneNumber: " + number);
			setResult(RESULT_OK, new Intent().putExtra("phoneNumber", number));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		setContentView(R.layout.contact_picker);
		setTitle(R.string.contacts);

		// Starts with a null cursor, so the list is empty and the empty view shows until
		// populateNumberList supplies one. Flag 0 leaves out automatic requery.
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		ListView list = (ListView) findViewById(R.id.contact_picker_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mListClickedHandler);
		list.setEmptyView(findViewById(R.id.empty));

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			populateNumberList();
		} else {
			((TextView) findViewById(R.id.empty)).setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_CONTACTS },
					callcontrolTabBar.kRequestCode_read_contacts);
		}
	}

	private void populateNumberList() {
		((TextView) findViewById(R.id.empty)).setText(R.string.contacts_none);
		// Reads the Phone data table, so a contact with two numbers gives two rows. _ID is
		// selected because a cursor adapter needs an _id column. The empty text was switched to
		// contacts_none first, so an empty result no longer shows the permission message.
		mAdapter.changeCursor(getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant in the first result for this request code fills the list. A denial leaves
		// the not-permitted text in place.
		if (requestCode == callcontrolTabBar.kRequestCode_read_contacts && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			populateNumberList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// changeCursor closes the cursor it replaces, so passing null releases the query's cursor.
		mAdapter.changeCursor(null);
	}
}
