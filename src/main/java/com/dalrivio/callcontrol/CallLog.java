/*
 * Shows the call log held in DB as a list and places a call through CAPSession when a row is
 * tapped. onActivityCreated reads the provider name from the obscured preferences, because that
 * name picks the row layout, and then builds the cursor and the SimpleCursorAdapter. After that,
 * onResume and messageReceived only requery that same cursor and refresh the adapter. The refresh
 * menu item asks OCISession to reread the log or to connect. The cursor field is shared by
 * populateCallLogList, the view binder and both refresh paths.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CallLog extends Fragment {
	public static final String TAG = "CallLog";
	
	private ListView mCallLogList;
	DB db = null;
	SimpleCursorAdapter adapter = null;
	Cursor cursor;
	private View mView;
	SharedPreferences sp = null;
	Context me;
	/**
	 * Static, so it is shared by every instance. It is set in onActivityCreated before
	 * populateCallLogList reads it, so the layout choice depends on that order.
	 */
	private static String providerName = "";

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");
		inflater.inflate(R.menu.calllog, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			Log.d(TAG, "onOptionsItemSelected: action_refresh");
			
			// When the OCI session is already connected the log is reread directly; otherwise this
			// line only starts a connect.
			if(OCISession.connected) {
				OCISession.readCalllog();
			} else {
				OCISession.connect();
			}
			
			// callLogEntry places calls through CAPSession, so that session is reconnected here as
			// well if it is down.
			if(!CAPSession.connected) {
				CAPSession.connect();
			}
			
			return true;
		} else {
			Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	void messageReceived(Message msg) {
		if (msg.what == Messages.MSG_CALLLOG_UPDATED) {
			// Updates that arrive while the fragment is hidden or detached are skipped here;
			// onResume requeries the cursor when the fragment comes back.
			if(isVisible() && isAdded()) {
				cursor.requery();
				adapter.notifyDataSetChanged();
				Log.d(TAG, "MSG_CALLLOG_UPDATED - " + cursor.getCount());
			}
		}
	}

	/**
	 * rowId is the list item id, which SimpleCursorAdapter takes from the cursor's _id column. DB
	 * turns it into a phone number for CAPSession.call.
	 */
	public void callLogEntry(long rowId) {
Log.v(TAG, "callLogEntry(" + rowId + ")");		
		CAPSession.call(db.getNumberFromCallLog((int) rowId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
Log.v(TAG, "onCreateView()");	
		mView = inflater.inflate(R.layout.calllog, container, false);
		// Without this call onCreateOptionsMenu is never invoked and the refresh item does not
		// appear.
		setHasOptionsMenu(true);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		
		me = this.getContext();
		
		sp = new ObscuredSharedPreferences(me, getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), 0));
		if(sp != null)
			providerName = sp.getString("provider", "");

		mCallLogList = (ListView) mView.findViewById(R.id.calllog_list);
		mCallLogList.setOnItemClickListener(mListClickedHandler);

		// The DB must exist before populateCallLogList, because that method queries it for the
		// cursor.
		db = new DB(me);
		populateCallLogList();

		mCallLogList.setTextFilterEnabled(false);
		mCallLogList.setFastScrollEnabled(true);
		// The divider color comes from the SEPERATOR_COLOR preference and defaults to gray. The
		// divider is one pixel high.
		mCallLogList.setDivider(new ColorDrawable(sp.getInt("SEPERATOR_COLOR", Color.GRAY)));
        mCallLogList.setDividerHeight(1);
		mCallLogList.setCacheColorHint(0);
		// The view with id empty is shown in place of the list whenever the adapter has no rows.
		mCallLogList.setEmptyView(mView.findViewById(R.id.empty));
	}

	private AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, android.view.View v, int position, long id) {
			Log.v(TAG, "onItemClick() - pos=%d" + position + ", id=" + id);
			callLogEntry(id);
		}
	};

	private void populateCallLogList() {
		cursor = db.getEntireCallLog();
		
		if(cursor != null) {
			Log.d(TAG, "populateCallLogList() - cursor.getCount()=" + cursor.getCount());

			// Each column maps to the view id at the same position in the arrays below, so the two
			// arrays must keep the same length and order.
			String[] columns = new String[] { "name", "phoneNumber", "time", "type", "_id" };
			
			Log.e(TAG, "populateCallLogList() - providerName: " + providerName);

			// The "tdca" provider gets its own row layout, with the same column-to-view mapping.
			if(providerName != null && providerName.equals("tdca")) {
				adapter = new SimpleCursorAdapter(me, R.layout.tdca_calllog_row, cursor, columns, new int[] { R.id.calllog_row_name, R.id.calllog_row_number, R.id.calllog_row_date, R.id.type, R.id.call } );
			} else {
				adapter = new SimpleCursorAdapter(me, R.layout.calllog_row, cursor, columns, new int[] { R.id.calllog_row_name, R.id.calllog_row_number, R.id.calllog_row_date, R.id.type, R.id.call } );
			}
			
			if(adapter == null) {
				Log.e(TAG, "populateCallLogList() - adapter is null");
			}
			
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

					// columnIndex is the cursor's column index, not a position in the columns
					// array. The tests for 0, 3 and 4 therefore depend on the column order that
					// getEntireCallLog returns. Returning true without touching the view leaves
					// that view as it was inflated.
					if (columnIndex == 0) {
						return true;
					} else if (columnIndex == 4) {
						TextView i = (TextView) view;
						// Reads through the fragment's cursor field, which is the cursor handed to
						// this adapter. epochtime is in seconds and is turned into milliseconds,
						// so a value of 90 becomes 90000.
						long epochtime = CallLog.this.cursor.getLong(CallLog.this.cursor.getColumnIndex("epochtime"));
						i.setText(DateTimeUtils.getInstance(me).getTimeDiffString(epochtime * 1000));
						return true;
					} else if (columnIndex == 3) {
						ImageView i = (ImageView) view;
						String type = cursor.getString(columnIndex);
						
						// Only "missed" and "placed" have their own icons; any other type value
						// shows the received icon.
						if (type.equals("missed")) {
							i.setImageResource(R.drawable.callog_row_missed);
						} else if (type.equals("placed")) {
							i.setImageResource(R.drawable.callog_row_placed);
						} else {
							i.setImageResource(R.drawable.callog_row_received);
						}
						
						return true;
					}
					// Returning false lets SimpleCursorAdapter bind the column as plain text.
					return false;
				}
			});

			mCallLogList.setAdapter(adapter);
			mCallLogList.setFastScrollEnabled(true);
		} else {
			Log.e(TAG, "populateCallLogList() aborted - cursor is null!");
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy()");

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// Each resume replaces db with a newly opened instance. The cursor already held is
		// requeried rather than rebuilt.
		db = new DB(me);
		db.open();
		
        if(cursor != null) {
        	cursor.requery();
        }
        
        if(adapter != null) {
			adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	
}
