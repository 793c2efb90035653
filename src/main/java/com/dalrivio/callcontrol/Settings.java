/*
 * Builds a settings tab as a Fragment: a scrolling list with one row per assigned call setting,
 * call center rows, an optional upgrade offer and a version footer, each showing the current
 * state. onActivityCreated opens the preferences and db, then reloadView gets rows from addSetting
 * and addCallCenter, and addSetting fills their text through updateSettingDescription. Row clicks
 * are dispatched by view id to dialogs or child fragments; the dialogs store the change, mark it
 * "dirty" and call OCISession.write(). messageReceived forwards messages to attached child
 * fragments and refreshes rows. Description refreshes search the static settings_view, so
 * reloadView has to run first.
 */
package com.dalrivio.callcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implements RadioGroup.OnCheckedChangeListener so that showCallMethods can register this fragment
 * on the call-method radio group and receive each choice in onCheckedChanged.
 */
public class Settings extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public static Context settings_context;
    /**
     * Context captured in onCreateView and passed to the preferences wrapper in onActivityCreated;
     * being static, it holds the context of whichever instance created its view last.
     */
    public static Context me;

	public static final String TAG = "callcontrolSettings";
	/**
	 * Root view inflated in onCreateView; reloadView copies it into settings_view, and
	 * showCallMethods looks up the call-method radio buttons inside it.
	 */
	private View mView;

    /**
     * Preference store built in onActivityCreated; read here for the separator color, promo code,
     * sign-in flag, provider and username, and written once by showUpgradeNotice.
     */
    SharedPreferences sp;

	Cursor cursor;
	
	/**
	 * Each TAG_ value becomes the id of a setting row, and of its info button, in addSetting, so
	 * setting_click and setting_set_click can switch on v.getId(); the values have to stay
	 * distinct from each other for those switches to work.
	 */
	public static final int TAG_REMOTE_OFFICE = 100001; 
	public static final int TAG_CALL_FORWARDING_ALWAYS = 100002; 
	public static final int TAG_CALL_FORWARDING_BUSY = 100003; 
	public static final int TAG_CALL_FORWARDING_NO_ANSWER = 100004; 
	public static final int TAG_CALL_FORWARDING_NOT_REACHABLE = 100005; 
	private static final int TAG_DO_NOT_DISTURB = 100006;
	private static final int TAG_BROADWORKS_ANYWHERE = 100007;
	private static final int TAG_COMMPILOT_EXPRESS = 100008;
	public static final int TAG_SIMULTANEOUS_RING_PERSONAL = 100009;
	private static final int TAG_CIDB = 100010;
	private static final int TAG_CALL_CENTER = 300031;
	private static final int TAG_CALL_METHOD = 100012;
	private static final int TAG_ACCOUNT = 100013;
	public static final int TAG_BROADWORKS_MOBILITY = 100014;
	private static final int TAG_VOICE_MESSAGING = 100015;
    private static final int TAG_GROUP_NIHGT_FORWARDING = 100016;
    private static final int TAG_CALL_FORWARDING = 100017;
    private static final int TAG_MEX = 100018;
    private static final int TAG_ABOUT = 100019;
    private static final int TAG_CALL_RECORDING = 100020;
    private static final int TAG_PROMOCODE = 100021;

    /**
     * Static copy of mView made at the start of reloadView; updateSettingDescription and
     * updateCallCenterDescriptions search it for views, so both depend on reloadView having run at
     * least once.
     */
    private static View settings_view;
    /**
     * Shared through a static field and replaced by a freshly opened instance in both
     * onActivityCreated and onResume; every read and write of setting attributes in this class
     * goes through it.
     */
    private static DB db;
    private static View cf_settings_view;
    /**
     * Call center loaded by showCallCenterDialog; the dialog's positive button reads and changes
     * this object at click time, not a value captured when the dialog was built.
     */
    private static CallCenter glocalcc = null;

    /**
     * Indices of the current choice in the single-choice dialogs; item listeners update them and
     * the positive buttons map them back to stored strings. They live on the fragment, so an index
     * survives from one dialog to the next when the stored state matches no item.
     */
    private int selectedCommPilotProfile = 0;
    private int selectedRecordingOption = 0;
    private int selectedACDstate = 0;
    private int selectedPhoneNumber = 0;
    /**
     * Upper bound on call center rows: with 150 rows in the cursor, addCallCenters and
     * updateCallCenterDescriptions handle only the first 100.
     */
    private static final int MAX_CALL_CENTERS = 100;
	/**
	 * Set by setUserVisibleHint; messageReceived refreshes most rows only while this is true.
	 */
	private boolean mIsVisibleToUser=false;
	/**
	 * Set by onActivityResult when a phone number comes back, so the next onResume skips its
	 * reloadView once; onResume clears it again, so later resumes rebuild the list as usual.
	 */
	private static boolean dontReload = false;
	private boolean beta = true;
	/**
	 * Kept so the dial button in a MEX row can close the dialog that contains it after placing the
	 * call.
	 */
	private static AlertDialog mexDialog = null;
    /**
     * Color of the one-pixel separators from addSeperator; loaded from the "SEPERATOR_COLOR"
     * preference, with gray as the default.
     */
    private int seperatorColor = Color.GRAY;
	/**
	 * Last fallback for the remote office number field when neither an argument nor a stored
	 * number is available.
	 */
	private static String myPhoneNumber = "";

    /**
     * Appends one row and one separator per call center from db.getAllCallCenters(), then closes
     * the cursor. A single CallCenter object is refilled on each pass; addCallCenter keeps no
     * reference to it and only copies its fields into text, tags and the view id.
     */
    private void addCallCenters(LinearLayout l) {
		CallCenter cc = new CallCenter();
		Cursor cursor = db.getAllCallCenters();
		int count = 0;
		Log.d(TAG,"call centers: "+cursor.getCount());
		// moveToNext is tested before the count, so the loop ends at the last row or after
		// MAX_CALL_CENTERS rows, whichever comes first.
		while ( cursor.moveToNext() && count <  MAX_CALL_CENTERS) {
			// The log line reads columns 0 through 6 by position, so the cursor has to have at
			// least seven columns for getString not to throw.
			Log.d(TAG,cursor.getString(0) + " " 
			+ cursor.getString(1) + " "
			+ cursor.getString(2) + " "
			+ cursor.getString(3) + " "
			+ cursor.getString(4) + " "
			+ cursor.getString(5) + " "
			+ cursor.getString(6));
			cc.PhoneNumber=cursor.getString(cursor.getColumnIndex("PhoneNumber"));
			cc.Available=cursor.getString(cursor.getColumnIndex("Available"));
			cc.Extension=cursor.getString(cursor.getColumnIndex("Extension"));
			cc.LogoffAllowed=cursor.getString(cursor.getColumnIndex("LogoffAllowed"));
			cc.Name=cursor.getString(cursor.getColumnIndex("Name"));
			cc.ServiceUserId=cursor.getString(cursor.getColumnIndex("ServiceUserId"));
			// The _id column is read as text and parsed; the number becomes the row's view id,
			// which call_center_click later hands to showCallCenterDialog. A non-numeric value
			// throws NumberFormatException.
			cc.id=Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
			l.addView(addCallCenter(cc));
            l.addView(addSeperator());
			count++;
		}
		cursor.close();
	}

	/**
	 * Inflates a setting_row for one call center. The title uses Name when present, else
	 * "PhoneNumber (Extension)", else Extension alone; an empty Name with PhoneNumber "5550100"
	 * and Extension "12" gives "5550100 (12)". The status shows the on string only when Available
	 * is exactly "true".
	 */
	private View addCallCenter(CallCenter call_center) {
		View setting_row_view = getLayoutInflater().inflate(R.layout.setting_row, null);
        Resources res = getResources();
        ImageButton settingsButton = (ImageButton)setting_row_view.findViewById(R.id.setting_row_button);
        // The info button is wired only when setting descriptions are enabled through
        // callcontrolTabBar; otherwise it is hidden.
        if (settingsButton != null && callcontrolTabBar.showSettingDescriptions) {
            settingsButton.setOnClickListener(call_center_set_click);
        } else {
            settingsButton.setVisibility(View.GONE);
        }
		TextView name = (TextView)setting_row_view.findViewById(R.id.setting_row_name);
		String call_center_name = "";
		if ( call_center.Name != null && call_center.Name.length() > 0 ) {
			call_center_name += call_center.Name;
		} else if ( call_center.PhoneNumber != null && call_center.PhoneNumber.length() > 0 ) {
			call_center_name += call_center.PhoneNumber+" ("+call_center.Extension+")";
		} else {
			call_center_name += call_center.Extension;
		}
		name.setText(call_center_name);
		// Tags "ccName<id>" and "ccStatus<id>" (for id 7: "ccName7" and "ccStatus7") let
		// updateCallCenterDescriptions find these views later by tag without keeping references to
		// them.
		name.setTag("ccName"+call_center.id);
		TextView description = (TextView) setting_row_view.findViewById(R.id.setting_row_description);
		description.setTag("ccStatus"+call_center.id);
		String call_center_status = res.getString(R.string.callcenter_off);
		if ( call_center.Available != null && call_center.Available.equals("true") ) {
			call_center_status = res.getString(R.string.callcenter_on);
		}
		description.setText(call_center_status);
		// Only centers whose LogoffAllowed is exactly "true" get a click listener; the rest are
		// drawn disabled, so the user cannot join or leave them from this list.
		if ( call_center.LogoffAllowed != null && call_center.LogoffAllowed.equals("true") ) {
			setting_row_view.setOnClickListener(call_center_click);
		} else {
			name.setEnabled(false);
			description.setEnabled(false);
			setting_row_view.setEnabled(false);
		}
		setting_row_view.setTag("cc"+call_center.id);
		setting_row_view.setId(call_center.id);
		return ( setting_row_view );
	}

    /**
     * Does nothing unless the fragment is attached. It first hands the message to each child
     * fragment currently registered under its tag, then refreshes this fragment's own rows. The
     * lookup tags, trailing spaces included, match exactly the tags setting_click passes to
     * showFragment, so a child opened there receives these messages.
     */
    void messageReceived(Message msg) {
		if (isAdded() ) {
			ShowAnywhereLocationsFragment anywhere_fragment = (ShowAnywhereLocationsFragment) getChildFragmentManager().findFragmentByTag("AnywhereFragment ");
			if (anywhere_fragment != null) {
				anywhere_fragment.messageReceived(msg);
			}
			ShowVoiceMessagingFragment vm_fragment = (ShowVoiceMessagingFragment) getChildFragmentManager().findFragmentByTag("callcontrolVMFragment ");
			if (vm_fragment != null) {
				vm_fragment.messageReceived(msg);
			}
			ShowSimRingNumbersFragment simring_fragment = (ShowSimRingNumbersFragment) getChildFragmentManager().findFragmentByTag("callcontrolSimRingFragment ");
			if (simring_fragment != null) {
				simring_fragment.messageReceived(msg);
			}
			ShowCallForwardingFragment cf_fragment = (ShowCallForwardingFragment) getChildFragmentManager().findFragmentByTag("callcontrolCallForwardingFragment ");
			if (cf_fragment != null) {
				cf_fragment.messageReceived(msg);
			}
			ShowMobilityFragment mobility_fragment = (ShowMobilityFragment) getChildFragmentManager().findFragmentByTag("callcontrolMobilityFragment ");
			if (mobility_fragment != null) {
				mobility_fragment.messageReceived(msg);
			}
			AccountFragment account_fragment = (AccountFragment) getChildFragmentManager().findFragmentByTag("Account");
			if (account_fragment != null) {
				account_fragment.messageReceived(msg);
			}

			// Most codes refresh only the row they concern and only while the tab is visible; the
			// four call forwarding codes all refresh the combined "Call Forwarding" summary row,
			// which lists which forwarding kinds are active.
			switch ( msg.what ) {
			case Messages.MSG_RO_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Remote Office");
				}
				break;
			case Messages.MSG_DND_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Do Not Disturb");
				}
				break;
			case Messages.MSG_CFA_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Forwarding");
				}
				break;
			case Messages.MSG_CFB_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Forwarding");
				}
				break;
			case Messages.MSG_CFNA_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Forwarding");
				}
				break;
			case Messages.MSG_CFNR_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Forwarding");
				}
				break;
			case Messages.MSG_ANYWHERE_UPDATED:
				Log.e(TAG, "handleMessage - msg.what: MSG_ANYWHERE_UPDATED");
				if (mIsVisibleToUser) {
					updateSettingDescription("BroadWorks Anywhere");
				}
				break;
			// These two codes share one handler; the two ifs only pick the log text.
			case Messages.MSG_PROFILE_UPDATE:
				// fall through
			case Messages.MSG_SETTINGS_UPDATED:
				if ( msg.what == Messages.MSG_PROFILE_UPDATE ) {
					Log.d(TAG, "handleMessage - msg.what:  CAPSession.MSG_PROFILE_UPDATE");
				}
				if ( msg.what == Messages.MSG_SETTINGS_UPDATED ) {
					Log.d(TAG, "handleMessage - msg.what: OCISession.MSG_SETTINGS_UPDATED");
				}
				if (mIsVisibleToUser) {
					// A null name makes updateSettingDescription refresh every row it handles;
					// call center status rows are not among them, so they are refreshed by a
					// separate call.
					updateSettingDescription(null);
					updateCallCenterDescriptions();
				}
				break;
			case Messages.MSG_SETTINGS_SUCCESS:
				if (mIsVisibleToUser) {
					updateSettingDescription(null);
					updateCallCenterDescriptions();
				}
				break;
			case Messages.MSG_CPE_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("CommPilot Express");
				}
				break;
			case Messages.MSG_SR_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Simultaneous Ring Personal");
				}
				break;
			case Messages.MSG_CIDB_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Calling Line ID Delivery Blocking");
				}
				break;
			case Messages.MSG_CC_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Call Center");
					updateCallCenterDescriptions();
				}
				break;
			case Messages.MSG_MOBILITY_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("BroadWorks Mobility");
				}
				break;
			case Messages.MSG_VOICEMESSAGING_UPDATED:
				if (mIsVisibleToUser) {
					updateSettingDescription("Voice Messaging User");
				}
				break;
			// Verify done rebuilds the whole list even when the tab is hidden, because the set of assigned
			// settings may have changed.
			case Messages.MSG_OCI_VERIFY_DONE:
				Log.d(TAG, "handleMessage - msg.what: OCISession.MSG_OCI_VERIFY_DONE - doing a reloadView()");
				reloadView();
				break;
			case Messages.MSG_SETTINGS_ERROR:
				// For a settings error, msg.obj must be a String; the cast would fail on anything else.
				Log.e(TAG, "handleMessage - msg.what: MSG_SETTINGS_ERROR: "+(String)msg.obj);
				Toast.makeText(getContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			// Unlike the other codes, a call recording update refreshes even when the tab is not visible.
			case Messages.MSG_CR_UPDATED:
				updateSettingDescription("Call Recording");
				break;
			default:
				Log.e(TAG, "handleMessage - (unknown) msg.what: "+msg.what);
			}
		}
    }
    
    void setContentView(int settings) {
	Log.e(TAG, "setContentView()");
    }
    
    void setContentView(View v) {
	Log.e(TAG, "setContentView()");
    }

	/*** START FRAGMENT METHODS *************************************************************************/ 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout and records the context; the list itself is built in
		// onActivityCreated, once preferences and db are available. setHasOptionsMenu(true) makes
		// the host call onCreateOptionsMenu and onOptionsItemSelected for this fragment.
		Log.v(TAG,"onCreateView()");
		mView = inflater.inflate(R.layout.settings, container, false);
		me = getContext();
		setHasOptionsMenu(true);
		return mView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated()");
		
		// Wraps the application's private preferences file, named after the package, in
		// ObscuredSharedPreferences; every later sp read and write goes through that wrapper.
		sp = new ObscuredSharedPreferences(
        		me, getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE)
				);

		// Opened here because reloadView, called at the end of this method, queries db for every
		// row.
		db = new DB(getContext());
		db.open();

        seperatorColor = sp.getInt("SEPERATOR_COLOR", Color.GRAY);
        
		// Marks "Call Method" as not assigned each time this runs; reloadView adds ordinary rows
		// only when db.isAssigned is true, so the call-method row is left out of the list.
		db.setAttributeValue("Call Method", "isAssigned", "false");
		reloadView();
    }
	
	/**
	 * Rebuilds the whole list: a new vertical LinearLayout is filled and then swapped into the
	 * scroll view, dropping every row of the previous build. settings_view is set first, but the
	 * new rows are not inside it until the final swap, so addSetting takes each new row's text
	 * from the return value of updateSettingDescription rather than from the view lookup.
	 */
	void reloadView() {
        LayoutInflater layout_inflater = getLayoutInflater();
        settings_view = mView;
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout calllayout = (LinearLayout)settings_view.findViewById(R.id.settings);
		ScrollView scrollview = (ScrollView)calllayout.findViewById(R.id.settingsScrollView);
		// Column 0 of each row is the setting name; rows are added in the order the cursor returns
		// them.
		Cursor cursor = db.getAllSettingNames();		

		while (cursor.moveToNext()) {
			String setting_name = cursor.getString(0);
			if ( db.showInSettings(setting_name) ) {
				// Call Center is handled apart from isAssigned: nothing is shown unless at least
				// one call center is stored, the agent state row also needs "showAgentACDState" to
				// be "true" and a non-empty "agentACDState", and the call center rows are added
				// whenever the count is above zero.
				if (setting_name.equals("Call Center") && db.getCallCenterCount() > 0) {
					if ( db.getAttributeValue("Call Center", "showAgentACDState").equals("true")
							 && !db.getAttributeValue("Call Center", "agentACDState").equals("") ) {
						l.addView(addSetting(setting_name));
                        l.addView(addSeperator());
                    }
					addCallCenters(l);
				} else {
					if ( db.isAssigned(setting_name) ) {
						l.addView(addSetting(setting_name));
                        l.addView(addSeperator());
                    }
				}
			}
		}

		cursor.close();
		// The upgrade row appears only for a signed-in user whose stored promo code is exactly 24
		// characters long and whose "provider" preference equals one fixed value; addSetting keeps
		// this row visible even though it is not an assigned setting.
		String promoCode = sp.getString("promoCode", "");
        if (
            sp.getBoolean("signedin", false)
            && promoCode != null 
            && !promoCode.isEmpty()
            && promoCode.length() == 24
            && sp.getString("provider","").equals("winther")
            ) 
        {
            Log.d(TAG, "showing upgrade offer");
            l.addView(addSetting("promoCode"));
            l.addView(addSeperator());
        }

        String copyright = "";
        try {
            copyright = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("copyright");
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "reloadView- Failed to load meta-data, NameNotFound: " + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e(TAG, "reloadView - Failed to load meta-data, NullPointer: " + ex.getMessage());
        }
        if (copyright != null && copyright.length() > 0) {
            Log.d(TAG, "reloadView() - " + copyright);

            View copyright_view = layout_inflater.inflate(R.layout.copyright, null);

            String version = "";
            int verCode = 1;
            String appName = "";
            try {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                verCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                appName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();
            } catch ( android.content.pm.PackageManager.NameNotFoundException e ) {
                Log.e(TAG, "reloadView - NameNotFoundException e: "+e.getMessage());
            }
            String version_and_copyright = appName+" "+version+"("+verCode+")"+"\n"+copyright;
            if (copyright_view != null) {
                TextView copyright_text = (TextView) copyright_view.findViewById(R.id.copyright);
                if (copyright_text != null) {
                    copyright_text.setText(version_and_copyright);
                    l.addView(copyright_view);
                }
            }
        } else {
            Log.e(TAG, "reloadView() - no copyright value found");
        }


		// Old content is removed before the new list is added because a ScrollView accepts only
		// one direct child.
		scrollview.removeAllViews();
		scrollview.addView(l);
	}
	
	/**
	 * Reopens db, refreshes the rows currently inside settings_view, then rebuilds the list unless
	 * onActivityResult set dontReload. Clearing dontReload afterwards limits the skip to this one
	 * resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume() ");
		db = new DB(getContext());
		db.open();
		updateSettingDescription(null);
		if ( beta ) {
			Log.d(TAG, "onResume() done");
		}
		
		if ( !dontReload ) {
			reloadView();
		}
		dontReload = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}


	/*** END FRAGMENT METHODS *************************************************************************/ 

    private View.OnClickListener call_center_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // v.getId() is the call center id set in addCallCenter. The join/leave dialog opens
            // only while OCISession.connectionState is OCIStateReady; otherwise a "not connected"
            // toast is shown.
            if ( OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady ) {
				showCallCenterDialog(v.getId());
            } else {
				Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            }
		}
    };
    
    /**
     * Info button on call center rows; shows the same help text as the Call Center case of
     * setting_set_click.
     */
    private View.OnClickListener call_center_set_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "cc.setting_row_button.onClick()");
			showSettingHelpText(R.string.call_center, R.string.description_for_call_center);
		}
    };

    /**
     * Loads the call center by id into glocalcc and offers one button that joins or leaves it. The
     * title follows the same Name, "PhoneNumber (Extension)", Extension order as the row. If the
     * id is not found, only a log entry is written and no dialog appears.
     */
    private void showCallCenterDialog(int id) {
		final int _id = id;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        Resources res = getResources();
        
		Log.d(TAG, "showCallCenterDialog - trying to get id "+_id);
		glocalcc = db.getCallCenter(_id);
		if ( glocalcc != null ) {
			Log.d(TAG, "showCallCenterDialog - "+glocalcc.PhoneNumber+"/"+glocalcc.Name+" Available="+glocalcc.Available);
			if ( glocalcc.Name != null && glocalcc.Name.length() > 0 ) {
				builder.setTitle(glocalcc.Name);
			} else if (glocalcc.PhoneNumber != null && glocalcc.PhoneNumber.length() > 0 ) {
				builder.setTitle(glocalcc.PhoneNumber+" ("+glocalcc.Extension+")");
			} else {
				builder.setTitle(glocalcc.Extension);
			}
			// The button label is chosen from Available when the dialog is built; the click
			// handler tests Available again at click time before flipping it between "true" and
			// "false".
			builder.setPositiveButton(res.getString(glocalcc.Available.equals("true") ? R.string.callcenter_unjoin : R.string.callcenter_join), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if ( glocalcc.Available.equals("true") ) {
						glocalcc.Available="false";
					} else {
						glocalcc.Available="true";
					}
					// Most editing dialogs in this class repeat these steps: store the changed
					// value, set the setting's "dirty" attribute to "true", call
					// OCISession.write() and refresh the row, though some refresh before the
					// write. Here the refresh covers the call center status texts.
					db.updateCallCenter(glocalcc);
					db.setAttributeValue("Call Center", "dirty", "true");
					Log.d(TAG, "showCallCenterDialog - PositiveButton - "+glocalcc.PhoneNumber+"/"+glocalcc.Name+" Available="+glocalcc.Available);
					OCISession.write();
					updateCallCenterDescriptions();
				}
			});
			builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "onClick cancel whichButton:"+whichButton);
					// Cancel also refreshes the status texts, rewriting them from the stored
					// values.
					updateCallCenterDescriptions();
				}
			});
			builder.show();
		} else {
			Log.e(TAG, "showCallCenterDialog - id - "+_id+" not found");
		}
	}

	/**
	 * Re-reads every call center and rewrites name and status of the rows already on screen, found
	 * inside settings_view by their "ccName<id>" and "ccStatus<id>" tags. A center without a row
	 * is only logged; rows for new centers appear only after reloadView.
	 */
	private void updateCallCenterDescriptions() {
		CallCenter call_center = new CallCenter();
		Resources res = getResources();
		Cursor cursor = db.getAllCallCenters();
		int count = 0;
		Log.d(TAG,"updateCallCenterDescriptions() - call centers: "+cursor.getCount());
		while ( cursor.moveToNext() && count <  MAX_CALL_CENTERS) {
			Log.d(TAG,"updateCallCenterDescriptions() "+cursor.getString(0) + " " 
			+ cursor.getString(1) + " "
			+ cursor.getString(2) + " "
			+ cursor.getString(3) + " "
			+ cursor.getString(4) + " "
			+ cursor.getString(5) + " "
			+ cursor.getString(6));
			call_center.PhoneNumber=cursor.getString(cursor.getColumnIndex("PhoneNumber"));
			call_center.Available=cursor.getString(cursor.getColumnIndex("Available"));
			call_center.Extension=cursor.getString(cursor.getColumnIndex("Extension"));
			call_center.LogoffAllowed=cursor.getString(cursor.getColumnIndex("LogoffAllowed"));
			call_center.Name=cursor.getString(cursor.getColumnIndex("Name"));
			call_center.ServiceUserId=cursor.getString(cursor.getColumnIndex("ServiceUserId"));
			call_center.id=Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));

			TextView name = (TextView)settings_view.findViewWithTag("ccName"+call_center.id);
			if ( name != null ) {
				String call_center_name = "";
				if ( call_center.Name != null && call_center.Name.length() > 0 ) {
					call_center_name += call_center.Name;
				} else if ( call_center.PhoneNumber != null && call_center.PhoneNumber.length() > 0 ) {
					call_center_name += call_center.PhoneNumber+" ("+call_center.Extension+")";
				} else {
					call_center_name += call_center.Extension;
				}
				name.setText(call_center_name);
			} else {
				Log.e(TAG, "updateCallCenterDescriptions() - name findViewWithTag(ccName"+call_center.id+") returned nada");
			}
			TextView description = (TextView)settings_view.findViewWithTag("ccStatus"+call_center.id);
			if ( description != null ) {
				String call_center_status = res.getString(R.string.callcenter_off);
				if ( call_center.Available.equals("true") ) {
					call_center_status = res.getString(R.string.callcenter_on);
				}
				description.setText(call_center_status);
			} else {
				Log.e(TAG, "updateCallCenterDescriptions() - description findViewWithTag(ccStatus"+call_center.id+") returned nada");
			}
			count++;
		}
		cursor.close();
	}


	/**
	 * Returns a plain View colored seperatorColor; having no content, its minimum height of 1
	 * makes it a one-pixel line between rows.
	 */
	public View addSeperator() {
		View view = new View(getContext());
		view.setBackgroundColor(seperatorColor);
		view.setMinimumHeight(1);
		return view;
	}


	/**
	 * Inflates one setting row and fills name, description, click handlers and info button. The
	 * chain below uses separate ifs, each matching one setting name: it sets the row id to a TAG_
	 * constant for the click switches, fills the description from updateSettingDescription's
	 * return value, and picks the help text. A name matched by none of them keeps the row id from
	 * the layout and an empty description.
	 */
	public View addSetting(final String setting) {
		Log.d(TAG, "addSetting(" + setting + "), isAssigned:" + db.isAssigned(setting));
		View setting_row_view = getLayoutInflater().inflate(R.layout.setting_row, null);

        TextView name = (TextView)setting_row_view.findViewById(R.id.setting_row_name);
        name.setText(AccountFragment.getLocalizedSettingName(getContext(), setting));
        TextView description = (TextView) setting_row_view.findViewById(R.id.setting_row_description);
		// The description view's id comes from the setting's "displayOrder" value;
		// updateSettingDescription later finds this text view with findViewById on the same id, so
		// each setting needs its own value.
		description.setId(db.getID(setting, "displayOrder"));

        ImageButton settingsButton = (ImageButton)setting_row_view.findViewById(R.id.setting_row_button);
        if (settingsButton != null) {
			if ( callcontrolTabBar.showSettingDescriptions ) {
                settingsButton.setOnClickListener(setting_set_click);
			} else {
				settingsButton.setVisibility(View.GONE);
			}
        } else {
            Log.d(TAG, "addSetting(),  setting_row_button not found");
        }
		// Every row gets setting_click; whether a click does anything is decided there from the
		// row id and the connection state.
		setting_row_view.setOnClickListener(setting_click);

		// help text shown by the info button; 0 hides the button
		int showInfoButton = 0;

		// rows without a matching setting below get an empty description
		description.setText("");

		if ( setting.equals("Call Recording") ) {
			setting_row_view.setId(TAG_CALL_RECORDING);
			description.setText(updateSettingDescription("Call Recording"));
			showInfoButton = R.string.description_for_call_recording;
		}

		if ( setting.equals("MEX") ) {
			setting_row_view.setId(TAG_MEX);
			description.setText(updateSettingDescription("MEX"));
			showInfoButton = R.string.description_for_MEX;
		}
		
		if ( setting.equals("Call Forwarding") ) {
			setting_row_view.setId(TAG_CALL_FORWARDING);
			description.setText(updateSettingDescription("Call Forwarding"));
			showInfoButton = R.string.description_for_callforwarding;
		}
		
		if ( setting.equals("Call Center") ) {
			// The Call Center row is labelled as the agent ACD state, while the individual call
			// centers get their own rows from addCallCenters.
			name.setText(R.string.agentACDstate);
			setting_row_view.setId(TAG_CALL_CENTER);
			description.setText(updateSettingDescription("Call Center"));
			showInfoButton = R.string.description_for_call_center;
		}
		
		if ( setting.equals("Calling Line ID Delivery Blocking") ) {
			setting_row_view.setId(TAG_CIDB);
			description.setText(updateSettingDescription("Calling Line ID Delivery Blocking"));
			showInfoButton = R.string.description_for_CIDB;
		}
		
		if (setting.equals("BroadWorks Anywhere")) {
			setting_row_view.setId(TAG_BROADWORKS_ANYWHERE);
			showInfoButton = R.string.description_for_broadworks_anywhere;
			description.setText(updateSettingDescription("BroadWorks Anywhere"));
		}
		
		if ( setting.equals("Remote Office") ) {
			setting_row_view.setId(TAG_REMOTE_OFFICE);
			description.setText(updateSettingDescription("Remote Office"));
			showInfoButton = R.string.description_for_remote_office;
		}
		
		if ( setting.equals("Do Not Disturb") ) {
			setting_row_view.setId(TAG_DO_NOT_DISTURB);
			description.setText(updateSettingDescription("Do Not Disturb"));
			showInfoButton = R.string.description_for_do_not_disturb;
		}
		
		if(setting.equals("Call Forwarding Always")){
			setting_row_view.setId(TAG_CALL_FORWARDING_ALWAYS);
			description.setText(updateSettingDescription("Call Forwarding Always"));
			showInfoButton = R.string.description_for_callforwarding_always;
		}
		
		if(setting.equals("Call Forwarding Busy")){
			setting_row_view.setId(TAG_CALL_FORWARDING_BUSY);
			description.setText(updateSettingDescription("Call Forwarding Busy"));
			showInfoButton = R.string.description_for_callforwarding_busy;
		}
		
		if(setting.equals("Call Forwarding No Answer")){
			setting_row_view.setId(TAG_CALL_FORWARDING_NO_ANSWER);
			description.setText(updateSettingDescription("Call Forwarding No Answer"));
			showInfoButton = R.string.description_for_callforwarding_no_answer;
		}
		
		if(setting.equals("Call Forwarding Not Reachable")){
			setting_row_view.setId(TAG_CALL_FORWARDING_NOT_REACHABLE);
			description.setText(updateSettingDescription("Call Forwarding Not Reachable"));
			showInfoButton = R.string.description_for_callforwarding_not_reachable;
		}
		
		if(setting.equals("CommPilot Express")){
			setting_row_view.setId(TAG_COMMPILOT_EXPRESS);
			description.setText(updateSettingDescription("CommPilot Express"));
			showInfoButton = R.string.description_for_commpilot_express;
		}
		
		if ( setting.equals("Simultaneous Ring Personal") ) {
			setting_row_view.setId(TAG_SIMULTANEOUS_RING_PERSONAL);
			description.setText(updateSettingDescription("Simultaneous Ring Personal"));
			showInfoButton = R.string.description_for_simultaneous_ring_personal;
		}

		if ( setting.equals("Call Method") ) {
			setting_row_view.setId(TAG_CALL_METHOD);
			description.setText(updateSettingDescription("Call Method"));
			showInfoButton = R.string.description_for_call_method;
		}

		// The account row shows the stored username and has no info button; setting_click opens it
		// even without a ready connection.
		if ( setting.equals("Account information") ) {
			name.setText(R.string.account);
			setting_row_view.setId(TAG_ACCOUNT);
			description.setText(sp.getString("username", ""));
			if ( settingsButton != null ) settingsButton.setVisibility(View.GONE);
		}

		// The promo row's text comes from resources, not from db; clicking it opens
		// showUpgradeNotice.
		if ( setting.equals("promoCode") ) {
			name.setText(R.string.upgrade_notice_title);
			setting_row_view.setId(TAG_PROMOCODE);
			description.setText(getString(R.string.upgrade_notice_subtitle));
			if ( settingsButton != null ) settingsButton.setVisibility(View.GONE);
		}

		if ( setting.equals("About") ) {
			name.setText(R.string.about);
			setting_row_view.setId(TAG_ABOUT);
			if ( settingsButton != null ) settingsButton.setVisibility(View.GONE);
		}

		if (setting.equals("BroadWorks Mobility")) {
			setting_row_view.setId(TAG_BROADWORKS_MOBILITY);
			description.setText(updateSettingDescription("BroadWorks Mobility"));
			showInfoButton = R.string.description_for_broadworks_mobility;
		}
		
		if (setting.equals("Voice Messaging User")) {
			setting_row_view.setId(TAG_VOICE_MESSAGING);
			description.setText(updateSettingDescription("Voice Messaging User"));
			showInfoButton = R.string.description_for_voice_messaging;
		}

		if (setting.equals("Group Night Forwarding")) {
			// Group Night Forwarding is shown read-only: name and description are disabled and the
			// info button hidden; updateSettingDescription also disables the row itself.
			setting_row_view.setId(TAG_GROUP_NIHGT_FORWARDING);
			description.setText(updateSettingDescription("Group Night Forwarding"));
			if ( settingsButton != null ) settingsButton.setVisibility(View.GONE);
			name.setEnabled(false);
			description.setEnabled(false);
		}

		// Unassigned settings still get a row, only hidden; updateSettingDescription can later
		// make it visible through its tag. promoCode is exempt because reloadView adds it from
		// preferences rather than from the setting list.
		if ( !db.isAssigned(setting) && !setting.equals("promoCode") ) {
			setting_row_view.setVisibility(View.GONE);
		}

		// The tag is the setting name; updateSettingDescription finds the whole row with
		// findViewWithTag on this name to change its visibility.
		setting_row_view.setTag(setting);
		if ( settingsButton != null ) {
			// The info button copies the row id so setting_set_click can switch on the same TAG_
			// constants. It is hidden when no help text was chosen (showInfoButton still 0, as for
			// Account) or the chosen string is empty.
			settingsButton.setId(setting_row_view.getId());
			if ( showInfoButton == 0 || getResources().getString(showInfoButton).length() == 0 ) {
				settingsButton.setVisibility(View.GONE);
			}
		}

		return ( setting_row_view );
	}

    /**
     * Shows the upgrade offer for the stored promo code. The "CCBWUpgradeNoticeShown" flag is
     * written with commit(), synchronously, before the dialog appears, so it is recorded even if
     * the user cancels. The install button opens a redeem web page through ACTION_VIEW, with the
     * promo code URL-encoded as UTF-8 in the query; with no app to handle it,
     * ActivityNotFoundException is caught and shown in a toast.
     */
    void showUpgradeNotice() {
		Context context = getContext();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.upgrade_notice_title);
		alertDialogBuilder.setMessage(R.string.upgrade_notice_text1);
		alertDialogBuilder.setPositiveButton(R.string.upgrade_notice_btn_install_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "upgrade_notice_btn_install_now");
				String url = "";
				try {
					url = "https://play.google.com/redeem?code="+URLEncoder.encode(sp.getString("promoCode", ""), "UTF-8");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "upgrade_notice_btn_install_now, ActivityNotFoundException: "+e.getMessage());
					Toast.makeText(getContext(), "ActivityNotFoundException: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "upgrade_notice_btn_install_now, UnsupportedEncodingException: "+e.getMessage());
					Toast.makeText(getContext(), "UnsupportedEncodingException: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.upgrade_notice_btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "upgrade_notice_btn_cancel");
			}
		});
		sp.edit().putBoolean("CCBWUpgradeNoticeShown", true).commit();
		alertDialogBuilder.show();
	}


	/**
	 * Last dialog shown by the help and setting dialogs; the remote office dialog's history and
	 * contact buttons dismiss it before opening something else.
	 */
	private AlertDialog alertDialog=null;
	
	/**
	 * Builds a dialog from two string resource ids, one for the title and one for the message,
	 * with a single OK button that only logs; the dialog is kept in alertDialog.
	 */
	public void showSettingHelpText(final int titleid, final int helptext) {
		Log.d(TAG, "showSettingHelpText - trying to get id "+titleid);
		Resources res = getResources();
		Log.d(TAG, "showSettingHelpText - "+res.getString(titleid));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(helptext);
		builder.setTitle(titleid);
		builder.setPositiveButton(res.getString(R.string.settings_helptext_ok_button_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "showSettingHelpText - PositiveButton");
			}
		});
		alertDialog = builder.show();
	}
	
	/**
	 * Handles clicks on info buttons; their ids equal the row ids set in addSetting, so each case
	 * shows the title and help text for that row. Ids without a case, such as Account or
	 * promoCode, would show a read-only toast, though addSetting hides those buttons.
	 */
	protected View.OnClickListener setting_set_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            switch ( v.getId() ) {
            case TAG_REMOTE_OFFICE:
                Log.d(TAG, "onClick v.getId():Remote Office");
                showSettingHelpText(R.string.remote_office, R.string.description_for_remote_office);
                break;
            case TAG_DO_NOT_DISTURB:
                Log.d(TAG, "onClick v.getId():Do Not Disturb");
                showSettingHelpText(R.string.do_not_disturb, R.string.description_for_do_not_disturb);
                break;
            case TAG_CALL_FORWARDING:
                Log.d(TAG, "onClick v.getId():Call Forwarding");
                showSettingHelpText(R.string.cf_settings, R.string.description_for_callforwarding);
                break;
            case TAG_CALL_FORWARDING_ALWAYS:
                Log.d(TAG, "onClick v.getId():Call Forwarding Always");
                showSettingHelpText(R.string.callforwarding_always, R.string.description_for_callforwarding_always);
                break;
            case TAG_CALL_FORWARDING_BUSY:
                Log.d(TAG, "onClick v.getId():Call Forwarding Busy");
                showSettingHelpText(R.string.callforwarding_busy, R.string.description_for_callforwarding_busy);
                break;
            case TAG_CALL_FORWARDING_NO_ANSWER:
                Log.d(TAG, "onClick v.getId():Call Forwarding No Answer");
                showSettingHelpText(R.string.callforwarding_no_answer, R.string.description_for_callforwarding_no_answer);
                break;
            case TAG_CALL_FORWARDING_NOT_REACHABLE:
                Log.d(TAG, "onClick v.getId():Call Forwarding Not Reachable");
                showSettingHelpText(R.string.callforwarding_not_reachable, R.string.description_for_callforwarding_not_reachable);
                break;
            case TAG_GROUP_NIHGT_FORWARDING:
                // Group Night Forwarding is read-only, so its button shows the not-available text
                // rather than a description of its own.
                showSettingHelpText(R.string.callforwarding_always, R.string.description_not_available);
                Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
                break;
            case TAG_BROADWORKS_ANYWHERE:
				showSettingHelpText(R.string.broadworks_anywhere, R.string.description_for_broadworks_anywhere);
				break;
            case TAG_COMMPILOT_EXPRESS:
                Log.d(TAG, "onClick v.getId():CommPilot Express");
                showSettingHelpText(R.string.commpilot_express, R.string.description_for_commpilot_express);
                break;
            case TAG_SIMULTANEOUS_RING_PERSONAL:
				showSettingHelpText(R.string.simultaneous_ring_personal, R.string.description_for_simultaneous_ring_personal);
				break;
            case TAG_CALL_CENTER:
                Log.d(TAG, "onClick v.getId():Call Center");
                showSettingHelpText(R.string.call_center, R.string.description_for_call_center);
                break;
            case TAG_CALL_METHOD:
				showSettingHelpText(R.string.callMethod_header, R.string.description_for_call_method);
				break;
            case TAG_BROADWORKS_MOBILITY:
				showSettingHelpText(R.string.broadworks_mobility, R.string.description_for_broadworks_mobility);
				break;
            case TAG_CIDB:
                Log.d(TAG, "onClick v.getId():Calling Line ID Delivery Blocking");
                showSettingHelpText(R.string.CIDB, R.string.description_for_CIDB);
                break;
            case TAG_CALL_RECORDING:
                Log.d(TAG, "onClick v.getId():Call Recording");
                showSettingHelpText(R.string.call_recording, R.string.description_for_call_recording);
                break;
            case TAG_VOICE_MESSAGING:
				showSettingHelpText(R.string.voice_messaging, R.string.description_for_voice_messaging);
				break;
            case TAG_MEX:
            	showSettingHelpText(R.string.MEX, R.string.description_for_MEX);
				break;
            default:
                Log.d(TAG, "onClick v.getId():"+v.getId()+" is undefined");
                Toast.makeText(getContext(), "This setting is readonly at the moment ("+v.getId()+")", Toast.LENGTH_SHORT).show();
                break;
            }
		}
	};

    /**
     * Handles clicks on setting rows by row id. Apart from Account and About, nothing opens unless
     * OCISession.connectionState is OCIStateReady; otherwise a "not connected" toast is shown.
     * Child fragments are opened under the same tags messageReceived uses to forward messages to
     * them.
     */
    private View.OnClickListener setting_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if ( OCISession.connectionState == OCISession.ConnectionStates.OCIStateReady || v.getId() == TAG_ACCOUNT || v.getId() == TAG_ABOUT ) {
				switch (v.getId()) {
				case TAG_REMOTE_OFFICE:
					Log.d(TAG, "onClick v.getId():Remote Office");
					showRemoteOfficeDialog(null);
					break;
				case TAG_DO_NOT_DISTURB:
					Log.d(TAG, "onClick v.getId():Do Not Disturb");
					showDoNotDisturbDialog();
					break;
				case TAG_ACCOUNT:
					showAccountInformation();
					break;
				case TAG_ABOUT:
					showAboutPage();
					break;
				case TAG_BROADWORKS_ANYWHERE:
					showFragment(new ShowAnywhereLocationsFragment(), "AnywhereFragment ");
					break;
				case TAG_COMMPILOT_EXPRESS:
					Log.d(TAG, "onClick v.getId():CommPilot Express");
					showCommPilotExpressDialog();
					break;
				case TAG_SIMULTANEOUS_RING_PERSONAL:
					showFragment(new ShowSimRingNumbersFragment(), "callcontrolSimRingFragment ");
					break;
				case TAG_CALL_CENTER:
					Log.d(TAG, "onClick v.getId():Call Center");
					showACDstateDialog();
					break;
				case TAG_CALL_METHOD:
					showCallMethods();
					break;
				case TAG_BROADWORKS_MOBILITY:
					showFragment(new ShowMobilityFragment(), "callcontrolMobilityFragment ");
					break;
				case TAG_CIDB:
					Log.d(TAG, "onClick v.getId():Calling Line ID Delivery Blocking");
					showCIDBDialog();
					break;
				case TAG_CALL_RECORDING:
					Log.d(TAG, "onClick v.getId():Call Recording");
					showCallRecordingDialog();
					break;
				case TAG_VOICE_MESSAGING:
					showFragment(new ShowVoiceMessagingFragment(), "callcontrolVMFragment ");
				break;
				case TAG_MEX:
					showMEXDialog();
					break;
				case TAG_CALL_FORWARDING:
					Log.d(TAG, "onClick v.getId():Call Forwarding");
					showFragment(new ShowCallForwardingFragment(), "callcontrolCallForwardingFragment ");
					break;
				case TAG_GROUP_NIHGT_FORWARDING:
					Log.d(TAG, "onClick v.getId():Group Night Forwarding is readonly, so click ignored");
					break;
                case TAG_PROMOCODE:
                    showUpgradeNotice();
                    break;
                default:
					Log.e(TAG, "onClick v.getId():"+v.getId()+" is undefined");
					Toast.makeText(getContext(), "This setting is readonly at the moment ("+v.getId()+")", Toast.LENGTH_SHORT).show();
					break;
				}
            } else {
                Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            }
		}
    };
	

	/**
	 * Refreshes one setting's row, or every handled one when setting is null, and returns the text
	 * it composed. Each block builds its text from db attributes and string resources, writes it
	 * into the description view found by its "displayOrder" id in settings_view, and for most
	 * settings sets the row's visibility from db.isAssigned through the row tag. Views that are
	 * not found are skipped, so the text is still returned for rows not yet attached, which
	 * addSetting relies on.
	 */
	public String updateSettingDescription(String setting) {
		String description = "";
		Resources resources = getResources();
        
        View settingLayoutView = settings_view;

		Log.d(TAG, "updateSettingDescription("+setting+")");

		if ( setting==null || setting.equals("Call Recording") ) {
			String recording_option = db.getAttributeValue("Call Recording", "recordingOption");
			String str = DB.getLocalizedRecordingOption(getContext(), recording_option);
			description = str;
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Recording", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(str);
			} else {
				Log.e(TAG, "updateSettingDescription(Call Recording), got nil from settingLayoutView.findViewById("+db.getID("Call Recording", "displayOrder")+")");
			}
			View settingView = settingLayoutView.findViewWithTag("Call Recording");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Recording")? View.VISIBLE : View.GONE);
			}
		}
		// The agent state row is visible only when at least one call center exists and
		// "agentACDState" is not empty; reloadView uses the same test when deciding whether to add
		// the row.
		if ( setting==null || setting.equals("Call Center") ) {
			String agentACDstate = db.getAttributeValue("Call Center", "agentACDState");
			String str = DB.getLocalizedACDState(getContext(), agentACDstate);
			description = str;
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Center", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(str);
			} else {
				Log.e(TAG, "updateSettingDescription(Call Center), got nil from settingLayoutView.findViewById("+db.getID("Call Center", "displayOrder")+")");
			}
			View settingView = settingLayoutView.findViewWithTag("Call Center");
			if (settingView != null) {
				settingView.setVisibility(db.getCallCenterCount() > 0 && !agentACDstate.equals("") ? View.VISIBLE : View.GONE);
			} else {
				Log.e(TAG, "updateSettingDescription(Call Center), got nil from settingLayoutView.findViewWithTag(DB.KEY_CALL_CENTER)");
			}
		}
		// The text is formatted with two counts, active locations then all locations; with 1 of 3
		// active the chosen string receives (1, 3). Which string is used depends only on
		// "alertAllLocationsForClickToDialCalls" being exactly "true".
		if ( setting==null || setting.equals("BroadWorks Anywhere") ) {
			int configurations = db.getAnywhereLocationCount();
			int active_configurations = db.getActiveAnywhereLocationCount();
			if ( db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true") ) {
				description = String.format(resources.getString(R.string.anywhere_on), active_configurations, configurations);
			} else {
				description = String.format(resources.getString(R.string.anywhere_off), active_configurations, configurations);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("BroadWorks Anywhere", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("BroadWorks Anywhere");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("BroadWorks Anywhere")? View.VISIBLE : View.GONE);
			}
		}
		// When active, the text includes the stored remote office number; otherwise it is the
		// plain off string.
		if ( setting==null || setting.equals("Remote Office") ) {
			if(db.isActive("Remote Office")){
				description=String.format(resources.getString(R.string.ro_on), db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber"));
			}else{
				description=resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Remote Office", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			} else {
				Log.e(TAG, "updateSettingDescription(Remote Office), got nil from settingLayoutView.findViewWithTag(DB.KEY_REMOTE_OFFICE)");
			}
			View settingView = settingLayoutView.findViewWithTag("Remote Office");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Remote Office")? View.VISIBLE : View.GONE);
			}
		}
		if ( setting==null || setting.equals("Calling Line ID Delivery Blocking") ) {
			if (db.isActive("Calling Line ID Delivery Blocking")) {
				description = resources.getString(R.string.on);
			} else {
				description = resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Calling Line ID Delivery Blocking", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Calling Line ID Delivery Blocking");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Calling Line ID Delivery Blocking")? View.VISIBLE : View.GONE);
			}
		}
		// When active, the ring splash state ("ringSplash" exactly "true" gives on, anything else
		// off) is inserted into the active text.
		if ( setting==null || setting.equals("Do Not Disturb") ) {
			if(db.isActive("Do Not Disturb")){
				String ring_splash;
				if( db.getAttributeValue("Do Not Disturb", "ringSplash").equals("true") ) {
					ring_splash = resources.getString(R.string.on);
				} else {
					ring_splash = resources.getString(R.string.off);
				}
				description = String.format(resources.getString(R.string.dnd_on), ring_splash);
			}else{
				description = resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Do Not Disturb", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Do Not Disturb");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Do Not Disturb")? View.VISIBLE : View.GONE);
			}
		}
		// The active text receives two values: the forward-to number, then on or off for
		// "isRingSplashActive".
		if ( setting==null || setting.equals("Call Forwarding Always") ) {
			if(db.isActive("Call Forwarding Always")){
				description=String.format(resources.getString(R.string.cfa_on), db.getAttributeValue("Call Forwarding Always", "forwardToPhoneNumber"), db.getAttributeValue("Call Forwarding Always", "isRingSplashActive").equals("true") ? resources.getString(R.string.on):resources.getString(R.string.off));
			}else{
				description=resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Always", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Call Forwarding Always");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Forwarding Always")? View.VISIBLE : View.GONE);
			}
		}
		if ( setting==null || setting.equals("Call Forwarding Busy") ) {
			if(db.isActive("Call Forwarding Busy")){
				description=String.format(resources.getString(R.string.cfb_on), db.getAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber"));
			}else{
				description=resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Busy", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Call Forwarding Busy");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Forwarding Busy")? View.VISIBLE : View.GONE);
			}
		}
		// The active text receives the forward-to number and the "numberOfRings" value as stored.
		if ( setting==null || setting.equals("Call Forwarding No Answer") ) {
			if(db.isActive("Call Forwarding No Answer")){
				description=String.format(resources.getString(R.string.cfna_on), db.getAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber"), db.getAttributeValue("Call Forwarding No Answer", "numberOfRings"));
			}else{
				description=resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding No Answer", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Call Forwarding No Answer");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Forwarding No Answer")? View.VISIBLE : View.GONE);
			}
		}
		if ( setting==null || setting.equals("Call Forwarding Not Reachable") ) {
			if(db.isActive("Call Forwarding Not Reachable")){
				description=String.format(resources.getString(R.string.cfnr_on), db.getAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber"));
			}else{
				description=resources.getString(R.string.off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding Not Reachable", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Call Forwarding Not Reachable");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Forwarding Not Reachable")? View.VISIBLE : View.GONE);
			}
		}
		// A "nightForwarding" value of "Off" or "On" gives the plain off or on text; any other
		// value shows the group's setting, where "On" and "Off" map to their own texts and
		// anything else counts as the automatic mode. The row is always disabled and not
		// clickable.
		if ( setting==null || setting.equals("Group Night Forwarding") ) {
			String cached_mode = db.getAttributeValue("Group Night Forwarding", "nightForwarding");
			if(cached_mode.equals("Off")) {
				description=resources.getString(R.string.off);
			} else if (cached_mode.equals("On")) {
				description=resources.getString(R.string.on);
			} else {
				String cached_group = db.getAttributeValue("Group Night Forwarding", "groupNightForwarding");
				if(cached_group.equals("On")) {
					cached_group = resources.getString(R.string.groupNightForwardingOn);
				} else if (cached_group.equals("Off")) {
					cached_group = resources.getString(R.string.groupNightForwardingOff);
				} else {
					cached_group = resources.getString(R.string.groupNightForwardingAutoOn);
				}
				description=String.format(resources.getString(R.string.nightForwardingUseGroup), cached_group);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Group Night Forwarding", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Group Night Forwarding");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Group Night Forwarding")? View.VISIBLE : View.GONE);
				settingView.setEnabled(false);
				settingView.setClickable(false);
			}
		}
		// Summary row for all forwarding kinds: when Always is active only its name is shown;
		// otherwise the names of active Busy, No Answer and Not Reachable are joined with ", ".
		// Busy and Not Reachable active gives "<busy>, <not reachable>"; none active gives an
		// empty text.
		if ( setting==null || setting.equals("Call Forwarding") ) {
			if(db.isActive("Call Forwarding Always")){
				description=resources.getString(R.string.callforwarding_always);
			}else{
				description="";
				if(db.isActive("Call Forwarding Busy")){
					description+=resources.getString(R.string.callforwarding_busy);
				}
				if(db.isActive("Call Forwarding No Answer")){
					if(description.length()>0){
						description+=", ";
					}
					description+=resources.getString(R.string.callforwarding_no_answer);
				}
				if(db.isActive("Call Forwarding Not Reachable")){
					if(description.length()>0){
						description+=", ";
					}
					description+=resources.getString(R.string.callforwarding_not_reachable);
				}
			}

			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Forwarding", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}
			View settingView = settingLayoutView.findViewWithTag("Call Forwarding");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Call Forwarding")? View.VISIBLE : View.GONE);
			}
		}
		// The stored profile is passed through AccountFragment.getLocalizedSettingName before it
		// is inserted into the description string.
		if ( setting==null || setting.equals("CommPilot Express") ) {
			String profile = AccountFragment.getLocalizedSettingName(getContext(), db.getAttributeValue("CommPilot Express", "profile"));
			description=String.format(resources.getString(R.string.commpilot_express_description), profile);
			Log.d(TAG, "updateSettingDescription("+setting+"):"+profile);
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("CommPilot Express", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("CommPilot Express");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("CommPilot Express")? View.VISIBLE : View.GONE);
			}
		}
		// More than one ring number uses the plural string; zero or one uses the singular string,
		// each with the count filled in.
		if ( setting==null || setting.equals("Simultaneous Ring Personal") ) {
			if(db.isActive("Simultaneous Ring Personal")){
				int numbers = db.getSimRingNumberCount();
				if ( numbers > 1 ) {
					description=String.format(resources.getString(R.string.simultaneous_ring_on_plural), numbers);
				}else{
					description=String.format(resources.getString(R.string.simultaneous_ring_on), numbers);
				}
			}else{
				description=resources.getString(R.string.simultaneous_ring_off);
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Simultaneous Ring Personal", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}

			View settingView = settingLayoutView.findViewWithTag("Simultaneous Ring Personal");
			if (settingView != null) {
				settingView.setVisibility(db.isAssigned("Simultaneous Ring Personal")? View.VISIBLE : View.GONE);
			}
		}
		// This block and the three after it only set text; they leave row visibility unchanged.
		if ( setting==null || setting.equals("Call Method") ) {
			description = db.getAttributeValue("Call Method", "callMethod");
			description = AccountFragment.getLocalizedSettingName(getContext(), description);
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Call Method", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}
		}
		if ( setting==null || setting.equals("Account information") ) {
			description=sp.getString("username", "");
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Account information", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}
		}
		// The text is on or off; when on it adds ", " and the localized "phonesToRing" value, and
		// unless that value is exactly "Fixed" also the mobile number in parentheses, as in "<on>,
		// <phones> (5550100)".
		if ( setting==null || setting.equals("BroadWorks Mobility") ) {
			description = resources.getString(db.isActive("BroadWorks Mobility") ? R.string.on : R.string.off);
			if ( db.isActive("BroadWorks Mobility") ) {
				description += ", ";
				description += AccountFragment.getLocalizedSettingName(getContext(), db.getAttributeValue("BroadWorks Mobility", "phonesToRing"));
				if ( !db.getAttributeValue("BroadWorks Mobility", "phonesToRing").equals("Fixed") ) {
					description += " ("+db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber")+")";
				}
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("BroadWorks Mobility", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}
		}
		// When on and "alwaysRedirectToVoiceMail" is exactly "true", the redirect text is appended
		// after a comma.
		if ( setting==null || setting.equals("Voice Messaging User") ) {
			description = resources.getString(db.isActive("Voice Messaging User") ? R.string.on : R.string.off);
			if ( db.isActive("Voice Messaging User") ) {
				if ( db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true") ) {
					description += ", "+resources.getString(R.string.alwaysRedirectToVoiceMail);
				}
			}
			TextView description_text_view = (TextView) settingLayoutView.findViewById(db.getID("Voice Messaging User", "displayOrder"));
			if (description_text_view != null) {
				description_text_view.setText(description);
			}
		}

		// With a null argument every block runs and the returned text is that of the last one,
		// Voice Messaging User; a name that matches no block returns "".
		return ( description );
	}
    
	/**
	 * Opens AccountActivity as a separate activity rather than a child fragment.
	 */
	private void showAccountInformation() {
		Context context = getContext();
		Intent intent = new Intent(context, AccountActivity.class);
		startActivity(intent);
	}

	private void showAboutPage() {
	}

	/**
	 * Replaces whatever is in fragment_container with the given child fragment, under a back-stack
	 * entry named like the tag. The "Account" tag commits with commitAllowingStateLoss, which does
	 * not throw after state has been saved; other tags use commit(), which does. The action bar
	 * then shows the up arrow that onOptionsItemSelected uses to pop the entry.
	 */
	private void showFragment(Fragment fragment, String name) {
		Log.d(TAG, "showFragment("+name+")");
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, name);
		transaction.addToBackStack(name);
		if ( name.equals("Account") ) {
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}
		callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);
		callcontrolTabBar.mActionBar.setTitle(null);

	}
	
	
	
	/* CALL METHODS */
	
	public void showCallMethods() {
		// Registers this fragment on the radio group before a button is checked, so the check can
		// report through onCheckedChanged, which stores the choice. A null value counts as
		// "Callback", and a stored call-through method also counts as "Callback" when call through
		// is not offered.
		Log.d(TAG, "showCallMethods");
		((RadioGroup)mView.findViewById(R.id.callMethod_radiogroup)).setOnCheckedChangeListener(this);
		RadioButton rb;
		String callmethod=db.getAttributeValue("Call Method", "callMethod");
		if ( callmethod == null ) callmethod = "Callback";
		// fall back to Callback when call through is not offered
		if ( callmethod.equals("Call through (IMRN)") && !db.showCallThroughDialingMehod() ) callmethod = "Callback";
		// Callback is the default button; only an exact "Direct" or "Call through (IMRN)" selects
		// another one.
		rb=(RadioButton)mView.findViewById(R.id.callMethod_Callback);
		if ( callmethod.equals("Direct") ) {
			rb=(RadioButton)mView.findViewById(R.id.callMethod_Direct);
		} else if ( callmethod.equals("Call through (IMRN)") ) {
			rb=(RadioButton)mView.findViewById(R.id.callMethod_CallThrough_IMRN);
		}
		rb.setChecked(true);
		// The call-through button stays hidden whenever db does not offer that method, even if it
		// was the stored value.
		if ( !db.showCallThroughDialingMehod() ) {
			rb = (RadioButton)mView.findViewById(R.id.callMethod_CallThrough_IMRN);
			rb.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the checked button id to the stored "callMethod" string; unlike the dialogs it sets no
	 * dirty flag and does not call OCISession.write().
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if ( group.getId() == R.id.callMethod_radiogroup ) {
			if(checkedId == R.id.callMethod_Callback) {
				db.setAttributeValue("Call Method", "callMethod", "Callback");
			} else if (checkedId == R.id.callMethod_Direct) {
				db.setAttributeValue("Call Method", "callMethod", "Direct");
			} else if (checkedId == R.id.callMethod_CallThrough_IMRN) {
				db.setAttributeValue("Call Method", "callMethod", "Call through (IMRN)");
			}
			Log.v(TAG, "onCheckedChanged()  Call Method:"+db.getAttributeValue("Call Method", "callMethod")+" (portal number: "+db.getAttributeValue("Call Method", "portalNumber")+")");
		}
	}

	
	
	/* END CALL METHODS */


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");
		inflater.inflate(R.menu.settings, menu);
	}

	/**
	 * Up/home pops one child fragment, restores the action bar title and rebuilds the list so
	 * changes made in the child show; with an empty back stack it defers to the superclass. After
	 * a pop the method carries on and returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

	    	Log.d(TAG, "onOptionsItemSelected: home/back");
			if ( getChildFragmentManager().getBackStackEntryCount() == 0 ) {
				return super.onOptionsItemSelected(item);
			}
				getChildFragmentManager().popBackStack();
				((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(callcontrolTabBar.mAppName);
				reloadView();
	    }
		// Refresh calls OCISession.read() when connected, otherwise OCISession.connect(), and
		// connects CAPSession when it is not connected; the item is reported as handled either
		// way.
		if (item.getItemId() == R.id.action_refresh) {
	    	Log.d(TAG, "onOptionsItemSelected: action_refresh");
	    	if ( OCISession.connected ) {
	    		OCISession.read();
	    	} else {
        		OCISession.connect();
	    	}
	    	if ( !CAPSession.connected ) {
	    		CAPSession.connect();
	    	}
	    	return true;
	    }
		Log.d(TAG, "onOptionsItemSelected: "+item.getItemId());
	    return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Stores visibility for messageReceived. When the tab is hidden, one child back-stack entry is
	 * popped at once; with two entries stacked, one remains until the next hide.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);

	    mIsVisibleToUser = isVisibleToUser;

		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: "+isVisibleToUser);

		if ( isAdded() && getChildFragmentManager() != null ) {
			Log.d(TAG, "setUserVisibleHint(), getBackStackEntryCount(): "+getChildFragmentManager().getBackStackEntryCount());
			if(!isVisibleToUser && getChildFragmentManager().getBackStackEntryCount() != 0){
				getChildFragmentManager().popBackStackImmediate();
			}
		}
	}

	/* end of Fragment methods */
	
	private void showCIDBDialog() {
        // Toggles the blocking setting with a single button whose label comes from the current
        // "isActive"; both buttons refresh the row.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "Calling Line ID Delivery Blocking"));
        Resources res = getResources();
		builder.setPositiveButton(res.getString(db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true") ? R.string.disable : R.string.enable), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true")) {
					db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", "false");
				} else {
					db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", "true");
				}
				db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty", "true");
				Log.d(TAG, "showCIDBDialog - Save - isActive:" + db.isActive("Calling Line ID Delivery Blocking"));
				OCISession.write();
				updateSettingDescription("Calling Line ID Delivery Blocking");
			}
        });
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "showCIDBDialog - cancel");
				updateSettingDescription("Calling Line ID Delivery Blocking");
			}
        });
        alertDialog = builder.show();
    }

	/**
	 * Offers five agent states; the preselected index comes from the stored "agentACDState", and
	 * an unknown value leaves the index from the previous dialog (0 at first). Save maps the index
	 * back to the state string, marks the setting dirty, refreshes the row and then calls
	 * OCISession.write().
	 */
	private void showACDstateDialog() {
		Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.agentACDstate);

		CharSequence[] items = {
			DB.getLocalizedACDState(getContext(), "Sign-In"),
			DB.getLocalizedACDState(getContext(), "Sign-Out"),
			DB.getLocalizedACDState(getContext(), "Available"),
			DB.getLocalizedACDState(getContext(), "Unavailable"),
			DB.getLocalizedACDState(getContext(), "Wrap-Up")
		};

		String current_agentACDstate = db.getAttributeValue("Call Center", "agentACDState");
		if (current_agentACDstate.equals("Sign-In")) selectedACDstate = 0;
		else if (current_agentACDstate.equals("Sign-Out")) selectedACDstate = 1;
		else if (current_agentACDstate.equals("Available")) selectedACDstate = 2;
		else if (current_agentACDstate.equals("Unavailable")) selectedACDstate = 3;
		else if (current_agentACDstate.equals("Wrap-Up")) selectedACDstate = 4;
		builder.setSingleChoiceItems(items, selectedACDstate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedACDstate = item;
			}
		});                 
		builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch ( selectedACDstate ) {
				case 0: db.setAttributeValue("Call Center","agentACDState","Sign-In"); break;
				case 1: db.setAttributeValue("Call Center","agentACDState","Sign-Out"); break;
				case 2: db.setAttributeValue("Call Center","agentACDState","Available"); break;
				case 3: db.setAttributeValue("Call Center","agentACDState","Unavailable"); break;
				case 4: db.setAttributeValue("Call Center","agentACDState","Wrap-Up"); break;
				}
				Log.d(TAG, "PositiveButton - selectedACDstate: "+db.getAttributeValue("Call Center","agentACDState"));
				db.setAttributeValue("Call Center", "dirty", "true");
				updateSettingDescription("Call Center");
				OCISession.write();
			}
		});
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);
			}
        });
        alertDialog = builder.show();
    }
    
    /**
     * The preselection is reset to 0 ("Never") before matching the stored value. A "Server
     * version" attribute starting with "2" offers all five options; any other value offers only
     * the first three, whose indices 0 to 2 map to the same strings on save.
     */
    private void showCallRecordingDialog() {
		Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.recordingOption);

		CharSequence[] itemsReleaseC = {
			res.getString(R.string.recordingOption_Never),
			res.getString(R.string.recordingOption_Always),
			res.getString(R.string.recordingOption_OnDemand)
		};

		CharSequence[] items = {
			res.getString(R.string.recordingOption_Never),
			res.getString(R.string.recordingOption_Always),
			res.getString(R.string.recordingOption_OnDemand),
			res.getString(R.string.recordingOption_OnDemandwithUserInitatedStart),
			res.getString(R.string.recordingOption_AlwayswithPausResume)
		};

		String current_recording = db.getAttributeValue("Call Recording", "recordingOption");
		selectedRecordingOption=0;
		if (current_recording.equals("Never")) selectedRecordingOption=0;
		else if (current_recording.equals("Always")) selectedRecordingOption = 1;
		else if (current_recording.equals("On Demand")) selectedRecordingOption = 2;
		else if (current_recording.equals("On Demand with User Initiated Start")) selectedRecordingOption = 3;
		else if (current_recording.equals("Always with Pause/Resume")) selectedRecordingOption = 4;

		if ( db.getAttributeValue("Server version", "version").startsWith("2") ) {
			builder.setSingleChoiceItems(items, selectedRecordingOption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedRecordingOption = item;
				}
			});
		} else {
			builder.setSingleChoiceItems(itemsReleaseC, selectedRecordingOption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selectedRecordingOption = item;
				}
			});
		}
		builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch ( selectedRecordingOption ) {
				case 0: db.setAttributeValue("Call Recording","recordingOption","Never"); break;
				case 1: db.setAttributeValue("Call Recording","recordingOption","Always"); break;
				case 2: db.setAttributeValue("Call Recording","recordingOption","On Demand"); break;
				case 3: db.setAttributeValue("Call Recording","recordingOption","On Demand with User Initiated Start"); break;
				case 4: db.setAttributeValue("Call Recording","recordingOption","Always with Pause/Resume"); break;
				}
				Log.d(TAG, "PositiveButton - selectedRecordingOption: "+db.getAttributeValue("Call Recording","recordingOption"));
				db.setAttributeValue("Call Recording", "dirty", "true");
				updateSettingDescription("Call Recording");
				OCISession.write();
			}
		});
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);
			}
        });
        alertDialog = builder.show();
    }

    /**
     * Offers five profiles with "none" at index 0; the stored profile selects the initial choice
     * and an unknown profile keeps the previous index. Save stores the matching profile string,
     * marks it dirty, refreshes the row and calls OCISession.write().
     */
    private void showCommPilotExpressDialog() {
		Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "CommPilot Express"));

		CharSequence[] items = {
			AccountFragment.getLocalizedSettingName(getContext(), "none"),
			AccountFragment.getLocalizedSettingName(getContext(), "Available In Office"),
			AccountFragment.getLocalizedSettingName(getContext(), "Available Out Of Office"),
			AccountFragment.getLocalizedSettingName(getContext(), "Busy"),
			AccountFragment.getLocalizedSettingName(getContext(), "Unavailable")
		};

		String current_profile = db.getAttributeValue("CommPilot Express", "profile");
		if (current_profile.equals("none")) selectedCommPilotProfile = 0;
		else if (current_profile.equals("Available In Office")) selectedCommPilotProfile = 1;
		else if (current_profile.equals("Available Out Of Office")) selectedCommPilotProfile = 2;
		else if (current_profile.equals("Busy")) selectedCommPilotProfile = 3;
		else if (current_profile.equals("Unavailable")) selectedCommPilotProfile = 4;

		builder.setSingleChoiceItems(items, selectedCommPilotProfile, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedCommPilotProfile = item;
			}
		});
		builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch ( selectedCommPilotProfile ) {
				case 0: db.setAttributeValue("CommPilot Express","profile","none"); break;
				case 1: db.setAttributeValue("CommPilot Express","profile","Available In Office"); break;
				case 2: db.setAttributeValue("CommPilot Express","profile","Available Out Of Office"); break;
				case 3: db.setAttributeValue("CommPilot Express","profile","Busy"); break;
				case 4: db.setAttributeValue("CommPilot Express","profile","Unavailable"); break;
				}
				Log.d(TAG, "PositiveButton - selectedCommPilotProfile: "+db.getAttributeValue("CommPilot Express","profile"));
				db.setAttributeValue("CommPilot Express", "dirty", "true");
				updateSettingDescription("CommPilot Express");
				OCISession.write();
			}
		});
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);
			}
        });
        alertDialog = builder.show();
    }

	/**
	 * Lists the "phoneNumber" column of the personal history cursor as single choices. On save the
	 * cursor is moved to the chosen index and that number is read; only the "Remote Office"
	 * setting acts on it, by reopening the remote office dialog prefilled with it.
	 * selectedPhoneNumber persists between calls, so the previous choice is preselected.
	 */
	public void showNumberHistory(final String setting, final String preset_number) {
		Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final Cursor cursor;
		builder.setTitle(R.string.history);

		cursor = db.getPersonalHistory();

		builder.setSingleChoiceItems(cursor, selectedPhoneNumber, "phoneNumber", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedPhoneNumber = item;
			}
		});            
		builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cursor.moveToPosition(selectedPhoneNumber);
				String mynumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
				Log.d(TAG, "showNumberHistory - PositiveButton.onClick - selectedPhoneNumber: "+selectedPhoneNumber+" - "+mynumber);
				if ( setting.equals("Remote Office")) {
					showRemoteOfficeDialog(mynumber);
				}
			}
		});
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "onClick cancel whichButton:"+whichButton);
			}
        });
        alertDialog = builder.show();
	}

	
	/**
	 * Collects display rows and numbers into two parallel lists: personal directory entries as
	 * "name (number)" when any exist, otherwise starred contacts that have a phone number, sorted
	 * by name. Picking an entry with a non-empty number reopens the remote office dialog with it
	 * when setting is "Remote Office"; an empty result only shows a toast.
	 */
	private void showFavorites(final String setting, String preset_number) {
		final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		final Resources res = getResources();
		final String[] FAVORITES_PROJECTION= new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID,
		};
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> list_number = new ArrayList<String>();
		
		// with a personal directory, its entries are offered instead of the starred contacts
		if ( db.getPersonalDirectoryCount() > 0 ) {
			Cursor pd_cursor=db.getPersonalDirectory();
			if ( pd_cursor != null ) {
				while ( pd_cursor.moveToNext() ) {
					String phoneNumber = pd_cursor.getString(pd_cursor.getColumnIndex("phoneNumber"));
					String row = pd_cursor.getString(pd_cursor.getColumnIndex("entryName"))+" ("+phoneNumber+")";
					Log.v(TAG, "row:"+row);

					list.add(row);
					list_number.add(phoneNumber);
				}
				pd_cursor.close();
			}
		} else {

			Cursor cursor = getActivity().managedQuery(CONTENT_URI, FAVORITES_PROJECTION, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND "+ContactsContract.Contacts.STARRED+" = 1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			Log.v(TAG, "showFavorites() cursor.getCount():"+cursor.getCount());
			if ( cursor != null && cursor.getCount() > 0 ) {
				while ( cursor.moveToNext() ) {
					int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
					String name = cursor.getString(nameColumn);
					long id = cursor.getLong(idColumn);
					final String[] PHONES_PROJECTION = new String[] {            
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE, 
						ContactsContract.CommonDataKinds.Phone.LABEL, 
						ContactsContract.CommonDataKinds.Phone._ID,
					};

					String number;
					Integer type;

					// Each contact's numbers become rows like "<name>, <type label> (<number>)",
					// with the label from Phone.getTypeLabel; work fax, home fax, other fax and
					// telex types are left out.
					Cursor phones = getActivity().managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							PHONES_PROJECTION,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, 
							null,
							null);
					if ( phones != null ) {
						while ( phones.moveToNext() ) {
							type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
							number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String row = name+", "+ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label).toString()+" ("+number+")";

							if ( type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK || type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME || type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX || type == ContactsContract.CommonDataKinds.Phone.TYPE_TELEX ) {
								Log.v(TAG, "ignoring favorite: "+row);
							} else {
								list.add(row);
								list_number.add(number);
							}
						}
					} else {
						Log.v(TAG, "contact_id = "+id+" returned nada");
					}
					phones.close();
				}
				cursor.close();
			}
		}
		if ( list.size() > 0 ) {
			Log.d(TAG, "showFavorites() - list.size()="+list.size());
			// Both arrays get the same length because every add to list is paired with an add to
			// list_number, so items[i] always matches numberarray[i].
			final CharSequence[] items = new CharSequence[list.size()];
			final CharSequence[] numberarray = new CharSequence[list_number.size()];
			for ( int i = 0; i < list.size(); i++) {
				items[i] = list.get(i);
				numberarray[i] = list_number.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String number = numberarray[item].toString();
					if ( number.length() > 0 ) {
						if ( setting.equals("Remote Office")) {
							showRemoteOfficeDialog(number);
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			Log.d(TAG, "showFavorites() - about to show()");
			alert.show();
		} else {
			Log.e(TAG, "showFavorites() - no favorites found");
			Toast.makeText(getContext(), res.getString(R.string.no_favorites_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only RESULT_OK with a "phoneNumber" extra is acted on. dontReload is set so the onResume
	 * that follows the result skips reloadView once, and the number then prefills the remote
	 * office dialog.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent IntentData) {
		if ( resultCode == Activity.RESULT_OK ) {
			Log.d(TAG, "onActivityResult, requestCode: "+requestCode+", resultCode: RESULT_OK("+resultCode+")");
		} else {
			Log.e(TAG, "onActivityResult, requestCode: "+requestCode+", resultCode: "+resultCode);
		}
		if ( resultCode == Activity.RESULT_OK && IntentData != null ) {
			if ( IntentData.hasExtra("phoneNumber") ) {
				dontReload=true;
				String number = IntentData.getStringExtra("phoneNumber");
				Log.d(TAG, "onActivityResult, number: "+number);
				// The code is compared in its masked form, the same value startActivityForResult
				// was given: 100001 & 0xffff = 34465.
				if ( requestCode == (TAG_REMOTE_OFFICE & 0xffff) ) {
					showRemoteOfficeDialog(number);
				}
			}
		}
	}

	
	/**
	 * Prefills the number from the argument, else the stored remote office number, else
	 * myPhoneNumber. A global flag picks the layout with a contact-picker button or the one with a
	 * history button, and each button is wired only if the inflated layout contains it.
	 */
	private void showRemoteOfficeDialog(String _preset_number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		String preset_number = _preset_number;
		if ( preset_number == null ) {
			preset_number = db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber");
		}
		if ( preset_number == null || preset_number.length() == 0 ) {
			preset_number = myPhoneNumber;
		}

		builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "Remote Office"));

		LinearLayout l = new LinearLayout(getContext());
		LayoutInflater i = getLayoutInflater();
		View dialog_layout;
		if ( callcontrolTabBar.showContactPicker ) {
			 dialog_layout = i.inflate(R.layout.dialog_row_edittext_with_contact_picker_button, null);
		} else {
			dialog_layout = i.inflate(R.layout.dialog_row_edittext_with_historybutton, null);
		}
		Button history_button = (Button)dialog_layout.findViewById(R.id.dialog_row_history_button);
		if (history_button != null) {
			// With an empty personal history the button is disabled; otherwise it dismisses the
			// current dialog and opens showNumberHistory, whose save reopens this dialog
			// prefilled.
			if ( db.getPersonalHistoryCount() == 0 ) {
				history_button.setEnabled(false);
			} else {
				history_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "history_button clicked - trying to dialog.show().cancel();");
						if ( alertDialog != null ) alertDialog.dismiss();
						showNumberHistory("Remote Office", db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber"));
					}
				});
			}
		} else {
			Log.e(TAG, "could not find a history_button in view");
		}
		ImageButton contact_picker_button = (ImageButton)dialog_layout.findViewById(R.id.dialog_row_contact_picker_button);
		if (contact_picker_button != null) {
			contact_picker_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "contact_picker_button clicked - trying startActivityForResult(intent, TAG_REMOTE_OFFICE);");
					if ( alertDialog != null ) alertDialog.dismiss();
					callcontrolTabBar.stayConnected = true;
					Intent intent = new Intent(getContext(), ContactPicker.class);
					intent.putExtra("requestCode", TAG_REMOTE_OFFICE );
					// The picker result comes back through onActivityResult. The request code is
					// masked to its lower 16 bits because Fragment.startActivityForResult rejects
					// codes that use higher bits; the full value still travels as the
					// "requestCode" extra.
					startActivityForResult(intent, TAG_REMOTE_OFFICE & 0xffff);
				}
			});
		} else {
			Log.e(TAG, "could not find a favorite_button in view");
		}

		final EditText remoteOfficePhoneNumber = (EditText) dialog_layout.findViewById(R.id.dialog_row_editnumber);

		final Resources res = getResources();
		remoteOfficePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		remoteOfficePhoneNumber.setHint(R.string.number);
		remoteOfficePhoneNumber.setText(preset_number);
		
		l.addView(dialog_layout);
		builder.setView(l);

		// The button is chosen from the prefilled number, not from later typing: when remote
		// office is active and the prefill differs from the stored number, Save only replaces the
		// number; otherwise the button toggles "isActive", stores the typed number and adds it to
		// personal history.
		if(db.getAttributeValue("Remote Office", "isActive").equals("true") && !preset_number.equals(db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber")) ){
			builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String phonenumber = remoteOfficePhoneNumber.getEditableText().toString();
					db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber", phonenumber);
					db.setAttributeValue("Remote Office", "dirty", "true");
					Log.d(TAG, "Remote Office PositiveButton - isActive:"+db.isActive("Remote Office")+" dirty:"+db.isDirty("Remote Office"));
					OCISession.write();
					updateSettingDescription("Remote Office");
				}
			});
		}else{
			builder.setPositiveButton(res.getString(db.getAttributeValue("Remote Office", "isActive").equals("true") ? R.string.disable : R.string.enable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String phonenumber = remoteOfficePhoneNumber.getEditableText().toString();
					if ( db.getAttributeValue("Remote Office", "isActive").equals("true") ) {
						db.setAttributeValue("Remote Office", "isActive", "false");
					} else {
						db.setAttributeValue("Remote Office", "isActive", "true");
					}
					db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber", phonenumber);
					db.addPersonalHistoryNumber(phonenumber, phonenumber);
					db.setAttributeValue("Remote Office", "dirty", "true");
					Log.d(TAG, "Remote Office PositiveButton - isActive:"+db.isActive("Remote Office")+" dirty:"+db.isDirty("Remote Office"));
					OCISession.write();
					updateSettingDescription("Remote Office");
				}
			});
		}
		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "Remote Office onClick cancel whichButton:"+whichButton);
			}
        });
        alertDialog = builder.show();
    }

	/**
	 * The ring splash checkbox stores its state and calls OCISession.write() on every click,
	 * independently of the buttons; the enable/disable button toggles "isActive" and stores the
	 * checkbox state again. For one "provider" value the checkbox layout is not put into the
	 * dialog, so the button stores the state read from db when the dialog was built.
	 */
	private void showDoNotDisturbDialog() {
	        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(AccountFragment.getLocalizedSettingName(getContext(), "Do Not Disturb"));
			final Resources res = getResources();
			final LinearLayout l = new LinearLayout(getContext());
			final View dialog_layout = getLayoutInflater().inflate(R.layout.dialog_row_with_togglebutton, null);
			final CheckBox ringSplash=(CheckBox)(dialog_layout.findViewById(R.id.dialog_row_checkbox));
			ringSplash.setChecked(db.getAttributeValue("Do Not Disturb", "ringSplash").equals("true"));
			ringSplash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					db.setAttributeValue("Do Not Disturb", "ringSplash", ringSplash.isChecked() ? "true" : "false");
					db.setAttributeValue("Do Not Disturb", "dirty", "true");
					Log.d(TAG, "showDoNotDisturbDialog - Save - isActive:"+db.isActive("Do Not Disturb"));
					OCISession.write();
				}
			});
			l.addView(dialog_layout);
			if(!sp.getString("provider","").equals("tdca")) {
				builder.setView(l);
			}

			builder.setPositiveButton(res.getString((db.getAttributeValue("Do Not Disturb", "isActive").equals("true")) ? R.string.disable : R.string.enable), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (db.getAttributeValue("Do Not Disturb", "isActive").equals("true")) {
						db.setAttributeValue("Do Not Disturb", "isActive", "false");
					} else {
						db.setAttributeValue("Do Not Disturb", "isActive", "true");
					}
					db.setAttributeValue("Do Not Disturb", "ringSplash", ringSplash.isChecked()?"true":"false");
					db.setAttributeValue("Do Not Disturb", "dirty", "true");
					Log.d(TAG, "showDoNotDisturbDialog - Save - isActive:"+db.isActive("Do Not Disturb"));
					OCISession.write();
					updateSettingDescription("Do Not Disturb");
				}
			});
			builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "showDoNotDisturbDialog - cancel");
					updateSettingDescription("Do Not Disturb");
				}
			});
			alertDialog = builder.show();
	}

	/**
	 * Builds one MEX dialog row from two string ids: the description text and the code to dial,
	 * which is also kept in the dial button's tag. Tapping the button shows a toast, passes that
	 * string to CAPSession.call and closes mexDialog.
	 */
	View mexRow(int id_description, int id_dial) {
		Resources res = getResources();

        View row = getLayoutInflater().inflate(R.layout.dialog_row_with_dialbutton, null);
		
        ImageView dialButton = (ImageView)row.findViewById(R.id.dialog_row_button);
        if (dialButton != null) {
			dialButton.setTag(res.getString(id_dial));
			dialButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = (String) v.getTag();
					Log.v(TAG, "mexRow, number: "+number);
					Toast.makeText(getContext(), String.format(getResources().getString(R.string.mex_dialing_fac), number), Toast.LENGTH_SHORT).show();
					CAPSession.call(number);
					if ( mexDialog != null ) {
						mexDialog.dismiss();
					}
                }
			});
        }
        TextView tv;
        tv = (TextView)row.findViewById(R.id.dialog_row_description);
        if (tv != null) {
            tv.setText(id_description);
        }
        tv = (TextView)row.findViewById(R.id.dialog_row_detail);
        if (tv != null) {
            tv.setText(id_dial);
        }

		return(row);
	}
	
	/**
	 * Stacks three rows vertically, for the business, private and interrogate codes; mexDialog is
	 * assigned before show() so the rows' dial buttons can dismiss it.
	 */
	private void showMEXDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.MEX);
		LinearLayout ll = new LinearLayout(getContext());
		ll.addView(mexRow(R.string.mex_business, R.string.mex_business_fac));
		ll.addView(mexRow(R.string.mex_private, R.string.mex_private_fac));
		ll.addView(mexRow(R.string.mex_interrogate, R.string.mex_interrogate_fac));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		builder.setView(ll);

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(TAG, "showMEXDialog onClick cancel whichButton:"+whichButton);
			}
        });

        mexDialog = builder.create();
        mexDialog.show();
	}

}
