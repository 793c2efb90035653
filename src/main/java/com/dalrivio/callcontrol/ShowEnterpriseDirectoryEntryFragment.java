/*
 * Shows one enterprise directory entry and lets the user call, transfer, email or save its
 * numbers. onActivityCreated loads the row for entryId from DB into the string fields, fills the
 * header views and builds both the number rows and the favorites list. update_number_rows rebuilds
 * the rows from those fields, and callstate_changed and setUserVisibleHint call it again so the
 * rows match the current call state. Each row carries its value in its view tag, and the click
 * handlers read the tag back to call or transfer via CAPSession, or to open a mail app. entryId
 * must be set before onActivityCreated runs, and mView from onCreateView must exist first.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class ShowEnterpriseDirectoryEntryFragment extends Fragment {

	public static String TAG = "EnterpriseDirectoryEntry ";
	/**
	 * Key passed to getPhoneDirectoryEntry and stored as the favorites button tag, so it must be
	 * assigned before onActivityCreated.
	 */
	public long entryId;
	Context mContext;
	/**
	 * When true, the email address is not loaded, so no email row appears, and the favorites
	 * button is hidden.
	 */
	boolean mContactPickerMode = false;
	View mView=null;
	/**
	 * Built once in onActivityCreated; its order matches the dialog items in showFavoriteSelector,
	 * so a dialog index selects the entry directly.
	 */
	ArrayList<PersonalDirectoryEntry> mFavoriteCandidates=null;
	SharedPreferences sp=null;
	DB db = null;

	/**
	 * Row kinds passed to add_number; only kTAG_Email changes behaviour, the other three are
	 * treated alike.
	 */
	final int kTAG_Number=0;
	final int kTAG_Mobile=1;
    final int kTAG_Extension=2;
    final int kTAG_Email=3;

	/**
	 * Rebuilds the rows on the UI thread so the call and transfer buttons follow the call state;
	 * skipped when the fragment is not attached or not visible, since getActivity and mView are
	 * needed.
	 */
	public void callstate_changed() {
		
		if(isAdded() && isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    update_number_rows();
                }
            });
		}
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		mView = inflater.inflate(R.layout.enterprise_directory_entry, container, false);
		// Makes the framework call onCreateOptionsMenu, which hides the list-only actions on this
		// screen.
		setHasOptionsMenu(true);

		return mView;
	}
    
	/**
	 * Tolerates a menu that lacks the item, since findItem returns null then.
	 */
	void setVisibility(MenuItem mi, boolean show) {
		if(mi!=null)
            mi.setVisible(show);
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: "+isVisibleToUser);

        // The hint can arrive before attachment, when getActivity would be null; before
        // onActivityCreated has run, the fields are still empty strings and no rows are built.
        if(isAdded() && isVisibleToUser) {
            update_number_rows();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.d(TAG, "onCreateOptionsMenu()");
        if(menu!=null){
            setVisibility(menu.findItem(R.id.action_search),false);
            setVisibility(menu.findItem(R.id.action_refresh),false);
            setVisibility(menu.findItem(R.id.action_sortorder),false);

        }
    }

    /*
     * update_number_rows()
     * This function updates the scrollview "directory_number_rows" on this
     * activity to contain just 1 view - the LinearLayout,
     * which contains the number rows as requested.
     */

	ActiveCalls mActiveCalls=null;

	private void update_number_rows() {
		Log.d(TAG, "update_number_rows()");
		// Requires the host activity to be callcontrolTabBar; any other host throws
		// ClassCastException here.
		mActiveCalls = ((callcontrolTabBar)getActivity()).mActiveCalls;
		ScrollView number_view = (ScrollView) mView.findViewById(R.id.directory_number_rows);

		// A fresh layout is built each time, so each row re-reads the in-call state in add_number
		// instead of keeping stale buttons.
		LinearLayout number_rows_layout = new LinearLayout(getContext());
		number_rows_layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT
	    );   
	    number_rows_layout.setLayoutParams(lp);
        
		if(number_view!=null) {
			
			// Rows appear in the fixed order number, mobile, extension, email, and empty fields
			// are skipped; with only number and extension set, two rows appear, Number then
			// Extension.
			if(this.number!=null && this.number.length()>0) {
				View phone_view = add_number(getString(R.string.number), number, kTAG_Number);
				number_rows_layout.addView(phone_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			if(this.mobile!=null && this.mobile.length()>0) {
				View phone_view = add_number(getString(R.string.mobile), mobile, kTAG_Mobile);
				number_rows_layout.addView(phone_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

            if(this.extension!=null && this.extension.length()>0) {
                View phone_view = add_number(getString(R.string.extension), extension, kTAG_Extension);
                number_rows_layout.addView(phone_view);
            }
			
			if(this.email!=null && this.email.length()>0) {
				View email_view = add_number(getString(R.string.directory_email), email, kTAG_Email);
				number_rows_layout.addView(email_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// ScrollView holds at most one direct child, so the old layout must be removed before
			// adding the new one or addView throws IllegalStateException.
			number_view.removeAllViews();
			number_view.addView(number_rows_layout);
			
		}
		else {
			Log.e(TAG, "update_number_rows(), directory_number_rows not found");
		}
		
	}



	/**
	 * Builds a separator view with a minimum height of 1 pixel, coloured with the app's separator
	 * colour.
	 */
	public View add_divider() {
		View view = new View(getContext());
		view.setBackgroundColor(getResources().getColor(R.color.seperatorColor));

		view.setMinimumHeight(1);

		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		sp = new ObscuredSharedPreferences(getContext(), getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE));
		mContext = this.getContext();

		db = new DB(getContext());
		db.open();
		Cursor cursor = db.getPhoneDirectoryEntry(entryId);
		// The fields keep their empty-string defaults when no row matches entryId.
		if(cursor!=null && cursor.moveToNext()) {
			// Joins FirstName and LastName with a space only when FirstName is non-empty; "Ann"
			// and "Lee" give "Ann Lee", an empty FirstName gives just "Lee", and if both are empty
			// the trimmed result is "" and the Name column is used instead.
			name = cursor.getString(cursor.getColumnIndex("FirstName"));
			if(name.length()>0)
				name+=" ";
			
			name+=cursor.getString(cursor.getColumnIndex("LastName"));
			if(name.trim().equals(""))
				 name = cursor.getString(cursor.getColumnIndex("Name"));
			
			title = cursor.getString(cursor.getColumnIndex("Title"));
			department = cursor.getString(cursor.getColumnIndex("Department"));
			number = cursor.getString(cursor.getColumnIndex("Number"));
			mobile = cursor.getString(cursor.getColumnIndex("Mobile"));
	        extension = cursor.getString(cursor.getColumnIndex("Extension"));

			// Outside picker mode only; otherwise email stays "" and update_number_rows adds no
			// email row.
			if(!mContactPickerMode)
				email = cursor.getString(cursor.getColumnIndex("EmailAddress"));
		}
		cursor.close();
		
		TextView tv = (TextView)mView.findViewById(R.id.directory_name);
		if(tv!=null)
			tv.setText(name!=null ? name: "");
		tv = (TextView)mView.findViewById(R.id.directory_department);
		if(tv!=null) {
			// Empty department or title is hidden with GONE rather than shown as a blank line,
			// while the name view is always set.
			if(department!=null && department.length()>0)
				tv.setText(department);
			else
				tv.setVisibility(View.GONE);
		}
		tv = (TextView)mView.findViewById(R.id.directory_title);
		if(tv!=null) {
            if(title!=null && title.length()>0)
				tv.setText(title);
			else
				tv.setVisibility(View.GONE);
		}

		// Runs after the fields are loaded, so this is the first build that shows real data.
		update_number_rows();

		// Email is left out because the personal phone list takes phone numbers; labels read like
		// "Ann Lee, Extension".
		mFavoriteCandidates = new ArrayList<PersonalDirectoryEntry>();

		if(this.number!=null && this.number.length()>0) {
			PersonalDirectoryEntry pde = new PersonalDirectoryEntry();
			pde.entryName = name+", " + getResources().getString(R.string.number);
            pde.phoneNumber=this.number;
            mFavoriteCandidates.add(pde);
		}

        if(this.mobile!=null && this.mobile.length()>0) {
            PersonalDirectoryEntry pde = new PersonalDirectoryEntry();
            pde.entryName = name+", " + getResources().getString(R.string.mobile);
            pde.phoneNumber=this.mobile;
            mFavoriteCandidates.add(pde);
        }
        if(this.extension!=null && this.extension.length()>0) {
            PersonalDirectoryEntry pde = new PersonalDirectoryEntry();
            pde.entryName = name+", " + getResources().getString(R.string.extension);
            pde.phoneNumber=this.extension;
            mFavoriteCandidates.add(pde);
        }

        Button add_to_favorites_button = (Button)mView.findViewById(R.id.directory_entry_add_to_favorites_button);
        if(add_to_favorites_button!=null) {
            Log.d(TAG, "onActivityCreated(),showAddDeletePersonalDirectoryEntries: "+callcontrolTabBar.showAddDeletePersonalDirectoryEntries);
            add_to_favorites_button.setTag(String.valueOf(entryId));
            // Shown only when the shared static flag allows personal-list edits and the fragment
            // is not picking a contact.
            if(callcontrolTabBar.showAddDeletePersonalDirectoryEntries && !this.mContactPickerMode) {
                add_to_favorites_button.setVisibility(View.VISIBLE);
                registerForContextMenu(add_to_favorites_button);
                add_to_favorites_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         Log.d(TAG, "b.onClick(), calling showFavoriteSelector();");
                         showFavoriteSelector();
                    }
                });

            }
            else {
                add_to_favorites_button.setVisibility(View.GONE);
            }
        }
        else {
            Log.e(TAG, "onActivityCreated(), did not find findViewById(R.id.directory_entry_add_to_favorites_button)");
        }
	}

	/*
	 * showFavoriteSelector()
	 * Action sheet offering to add one of this entry's numbers to the
	 * personal phone list.
	 */
	void showFavoriteSelector() {
		// Labels are built in the same order as mFavoriteCandidates, for example "Ann Lee,
		// Extension (1234)", so the clicked index is valid for that list.
		List<String> favoriteCandicates = new ArrayList<String>();

		for(PersonalDirectoryEntry pde : mFavoriteCandidates) {
			favoriteCandicates.add(pde.entryName+" ("+pde.phoneNumber+")");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.directory_entry_add_to_favorites_button);
		builder
		.setItems(favoriteCandicates.toArray(new String[favoriteCandicates.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
			    Log.v(TAG,"favoriteCandicates - onClick() which():"+which+", mFavoriteCandidates().entryName="+mFavoriteCandidates.get(which).entryName);
			    OCISession.addToPersonalPhoneList(mFavoriteCandidates.get(which).entryName, mFavoriteCandidates.get(which).phoneNumber);
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Empty-string defaults keep the length checks working when no row matches; values read from
	 * the cursor may still be null, which the null checks cover.
	 */
	String name="",department="",title="", number="",mobile = "", extension = "", email="";

	/**
	 * Inflates one row, shows label and value, and stores the value as the row's tag so the click
	 * handlers can read it back with getTag.
	 */
	private View add_number(final String label, String number, int tagNumber) {
		Log.d(TAG, "add_number("+label+", "+ number+")");
		
		LayoutInflater inflater = getLayoutInflater();
		View contact_numberrow = inflater.inflate(R.layout.contact_viewer_phonerow, null);
		if(contact_numberrow!=null) {
			
			contact_numberrow.setTag(number);
			TextView label_view = (TextView) contact_numberrow.findViewById(R.id.contactlabel);
			if(label_view!=null) 
				label_view.setText(label);
			
			TextView number_view = (TextView) contact_numberrow.findViewById(R.id.contactnumber);
			if(number_view!=null)
				number_view.setText(number);
			ImageButton call_button = (ImageButton)contact_numberrow.findViewById(R.id.ic_call);
            ImageButton transfer_button = (ImageButton)contact_numberrow.findViewById(R.id.ic_transfer);

            // While in a call, numbers get separate call and transfer buttons.
            if(tagNumber != kTAG_Email && ((callcontrolTabBar)getActivity()).inACall()) {

                // Each button gets its own tag because the handler reads the tag of the clicked
                // view, not of the row; the row's own click is cleared so only the buttons act.
                call_button.setVisibility(View.VISIBLE);
                call_button.setTag(number);
                call_button.setOnClickListener(button_click_handler);

                transfer_button.setVisibility(View.VISIBLE);
                transfer_button.setTag(number);
                transfer_button.setOnClickListener(button_click_handler);

                contact_numberrow.setOnClickListener(null);
            }
            else {
                call_button.setVisibility(View.GONE);
                call_button.setOnClickListener(null);

                transfer_button.setVisibility(View.GONE);
                transfer_button.setOnClickListener(null);

                // Outside a call, tapping an email row opens mail and tapping a number row calls
                // it through button_click_handler; an email row always takes this branch, even
                // during a call.
                if(tagNumber == kTAG_Email)
                    contact_numberrow.setOnClickListener(email_click_handler);
                else {
                    contact_numberrow.setOnClickListener(button_click_handler);
                }
            }
		}

		return(contact_numberrow);
	}

	/*
	 * onAttachFragment()
	 * Called when a child fragment is attached; only logs.
	 */
	@Override
	public void onAttachFragment(Fragment child_fragment) {
		super.onAttachFragment(child_fragment);
		Log.d(TAG, "onAttachFragment()");
	}

	/*
	 * Opens the mail app for the tapped address.
	 */
	private View.OnClickListener email_click_handler = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // The tag is the address that add_number stored on the email row.
            String address = (String)v.getTag();
            if((address != null) &&(address.length() > 0)) {

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + address));
                // NEW_TASK lets the mail app start in its own task.
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(emailIntent);
            }
            else {
                Log.v(TAG, "button_click_handler(), could not find number");
            }
        }
    };

	/*
	 * Transfers to or calls the tapped number.
	 */
	private View.OnClickListener button_click_handler = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            String phone = (String)v.getTag();
            if((phone != null) &&(phone.length() > 0)) {

                // Dispatches on the clicked view's id: the transfer button transfers, while the
                // call button or the row itself calls; a row tap only calls if the row's root view
                // has the id contact_viewer_phonerow, otherwise it reaches the logging branch.
                if (v.getId() == R.id.ic_transfer) {
                    Log.v(TAG, "button_click_handler(), ic_transfer to " + phone);
                    // The Snackbar is anchored to mView and shows the number before the session
                    // call is made.
                    Snackbar.make(mView, String.format(getString(R.string.transferring_to), phone), Snackbar.LENGTH_LONG).show();
                    CAPSession.transfer(phone);
                }
                else if((v.getId() == R.id.ic_call) || (v.getId() == R.id.contact_viewer_phonerow)) {
                    Log.v(TAG, "button_click_handler(), ic_call to " + phone);
                    Snackbar.make(mView, String.format(getString(R.string.calling), phone), Snackbar.LENGTH_LONG).show();
                    CAPSession.call(phone);
					
                }
                else {
                    Log.v(TAG, "button_click_handler(), unkown (" +v.getId()+") to " + phone);
                }

            }
            else {
                Log.v(TAG, "button_click_handler(), could not find number");
            }
        }
	};

	private View.OnClickListener directory_entry_click_handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Logs which fixed row id was clicked, falling back to the raw id for any other view.
			if(v.getId() == R.id.directory_numberrow1)
				Log.v(TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_numberrow1");
			else if(v.getId() == R.id.directory_mobilerow2)
				Log.v(TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_mobilerow2");
			else if(v.getId() == R.id.directory_extensionrow3)
				Log.v(TAG, "directory_entry_click_handler.onClick(), id=R.id.directory_extensionrow3");
			else
				Log.v(TAG, "directory_entry_click_handler.onClick(), id="+v.getId());
			
			String phone = (String)v.getTag();
			if(mContactPickerMode) {
				Log.v(TAG, "directory_entry_click_handler(), contactPickerMode, returning "+phone);
				Intent retData = new Intent();
				retData.putExtra("phoneNumber", phone);
				Toast.makeText(getContext(), "contactPickerMode not working ", Toast.LENGTH_LONG);

			}
		}
	};

	/**
	 * Reads the number from the clicked view's tag, closes this screen, then asks CAPSession to
	 * call; a missing or empty tag shows a toast instead.
	 */
	public void callDirectoryEntry(View v)
	{
		String number = (String)v.getTag();
		if(number!=null && number.length()>0) {
			Log.v(TAG, "callDirectoryEntry(), asking cap to call "+number);
			exit();
			CAPSession.call(number);
		}
		else {
			Log.v(TAG, "callDirectoryEntry(), but no number/email in tag");
			Toast.makeText(getContext(), "callDirectoryEntry(), but no number/email in tag", Toast.LENGTH_SHORT).show();
		}
	}
	void exit()
	{
		Log.d(TAG,"exit()");
		// Pops the back stack synchronously, so this fragment is removed before callDirectoryEntry
		// places its call.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}	
}
