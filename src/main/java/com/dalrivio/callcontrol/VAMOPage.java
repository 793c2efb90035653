/*
 * Shows and edits the caller identity and availability settings on one page of a tabbed
 * call-control screen. Every refresh goes through update_page_from_bg, which runs updatePage on
 * the UI thread. updatePage reads section and attribute values through db, picks one of two modes
 * held in oldVAMOMode, and sets up the identity radio buttons, the two checkboxes and the
 * exceptions button from those values. User edits are written back through db together with a
 * "dirty" marker, then pushed with OCISession.write(). Refreshes come from visibility changes,
 * onResume, the refresh menu item, returning from the child exceptions fragment, and messages
 * passed to messageReceived. Because onCheckedChanged reads oldVAMOMode, updatePage must run
 * before any radio change is handled.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class VAMOPage extends Fragment implements android.widget.RadioGroup.OnCheckedChangeListener
{
	public static final String TAG = "callcontrolVAMO";
	boolean mIsVisibleToUser = false;     // Flag indicating whether our fragment is visible to the user.
	SharedPreferences sp = null;
	/**
	 * Only VAMOPageVisible gates anything here: messageReceived refreshes on a mobility update
	 * only while vamoPageState holds it.
	 */
	public static enum VAMODisplayStates { VAMOPageVisible, DNDExceptionsVisible };
	DB db = null;
	Context me;
	View mView = null;
	public Boolean beta = false;
	Cursor cursor;

	private Boolean mIsBound = false;
	private String status_message = "";
	/**
	 * Set by updatePage and read by onCheckedChanged. It is true only when the user section has
	 * useUserCLIDSetting "true" and clidPolicy "Use Configurable CLID".
	 */
	private Boolean oldVAMOMode = false;

	/**	Called by the system when the visibility of this page to the user changes. */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;

		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);

		// only refresh once the fragment is attached, a hint may arrive before that
		if (mIsVisibleToUser && isAdded())
		{
			update_page_from_bg();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.d(TAG, "onCreateOptionsMenu()");
		inflater.inflate(R.menu.vamo, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Log.d(TAG, "onOptionsItemSelected: home/back ");

			// A child back stack entry exists only after showFragment has put the exceptions
			// fragment on top, so this branch closes that child and restores the page.
			if (getChildFragmentManager().getBackStackEntryCount() != 0)
			{
				getChildFragmentManager().popBackStack();
				((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(callcontrolTabBar.mAppName);
				// The child may have changed the exceptions count, so the page is redrawn on
				// return.
				update_page_from_bg();
				return(true);
			}
			else
			{
				return(super.onOptionsItemSelected(item));
			}
		}

		if (item.getItemId() == R.id.action_refresh)
		{

			// A connected session is re-read and a disconnected one is connected. Either way the
			// update should come back later as a message, not as a result here.
			if (OCISession.connected)
			{
				OCISession.read();
			}
			else
			{
				OCISession.connect();
			}

			// CAPSession is only connected here, never re-read. The item is consumed whether or
			// not anything was started.
			if (!CAPSession.connected)
			{
				CAPSession.connect();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void messageReceived(Message msg)
	{

		// All messages are ignored while the page is hidden. A hidden page is refreshed anyway
		// when it becomes visible again.
		if (mIsVisibleToUser)
		{
			if (msg.what == Messages.MSG_SETTINGS_ERROR)
			{
				Log.e(TAG, "MSG_SETTINGS_ERROR: " + (String) msg.obj);
				Toast.makeText(getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
			}
			else
			{
				if (msg.what == Messages.MSG_MOBILITY_UPDATED)
				{
					Log.e(TAG, "MSG_MOBILITY_UPDATED");
					// A mobility update redraws only while the main page is shown. A
					// call-acceptance update below redraws whatever the state.
					if (vamoPageState == VAMODisplayStates.VAMOPageVisible)	update_page_from_bg();
				}
				else
				{
					if (msg.what == Messages.MSG_SCA_UPDATED)
					{
						Log.e(TAG, "MSG_SCA_UPDATED");
						update_page_from_bg();
					}
				}
			}
		}
	}

	static private VAMODisplayStates vamoPageState = VAMODisplayStates.VAMOPageVisible;

	void update_page_from_bg()
	{
		// Callers may be on a background thread, and views must be touched on the UI thread.
		// getActivity() must be non-null here, so the fragment has to be attached.
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "update_page_from_bg/runOnUiThread.run(), doing the updatePage()now ");

				updatePage();
			}
		});
	}


	public VAMOPage()
	{

	}

	/**	Inflates the page layout and enables the options menu. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{

		Log.d(TAG, "onCreateView()");
		mView = inflater.inflate(R.layout.vamo, container, false);
		// Without this, onCreateOptionsMenu would not be called and the refresh item would not
		// appear.
		setHasOptionsMenu(true);

		return(mView);
	}


	/**	Called when the Activity has ended its own onCreate() */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// me is kept, but the db reads in this class go through the db field opened here and again
		// in onResume.
		me = getContext();

		db = new DB(getContext());
		db.open();
	}

	private void showFragment(Fragment fragment, String string){
		Log.d(TAG, "showFragment(" + string + ")");
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// The child replaces whatever is in fragment_container. The back stack entry is what lets
		// onOptionsItemSelected pop it with the home button.
		transaction.replace(R.id.fragment_container, fragment, string);
		transaction.addToBackStack("back");
		transaction.commit();

		// The action bar comes from the static callcontrolTabBar.mActionBar, not from
		// getActivity() as in onOptionsItemSelected.
		callcontrolTabBar.mActionBar.setDisplayHomeAsUpEnabled(true);
		callcontrolTabBar.mActionBar.setTitle(null);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// A new db is created and opened on every resume, before the refresh below reads from it.
		db = new DB(getContext());
		db.open();

		Log.e(TAG, "onResume()");
		update_page_from_bg();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");

		super.onDestroy();
	}

	private void hideHeader(int id){
		// A missing header view is ignored, so layouts without that id do not fail.
		TextView headerView = (TextView) mView.findViewById(id);
		if(headerView != null) {
			headerView.setVisibility(View.GONE);
		}
	}

	private void showHeader(int id){
		TextView headerView = (TextView) mView.findViewById(id);
		if(headerView != null) {
			headerView.setVisibility(View.VISIBLE);
		}

	}

	private boolean isNullOrEmpty(String string){
		return (string == null || string.length() == 0);
	}

	/**
	 * Returns true when number, after both are normalised, ends with numberPart. For example,
	 * numberPart "06-1234 5678" loses its leading 0 and then its separators to become "612345678",
	 * and number "+31 6 12345678" becomes "31612345678", which ends with it.
	 */
	private boolean isNumberPartOf(String numberPart, String number){
		// A null or empty value on either side never matches.
		if(isNullOrEmpty(numberPart) || isNullOrEmpty(number)){
			return false;
		}

		// Only a 0 in the very first character is dropped. A 0 behind a "(" or "+" stays, because
		// the separators are removed only after this step.
		if(numberPart.startsWith("0")){
			numberPart = numberPart.substring(1);
		}
		if(number.startsWith("0")){
			number = number.substring(1);
		}

		numberPart = numberPart.replaceAll("\\(", "");
		numberPart = numberPart.replaceAll("\\)", "");
		numberPart = numberPart.replaceAll("\\+", "");
		numberPart = numberPart.replaceAll("-", "");
		numberPart = numberPart.replaceAll(" ", "");
		numberPart = numberPart.replaceAll("\\.", "");

		number = number.replaceAll("\\(", "");
		number = number.replaceAll("\\)", "");
		number = number.replaceAll("\\+", "");
		number = number.replaceAll("-", "");
		number = number.replaceAll(" ", "");
		number = number.replaceAll("\\.", "");

		Log.e(TAG, "matchNumber, is " + numberPart + " part of "+number+", returning " + number.endsWith(numberPart));

		return number.endsWith(numberPart);

	}

	private void updatePage()
	{
		oldVAMOMode = false;

		// Calls equals on the values read, so these reads must return non-null strings. Anything
		// other than both exact values leaves oldVAMOMode false.
		if(db.getAttributeValue("User Information", "useUserCLIDSetting")
				.equals("true") && db.getAttributeValue("User Information", "clidPolicy")
				.equals("Use Configurable CLID")){
			oldVAMOMode = true;
		}

		String clidPolicy = "";
		Log.e(TAG, "updatePage(), oldVAMOMode:"+oldVAMOMode);



		final RadioGroup rg = mView.findViewById(R.id.vamo_identity_radiogroup);

		// The listener is detached so that the programmatic setChecked and rg.check calls below do
		// not reach onCheckedChanged and write settings back. It is reattached once all buttons
		// are set.
		if (rg != null)
			rg.setOnCheckedChangeListener(null);
		Log.e(TAG, "updatePage(), getCheckedRadioButtonId:"+rg.getCheckedRadioButtonId());

		if (cursor != null)
		{
			cursor.requery();
		}


		final CheckBox anonymous_checkbox = mView.findViewById(R.id.vamo_anonymous_checkbox);
		if (anonymous_checkbox != null)
		{
			// The checkbox and its header appear only when that service is assigned. The listener
			// is set again on each refresh, replacing the previous one.
			if(db.isAssigned("Calling Line ID Delivery Blocking")){
				anonymous_checkbox.setChecked(db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive").equals("true"));
				anonymous_checkbox.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The new state and a "dirty" marker are stored first, then
						// OCISession.write() pushes them.
						db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", anonymous_checkbox.isChecked() ? "true" : "false");
						db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty", "true");
						Log.e(TAG, "anonymous_checkbox - Saved (" + db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive") + ")");

						OCISession.write();
					}
				});

				anonymous_checkbox.setVisibility(View.VISIBLE);

				showHeader(R.id.vamo_anonymous_header);
			} else {
				anonymous_checkbox.setVisibility(View.GONE);
				hideHeader(R.id.vamo_anonymous_header);
			}
		}


		String policyNumber = "";
		String callingLineIdPhoneNumber 	= db							.getAttributeValue("User Information", "callingLineIdPhoneNumber" );
		String mobilePhoneNumber 			= db						.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber" );

		String businessPhoneNumber 			= db							.getAttributeValue("User Information", "phoneNumber" );

		String groupPhoneNumber 			= db						.getAttributeValue("Group Information", "callingLineIdDisplayPhoneNumber" );

		String departmentPhoneNumber 		= db							.getAttributeValue("User Information", "A_UI_departmentNumber" );
		String fixedPhoneNumber 			= db							.getAttributeValue("User Information", "A_UI_departmentNumber" );

		Boolean useMobilityCallingLineID 	= db					.getAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID" ).equals("true");

		clidPolicy = db							.getAttributeValue("User Information", "clidPolicy" );

		// The user's own policy stays in force unless useUserCLIDSetting is exactly "false". Then
		// the group policy is used when the group's useGroupCLIDSetting is "true", and the system
		// policy otherwise.
		if(db							.getAttributeValue("User Information", "useUserCLIDSetting")
				.equals("false")){
			if(db						.getAttributeValue("Group Information", "useGroupCLIDSetting")
					.equals("true")){
				clidPolicy = db			.getAttributeValue("Group Information", "clidPolicy" );
			} else {
				clidPolicy = db			.getAttributeValue("System Information", "clidPolicy" );
			}
		}


		// Maps the resolved policy to the number shown on the fixed button. For example, "Use
		// Group CLID" with an empty department number falls back to the group number. An unknown
		// policy keeps the value read into fixedPhoneNumber above.
		if(clidPolicy.equals("Use Group CLID")){
			if(departmentPhoneNumber.length()>0){
				policyNumber = departmentPhoneNumber;
			} else {
				policyNumber = groupPhoneNumber;
			}
		} else if(clidPolicy.equals("Use DN")){
			policyNumber = businessPhoneNumber;
		} else if(clidPolicy.equals("Use Configurable CLID")){
			policyNumber = callingLineIdPhoneNumber;
		} else {
			policyNumber = fixedPhoneNumber;
		}

		fixedPhoneNumber = policyNumber;
		// String.replace changes every "+31" in the number, not only a leading one. For example,
		// "+31201234567" becomes "0201234567".
		fixedPhoneNumber = fixedPhoneNumber.replace("+31", "0");


		Log.v(TAG, "updatePage(), useUserCLIDSetting: " 			+ db.getAttributeValue("User Information", "useUserCLIDSetting" ));
		Log.v(TAG, "updatePage(), clidPolicy: " 					+ clidPolicy);

		Log.v(TAG, "updatePage(), useGroupCLIDSetting: " 			+db.getAttributeValue("Group Information", "useGroupCLIDSetting" ));
		Log.v(TAG, "updatePage(), group clidPolicy: " 				+db.getAttributeValue("Group Information", "clidPolicy" ));

		Log.v(TAG, "updatePage(), system clidPolicy: " 				+db.getAttributeValue("System Information", "clidPolicy" ));

		Log.v(TAG, "updatePage(), callingLineIdPhoneNumber: " 		+ callingLineIdPhoneNumber			);
		Log.v(TAG, "updatePage(), mobilePhoneNumber: " 				+ mobilePhoneNumber					);

		Log.v(TAG, "updatePage(), businessPhoneNumber: " 			+ businessPhoneNumber				);
		Log.v(TAG, "updatePage(), departmentPhoneNumber: " 			+ departmentPhoneNumber				);
		Log.v(TAG, "updatePage(), groupPhoneNumber: " 				+ groupPhoneNumber					);

		Log.v(TAG, "updatePage(), fixedPhoneNumber: " 				+ fixedPhoneNumber );

		Log.e(TAG, "updatePage(), useMobilityCallingLineID: " 				+ useMobilityCallingLineID );
		Log.v(TAG, "updatePage(), oldVAMOMode: " 				+ oldVAMOMode );

		RadioButton radio_identity_mobile = mView.findViewById(R.id.vamo_identity_mobile);

		if (radio_identity_mobile != null)
		{
			radio_identity_mobile.setText(String.format(getResources().getString(R.string.vamo_mobile), mobilePhoneNumber));
			// In oldVAMOMode, mobile is selected when the current calling line number ends with
			// the mobile number. Otherwise it is selected when the mobility flag is true. The
			// checked state is set before the visibility check, so a hidden button can still be
			// checked.
			if((oldVAMOMode && isNumberPartOf(mobilePhoneNumber, callingLineIdPhoneNumber)) ||
					(!oldVAMOMode && useMobilityCallingLineID)){
				radio_identity_mobile.setChecked(true);
				// rg allows a single choice, so each later rg.check below (business, group, fixed)
				// overrides this one if it also matches.
				rg.check(R.id.vamo_identity_mobile);
			} else {
				radio_identity_mobile.setChecked(false);
			}
			Log.v(TAG, "updatePage(), vamo_identity_mobile.isChecked(): " +	radio_identity_mobile.isChecked() );


			if(mobilePhoneNumber == null || mobilePhoneNumber.length() == 0){
				radio_identity_mobile.setVisibility(View.GONE);
			} else {
				radio_identity_mobile.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			Log.v(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_private)");
		}

		final RadioButton radio_identity_business = mView.findViewById(R.id.vamo_identity_business);
		if (radio_identity_business != null)
		{
			radio_identity_business.setText(String.format(getResources().getString(R.string.vamo_business), businessPhoneNumber));
			// Business and group appear only in oldVAMOMode with a non-empty number. Fixed appears
			// only outside that mode, so the two modes never show the same set.
			if(businessPhoneNumber == null || businessPhoneNumber.length() == 0 || !oldVAMOMode){
				radio_identity_business.setVisibility(View.GONE);
			} else {
				radio_identity_business.setVisibility(View.VISIBLE);
				if((oldVAMOMode && isNumberPartOf(businessPhoneNumber, callingLineIdPhoneNumber)) ){
					radio_identity_business.setChecked(true);
					rg.check(R.id.vamo_identity_business);
				} else {
					radio_identity_business.setChecked(false);
				}
			}

		}
		else
		{
			Log.v(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_business)");
		}

		// department is not used any more
		final RadioButton radio_identity_department = mView.findViewById(R.id.vamo_identity_department);
		if (radio_identity_department != null)
		{
			radio_identity_department.setVisibility(View.GONE);
		}
		else
		{
			Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_department)");
		}

		final RadioButton radio_identity_group = mView.findViewById(R.id.vamo_identity_group);
		if (radio_identity_group != null)
		{
			radio_identity_group.setText(String.format(getResources().getString(R.string.vamo_group), groupPhoneNumber));



			if(groupPhoneNumber == null || groupPhoneNumber.length() == 0 || !oldVAMOMode){
				radio_identity_group.setVisibility(View.GONE);
			} else {
				radio_identity_group.setVisibility(View.VISIBLE);
				// oldVAMOMode is already known to be true here, because the else branch is reached
				// only when it is. Being checked after business, group wins if both numbers match.
				if((isNumberPartOf(groupPhoneNumber, callingLineIdPhoneNumber)) ){
					radio_identity_group.setChecked(true);
					rg.check(R.id.vamo_identity_group);

					Log.e(TAG, "updatePage(), radio_identity_group.setChecked(true);");
				} else {
					radio_identity_group.setChecked(false);
				}
			}

		}
		else
		{
			Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_group)");
		}

		final RadioButton radio_identity_fixed = mView.findViewById(R.id.vamo_identity_fixed);
		if (radio_identity_fixed != null)
		{
			if(fixedPhoneNumber == null || fixedPhoneNumber.length() == 0 || oldVAMOMode){
				radio_identity_fixed.setVisibility(View.GONE);
			} else {
				radio_identity_fixed.setVisibility(View.VISIBLE);
				radio_identity_fixed.setText(String.format(getResources().getString(R.string.vamo_fixed), fixedPhoneNumber));
				// Outside oldVAMOMode, fixed is the complement of mobile: fixed is checked when
				// the mobility flag is false.
				if(useMobilityCallingLineID){
					radio_identity_fixed.setChecked(false);
				} else {
					radio_identity_fixed.setChecked(true);
					rg.check(R.id.vamo_identity_fixed);
				}
			}

			Log.v(TAG, "updatePage(), vamo_identity_fixed.isChecked(): " +	radio_identity_fixed.isChecked() );
		}
		else
		{
			Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_identity_fixed)");
		}

		// Reattached only after every button is set, so from here on only user taps reach
		// onCheckedChanged.
		if(rg != null)
			rg.setOnCheckedChangeListener(this);




		final CheckBox availability_checkbox = mView.findViewById(R.id.vamo_availability_checkbox);
		if (availability_checkbox != null)
		{
			// The checkbox, both headers and the exceptions button all depend on the same service
			// being assigned.
			if(db.isAssigned("Selective Call Acceptance")){
				availability_checkbox.setChecked(db.getAttributeValue("Selective Call Acceptance", "isActive").equals("true"));
				availability_checkbox.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						db.setAttributeValue("Selective Call Acceptance", "isActive", availability_checkbox.isChecked() ? "true" : "false");
						db.setAttributeValue("Selective Call Acceptance", "dirty", "true");
						Log.v(TAG, "availability_checkbox - Saved (" + db.getAttributeValue("Selective Call Acceptance", "isActive") + ")");

						OCISession.write();
					}
				});

				availability_checkbox.setVisibility(View.VISIBLE);
				showHeader(R.id.vamo_availability_header);
				showHeader(R.id.vamo_exceptions_list_header);
			} else {
				availability_checkbox.setVisibility(View.GONE);
				hideHeader(R.id.vamo_availability_header);
				hideHeader(R.id.vamo_exceptions_list_header);
			}
		}


		Button dnd_exceptions_button = mView.findViewById(R.id.vamo_dnd_exceptions_button);

		if (dnd_exceptions_button != null)
		{
			if(db.isAssigned("Selective Call Acceptance")){
				Button s = dnd_exceptions_button;
				s.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Log.d(TAG, "vamo_dnd_exceptions_button_onClick");
						showFragment(new ShowDNDExceptionsFragment(), "callcontrolDNDExceptionsFragment ");
					}
				});

				// Picks the button text from the count. For example, 0 gives the "none" text, 1
				// the "one" text, and 3 formats 3 into the plural text.
				int cnt = db.getSCANumberCount();

				Log.v(TAG, "updatePage(), db.getSCANumberCount() returned " + cnt);

				if (cnt == 0)
				{
					s.setText(R.string.vamo_dnd_none);
				}
				else
				{
					if (cnt == 1)
					{
						s.setText(R.string.vamo_dnd_one);
					}
					else
					{
						s.setText(String.format(getResources().getString(R.string.vamo_dnd_numbers), cnt));
					}

				}
				s.setVisibility(View.VISIBLE);
			} else {
				dnd_exceptions_button.setVisibility(View.GONE);
			}


		}
		else
		{
			Log.e(TAG, "updatePage(), cound not findViewById(R.id.vamo_dnd_exceptions_button)");
		}


		// Only logs which button ended up checked. Nothing on the page changes here.
		if(rg.getCheckedRadioButtonId() == R.id.vamo_identity_fixed){
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_fixed - " +rg.getCheckedRadioButtonId());
		} else if(rg.getCheckedRadioButtonId() == R.id.vamo_identity_group){
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_group - " +rg.getCheckedRadioButtonId());
		} else if(rg.getCheckedRadioButtonId() == R.id.vamo_identity_business){
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_business - " +rg.getCheckedRadioButtonId());
		} else if(rg.getCheckedRadioButtonId() == R.id.vamo_identity_mobile){
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_mobile - " +rg.getCheckedRadioButtonId());
		} else if(rg.getCheckedRadioButtonId() == R.id.vamo_identity_department){
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId: vamo_identity_department - " +rg.getCheckedRadioButtonId());
		} else {
			Log.e(TAG, "updatePage(), getCheckedRadioButtonId:"+rg.getCheckedRadioButtonId());
		}



	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String cli  			= db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
		String newCli  = "";
		// In this mode the selection replaces the user's calling line number with the chosen
		// number. Department and fixed leave newCli empty, so choosing them writes nothing.
		if(oldVAMOMode){
			if (checkedId == R.id.vamo_identity_mobile) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_mobile)");
				newCli  			= db.getAttributeValue("BroadWorks Mobility",  "mobilePhoneNumber");

			} else if (checkedId == R.id.vamo_identity_business) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_business)");
				newCli  			= db.getAttributeValue("User Information", "phoneNumber");

			} else if (checkedId == R.id.vamo_identity_group) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_group="+R.id.vamo_identity_group+")");
				newCli  			= db.getAttributeValue("Group Information", "callingLineIdDisplayPhoneNumber");
			} else if (checkedId == R.id.vamo_identity_department) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_department="+R.id.vamo_identity_department+")");
			} else if (checkedId == R.id.vamo_identity_fixed) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_fixed="+R.id.vamo_identity_fixed+")");
			}


			// Writes only a non-empty number that differs from the stored one. This avoids pushing
			// an unchanged setting. The "dirty" marker is set before OCISession.write().
			if(newCli.length()>0 && !newCli.equals(cli)){
				db.setAttributeValue("User Information",  "callingLineIdPhoneNumber", newCli);
				Log.v(TAG, "onCheckedChanged() - callingLineIdPhoneNumber = " + db.getAttributeValue("User Information",  "callingLineIdPhoneNumber"));
				db.setAttributeValue("User Information", "dirty", "true");
				OCISession.write();
			} else {
				Log.v(TAG, "onCheckedChanged() - callingLineIdPhoneNumber = '" + cli+"', newCallingLineIdPhoneNumber="+"'"+newCli+"', so change not comitted");
			}



		} else {
			// Any id other than mobile or fixed leaves newValue empty. That empty string is then
			// stored as useMobilityCallingLineID when it differs from the current value.
			String newValue = "";

			if (checkedId == R.id.vamo_identity_mobile) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_mobile)");
				newValue = "true";
			} else if (checkedId == R.id.vamo_identity_fixed) {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (vamo_identity_fixed)");
				newValue = "false";
			} else {
				Log.v(TAG, "onCheckedChanged() checkedId:" + checkedId + " (unknown)");
			}

			// cli is reused to hold the stored flag. Writing only when it differs avoids a push
			// when the same button is chosen again.
			cli  			= db.getAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID");
				if(!newValue.equals(cli)) {
					db.setAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID", newValue);
					// The "dirty" marker is set on the user section even though the changed value
					// is in the mobility section.
					db.setAttributeValue("User Information", "dirty", "true");
					OCISession.write();
				}

		}
	}

}
