/*
 * A fragment that lists directory entries from a DB cursor in a SimpleCursorAdapter and shows one
 * entry at a time in a child fragment. onCreateView opens the database, onActivityCreated fills
 * the list, and onResume opens a new DB and calls showDirectory, which pops any open entry view
 * and rebuilds the adapter. Typing in the search view swaps in a filtered cursor, and tapping a
 * row pushes ShowEnterpriseDirectoryEntryFragment onto the child back stack; the home button or
 * losing visibility pops it. messageReceived requeries the list when the directory changes and
 * forwards call updates to the open entry. A dialog saves name sort and display order to obscured
 * shared preferences and then calls OCISession.readDirectory().
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class EnterpriseDirectory extends Fragment implements
		RadioGroup.OnCheckedChangeListener {
	public static final String TAG = "EnterpriseDirectory ";

	Context me;

	DB db = null;
	Cursor cursor;
	SimpleCursorAdapter mAdapter = null;

	private ListView mDirectoryList;
	private SearchView mSearchView;
	private View mView;
	/**
	 * The list position of the last tapped row, restored by showDirectory when the list is
	 * rebuilt.
	 */
	private int selectedDirectoryEntry = 0;
	/**
	 * For both order fields, 0 means first name first and 1 means last name first. They are set by
	 * onCheckedChanged and read when Save is pressed.
	 */
	private int selectedSortOrder = 0;
	private int selectedDisplayOrder = 0;
	/**
	 * The action bar title saved when an entry opens, and put back when home pops it.
	 */
	private CharSequence mTitle = null;
	private CharSequence mQuery = null;

	/**
	 * Set in onResume when the hosting activity was started with a "TAG" extra equal to
	 * ContactPicker.TAG.
	 */
	boolean mContactPickerMode = false;

	SharedPreferences sp = null;

	private final SearchView.OnQueryTextListener mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String pText) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + pText);
			return false;
		}

		@Override
		public boolean onQueryTextChange(String pText) {
			Log.d(TAG, "onQueryTextSubmit(), text: " + pText);

			// Every keystroke replaces the adapter's cursor with a filtered query, and the field
			// keeps the new cursor so messageReceived requeries the filtered result.
			mAdapter.changeCursor(cursor = db.getPhoneDirectoryWith(pText));
			return true;
		}
	};

	/**
	 * The id passed on is the cursor's _id for the row.
	 */
	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {
			Log.v(TAG, "onItemClick()");

			selectedDirectoryEntry = position;

			launchDirectoryEntryViewer(id);
		}
	};

	/**
	 * Opens a dialog whose radio groups reflect the saved sort and display order.
	 */
	private void showDisplayOptionsDialog() {
		Resources r = getResources();

		AlertDialog.Builder alert = new AlertDialog.Builder(me);
		alert.setTitle(R.string.display_options);

		sp = new ObscuredSharedPreferences(me, getActivity()
				.getSharedPreferences(getActivity().getPackageName(),
						Context.MODE_PRIVATE));
		final String sortOrder = sp.getString("Sort order", "Firstname, LastName");
		final String displayOrder = sp.getString("Display order", "Firstname, LastName");

		// The stored text must match one of the two literals exactly. Any other value leaves the
		// index from the previous use.
		if (sortOrder.equals("Firstname, LastName")) {
			selectedSortOrder = 0;
		} else if (sortOrder.equals("LastName, FirstName")) {
			selectedSortOrder = 1;
		}

		if (displayOrder.equals("Firstname, LastName")) {
			selectedDisplayOrder = 0;
		} else if (displayOrder.equals("LastName, FirstName")) {
			selectedDisplayOrder = 1;
		}

		LinearLayout settings = new LinearLayout(me);

		View v = getLayoutInflater().inflate(R.layout.display_options, null);

		RadioGroup rg = (RadioGroup) v.findViewById(R.id.sort_order);
		if (rg != null) {
			// Both radio groups share this fragment as listener; onCheckedChanged tells them apart
			// by radio button id.
			rg.setOnCheckedChangeListener(this);
		} else {
			Log.e(TAG, "rg==null");
		}

		RadioButton sort_radioButton_firstnamefirst = (RadioButton) v
				.findViewById(R.id.sort_rb_firstnamefirst);
		RadioButton sort_radioButton_lastnamefirst = (RadioButton) v
				.findViewById(R.id.sort_rb_lastnamefirst);
		if (sort_radioButton_lastnamefirst == null
				|| sort_radioButton_firstnamefirst == null) {
			Log.e(TAG,
					"sort_radioButton_lastnamefirst==null || sort_radioButton_firstnamefirst==null");
		} else {
			if (selectedSortOrder == 0) {
				sort_radioButton_firstnamefirst.setChecked(true);
			} else {
				sort_radioButton_lastnamefirst.setChecked(true);
			}
		}

		RadioGroup rg2 = (RadioGroup) v.findViewById(R.id.display_order);
		rg2.setOnCheckedChangeListener(this);
		RadioButton display_radioButton_firstnamefirst = (RadioButton) v
				.findViewById(R.id.display_rb_firstnamefirst);
		RadioButton display_radioButton_lastnamefirst = (RadioButton) v
				.findViewById(R.id.display_rb_lastnamefirst);

		if (selectedDisplayOrder == 0) {
			display_radioButton_firstnamefirst.setChecked(true);
		} else {
			display_radioButton_lastnamefirst.setChecked(true);
		}

		settings.addView(v);

		alert.setView(settings);

		alert.setPositiveButton(r.getString(R.string.save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.e(TAG,
								"PositiveButton - selectedSortOrder: "
										+ selectedSortOrder
										+ " selectedDisplayOrder: "
										+ selectedDisplayOrder);

						// Both keys are written on every save, whether or not they changed.
						SharedPreferences.Editor e = sp.edit();
						if (selectedDisplayOrder == 0) {
							e.putString("Display order", "Firstname, LastName");
						} else {
							e.putString("Display order", "LastName, FirstName");
						}

						if (selectedSortOrder == 0) {
							e.putString("Sort order", "Firstname, LastName");
						} else {
							e.putString("Sort order", "LastName, FirstName");
						}
						e.commit();

						// Called after commit, so the new order is already stored; the refresh
						// menu action makes the same call.
						OCISession.readDirectory();
					}
				});

		alert.setNegativeButton(r.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.d(TAG, "onClick cancel whichButton:" + whichButton);
					}
				});

		alert.show();
	}

	/**
	 * Checking a button in the dialog only updates the fields. Nothing is stored until Save is
	 * pressed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.sort_rb_firstnamefirst) {
			Log.v(TAG, "onCheckedChanged() R.id.sort_rb_firstnamefirst");
			selectedSortOrder = 0;
		} else if (checkedId == R.id.sort_rb_lastnamefirst) {
			Log.v(TAG, "onCheckedChanged() R.id.sort_rb_lastnamefirst");
			selectedSortOrder = 1;
		} else if (checkedId == R.id.display_rb_firstnamefirst) {
			Log.v(TAG, "onCheckedChanged() R.id.display_rb_firstnamefirst");
			selectedDisplayOrder = 0;
		} else if (checkedId == R.id.display_rb_lastnamefirst) {
			selectedDisplayOrder = 1;
			Log.v(TAG, "onCheckedChanged() R.id.display_rb_lastnamefirst");
		}

		Log.v(TAG, "onCheckedChanged() -  checkedId:" + checkedId);
	}

	/**
	 * Handles messages delivered by the hosting code; other message types are ignored.
	 */
	void messageReceived(Message msg) {
		// directory updated
		if (msg.what == Messages.MSG_DIRECTORY_UPDATED) {
			Log.d(TAG, "MSG_DIRECTORY_UPDATED - " + cursor.getCount());
			// Requeries whichever cursor is current, so an active search filter is kept.
			cursor.requery();
			mAdapter.notifyDataSetChanged();
			Log.d(TAG, "MSG_DIRECTORY_UPDATED - " + cursor.getCount());
		}

		// call state update
		if (msg.what == Messages.MSG_CAP_CALL_UPDATE) {
			Log.e(TAG, "handleMessage - msg.what: "
					+ "CAPSession.MSG_CAP_CALL_UPDATE");

			// Found by the tag used in launchDirectoryEntryViewer, so the update reaches only an
			// entry view that is open now.
			ShowEnterpriseDirectoryEntryFragment q = (ShowEnterpriseDirectoryEntryFragment) getChildFragmentManager()
					.findFragmentByTag(ShowEnterpriseDirectoryEntryFragment.TAG);
			if (q != null) {
				q.callstate_changed();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");

		mView = inflater.inflate(R.layout.enterprise_directory, container,
				false);
		me = this.getContext();
		// Preferences are read through ObscuredSharedPreferences, with the package name as the
		// file name.
		sp = new ObscuredSharedPreferences(
				me,
				getActivity().getApplicationContext().getSharedPreferences(
						getActivity().getApplicationContext().getPackageName(),
						Context.MODE_PRIVATE));

		mDirectoryList = (ListView) mView.findViewById(R.id.directory_list);
		mDirectoryList.setOnItemClickListener(mListClickedHandler);

		// The database must be open before onActivityCreated calls populateDirectoryList.
		db = new DB(me);
		db.open();

		// Without this, onCreateOptionsMenu would not run and the search view would get no hint or
		// listener.
		setHasOptionsMenu(true);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated()");
		populateDirectoryList();
	}

	public void showDirectory() {
		// Removes at most one entry, the open entry view, and returns to the list.
		if (getChildFragmentManager().getBackStackEntryCount() != 0) {
			getChildFragmentManager().popBackStack();
		}

		sp = new ObscuredSharedPreferences(me, getActivity()
				.getSharedPreferences(getActivity().getPackageName(),
						Context.MODE_PRIVATE));

		mDirectoryList = (ListView) mView.findViewById(R.id.directory_list);
		mDirectoryList.setOnItemClickListener(mListClickedHandler);
		// Builds a new cursor and adapter each time, so the list shows the current database
		// content.
		populateDirectoryList();

		mDirectoryList.setFocusable(true);
		mDirectoryList.setSelected(true);
		// Keeps the user near the row they last opened.
		mDirectoryList.setSelection(selectedDirectoryEntry);
		mDirectoryList.requestFocus();
		mDirectoryList.setTextFilterEnabled(true);
		mDirectoryList.setFastScrollEnabled(true);
		mDirectoryList.clearTextFilter();
		mDirectoryList.setEmptyView(mView.findViewById(R.id.empty));
		mDirectoryList.setDividerHeight(0);
		mDirectoryList.setCacheColorHint(0);
	}

	/**
	 * Queries the full directory and binds it to the list. The search listener and filter provider
	 * later swap in filtered cursors.
	 */
	private void populateDirectoryList() {
		cursor = db.getPhoneDirectory();
		Log.e(TAG, "populateDirectoryList() - cursor.getCount()="
				+ cursor.getCount());

		// Only the first two names here are paired with the two row views. The binder below
		// chooses by cursor column index, so its cases depend on the column order of the cursor
		// from DB.
		String[] from = new String[] { "Name", "DisplayName", "Number",
				"Extension", "Mobile", "EmailAddress", "Department",
				"FirstName", "LastName", "UserId", "Title", "_id" };

		mAdapter = new SimpleCursorAdapter(me,
				R.layout.directory_row, cursor, from, new int[] {
						R.id.directory_row_name, R.id.directory_row_numbers },
				0);

		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int columnIdx) {
				// When the fragment is detached, getString would fail, so the default binding is
				// used instead.
				if (!isAdded()) {
					return false;
				}

				if (columnIdx == 1) { // DisplayName, falls back to Name
					TextView tv = (TextView) view;
					String dn = c.getString(c
							.getColumnIndex("DisplayName"));
					// A display name that is blank or only a comma, as empty first and last names
					// could give, is replaced by Name.
					if (dn.trim().equals("") || dn.trim().equals(",")) {
						dn = c.getString(c.getColumnIndex("Name"));
					}
					tv.setText(dn);
					return true;
				}
				// Example: extension 12 and mobile 555 give "Extension: 12, Mobile: 555". Number
				// is shown only when both are empty, and UserId only when all three are empty.
				if (columnIdx == 2) { // Number, Extension, Mobile
					TextView tv = (TextView) view;
					String num = "";

					String ext = c.getString(c
							.getColumnIndex("Extension"));
					if (ext != null && ext.length() > 0) {
						num = getString(R.string.extension) + ": " + ext;
					}

					String mobile = c.getString(c
							.getColumnIndex("Mobile"));
					if (mobile != null && mobile.length() > 0) {
						if (num.length() > 0) {
							num = num + ", " + getString(R.string.mobile)
									+ ": " + mobile;
						} else {
							num = getString(R.string.mobile) + ": " + mobile;
						}
					}

					String number = c.getString(c
							.getColumnIndex("Number"));
					// Number is added only when the extension and mobile parts produced nothing.
					if (num.trim().equals("")) {
						if (number != null && !number.equals("")) {
							num = getString(R.string.number)
									+ ": "
									+ c.getString(c
											.getColumnIndex("Number"));
						}
					}

					if (num.trim().equals("")) {
						num = c.getString(c.getColumnIndex("UserId"));
					}
					tv.setText(num);
					return true;
				}

				// Any other column keeps the adapter's default text binding.
				return false;
			}
		});

		// Used by the list's text filter; it returns the same filtered query as the search view.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String lTxt = constraint.toString();
				Log.d(TAG, "setFilterQueryProvider().runQuery(), constraint: "
						+ lTxt);
				return db.getPhoneDirectoryWith(lTxt);
			}
		});
		mDirectoryList.setAdapter(mAdapter);
		mDirectoryList.setFastScrollEnabled(true);

		Log.d(TAG, "populateDirectoryList() done");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(TAG, "onResume()");

		// A new DB is opened on each resume, before showDirectory queries it.
		db = new DB(me);
		db.open();

		showDirectory();

		// Reset first, so the mode holds only while the current intent carries the picker tag.
		mContactPickerMode = false;
		Intent i = this.getActivity().getIntent();
		if (i != null && i.hasExtra("TAG")) {
			String caller = i.getStringExtra("TAG");
			Log.v(TAG, "intent.getStringExtra(TAG): " + caller);
			if (caller.equals(ContactPicker.TAG)) {
				mContactPickerMode = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);

		if (isAdded() && getChildFragmentManager() != null) {
			Log.d(TAG, "setUserVisibleHint(), getBackStackEntryCount(): "
					+ getChildFragmentManager().getBackStackEntryCount());

			// When the fragment is hidden, an open entry view is removed at once, so the list
			// shows when the user comes back.
			if (!isVisibleToUser
					&& getChildFragmentManager().getBackStackEntryCount() != 0) {
				getChildFragmentManager().popBackStackImmediate();
			}
		}
	}

	/**
	 * Shows one entry in the child container and hides the title, with up navigation turned on.
	 */
	protected void launchDirectoryEntryViewer(long id) {
		Log.d(TAG, "launchDirectoryEntryViewer()");

		ShowEnterpriseDirectoryEntryFragment fragment = new ShowEnterpriseDirectoryEntryFragment();

		fragment.entryId = id;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment,
				ShowEnterpriseDirectoryEntryFragment.TAG);
		// Added to the back stack so home and visibility changes can pop it.
		ft.addToBackStack(ShowEnterpriseDirectoryEntryFragment.TAG);
		ft.commit();

		callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);

		// Saved before it is cleared, so the home case can restore it.
		mTitle = callcontrolTabBar.mActionBar.getTitle();
		callcontrolTabBar.mActionBar.setTitle(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");

		inflater.inflate(R.menu.enterprise_directory, menu);

		MenuItem mi = menu.findItem(R.id.action_search);

		// The search view comes from the fragment's layout, not from the menu item.
		mSearchView = (SearchView) mView.findViewById(R.id.search);
		mSearchView.setQueryHint(getString(R.string.search_hint));
		mSearchView
				.setOnQueryTextListener(mSearchViewOnQueryTextListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d(TAG, "onOptionsItemSelected: home/back");
			// With no entry view open, home is passed to the default handling.
			if (getChildFragmentManager().getBackStackEntryCount() == 0) {
				return super.onOptionsItemSelected(item);
			}

			// Pops the entry, restores the action bar, and rebuilds the list.
			getChildFragmentManager().popBackStack();
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					mTitle);

			showDirectory();

			// After the break, home matches none of the checks below and reaches the final default
			// call.
			break;
		}

		if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: action_refresh");
			OCISession.readDirectory();

			return true;
		}

		if (item.getItemId() == R.id.action_sortorder) {
			Log.d(TAG, "onOptionsItemSelected: action_sortorder");
			showDisplayOptionsDialog();
			return true;
		}

		if (item.getItemId() == R.id.action_search) {
			Log.d(TAG, "onOptionsItemSelected: action_search - ignored, returning true");
			Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isActivated()" + mSearchView.isActivated());
			Log.d(TAG, "onOptionsItemSelected: action_search - mSearchView.isIconified()" + mSearchView.isIconified());
			// The search menu item toggles the view. If it is collapsed, it is shown and expanded.
			if (mSearchView.isIconified()) {
				mSearchView.setVisibility(View.VISIBLE);
				mSearchView.onActionViewExpanded();
			} else {
				// Otherwise an empty query is submitted, which triggers the text listener and
				// reloads the unfiltered list before the view is hidden.
				mQuery = "";
				mSearchView.setQuery(mQuery, true);
				mSearchView.onActionViewCollapsed();
				mSearchView.setVisibility(View.GONE);
			}
			
			return true;
		}

		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
}
