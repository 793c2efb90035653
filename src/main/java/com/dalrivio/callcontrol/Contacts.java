/*
 * Shows the device's contacts that have at least one number, and reloads whenever the list may be
 * stale. onResume, the tab becoming visible, a permission result and the refresh item all run
 * populateContactList, and each change to the search text re-queries with a name filter. Every new
 * cursor goes into the one SimpleCursorAdapter, which closes the cursor it replaces. A tapped
 * contact takes over this fragment's container, and the action bar's up arrow and title are
 * swapped while it is open; the home item pops the contact and puts them back. messageReceived
 * forwards call-state changes to the open contact.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Lists the phone's contacts that have numbers, with search; a contact opens in a child fragment
 * on a back stack. READ_CONTACTS is asked for when the tab is first shown.
 */
public class Contacts extends Fragment {
	public static final String TAG = "Contacts";

	/**
	 * Context taken in onCreateView. hasPermission reads it, so permission checks work only once
	 * the view exists.
	 */
	Context me;
	SimpleCursorAdapter mAdapter = null;

	private ListView mContactList;
	private SearchView mSearchView;
	private View mView;
	/**
	 * Title saved by launchContactViewer and restored by the home item; it stays null until a
	 * contact has been opened.
	 */
	private CharSequence mTitle = null;
	/**
	 * Set when the prompt is shown and cleared only by the refresh item, so leaving the tab and
	 * coming back does not ask again.
	 */
	private boolean mPermissionRequested = false;

	private final SearchView.OnQueryTextListener mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String pText) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + pText);
			// Returning false leaves the submit to the SearchView's own handling; the list already
			// follows the text through onQueryTextChange.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String pText) {
			Log.d(TAG, "onQueryTextChange(), text: " + pText);
			// Runs on every change, including the "" that collapsing the search sets, which brings
			// back the unfiltered list.
			mAdapter.changeCursor(getContacts(pText));
			return true;
		}
	};

	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Log.v(TAG, "onItemClick() - id: " + id);
			launchContactViewer(id);
		}
	};

	/**
	 * what 117 passes a call-state change to the open contact, if there is one.
	 */
	void messageReceived(Message msg) {
		// call state update
		if (msg.what == Messages.MSG_CAP_CALL_UPDATE) {
			Log.e(TAG, "handleMessage - msg.what: " + "CAPSession.MSG_CAP_CALL_UPDATE");

			// Found by the tag that launchContactViewer registers it under; null while only the
			// list is showing.
			ShowPhoneContactFragment q = (ShowPhoneContactFragment) getChildFragmentManager()
					.findFragmentByTag(ShowPhoneContactFragment.TAG);
			if (q != null) {
				q.callstate_changed();
			}
		}
	}

	private boolean hasPermission() {
		return ContextCompat.checkSelfPermission(me, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Contacts with at least one number whose name contains filter; null without READ_CONTACTS.
	 */
	private Cursor getContacts(String filter) {
		// Without permission the caller gets null, which the adapter shows as an empty list.
		if (!hasPermission()) {
			return null;
		}
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
		String[] selectionArgs = null;
		// A filter "an" becomes the argument "%an%", bound to the LIKE placeholder rather than
		// pasted into the SQL. A null or "" filter keeps only the has-number condition.
		if (filter != null && filter.length() > 0) {
			selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			selectionArgs = new String[] { "%" + filter + "%" };
		}
		// _ID is selected because a cursor adapter needs an _id column; it is also the id that
		// onItemClick passes to launchContactViewer.
		return getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	/**
	 * Fills the list, or says that access is not permitted; asks for READ_CONTACTS once while the
	 * tab is shown.
	 */
	private void populateContactList() {
		// The empty text is set before the cursor, so the message matches the reason the list is
		// empty.
		TextView empty = (TextView) mView.findViewById(R.id.empty);
		if (hasPermission()) {
			empty.setText(R.string.contacts_none);
		} else {
			empty.setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
			// getUserVisibleHint keeps a hidden tab from prompting. Together with the flag, the
			// request is made at most once until the refresh item clears it.
			if (getUserVisibleHint() && !mPermissionRequested) {
				mPermissionRequested = true;
				requestPermissions(new String[] { android.Manifest.permission.READ_CONTACTS },
						callcontrolTabBar.kRequestCode_read_contacts);
			}
		}
		// Passes no filter, so this reload shows every contact with a number, whatever is in the
		// search box.
		mAdapter.changeCursor(getContacts(null));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult(" + requestCode + ")");
		// isAdded covers an answer that arrives after the fragment has left its activity, because
		// populateContactList needs both the view and the activity.
		if (requestCode == callcontrolTabBar.kRequestCode_read_contacts && isAdded()) {
			populateContactList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");

		mView = inflater.inflate(R.layout.contacts, container, false);
		me = this.getContext();

		mAdapter = new SimpleCursorAdapter(me, android.R.layout.simple_list_item_1, null,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0);
		mContactList = (ListView) mView.findViewById(R.id.contacts_list);
		mContactList.setAdapter(mAdapter);
		mContactList.setOnItemClickListener(mListClickedHandler);
		mContactList.setEmptyView(mView.findViewById(R.id.empty));
		mContactList.setFastScrollEnabled(true);

		setHasOptionsMenu(true);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		populateContactList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView()");
		mAdapter.changeCursor(null);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);

		// setUserVisibleHint can be called before the fragment is attached, so the child manager
		// is touched only when isAdded is true.
		if (isAdded() && getChildFragmentManager() != null) {
			// When the tab is hidden, an open contact is popped at once, so the list shows when
			// the tab returns.
			if (!isVisibleToUser && getChildFragmentManager().getBackStackEntryCount() != 0) {
				getChildFragmentManager().popBackStackImmediate();
			}
			// A tab that is not yet resumed gets filled by onResume, so only a resumed fragment
			// reloads here.
			if (isVisibleToUser && isResumed()) {
				populateContactList();
			}
		}
	}

	protected void launchContactViewer(long id) {
		Log.d(TAG, "launchContactViewer()");

		ShowPhoneContactFragment fragment = new ShowPhoneContactFragment();

		// contactId is set on the new fragment before the transaction is committed.
		fragment.contactId = id;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment, ShowPhoneContactFragment.TAG);
		// This back-stack entry is what the home item's count test and setUserVisibleHint's pop
		// both look for.
		ft.addToBackStack(ShowPhoneContactFragment.TAG);
		ft.commit();

		callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);

		// Saves the current title so home/up can restore it after the contact is popped.
		mTitle = callcontrolTabBar.mActionBar.getTitle();
		callcontrolTabBar.mActionBar.setTitle(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");

		inflater.inflate(R.menu.enterprise_directory, menu);
		// The display options belong to the enterprise directory.
		menu.findItem(R.id.action_sortorder).setVisible(false);

		// The SearchView sits in the fragment's layout, not in the menu. Its hint and listener are
		// attached here, so they exist only once the menu has been created.
		mSearchView = (SearchView) mView.findViewById(R.id.search);
		mSearchView.setQueryHint(getString(R.string.search_hint));
		mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Log.d(TAG, "onOptionsItemSelected: home/back");
			// With no contact open, the item is left to the default handling.
			if (getChildFragmentManager().getBackStackEntryCount() == 0) {
				return super.onOptionsItemSelected(item);
			}

			// popBackStack is asynchronous, so the up arrow and title are reset here at once
			// rather than when the pop completes.
			getChildFragmentManager().popBackStack();
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
			return true;
		}

		if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: action_refresh");
			// Clearing the flag lets populateContactList prompt again if the tab is visible and
			// permission is still missing.
			mPermissionRequested = false;
			populateContactList();
			return true;
		}

		if (item.getItemId() == R.id.action_search) {
			Log.d(TAG, "onOptionsItemSelected: action_search");
			// The same item toggles: an iconified view is shown and expanded, and an expanded one
			// is collapsed and hidden.
			if (mSearchView.isIconified()) {
				mSearchView.setVisibility(View.VISIBLE);
				mSearchView.onActionViewExpanded();
			} else {
				// Collapsing clears the query, so the list returns to all contacts.
				mSearchView.setQuery("", true);
				mSearchView.onActionViewCollapsed();
				mSearchView.setVisibility(View.GONE);
			}
			return true;
		}

		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
}
