/*
 * Shows and edits the personal simultaneous-ring service: an on/off checkbox, a radio choice for
 * how incoming calls ring, and a list of phone numbers read from a DB cursor. Every user edit is
 * stored in DB under the "Simultaneous Ring Personal" service, sets that service's "dirty"
 * attribute to "true" and then calls OCISession.write(). Adding or editing a number goes through
 * one dialog. That dialog can hand off to ContactPicker, and onActivityResult then reopens it with
 * the picked number. messageReceived re-reads the database into the views and dereferences mView
 * and db, so it must not run before onActivityCreated.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ShowSimRingNumbersFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    static final String TAG = "callcontrolSimRingFragment ";

    public long id_2;

    View mView = null;
    Context mContext;
    AlertDialog alertDialog = null;
    /**
     * Null until populateSimRingList builds it. The list shows this instance, and the add/edit
     * dialog calls notifyDataSetChanged on it.
     */
    SimpleCursorAdapter simRingAdapter = null;
    SharedPreferences sp = null;
    DB db = null;
    /**
     * Cursor behind simRingAdapter, kept so updateSimRingSettings can requery it in place.
     */
    private Cursor cursor;
    private ListView mSimRingList;

    /**
     * Any non-null message triggers a full refresh. msg.what is only logged, so every message kind
     * is treated the same.
     */
    public void messageReceived(Message msg) {
        if (msg != null) {
            Log.d(TAG, "messageReceived(), mwg.what: " + msg.what);

            updateSimRingSettings();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Removes whatever items the menu already holds, so only the items from R.menu.anywhere
        // remain.
        menu.clear();
        menuInflater.inflate(
                R.menu.anywhere, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the number dialog empty and in new-entry mode. Other items go to
        // the superclass, and its result is returned.
        if (item.getItemId() == R.id.action_add) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            showSimRingDialog("", true);
        } else {
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.simring, container, false);
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // The database is opened here, after onCreateView has set mView, because
        // showSimRingNumbers both reads from db and looks up views in mView.
        mContext = getContext();
        db = new DB(getContext());
        db.open();
        showSimRingNumbers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Handles the ContactPicker result started from the dialog. On RESULT_OK with a
        // "phoneNumber" extra it reopens the dialog prefilled and in add mode; a cancel or a
        // missing extra does nothing.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("phoneNumber")) {
            showSimRingDialog(data.getStringExtra("phoneNumber"), true);
        }
    }

    /**
     * The radio listener is attached before the buttons are set. This writes nothing, because
     * onCheckedChanged only stores a choice that differs from the stored value.
     */
    public void showSimRingNumbers() {

        Log.d(TAG, "showSimRingNumbers()");
        final CheckBox simRingActive = (CheckBox) mView.findViewById(R.id.simring_active_checkbox);
        simRingActive.setChecked(db.getAttributeValue("Simultaneous Ring Personal", "isActive").equals("true"));
        // A click listener rather than a checked-change listener, so setChecked calls from
        // updateSimRingSettings do not save or write; only a user tap does.
        simRingActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.setAttributeValue("Simultaneous Ring Personal", "isActive", simRingActive.isChecked() ? "true" : "false");
                db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");

                Log.d(TAG, "simRingActive" + " - Saved (" + db.getAttributeValue("Simultaneous Ring Personal", "isActive") + ")");

                OCISession.write();
            }
        });

        RadioGroup simRingRadioGroup = (RadioGroup) mView.findViewById(R.id.simring_incomingCalls_radiogroup);
        simRingRadioGroup.setOnCheckedChangeListener(this);

        RadioButton simRingDoNotRingButton = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_DonotRingifonaCall);
        RadioButton simRingRingAllButton = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_RingforallIncomingCalls);
        // A stored value matching neither text leaves both buttons unchecked.
        if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Do not Ring if on a Call")) {
            simRingDoNotRingButton.setChecked(true);
        } else {
            simRingDoNotRingButton.setChecked(false);
        }
        if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Ring for all Incoming Calls")) {
            simRingRingAllButton.setChecked(true);
        } else {
            simRingRingAllButton.setChecked(false);
        }

        mSimRingList = (ListView) mView.findViewById(R.id.simring_list);
        // populateSimRingList then replaces this with a fresh adapter bound to a new cursor.
        mSimRingList.setAdapter(simRingAdapter);
        mSimRingList.setOnItemClickListener(mSimRingListClickedHandler);
        populateSimRingList();

        mSimRingList.setFocusable(true);
        mSimRingList.setSelected(true);
        mSimRingList.setSelection(0);
        mSimRingList.requestFocus();
    }

    /**
     * Shared add/edit dialog. number is the existing entry (empty for a new one) and isNew chooses
     * between add and change. In edit mode the old number is the key passed to changeSimRingNumber
     * and deleteSimRingNumber. The layout with a contact picker button is used only for new
     * entries when callcontrolTabBar.showContactPicker is set.
     */
    private void showSimRingDialog(final String number, final boolean isNew) {
        Log.v(TAG, "showSimRingDialog() number: " + number + ", isNew: " + isNew);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.number);

        final LinearLayout layout = new LinearLayout(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View editBoxLayout;
        if (callcontrolTabBar.showContactPicker && isNew) {
            editBoxLayout = inflater.inflate(com.dalrivio.callcontrol.R.layout.dialog_row_edittext_with_contact_picker_button, null);
        } else {
            editBoxLayout = inflater.inflate(com.dalrivio.callcontrol.R.layout.dialog_row_edittext, null);
        }

        final ImageButton contactPicker = (ImageButton) editBoxLayout.findViewById(R.id.dialog_row_contact_picker_button);
        // When the inflated layout has no picker button the lookup gives null, and only an error
        // is logged.
        if (contactPicker != null) {
            contactPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "contact_picker_button clicked - trying startActivityForResult(intent, TAG_SIMULTANEOUS_RING_PERSONAL);");
                    // The dialog is closed before leaving for the picker; onActivityResult opens a
                    // new one with the chosen number.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    callcontrolTabBar.stayConnected = true;
                    // Fragment request codes must fit in the lower 16 bits, so the tag is masked
                    // with 0xffff. For example, a tag of 0x10005 would be sent as 0x0005.
                    startActivityForResult(new Intent(getContext(), ContactPicker.class), Settings.TAG_SIMULTANEOUS_RING_PERSONAL & 0xffff);
                }
            });
        } else {
            Log.e(TAG, "showSimRingDialog(), could not find a favorite_button in view");
        }

        final EditText simRingPhoneNumber = (EditText) editBoxLayout.findViewById(R.id.dialog_row_editnumber);
        Resources resources = this.getResources();
        simRingPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        simRingPhoneNumber.setText(number);
        simRingPhoneNumber.setHint(R.string.number);
        layout.addView(editBoxLayout);
        alert.setView(layout);


        alert.setPositiveButton(resources.getString(isNew ? R.string.add : R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty field stores nothing and skips the write; only the log line runs.
                // Otherwise the number is added with an empty second argument, or the old number
                // is replaced by the edited text.
                String changedNumber = simRingPhoneNumber.getEditableText().toString();
                if (changedNumber.length() > 0) {
                    if (isNew) {
                        Log.d(TAG, "PositiveButton - adding number: " + changedNumber);
                        db.addSimRingNumber(changedNumber, "");
                    } else {
                        Log.d(TAG, "PositiveButton - changing number: " + number + " to " + changedNumber);
                        db.changeSimRingNumber(number, changedNumber);
                    }
                    db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");

                    //Now update the view with the changes
                    simRingAdapter.notifyDataSetChanged();
                    OCISession.write();
                } else {
                    Log.d(TAG, "PositiveButton - deleting number: " + number);
                }
            }
        });


        // Delete is offered only when editing an existing entry, since a new entry has no stored
        // number to remove.
        if (!isNew) {
            alert.setNeutralButton(resources.getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d(TAG, "onClick delete whichButton:" + whichButton);
                    db.deleteSimRingNumber(number);
                    db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                    OCISession.write();
                }
            });
        }
        alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "onClick cancel whichButton:" + whichButton);
            }
        });
        alertDialog = alert.show();
    }

    /**
     * Runs a fresh query and builds a new adapter on each call. When the query returns null, the
     * list keeps whatever adapter it already had.
     */
    private void populateSimRingList() {

        cursor = db.getAllSimRingNumbers();
        if (cursor != null) {
            Log.v(TAG, "populateSimRingList() cursor.getCount():" + cursor.getCount());
            String[] from = new String[]{"_id", "phoneNumber"};
            simRingAdapter = new SimpleCursorAdapter(
                    getContext(),
                    R.layout.simring_row,
                    cursor,
                    from,
                    new int[]{R.id.simring_row_number, R.id.simring_row_button});
            // The binder switches on the cursor column index of the column being bound. For index
            // 0 it writes the row's phoneNumber into the view as text. For index 1 it claims the
            // binding and leaves its view untouched, so the default binding does not set it. Any
            // other index returns false and falls back to the default binding.
            simRingAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

                    boolean returnValue = false;

                    switch (aColumnIndex) {
                        case 0:
                            returnValue = true;
                            ((TextView) aView).setText(aCursor.getString(aCursor
                                    .getColumnIndex("phoneNumber")));
                            break;
                        case 1:
                            returnValue = true;
                            break;
                    }

                    return returnValue;
                }
            });
            mSimRingList.setAdapter(simRingAdapter);
        } else //cursor is null
        {
            Log.v(TAG, "populateSimRingList() cursor is null - no numbers");
        }

    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.simring_incomingCalls_radiogroup) {
            // Any checkedId other than the do-not-ring button, including -1 when the group is
            // cleared, maps to "Ring for all Incoming Calls".
            String newSetting = (checkedId == R.id.simring_incomingCalls_DonotRingifonaCall ? "Do not Ring if on a Call" : "Ring for all Incoming Calls");
            // Comparing with the stored value first means a programmatic setChecked during a
            // refresh, which also fires this listener, writes nothing.
            if (newSetting.equals(db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls"))) {
                Log.v(TAG, "onCheckedChanged() - incomingCalls, no change (" + newSetting + ")");
            } else {
                Log.v(TAG, "onCheckedChanged() - incomingCalls, changing from" + db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls") + " to " + newSetting);
                db.setAttributeValue("Simultaneous Ring Personal", "incomingCalls", newSetting);
                db.setAttributeValue("Simultaneous Ring Personal", "dirty", "true");
                OCISession.write();
            }
        }
    }

    private AdapterView.OnItemClickListener mSimRingListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parentView, View childView, int position,
                                long id) {
            Log.v(TAG, "mSimRingListClickedHandler.onItemClick()");
            // id is the row's _id value, which a cursor adapter reports as the item id. It is used
            // to look up the number, and the dialog opens in edit mode.
            showSimRingDialog(db.getSimRingNumberById(id),false);
        }
    };

    // Refreshes the list and the settings from the db
    private void updateSimRingSettings() {

        // requery reloads the existing cursor in place so the adapter sees added, changed or
        // deleted numbers; notifyDataSetChanged then redraws the rows.
        if (cursor != null) {
            cursor.requery();
        }
        if (simRingAdapter != null) {
            simRingAdapter.notifyDataSetChanged();
        }
        final CheckBox simRingActive = (CheckBox) mView
                .findViewById(R.id.simring_active_checkbox);
        // Unlike showSimRingNumbers, each lookup here is null-checked, so a view missing from the
        // layout is skipped.
        if (simRingActive != null) {
            simRingActive.setChecked(db.getAttributeValue("Simultaneous Ring Personal", "isActive").equals("true"));
        }
        RadioButton simRingDoNotRingButton = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_DonotRingifonaCall);
        RadioButton simRingRingAllButton = (RadioButton) mView.findViewById(R.id.simring_incomingCalls_RingforallIncomingCalls);
        if (simRingDoNotRingButton != null) {
            if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Do not Ring if on a Call")) {
                simRingDoNotRingButton.setChecked(true);
            } else {
                simRingDoNotRingButton.setChecked(false);
            }
        }
        if (simRingRingAllButton != null) {
            if (db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls").equals("Ring for all Incoming Calls")) {
                simRingRingAllButton.setChecked(true);
            } else {
                simRingRingAllButton.setChecked(false);
            }
        }

    }
}
