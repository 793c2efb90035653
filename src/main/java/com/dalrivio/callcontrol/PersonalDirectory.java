package com.dalrivio.callcontrol;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Lists the personal directory (favorites) from DB; an entry opens in a child fragment on this
 * fragment's back stack, which its delete goes back through.
 */
public class PersonalDirectory extends Fragment {
	public static final String TAG = "PersonalDirectory";

	Context me;

	DB db = null;
	Cursor cursor;
	SimpleCursorAdapter mAdapter = null;

	private ListView mDirectoryList;
	private View mView;
	private CharSequence mTitle = null;

	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Log.v(TAG, "onItemClick() - id: " + id);
			launchDirectoryEntryViewer(id);
		}
	};

	/**
	 * what 12 re-reads the favorites cursor in place; what 117 passes a call-state change to the
	 * open entry fragment, if there is one.
	 */
	void messageReceived(Message msg) {
		// personal directory updated
		if (msg.what == Messages.MSG_PERSONAL_DIRECTORY_UPDATED) {
			cursor.requery();
			mAdapter.notifyDataSetChanged();
			Log.d(TAG, "MSG_PERSONAL_DIRECTORY_UPDATED - " + cursor.getCount());
		}

		// call state update
		if (msg.what == Messages.MSG_CAP_CALL_UPDATE) {
			Log.e(TAG, "handleMessage - msg.what: " + "CAPSession.MSG_CAP_CALL_UPDATE");

			ShowPersonalDirectoryEntryFragment q = (ShowPersonalDirectoryEntryFragment) getChildFragmentManager()
					.findFragmentByTag(ShowPersonalDirectoryEntryFragment.TAG);
			if (q != null) {
				q.callstate_changed();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");

		mView = inflater.inflate(R.layout.personal_directory, container, false);
		me = this.getContext();

		db = new DB(me);
		db.open();
		cursor = db.getPersonalDirectory();

		mAdapter = new SimpleCursorAdapter(me, android.R.layout.simple_list_item_2, cursor,
				new String[] { "entryName", "phoneNumber" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		mDirectoryList = (ListView) mView.findViewById(R.id.personal_directory_list);
		mDirectoryList.setAdapter(mAdapter);
		mDirectoryList.setOnItemClickListener(mListClickedHandler);
		mDirectoryList.setEmptyView(mView.findViewById(R.id.empty));

		setHasOptionsMenu(true);

		return mView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);

		// When the tab is hidden, an open entry is popped at once, so the list shows when the tab
		// returns.
		if (isAdded() && !isVisibleToUser && getChildFragmentManager().getBackStackEntryCount() != 0) {
			getChildFragmentManager().popBackStackImmediate();
		}
	}

	protected void launchDirectoryEntryViewer(long id) {
		Log.d(TAG, "launchDirectoryEntryViewer()");

		ShowPersonalDirectoryEntryFragment fragment = new ShowPersonalDirectoryEntryFragment();

		fragment.entryId = id;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment, ShowPersonalDirectoryEntryFragment.TAG);
		ft.addToBackStack(ShowPersonalDirectoryEntryFragment.TAG);
		ft.commit();

		callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);

		// Saves the current title so home/up can restore it after the entry is popped.
		mTitle = callcontrolTabBar.mActionBar.getTitle();
		callcontrolTabBar.mActionBar.setTitle(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");

		inflater.inflate(R.menu.enterprise_directory, menu);
		// Only refresh applies to the favorites; the entry fragment hides all three.
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_sortorder).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Log.d(TAG, "onOptionsItemSelected: home/back");
			if (getChildFragmentManager().getBackStackEntryCount() == 0) {
				return super.onOptionsItemSelected(item);
			}

			getChildFragmentManager().popBackStack();
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
			return true;
		}

		if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: action_refresh");
			OCISession.readDirectory();
			return true;
		}

		Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
}
