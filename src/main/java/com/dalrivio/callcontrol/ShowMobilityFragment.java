/*
 * Shows the mobility settings kept in DB under the "BroadWorks Mobility" section and writes the
 * user's changes back. onCreateView inflates the layout and onActivityCreated opens the database,
 * so both must run before showMobility reads attributes into the widgets and attaches listeners.
 * Each change stores the new value, sets the section's "dirty" attribute to "true" and calls
 * OCISession.write(). updateMobility only refreshes the widgets from the database; messageReceived
 * and the phone number dialog call it. The number is edited in a dialog that can open a history
 * picker, and the picker reopens the edit dialog with the chosen number.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Every widget reads its state from db and mView, so no method here may run before onCreateView
 * and onActivityCreated.
 */
public class ShowMobilityFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; null until then, and both showMobility and
     * updateMobility look up widgets in it.
     */
    View mView=null;
	Context mContext;
	static final String TAG= "callcontrolMobilityFragment "; 
	/**
	 * Holds whichever dialog was shown last, either the number editor or the history picker; each
	 * show overwrites it.
	 */
	AlertDialog alertDialog = null;
    SharedPreferences sp=null;
	/**
	 * Opened in onActivityCreated; every read and write of mobility attributes goes through it.
	 */
	DB db = null;
	/**
	 * Index of the history row that is checked when the picker opens; it starts at 0 and keeps the
	 * last tapped row for later pickers.
	 */
	int mSelectedPhoneNumber;
	
	public ShowMobilityFragment() {
		mSelectedPhoneNumber = 0;
	}
	
    /**
     * Any non-null message refreshes every widget whatever its what value; a null message is only
     * logged.
     */
    public void messageReceived( Message msg ) {
        if (msg != null) {
            Log.d(TAG, "messageReceived(), mwg.what: "+msg.what);
            updateMobility();
        }  else
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
    }

    	// Handle the onCreateOptionsMenu from the activity
    	@Override
    	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    		Log.d(TAG, "onCreateOptionsMenu()" );

    	}
    	
    	// Handle the onOptionsItemSelected from the activity
    	@Override
    	   public boolean onOptionsItemSelected( MenuItem item ) {
    	      // The refresh item is reported as handled by returning true, but nothing beyond the
    	      // log happens here.
    	      if( item.getItemId() == R.id.action_refresh) {
    	        Log.d(TAG, "onOptionsItemSelected: action_add");
    	        return true;
    	      } else {
    	        Log.d(TAG, "onOptionsItemSelected: "+item.getItemId());
  	        
    	     return super.onOptionsItemSelected(item);
    	      }
    	   }
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()" );
        // Passing false for attachToRoot leaves attaching the returned view to the framework.
        mView = inflater.inflate(R.layout.broadworks_mobility, container, false);
        return mView;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	   	Log.d(TAG, "onActivityCreated()" );
		super.onActivityCreated(savedInstanceState);

		// The context must be set first because both the preferences wrapper and the database are
		// built from it.
		mContext = getContext();
		sp = new ObscuredSharedPreferences(mContext,mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
		db = new DB(getContext());
		// The database must be open before showMobility, which reads attributes straight away.
		db.open();
				
        showMobility();
    }

    public void showMobility() {
        final CheckBox mobilityActive = (CheckBox) mView.findViewById(R.id.mobility_active_checkbox);
        // The box is checked only when the stored text is exactly "true"; any other value,
        // including an empty one, leaves it unchecked.
        mobilityActive.setChecked(db.getAttributeValue("BroadWorks Mobility","isActive").equals("true"));
        mobilityActive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The value is stored and the section marked dirty before OCISession.write() runs,
                // so the write sees both changes.
                db.setAttributeValue("BroadWorks Mobility","isActive",mobilityActive.isChecked()?"true":"false");
                db.setAttributeValue("BroadWorks Mobility","dirty","true");
                Log.d(TAG, "mobilityActive - Saved ("+db.getAttributeValue("BroadWorks Mobility","isActive")+")");
                OCISession.write();
                }
            });

		Spinner mobilityPhonesToRing = (Spinner) mView.findViewById(R.id.mobility_phonesToRing);
        if (mobilityPhonesToRing != null) {
            String phonesToRing = db.getAttributeValue("BroadWorks Mobility","phonesToRing");
            // Stored text maps to spinner rows as "Fixed" to 0 and "Mobile" to 1; any other text,
            // such as "Both" or an empty value, selects row 2.
            if (phonesToRing.equals("Fixed")) mobilityPhonesToRing.setSelection(0); else
            if (phonesToRing.equals("Mobile")) mobilityPhonesToRing.setSelection(1); else
                mobilityPhonesToRing.setSelection(2);

            // When the listener fires for the initial selection, it writes nothing, because it
            // only writes a value that differs from the stored one.
            mobilityPhonesToRing.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        }

        TextView mobilityMobilePhoneNumber = (TextView) mView.findViewById(R.id.mobility_mobilePhoneNumber_view);
		if (mobilityMobilePhoneNumber != null) {
            mobilityMobilePhoneNumber.setText(db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"));
            mobilityMobilePhoneNumber.setHint(R.string.mobility_mobilePhoneNumber);
			// The number becomes read-only when VaMo is assigned or the stored server version
			// starts with the character '2'; otherwise a click opens the edit dialog.
			if (db.isVamoAssigned() || db.getAttributeValue("Server version","version").startsWith("2")) {
				mobilityMobilePhoneNumber.setEnabled(false);
			}
			else {
				mobilityMobilePhoneNumber.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        // The dialog is seeded with the stored number, not with the text shown in
                        // the view.
                        showMobilityPhoneNumberDialog(db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"));
					}
				});
			}
		}

		// The remaining checkboxes follow the same pattern as the active box: checked when their
		// attribute is "true", and each click stores the new state, marks the section dirty and
		// writes.
		final CheckBox mobilityAlertClickToDialCalls = (CheckBox) mView.findViewById(R.id.mobility_alertClickToDialCalls_checkbox);
		mobilityAlertClickToDialCalls.setChecked(db.getAttributeValue("BroadWorks Mobility","alertClickToDialCalls").equals("true"));
		mobilityAlertClickToDialCalls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("BroadWorks Mobility","alertClickToDialCalls",mobilityAlertClickToDialCalls.isChecked()?"true":"false");
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.d(TAG, "mobility alertClickToDialCalls - Saved ("+db.getAttributeValue("BroadWorks Mobility","alertClickToDialCalls")+")");
				OCISession.write();
			}
		});
		
		final CheckBox mobilityAlertGroupPagingCalls = (CheckBox) mView.findViewById(R.id.mobility_alertGroupPagingCalls_checkbox);
		mobilityAlertGroupPagingCalls.setChecked(db.getAttributeValue("BroadWorks Mobility","alertGroupPagingCalls").equals("true"));
		mobilityAlertGroupPagingCalls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("BroadWorks Mobility","alertGroupPagingCalls",mobilityAlertGroupPagingCalls.isChecked()?"true":"false");
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.d(TAG, "mobility alertGroupPagingCalls - Saved ("+db.getAttributeValue("BroadWorks Mobility","alertGroupPagingCalls")+")");
				OCISession.write();
			}
		});
		
		final CheckBox mobilityEnableDiversionInhibitor = (CheckBox) mView.findViewById(R.id.mobility_enableDiversionInhibitor_checkbox);
		mobilityEnableDiversionInhibitor.setChecked(db.getAttributeValue("BroadWorks Mobility","enableDiversionInhibitor").equals("true"));
		mobilityEnableDiversionInhibitor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("BroadWorks Mobility","enableDiversionInhibitor",mobilityEnableDiversionInhibitor.isChecked()?"true":"false");
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.d(TAG, "mobility enableDiversionInhibitor - Saved ("+db.getAttributeValue("BroadWorks Mobility","enableDiversionInhibitor")+")");
				OCISession.write();
			}
		});
		
		final CheckBox mobilityRequireAnswerConfirmation = (CheckBox) mView.findViewById(R.id.mobility_requireAnswerConfirmation_checkbox);
		mobilityRequireAnswerConfirmation.setChecked(db.getAttributeValue("BroadWorks Mobility","requireAnswerConfirmation").equals("true"));
		mobilityRequireAnswerConfirmation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("BroadWorks Mobility","requireAnswerConfirmation",mobilityRequireAnswerConfirmation.isChecked()?"true":"false");
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.d(TAG, "mobility requireAnswerConfirmation - Saved ("+db.getAttributeValue("BroadWorks Mobility","requireAnswerConfirmation")+")");
				OCISession.write();
			}
		});
		
		// The last checkbox of the screen; updateMobility later refreshes it by looking it up
		// again by id.
		final CheckBox mobilityBroadworksCallControl = (CheckBox) mView.findViewById(R.id.mobility_broadworksCallControl_checkbox);
		mobilityBroadworksCallControl.setChecked(db.getAttributeValue("BroadWorks Mobility","broadworksCallControl").equals("true"));
		mobilityBroadworksCallControl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.setAttributeValue("BroadWorks Mobility","broadworksCallControl",mobilityBroadworksCallControl.isChecked()?"true":"false");
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.d(TAG, "mobility broadworksCallControl - Saved ("+db.getAttributeValue("BroadWorks Mobility","broadworksCallControl")+")");
				OCISession.write();
			}
		});
    }

    private void showMobilityPhoneNumberDialog(String inputNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // A null argument falls back to the stored number; the history picker passes its chosen
        // number here instead.
        String phoneNumber = (inputNumber == null)?db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"):inputNumber;
        alert.setTitle(AccountFragment.getLocalizedSettingName(getContext(),"mobilePhoneNumber"));

        final LinearLayout linearLayout = new LinearLayout(getContext());
        LayoutInflater inflater = getLayoutInflater();
        // The row is inflated without a parent and then wrapped in the LinearLayout that becomes
        // the dialog's view.
        final View viewInflated = inflater.inflate(R.layout.dialog_row_edittext_with_historybutton, null);
        final Button dialogHistoryButton = (Button) viewInflated.findViewById(R.id.dialog_row_history_button);
        if (dialogHistoryButton != null) {
            // With no personal history the button is disabled; otherwise a click dismisses the
            // dialog open at that moment and shows the number history.
            if (db.getPersonalHistoryCount()==0) dialogHistoryButton.setEnabled(false); else
                dialogHistoryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d(TAG, "historyButton clicked - trying to dialog.show().cancel();");
                        // At the time of the click, alertDialog is the edit dialog assigned at the
                        // end of this method, so it closes before the picker opens.
                        if (alertDialog != null) alertDialog.dismiss();
                        showNumberHistory("mobilePhoneNumber", db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"));
                        }
                    });
        } else
            Log.e(TAG, "could not find a historyButton in view");

        final EditText mobilityMobilePhoneNumber = (EditText) viewInflated.findViewById(R.id.dialog_row_editnumber);
        Resources res = getResources();
        mobilityMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        mobilityMobilePhoneNumber.setHint(R.string.number);
        // The field starts with the stored number or the number chosen from history.
        mobilityMobilePhoneNumber.setText(phoneNumber);
        linearLayout.addView(viewInflated);

        alert.setView(linearLayout);
        alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                 // The text is saved exactly as typed, with no checks; an empty field stores an
                 // empty number.
                 String phoneNumber=mobilityMobilePhoneNumber.getEditableText().toString();
                db.setAttributeValue("BroadWorks Mobility", "mobilePhoneNumber", phoneNumber);
                db.setAttributeValue("BroadWorks Mobility", "dirty", "true");
                Log.d(TAG, "BroadWorks Mobility PositiveButton - isActive:"+db.isActive("BroadWorks Mobility")+" dirty:"+db.isDirty("BroadWorks Mobility"));
                // The view is refreshed before the write so it already shows the saved number.
                updateMobility();
                OCISession.write();
            }
        });
        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "BroadWorks Mobility onClick cancel whichButton:" + whichButton);
                // Cancel stores nothing and only redraws the widgets from the database.
                updateMobility();
            }
        });
        // show() returns the dialog, which is kept so the history button can dismiss it.
        alertDialog = alert.show();
    }

    /**
     * Unlike showMobility, this adds no listeners and checks each view for null, so it can run
     * again whenever stored values change.
     */
    public void updateMobility() {
        final CheckBox mobilityActive = (CheckBox) mView.findViewById(R.id.mobility_active_checkbox);
        if (mobilityActive != null)
            mobilityActive.setChecked(db.getAttributeValue("BroadWorks Mobility","isActive").equals("true"));

		Spinner mobilityPhonesToRing = (Spinner) mView.findViewById(R.id.mobility_phonesToRing);
        if (mobilityPhonesToRing != null) {
            String phonesToRing = db.getAttributeValue("BroadWorks Mobility","phonesToRing");
            // The row mapping matches showMobility; if the row changes and the listener fires, it
            // finds the value equal to the stored one and writes nothing.
            if (phonesToRing.equals("Fixed")) mobilityPhonesToRing.setSelection(0); else
                if (phonesToRing.equals("Mobile")) mobilityPhonesToRing.setSelection(1); else
                mobilityPhonesToRing.setSelection(2);
        }

		final TextView mobilityMobilePhoneNumber = (TextView) mView.findViewById(R.id.mobility_mobilePhoneNumber_view);
		if (mobilityMobilePhoneNumber != null) {
			mobilityMobilePhoneNumber.setText(db.getAttributeValue("BroadWorks Mobility","mobilePhoneNumber"));
			// Here only the version test disables the number view, and nothing re-enables it.
			if (db.getAttributeValue("Server version","version").startsWith("2")) mobilityMobilePhoneNumber.setEnabled(false);
		}
		
		CheckBox alertClickToDialCalls = (CheckBox) mView.findViewById(R.id.mobility_alertClickToDialCalls_checkbox);
		if (alertClickToDialCalls != null)
			alertClickToDialCalls.setChecked(db.getAttributeValue("BroadWorks Mobility","alertClickToDialCalls").equals("true"));
		
		CheckBox alertGroupPagingCalls = (CheckBox) mView.findViewById(R.id.mobility_alertGroupPagingCalls_checkbox);
		if (alertGroupPagingCalls != null)
			alertGroupPagingCalls.setChecked(db.getAttributeValue("BroadWorks Mobility","alertGroupPagingCalls").equals("true"));
		
		CheckBox enableDiversionInhibitor = (CheckBox) mView.findViewById(R.id.mobility_enableDiversionInhibitor_checkbox);
		if (enableDiversionInhibitor != null)
			enableDiversionInhibitor.setChecked(db.getAttributeValue("BroadWorks Mobility","enableDiversionInhibitor").equals("true"));
		
		CheckBox requireAnswerConfirmation = (CheckBox) mView.findViewById(R.id.mobility_requireAnswerConfirmation_checkbox);
		if (requireAnswerConfirmation != null)
			requireAnswerConfirmation.setChecked(db.getAttributeValue("BroadWorks Mobility","requireAnswerConfirmation").equals("true"));
		
		CheckBox broadworksCallControl = (CheckBox) mView.findViewById(R.id.mobility_broadworksCallControl_checkbox);
		if (broadworksCallControl != null)
			broadworksCallControl.setChecked(db.getAttributeValue("BroadWorks Mobility","broadworksCallControl").equals("true"));
    }

    public void showNumberHistory( final String settingName, String phoneNumber) {

        Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder( getContext() );

        alert.setTitle(R.string.history);
        // The cursor supplies the picker rows, and its "phoneNumber" column serves both as row
        // labels and as the value read back on Save.
        final Cursor cursor = db.getPersonalHistory();
        alert.setSingleChoiceItems(cursor, mSelectedPhoneNumber, "phoneNumber", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item ) {
                // A tap only records the row index; nothing is stored until Save.
                mSelectedPhoneNumber = item;
            }
        });
        alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The cursor moves to the recorded row before its number is read, for example row
            	// 2 yields the third history entry.
            	cursor.moveToPosition(mSelectedPhoneNumber);
            	String phoneNumber=cursor.getString(cursor.getColumnIndex("phoneNumber"));
            	Log.d(TAG, "showNumberHistory - PositiveButton.onClick - mSelectedPhoneNumber: "+mSelectedPhoneNumber+" - "+phoneNumber);
                // The chosen number is not saved here; it reopens the edit dialog prefilled, and
                // the user must press Save there to store it.
                showMobilityPhoneNumberDialog(phoneNumber);
            }
        });
        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Cancel only closes the picker; the edit dialog was already dismissed, so neither
              // dialog remains.
              Log.d(TAG,"onClick cancel whichButton:"+whichButton);
            }
        });
        alertDialog = alert.show();
    }

	/**
	 * Turns a spinner row into the stored "phonesToRing" text and writes it only when it changes.
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected( AdapterView<?> parent, View v, int pos, long id ) {
			Log.v(TAG, "onPhonesToRingSelected() v.getId()=" + v.getId()+" tag="+v.getTag()+" position="+pos);
			String phonesToRing="";
			// Rows 0, 1 and 2 give "Fixed", "Mobile" and "Both"; any other position leaves the
			// text empty.
			switch (pos) {
				case 0: 
					phonesToRing="Fixed";
					break;
				case 1: 
					phonesToRing="Mobile";
					break;
				case 2: 
					phonesToRing="Both";
					break;
			}

			// Nothing is written for an empty value or one equal to the stored one; for example,
			// picking row 1 while "Mobile" is stored does nothing.
			if (phonesToRing.length() > 0 && ! phonesToRing.equals(db.getAttributeValue("BroadWorks Mobility","phonesToRing"))) {
				db.setAttributeValue("BroadWorks Mobility","phonesToRing",phonesToRing);
				db.setAttributeValue("BroadWorks Mobility","dirty","true");
				Log.v(TAG, "onPhonesToRingSelected() - "+db.getAttributeValue("BroadWorks Mobility","phonesToRing"));
				OCISession.write();
			}
		}
		    
		/**
		 * Clearing the selection keeps the stored value and is only logged.
		 */
		public void onNothingSelected( AdapterView<?> parent ) {
			Log.v( TAG, "onNothingSelected()" );
		}
	}
}
