/*
 * Shows the call forwarding part of the settings screen as a scrolling list with one row for each
 * assigned setting read from DB, and lets the user edit each forwarding in a dialog. A row click
 * opens showCallForwardingDialog, but only while OCISession is ready. The dialog stores the
 * number, the active flag, the ring splash or the ring count through DB, marks the setting dirty
 * and calls OCISession.write(). The dialog can hand off to showNumberHistory or to the
 * ContactPicker activity, and both paths reopen it with the picked number. The parent fragment
 * must be a Settings, which supplies separators, descriptions and help texts.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ShowCallForwardingFragment extends Fragment {
    static final String TAG = "callcontrolCallForwardingFragment ";
    /**
     * These four values are consecutive, from Always to Not Reachable. They serve as row view ids
     * and as click switch cases, and, masked to 16 bits, as contact picker request codes.
     * onActivityResult finds the name by subtracting the masked Always value, so their order and
     * spacing must stay as they are.
     */
    public static final int TAG_CALL_FORWARDING_ALWAYS = 100002;
    public static final int TAG_CALL_FORWARDING_BUSY = 100003;
    public static final int TAG_CALL_FORWARDING_NO_ANSWER = 100004;
    public static final int TAG_CALL_FORWARDING_NOT_REACHABLE = 100005;

    /**
     * Row id for Group Night Forwarding, which is shown read only; it is never used as a request
     * code.
     */
    private static final int TAG_GROUP_NIHGT_FORWARDING = 100016;

    Context mContext;
    /**
     * Row index of the last choice in the history dialog. Being a field, it survives between
     * showNumberHistory calls, preselects the previous choice, and is the position the Save
     * handler reads from the cursor.
     */
    private int mSelectedPhoneNumber = 0;
    View mView = null;
    /**
     * The dialog shown most recently, either the forwarding dialog or the history dialog; the
     * history and contact picker buttons dismiss it before moving on.
     */
    AlertDialog alertDialog = null;
    SharedPreferences sp = null;
    /**
     * Opened in onActivityCreated; every settings, attribute and history read or write in this
     * class goes through it.
     */
    DB db = null;


    // react to incoming messages by redrawing the settings
    public void messageReceived(Message msg) {
        // Any non-null message rebuilds the whole list, whatever its what value; a null message is
        // only logged.
        if(msg != null) {
            Log.d(TAG, "messageReceived(), mwg.what: " + msg.what);
            showCallForwardingSettings();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG,"onCreateOptionsMenu()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is consumed here with only a log entry; any other item falls through to
        // the default handling.
        if(item.getItemId() == R.id.action_refresh) {
            Log.d(TAG, "onOptionsItemSelected: action_add");
            return true;
        } else {
            Log.d(TAG,"onOptionsItemSelected: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");


        // this fragment owns the whole view
        mView = inflater.inflate(R.layout.cf_settings, container, false);
        // mView must be set here because showCallForwardingSettings looks up the list container
        // inside it.
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG,"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();

        // The database is opened before the first showCallForwardingSettings call, which queries
        // it at once.
        db = new DB(getContext());
        db.open();

        showCallForwardingSettings();
    }

    /**
     * Builds a new column of rows in cursor order and replaces the scroll view's content with it,
     * so repeated calls redraw the list instead of appending to it. The header entry named Call
     * Forwarding is skipped, and so is every unassigned setting.
     */
    public void showCallForwardingSettings() {
        LinearLayout si = new LinearLayout(getContext());
        si.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rootView = (LinearLayout) mView.findViewById(R.id.cf_settings);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.settingsScrollView);

        // get a cursor with all call forwarding settings
        Cursor c = db.getAllCallForwardingSettings();
        String setting = "";

        int i = 0;
        while(c.moveToNext()) { // for each available setting
            setting = c.getString(0);  // get the setting name
            // i counts only rows actually added, and a separator goes only before a row that is
            // added, so skipped or unassigned settings never produce a leading or extra separator.
            if (i > 0 && !setting.equals("Call Forwarding") && db.isAssigned(setting)) {
                // do not use the seperator if this is the first setting in the Call Forwarding section
                // because it is located below the header row, so the header row contains the seperator already
                si.addView(((Settings)getParentFragment()).addSeperator());
            }
            // Example: the rows Always (assigned), Call Forwarding, Busy (unassigned) and No
            // Answer (assigned) give Always, then a separator, then No Answer, because i is 1 only
            // after Always is added.
            if (!setting.equals("Call Forwarding")) {
                if (db.isAssigned(setting)) {  // use the isAssigned function to look for this setting
                    si.addView(addSetting(setting)); // add a setting row
                    i++;
                }
            }
        }
        // Closed after the loop, because each row is built from the setting name alone.
        c.close();
        // A ScrollView may hold only one direct child, so the old column must be removed before
        // the new one is added.
        scrollView.removeAllViews();
        scrollView.addView(si);
    }








    /**
     * Opens the edit dialog for one forwarding, named as in DB. A non-null number, from the
     * history or the contact picker, fills the field in place of the stored number. The ring
     * splash and ring count controls appear only for Always and No Answer, and they are written
     * the moment they change, not when a dialog button is pressed.
     */
    private void showCallForwardingDialog(final String cfName, String numberFromCurrentNumberHistory) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        Resources res = getResources();
        // prefer a number picked from the history, otherwise show the stored one
        String phoneNumber;
        if (numberFromCurrentNumberHistory != null) {
            phoneNumber = numberFromCurrentNumberHistory;
        } else {
            phoneNumber = db.getAttributeValue(cfName, "forwardToPhoneNumber");
        }



        alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(),cfName));

        LinearLayout ll = new LinearLayout(getContext()); // for multiple fields




        LayoutInflater vi = getLayoutInflater();
        View v;
        // Every lookup below except the number field is null-checked, so either layout may leave
        // out the checkbox, the buttons or the spinner.
        if(callcontrolTabBar.showContactPicker) {
            v = vi.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
        } else {
            v = vi.inflate(R.layout.dialog_row_edittext_with_historybutton, null);
        }
        final CheckBox ringSplash = (CheckBox)v.findViewById(R.id.dialog_row_checkbox);
        // The ring splash checkbox is made visible and wired only for Always; for any other
        // forwarding it stays as the layout sets it, and this branch only logs.
        if(ringSplash != null && cfName.equals("Call Forwarding Always")) {
            ringSplash.setVisibility(View.VISIBLE);
            ringSplash.setChecked(db.getAttributeValue("Call Forwarding Always", "isRingSplashActive").equals("true"));
            ringSplash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap stores the new state, marks Always dirty and calls
                    // OCISession.write() at once, so the change does not wait for a dialog button
                    // and Cancel does not undo it.
                    db.setAttributeValue("Call Forwarding Always", "isRingSplashActive", (ringSplash.isChecked() == true) ? "true" : "false");
                    db.setAttributeValue("Call Forwarding Always", "dirty", "true");
                    Log.d(TAG, "onClick() for Call Forwarding Always.isRingSplashActive:" + db.getAttributeValue("Call Forwarding Always", "isRingSplashActive"));
                    OCISession.write();
                }
            });
            RelativeLayout check_box_row = (RelativeLayout)v.findViewById(R.id.checkbox_row);
            if(check_box_row != null) {
                check_box_row.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e(TAG, "could not find CheckBox ringSplash in view");
        }




        Button historyButton = (Button)v.findViewById(R.id.dialog_row_history_button);
        if(historyButton != null) {
            // With an empty history the button is greyed out and gets no listener, so
            // showNumberHistory is never opened with no rows.
            if(db.getPersonalHistoryCount() == 0) {
                historyButton.setEnabled(false); // grey the button
            } else {
                historyButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Log.d(TAG, "historyButton clicked - trying to dialog.dismiss();");
                       if (alertDialog != null) {
                           // The current dialog is closed first. Save in the history dialog then
                           // opens a new forwarding dialog with the chosen number, so text typed
                           // here is not carried over.
                           alertDialog.dismiss();
                       }
                       showNumberHistory(cfName, db.getAttributeValue(cfName, "forwardToPhoneNumber"));
                   }
                });
            }
        } else {
            Log.e(TAG, "could not find dialog_row_history_button in view");
        }

        ImageButton contactPickerButton = (ImageButton)v.findViewById(R.id.dialog_row_contact_picker_button);
        if(contactPickerButton != null) {
            contactPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "favorite_button clicked - trying to dialog.show().cancel();");
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Maps the setting name to its TAG constant; any name not listed falls back to
                    // Always.
                    int callForwarding = ShowCallForwardingFragment.TAG_CALL_FORWARDING_ALWAYS;
                    if(cfName.equals("Call Forwarding Busy")) {
                        callForwarding = ShowCallForwardingFragment.TAG_CALL_FORWARDING_BUSY;
                    } else if(cfName.equals("Call Forwarding No Answer")) {
                        callForwarding = ShowCallForwardingFragment.TAG_CALL_FORWARDING_NO_ANSWER;
                    } else if(cfName.equals("Call Forwarding Not Reachable")) {
                        callForwarding = ShowCallForwardingFragment.TAG_CALL_FORWARDING_NOT_REACHABLE;
                    }
                    callcontrolTabBar.stayConnected = true;
                    Intent i = new Intent(getContext(), ContactPicker.class);
                    i.putExtra("requestCode", callForwarding );
                    // Fragment request codes must fit in 16 bits, so the code is masked: 100002 &
                    // 0xffff is 34466, and 100003 gives 34467.
                    startActivityForResult(i, callForwarding & 0xffff);
                }
            });
        } else {
            Log.e(TAG, "could not find dialog_row_contact_picker_button in view");
        }

        final EditText forwardToPhoneNumber = (EditText) v.findViewById(R.id.dialog_row_editnumber);
        forwardToPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        forwardToPhoneNumber.setText(phoneNumber);
        forwardToPhoneNumber.setHint(R.string.number);

        final Spinner numberOfRings_spinner = (Spinner)v.findViewById(R.id.cfna_numberOfRings_spinner);
        if(numberOfRings_spinner != null && cfName.equals("Call Forwarding No Answer")) {
            numberOfRings_spinner.setVisibility(View.VISIBLE);
            String numberOfRings = db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"); // get current setting

            // The default is position 1 when the stored ring count matches no item. If several
            // items match, the last one wins, because the loop does not stop early.
            int currentPosition = 1;
            for(int i = 0; i < numberOfRings_spinner.getCount(); i++) { // loop through all spinner items
                if(numberOfRings_spinner.getItemAtPosition(i).equals(numberOfRings)) {
                    currentPosition = i;
                }
            }

            // Selected before the listener is attached. Any selection event that reports the
            // stored count writes nothing, because the listener compares the choice with the
            // stored value.
            numberOfRings_spinner.setSelection(currentPosition);

            numberOfRings_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = numberOfRings_spinner.getSelectedItem().toString();
                    //  handle the possible empty string:
                    Log.d(TAG,"numberOfRings_spinner.getSelectedItem() : " + selected);
                    // Only a non-empty choice that differs from the stored count is written.
                    // Example: with 3 stored, picking 5 stores 5, marks No Answer dirty and
                    // writes, while picking 3 again does nothing.
                    if(selected.length() > 0 && !selected.equals(db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"))) {
                        db.setAttributeValue("Call Forwarding No Answer", "numberOfRings", selected);
                        db.setAttributeValue("Call Forwarding No Answer", "dirty", "true");
                        Log.v(TAG, "numberOfRings_spinner.setOnItemSelectedListener() - db.getAttributeValue(DB.KEY_CALL_FORWARDING_NO_ANSWER, DB.A_numberOfRings): " + db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"));
                        OCISession.write(); // the number of rings is sent right away, without pressing a dialog button
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d(TAG,"numberOfRings_spinner.onNothingSelected()");
                }
            });

            RelativeLayout row = (RelativeLayout)v.findViewById(R.id.cfna_numberOfRings_spinner_row);
            if(row != null) {
                row.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "could not find cfna_numberOfRings_spinner_row in view");
            }

            TextView header = (TextView)v.findViewById(R.id.cfna_numberOfRings_spinner_header);
            if(header != null) {
                header.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "could not find cfna_numberOfRings_spinner_header in view");
            }
        } else {
            Log.e(TAG, "could not find cfna_numberOfRings_spinner in view");
        }

        ll.addView(v);
        alert.setView(ll);


        // Save mode needs an active forwarding and a filled-in number that differs from the stored
        // one, which happens only when a number came from the history or the picker. Example:
        // active with A stored and B picked shows Save, while inactive, or A picked, shows Enable
        // or Disable.
        if (db.getAttributeValue(cfName, "isActive").equals("true") && !phoneNumber.equals(db.getAttributeValue(cfName, "forwardToPhoneNumber"))) {
            // the service is active and a different number was picked,
            // so only show the save-button:
            alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Save leaves isActive as it is and stores the field's text, which may have
                    // been edited after it was filled in. It also adds that text to the personal
                    // history, passing it for both arguments.
                    String number = forwardToPhoneNumber.getEditableText().toString();
                    db.setAttributeValue(cfName, "forwardToPhoneNumber", number);
                    db.addPersonalHistoryNumber(number, number);
                    db.setAttributeValue(cfName, "dirty", "true");
                    Log.d(TAG, cfName + " PositiveButton - isActive:" + db.isActive(cfName) + " dirty:" + db.isDirty(cfName) + " number: " + number);
                    ((Settings)getParentFragment()).updateSettingDescription(cfName);
                    OCISession.write();
                }
            });
        } else {

            // The label follows the current state: Disable while active, Enable otherwise.
            alert.setPositiveButton(res.getString((db.getAttributeValue(cfName, "isActive").equals("true") ? R.string.disable : R.string.enable )), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String number = forwardToPhoneNumber.getEditableText().toString();

                    // The state is read again at click time and flipped. The typed number is
                    // stored in both cases, so disabling also saves whatever number is in the
                    // field.
                    if (db.getAttributeValue(cfName, "isActive").equals("true")) {
                        db.setAttributeValue(cfName, "isActive", "false"); // turn off
                    } else {
                        db.setAttributeValue(cfName, "isActive", "true"); // turn on
                    }

                    db.setAttributeValue(cfName, "forwardToPhoneNumber", number);
                    db.setAttributeValue(cfName, "dirty", "true");
                    Log.d(TAG,"PositiveButton - " + cfName + ".isActive:" + db.isActive(cfName));
                    OCISession.write();
                    ((Settings)getParentFragment()).updateSettingDescription(cfName);
                }
            });
        }


        // Cancel stores nothing new but refreshes the row description; changes already written by
        // the checkbox or the spinner remain.
        alert.setNegativeButton(res.getString(R.string.cancel),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Log.d(TAG, "onClick cancel whichButton:" + whichButton);
                ((Settings)getParentFragment()).updateSettingDescription(cfName);
            }
        });
        // Kept in alertDialog so the history and contact picker buttons can dismiss it.
        alertDialog = alert.show();
    } // end of showCallForwardingDialog(setting, number)

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // the picked number reopens the dialog of the forwarding the request code names
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("phoneNumber")) {
            String[] cfNames = {"Call Forwarding Always", "Call Forwarding Busy", "Call Forwarding No Answer", "Call Forwarding Not Reachable"};
            // The index is the request code minus the masked Always code, so 34468 - 34466 = 2
            // picks Call Forwarding No Answer; the array order must match the TAG constants.
            showCallForwardingDialog(cfNames[requestCode - (TAG_CALL_FORWARDING_ALWAYS & 0xffff)], data.getStringExtra("phoneNumber"));
        }
    }








    /**
     * Builds one row for a setting name, with its localized title, a description from the parent
     * Settings, a help button and a click handler. The name checks below set the row's view id to
     * the matching TAG constant. Both click handlers switch on the id they read at click time, so
     * a row with any other name reaches the default branch and shows a read-only toast.
     */
    public View addSetting(String setting) {
        boolean isAssigned = db.isAssigned(setting);
        Log.d(TAG,"addSetting(" + setting +"), isAssigned:" + isAssigned);
        LayoutInflater vi = getLayoutInflater();
        View v = vi.inflate(R.layout.setting_row, null);
        TextView topLeftTextView = (TextView) v.findViewById(R.id.setting_row_name);
        topLeftTextView.setText(AccountFragment.getLocalizedSettingName(getContext(),setting));

        TextView bottomLeftTextView = (TextView) v.findViewById(R.id.setting_row_description);
        bottomLeftTextView.setId(db.getID(setting, "displayOrder")); // set numeric ID to display order

        ImageButton help = (ImageButton) v.findViewById(R.id.setting_row_button);
        if(help != null) {
            if (callcontrolTabBar.showSettingDescriptions) {
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The id read here is the help button's own id, which is copied from the
                        // row id further down, after the name checks have set it.
                        switch (v.getId()) {
                            case TAG_CALL_FORWARDING_ALWAYS:
                                Log.d(TAG, "onClick v.getId():" + "Call Forwarding Always");
                                ((Settings) getParentFragment()).showSettingHelpText(R.string.callforwarding_always , R.string.description_for_callforwarding_always);
                                break;
                            case TAG_CALL_FORWARDING_BUSY:
                                Log.d(TAG, "onClick v.getId():" + "Call Forwarding Busy");
                                ((Settings) getParentFragment()).showSettingHelpText(R.string.callforwarding_busy, R.string.description_for_callforwarding_busy);
                                break;
                            case TAG_CALL_FORWARDING_NO_ANSWER:
                                Log.d(TAG, "onClick v.getId():" + "Call Forwarding No Answer");
                                ((Settings) getParentFragment()).showSettingHelpText(R.string.callforwarding_no_answer, R.string.description_for_callforwarding_no_answer);
                                break;
                            case TAG_CALL_FORWARDING_NOT_REACHABLE:
                                Log.d(TAG, "onClick v.getId():" + "Call Forwarding Not Reachable");
                                ((Settings) getParentFragment()).showSettingHelpText(R.string.callforwarding_not_reachable, R.string.description_for_callforwarding_not_reachable);
                                break;
                            case TAG_GROUP_NIHGT_FORWARDING:
                                ((Settings) getParentFragment()).showSettingHelpText(R.string.callforwarding_always , R.string.description_not_available);
                                Log.d(TAG, "onClick v.getId():" + "Group Night Forwarding is readonly, so click ignored");
                                break;
                            default:
                                Log.d(TAG, "onClick v.getId():" + v.getId() + " is undefined");
                                Toast.makeText(getContext(), "This setting is readonly at the moment (" + v.getId() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                help.setVisibility(View.GONE);
            }
        } else {
            Log.d(TAG, "addSetting(),  setting_row_button not found");
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialogs open only while the OCI session is ready; otherwise a not-connected
                // toast is shown and nothing else happens.
                if(OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady) {
                    switch(v.getId()) {
                        case TAG_CALL_FORWARDING_ALWAYS:
                            Log.d(TAG,"onClick v.getId():" + "Call Forwarding Always");
                            showCallForwardingDialog("Call Forwarding Always", null);
                            break;
                        case TAG_CALL_FORWARDING_BUSY:
                            Log.d(TAG,"onClick v.getId():" + "Call Forwarding Busy");
                            showCallForwardingDialog("Call Forwarding Busy", null);
                            break;
                        case TAG_CALL_FORWARDING_NO_ANSWER:
                            Log.d(TAG,"onClick v.getId():" + "Call Forwarding No Answer");
                            showCallForwardingDialog("Call Forwarding No Answer", null);
                            break;
                        case TAG_CALL_FORWARDING_NOT_REACHABLE:
                            Log.d(TAG,"onClick v.getId():" + "Call Forwarding Not Reachable");
                            showCallForwardingDialog("Call Forwarding Not Reachable", null);
                            break;
                        case TAG_GROUP_NIHGT_FORWARDING:
                            Log.d(TAG,"onClick v.getId():" + "Group Night Forwarding is readonly, so click ignored");
                            break;
                        default:
                            Log.e(TAG,"onClick v.getId():" + v.getId() + " is undefined");
                            Toast.makeText(getContext(), "This setting is readonly at the moment (" + v.getId() + ")", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                }
            }
        });



        String bottomLeftDescription = "";
        int helpID = 0;


        // These checks run after the listeners are attached, which works because the listeners
        // read ids only when clicked. Group Night Forwarding is greyed out with its help hidden,
        // and its id sends clicks to a branch that only logs.
        if(setting.equals("Group Night Forwarding")) {
            v.setId(TAG_GROUP_NIHGT_FORWARDING);
            bottomLeftDescription = ((Settings)getParentFragment()).updateSettingDescription("Group Night Forwarding");
            if(help != null) {
                help.setVisibility(View.GONE);
            }
            topLeftTextView.setEnabled(false);
            bottomLeftTextView.setEnabled(false);
        }
        if(setting.equals("Call Forwarding Always")) {
            v.setId(TAG_CALL_FORWARDING_ALWAYS);
            bottomLeftDescription = ((Settings)getParentFragment()).updateSettingDescription("Call Forwarding Always");
            helpID = R.string.description_for_callforwarding_always;
        }
        if(setting.equals("Call Forwarding Busy")) {
            v.setId(TAG_CALL_FORWARDING_BUSY);
            bottomLeftDescription = ((Settings)getParentFragment()).updateSettingDescription("Call Forwarding Busy");
            helpID = R.string.description_for_callforwarding_busy;
        }
        if(setting.equals("Call Forwarding No Answer")) {
            v.setId(TAG_CALL_FORWARDING_NO_ANSWER);
            bottomLeftDescription = ((Settings)getParentFragment()).updateSettingDescription("Call Forwarding No Answer");
            helpID = R.string.description_for_callforwarding_no_answer;
        }
        if(setting.equals("Call Forwarding Not Reachable")) {
            v.setId(TAG_CALL_FORWARDING_NOT_REACHABLE);
            bottomLeftDescription = ((Settings)getParentFragment()).updateSettingDescription("Call Forwarding Not Reachable");
            helpID = R.string.description_for_callforwarding_not_reachable;
        }


        bottomLeftTextView.setText(bottomLeftDescription);


        // Rows requested by showCallForwardingSettings are already assigned, so they are never
        // hidden here.
        if(!db.isAssigned(setting) && !setting.equals("promoCode")) {
            // hide settings that are not assigned
            v.setVisibility(View.GONE);
        }

        // add a tag to each view with the internal name, so we can process stuff in a more human readable way
        v.setTag(setting);
        if(help != null) {
            help.setId(v.getId());
            // Help is hidden when helpID is still 0, as for Group Night Forwarding and for unknown
            // names, or when the description string is empty.
            if (helpID == 0 || getResources().getString(helpID).length() == 0) {
                help.setVisibility(View.GONE);
            }
        }



        return v;
    } // end of addSetting






    /**
     * Lists the personal history as a single-choice dialog over the phoneNumber column, with the
     * last chosen row preselected. Save reopens the forwarding dialog for the same setting with
     * the chosen number. Cancel only logs, so the forwarding dialog, already dismissed, stays
     * closed.
     */
    public void showNumberHistory(final String setting, final String currentPhoneNumberString) {
        final Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.history);
        final Cursor c = db.getPersonalHistory();
        alert.setSingleChoiceItems(c, mSelectedPhoneNumber, "phoneNumber", new DialogInterface.OnClickListener() {
             // Only the row index is remembered; nothing is read from the cursor until Save.
             public void onClick(DialogInterface dialog, int which) {
                // invoked when the user selects one of the choices

                mSelectedPhoneNumber = which;
            }
        });

        alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The cursor is moved to the remembered index and the number is read by column
                // name, so index 2 reads the third history row. If no row was tapped, the index
                // from the previous dialog is used, or 0 the first time.
                c.moveToPosition(mSelectedPhoneNumber);
                int phoneNumber_position = c.getColumnIndex("phoneNumber");
                String PC_phoneNumber = c.getString(phoneNumber_position); // pick the phoneNumber at the selected index

                Log.d(TAG,"showNumberHistory - PositiveButton.onClick - mSelectedPhoneNumber: " + mSelectedPhoneNumber + " - " + PC_phoneNumber );

                showCallForwardingDialog(setting,PC_phoneNumber);
            }
        });

        alert.setNegativeButton(res.getString(R.string.cancel),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Log.d(TAG, "onClick cancel whichButton:" + whichButton);
            }
        });
        // Stored in alertDialog like the forwarding dialog.
        alertDialog = alert.show();
    } // end of showNumberHistory



}
