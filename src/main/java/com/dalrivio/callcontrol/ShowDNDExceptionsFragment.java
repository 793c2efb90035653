/*
 * Shows and edits a list of phone numbers that DB stores as SCA numbers, in a fragment with an add
 * action in its options menu. onActivityCreated opens the DB and calls updateView, which attaches
 * the list view and builds a cursor adapter in populateExceptionsList. A tap on a row, or the add
 * action, opens a dialog whose buttons add, change or delete a number, mark the "Selective Call
 * Acceptance" attribute dirty, call OCISession.write and requery the shared cursor.
 * messageReceived rebuilds the whole view for any non-null message, whatever its what value.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ShowDNDExceptionsFragment extends Fragment
{
	static final String TAG = "callcontrolDNDExceptionsFragment ";
	View mView = null;
	Context mContext;

	private ListView mExceptionsList;
	AlertDialog alertDialog = null;
	private Cursor cursor;
	SimpleCursorAdapter exceptionListAdapter = null;
	SharedPreferences sp = null;

	DB db = null;

	/**
	 * Needs mView and db to be set, so it must not be called before onCreateView and
	 * onActivityCreated have run.
	 */
	public void messageReceived(Message msg)
	{
		if(msg != null)
		{
			Log.d(TAG, "messageReceived(), mwg.what: " + msg.what);
			updateView();
		}
		else
			Log.d(TAG, "messageReceived(), but not related to anywhere ");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.d(TAG, "onCreateOptionsMenu()");
		// Clearing first drops items added by the host or other fragments, so the menu shows only
		// this fragment's items.
		menu.clear();
		inflater.inflate(R.menu.vamo_dnd_exception, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_add)
		{
			Log.d(TAG, "onOptionsItemSelected: action_add");
			// An empty number with isNew true opens the dialog in add mode with a blank field.
			showDNDExceptionDialog("", true);
			return true;
		}
		else
		{
			Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView()");

		mView = inflater.inflate(R.layout.vamo_dnd_exceptions, container, false);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);

		return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
		Log.d(TAG, "onActivityCreated()");

		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so mView already exists when updateView looks up the list.
		mContext = getContext();
		db = new DB(getContext());
		db.open();
		sp = new ObscuredSharedPreferences(mContext,
				mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));

		updateView();
    }

    private void updateView()
    {
		Log.d(TAG, "updateView()");
		mExceptionsList = mView.findViewById(R.id.vamo_exceptions_list);
		// On the first call exceptionListAdapter is still null; populateExceptionsList then builds
		// an adapter and sets it on the list.
		mExceptionsList.setAdapter(exceptionListAdapter);
		mExceptionsList.setOnItemClickListener(mExtensionsListClickedHandler);

		populateExceptionsList();
		mExceptionsList.setFocusable(true);
		mExceptionsList.setSelected(true);
		mExceptionsList.setSelection(0);
		mExceptionsList.requestFocus();
    }

    /*
     *	Number Dialog
     */
    private AdapterView.OnItemClickListener mExtensionsListClickedHandler = new AdapterView.OnItemClickListener()
    {
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			// id is the row's _id value supplied by the cursor adapter, and it is used to look up
			// the stored number.
			Log.v(TAG, "mExtensionsListClickedHandler.onItemClick(), id:" + id +
					" number: " + db.getSCANumberById(id));

			showDNDExceptionDialog(db.getSCANumberById(id), false);
        }
    };

    private void showDNDExceptionDialog(final String number, final boolean isNew)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.number);
		final float scale = getResources().getDisplayMetrics().density;
		LinearLayout lay = new LinearLayout(getContext());
		LayoutInflater lInflater = getLayoutInflater();
		View view = lInflater.inflate(R.layout.dialog_row_edittext, null);
		final EditText dndExceptionPhoneNumber = view.findViewById(R.id.dialog_row_editnumber);
		Resources res = getResources();
		dndExceptionPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		dndExceptionPhoneNumber.setText(number);

		dndExceptionPhoneNumber.setHint(R.string.number);
		builder.setView(view);

		// The positive button reads Add for a new entry and Save for an existing one.
		builder.setPositiveButton(res.getString((isNew == true) ? R.string.add : R.string.save),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String newNumber = dndExceptionPhoneNumber.getEditableText().toString();
				// Any non-empty input adds the number in add mode or replaces the original in edit
				// mode.
				if (newNumber.length() > 0)
				{
					if(isNew == true)
					{
						Log.e(TAG, "PositiveButton - adding number: " + newNumber);
						db.addSCANumber(newNumber);
					}
					else
					{
						Log.e(TAG, "PositiveButton - changing number: " +
								number + " to " + newNumber);
						// The change is keyed on the number the dialog opened with, not on the row
						// id.
						db.changeSCANumber(number, newNumber);
					}
					// Marking the attribute dirty comes before OCISession.write in both the save
					// and delete paths.
					db.setAttributeValue("Selective Call Acceptance", "dirty", "true");
					OCISession.write();
					updateExceptionsList();
				}
				else
				{
					// empty input: nothing is changed, only logged
					Log.e(TAG, "PositiveButton - deleting number: " + number);
				}
				updateExceptionsList();
			}
		});
		
		// Delete is offered only for an existing entry, because a new entry has nothing to remove.
		if(isNew == false)
			builder.setNeutralButton(res.getString(R.string.delete),
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Log.e(TAG, "onClick delete whichButton:" + whichButton);
					db.deleteSCANumber(number);
					db.setAttributeValue("Selective Call Acceptance", "dirty", "true");
					OCISession.write();
					updateExceptionsList();
				}
			});

		// Cancel only logs; the dialog closes and nothing is stored.
		builder.setNegativeButton(res.getString(R.string.cancel),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Log.e(TAG, "onClick cancel whichButton:" + whichButton);

			}
		});
		builder.show();
	}

	/**
	 * Refreshes rows in place through the current cursor instead of building a new adapter; the
	 * null checks cover the case where no cursor was ever obtained.
	 */
	private void updateExceptionsList()
	{
		if ( cursor != null )
			cursor.requery();
		if ( exceptionListAdapter != null )
			exceptionListAdapter.notifyDataSetChanged();
	}
 
	private void populateExceptionsList()
	{
		// A null cursor leaves the adapter as it was and only logs. The previous cursor is closed
		// once the list has the new adapter.
		Cursor previous = cursor;
		cursor = db.getAllSCANumbers();
		if(cursor != null)
		{
			Log.v(TAG, "populateExceptionsList() cursor.getCount():" + cursor.getCount());
			// A second list row layout is not used: to has one view, so only the first column is
			// bound, and the view binder replaces that value.
			String[] columns = new String[] { "_id", "phoneNumber" };
			int[] to = new int[] { R.id.vamo_dnd_exception_row_number };

			exceptionListAdapter = new SimpleCursorAdapter(getContext(), R.layout.vamo_dnd_exception_row, 
					   cursor, columns, to);
			exceptionListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				public boolean setViewValue(View view, Cursor cursor, int columnIndex)
				{
					boolean result = false;
	
					// the row shows the phone number in place of the first column
					if (columnIndex == 0)
					{
						String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
						TextView numberTextView = (TextView) view;
						numberTextView.setText(number);
						result = true;
					}
	
					return result;
				}
			});

			mExceptionsList.setAdapter(exceptionListAdapter);
			// The old cursor is closed only after the list holds the new adapter, so no attached
			// adapter reads a closed cursor.
			if (previous != null) previous.close();
		}
		else
			Log.v(TAG, "populateExceptionsList() cursor is null - no numbers");
	}
}
