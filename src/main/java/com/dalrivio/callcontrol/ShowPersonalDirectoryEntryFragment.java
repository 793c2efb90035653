/*
 * Displays one personal directory entry read from the local DB by entryId, and picks between
 * call/transfer buttons and a tappable number depending on whether the host activity reports a
 * call in progress. onCreateView inflates and keeps the layout, then onActivityCreated opens the
 * DB, fills name and number, sets up the delete button and finally runs update_view.
 * callstate_changed is the hook for later call-state changes and reruns update_view on the UI
 * thread. Each click ends in button_click_handler, which reads the number from the clicked view's
 * tag and hands it to CAPSession. The host activity must be a callcontrolTabBar, since update_view
 * casts to it.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows one saved personal-directory entry, looked up by entryId, and swaps its call controls
 * depending on whether a call is in progress.
 */
public class ShowPersonalDirectoryEntryFragment extends Fragment
{
    public static String TAG = "PersonalDirectoryEntry";
    /**
     * Set in onCreateView; update_view and the click handler look everything up through it, so
     * neither may run before the view is inflated.
     */
    View        mView       = null;
    Context     mContext;
    SharedPreferences sp                = null;
    DB          db                      = null;
    /**
     * Must be assigned by whoever creates the fragment before onActivityCreated, where it keys the
     * DB lookup and becomes the delete button's tag.
     */
    public long entryId;
    /**
     * Only recorded and logged; callstate_changed gates on isVisible() rather than on this flag.
     */
    boolean     mIsVisibleToUser        = false;

    /**
     * May be called from a non-UI thread; it does nothing unless the fragment is attached and
     * visible, otherwise it posts update_view to the UI thread so the buttons follow the new call
     * state.
     */
    public void callstate_changed()
    {
        Log.d( TAG, "callstate_changed(), mIsVisibleToUser: " + mIsVisibleToUser + ", isAdded(): " + isAdded() );
        if ( !isAdded() || !isVisible() ) return;
        getActivity().runOnUiThread( new Runnable() {
            public void run() {
                update_view();
            }
        } );
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser )
    {
        super.setUserVisibleHint( isVisibleToUser );
        mIsVisibleToUser = isVisibleToUser;
        Log.d( TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d( TAG, "onCreateView()" );
        mView = inflater.inflate( R.layout.personal_directory_entry, container, false );
        // Needed so onCreateOptionsMenu is called for this fragment and can hide the search,
        // refresh and sort items.
        setHasOptionsMenu( true );
        return mView;
    }

    /**
     * Tolerates a null item because the menu may not contain every id asked for.
     */
    void setVisibility( MenuItem item , boolean visible )
    {
        if ( item == null ) return;
        item.setVisible( visible );
    }

    @Override
    public void onResume()
    {
        Log.d( TAG, "onResume()" );
        super.onResume();
        mView.requestFocus();
    }

    @Override
    public void onAttach( Context context )
    {
        Log.d( TAG, "onAttach()" );
        super.onAttach( context );
    }

    /**
     * Relies on onActivityCreated having stored the number as the tag of contactnumber, which it
     * copies onto the buttons. Example: in a call, both icons show with tag "5551234" and tapping
     * the number text does nothing; out of a call, the icons are gone and tapping the number text
     * calls "5551234". If any of the three views is missing, nothing is changed.
     */
    void update_view()
    {
        Log.d( TAG, "update_view(), inACall: " + ( ( callcontrolTabBar )getActivity() ).inACall() );
        ImageButton callButton      = ( ImageButton )mView.findViewById( R.id.ic_call );
        ImageButton transferButton  = ( ImageButton )mView.findViewById( R.id.ic_transfer );
        TextView    numberText      = ( TextView ) mView.findViewById (R.id.contactnumber);
        if ( callButton != null && transferButton != null && numberText != null )
        {
            if ( ( ( callcontrolTabBar )getActivity() ).inACall() )
            {
                callButton.setVisibility( View.VISIBLE );
                callButton.setTag( numberText.getTag() );
                callButton.setOnClickListener( button_click_handler );
                transferButton.setVisibility( View.VISIBLE );
                transferButton.setTag( numberText.getTag() );
                transferButton.setOnClickListener( button_click_handler );
                // In a call only the explicit call and transfer icons act; the number text stops
                // dialing.
                numberText.setOnClickListener( null );
            }
            else
            {
                callButton.setVisibility( View.GONE );
                callButton.setOnClickListener( null );
                transferButton.setVisibility( View.GONE );
                transferButton.setOnClickListener( null );
                numberText.setOnClickListener( button_click_handler );
            }
        }
        else
        {
            Log.d( TAG, "update_view() ic_call/ic_transfer not found" );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu , MenuInflater inflater )
    {
        Log.d( TAG, "onCreateOptionsMenu()" );

        if ( menu != null )
        {
            setVisibility( menu.findItem( R.id.action_search) , false );
            setVisibility( menu.findItem( R.id.action_refresh ), false );
            setVisibility( menu.findItem( R.id.action_sortorder ), false );
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.d( TAG, "onActivityCreated()" );
        super.onActivityCreated( savedInstanceState );

        mContext    = getContext();
        // A new DB is created and opened each time the activity is created; the query below needs
        // it open.
        db          = new DB( getContext() );
        db.open();
        Cursor cursor = db.getPersonalDirectoryEntry( entryId );
        // A null or empty cursor (no such entry) leaves the layout as inflated, with no name,
        // number or listeners, so update_view is never run.
        if ( cursor != null && cursor.moveToFirst() )
        {
            // Captured as final so the delete listener can use it after the cursor is closed.
            final String name = cursor.getString( cursor.getColumnIndex( "entryName" ) );
            final String number = cursor.getString( cursor.getColumnIndex( "phoneNumber" ) );

            TextView tv = (TextView) mView.findViewById (R.id.contactname);
            if ( tv != null ) tv.setText ( cursor.getString( cursor.getColumnIndex( "entryName" ) ) );
            tv = (TextView) mView.findViewById (R.id.contactnumber);
            if ( tv != null )
            {
                tv.setText ( number );
                // The tag keeps the raw number; update_view copies it and button_click_handler
                // reads it back as a String.
                tv.setTag  ( number );
            }

            Button b = ( Button )mView.findViewById( R.id.delete_favorites_button );
            if ( b != null )
            {
                // The entry id is stored as text on the button; the delete action below uses the
                // name, not this tag.
                b.setTag( String.valueOf( entryId ) );

                // Enable the add/delete buttons if the preference allows it
                if ( callcontrolTabBar.showAddDeletePersonalDirectoryEntries )
                {
                    // Attach the context menu to the delete button
                    b.setVisibility( View.VISIBLE );
                    registerForContextMenu(b);

                    // A tap deletes the entry and returns to the previous screen
                    b.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v )
                        {
                            Log.e(TAG, "b.onClick() on delete_favorites_button, deleting entry for " + name );
                            // The entry is removed by its name through OCISession, and the screen
                            // is left straight away.
                            OCISession.deletePersonalPhoneListEntry( name );
                            go_back();
                        }
                    } );
                }
                else
                {
                    b.setVisibility( View.GONE );
                }
            }
            else Log.e( TAG, "launchDirectoryEntryViewer(), did not find findViewById(R.id.delete_favorites_button)" );

            // Closed only once the entry has been read; the view setup below no longer needs the
            // cursor.
            cursor.close();

            // Set the correct call/transfer buttons
            update_view();
        }
        else
            Log.e( TAG, "launchDirectoryEntryViewer(), db.getPersonalDirectoryEntry(" + entryId + ") returned nada" );
    }

    /**
     * Leaves this screen by calling the activity's onBackPressed on the calling thread; it is
     * reached from the delete click listener, which runs on the UI thread.
     */
    void go_back()
    {
        Log.d(TAG, "go_back()" );
        this.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
            }
        } );
        getActivity().onBackPressed();
    }

    /**
     * Called in response to either a call or transfer button - identifies which button was pressed
     * and the number to act on using the tag for the clicked button
     */
    private View.OnClickListener button_click_handler = new View.OnClickListener() {
        @Override
        public void onClick( View v )
        {
            // Every view wired to this handler carries its number as a String tag, set in
            // update_view or onActivityCreated.
            String number = ( String )v.getTag();
            if ( number != null && number.length() > 0 )
            {
                if ( v.getId() == R.id.ic_transfer )
                {
                    Log.v( TAG, "button_click_handler(), ic_transfer to " + number );
                    Snackbar.make( mView, String.format( getString( R.string.transferring_to ), number ), Snackbar.LENGTH_LONG ).show();
                    CAPSession.transfer( number );
                }
                else
                if ( v.getId() == R.id.ic_call )
                {
                    Log.v( TAG, "button_click_handler(), ic_call to " + number );
                    Snackbar.make( mView, String.format( getString( R.string.calling ), number ), Snackbar.LENGTH_LONG ).show();
                    CAPSession.call( number );
                }

                // This test is separate from the if/else chain above, so a call or transfer click,
                // after acting, also reaches the else branch and logs the unknown-view message;
                // only the number text takes this branch to dial.
                if ( v.getId() == R.id.contactnumber )
                {
                    Log.v( TAG, "button_click_handler(), row - calling " + number );
                    Snackbar.make( mView, String.format( getString( R.string.calling ), number ), Snackbar.LENGTH_LONG ).show();
                    CAPSession.call( number );
                }
                else
                    Log.v( TAG, "button_click_handler(), unkown (" + v.getId() + ") to " + number );
            }
            else
                Log.v( TAG, "button_click_handler(), could not find number" );
        }
    };
}
