/*
 * Shows one device contact by contactId from the Contacts provider: display name, organisation,
 * photo and a list of its phone numbers, with a way to copy a number into the personal phone list.
 * onActivityCreated builds the preferences wrapper and calls update_view, which reads name and
 * organisation, then calls populatePhoneList to both collect favourite candidates and bind the
 * phone rows through a SimpleCursorAdapter with a custom ViewBinder. Tapping a row dials its
 * number, per-row call/transfer icons (shown only during a call) go through button_click_handler,
 * and the add button opens a picker over the collected candidates. callstate_changed reruns
 * update_view so the row icons follow the call state. sp must be set before update_view, because
 * populatePhoneList reads the provider preference from it.
 */
package com.dalrivio.callcontrol;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one device contact, looked up by contactId in the Contacts provider: name, organisation, photo,
 * and a list of its phone numbers. It also lets a number be added to the personal phone list.
 */
public class ShowPhoneContactFragment extends Fragment
{

    public static String    TAG                                 = "PhoneContact ";
    View mView                                                  = null;
    /**
     * Rebuilt by populatePhoneList with one entry per phone row in cursor order;
     * showFavoriteSelector relies on that order to map the chosen dialog index back to an entry.
     */
    ArrayList<PersonalDirectoryEntry> mFavoriteCandidates       = null;
    /**
     * Assigned in onActivityCreated before the first update_view, which needs it through
     * populatePhoneList.
     */
    SharedPreferences       sp                                  = null;
    DB                      db                                  = null;
    /**
     * Assigned in update_view; onResume focuses it, which works because onActivityCreated has
     * already run update_view by then.
     */
    private ListView        mPhoneList;
    /**
     * Must be set by the creator before onActivityCreated; every query here is keyed on it.
     */
    public long contactId;
    /**
     * Filled by update_view before populatePhoneList, which builds each candidate's entryName from
     * it.
     */
    String name                 = null;
    String department           = null;
    String title                = null;
    /**
     * Only recorded and logged; callstate_changed checks isVisible() instead.
     */
    boolean mIsVisibleToUser    = false;

    /**
     * Can be called off the UI thread. Returns unless attached and visible, then rebuilds the
     * whole view on the UI thread, which re-queries contacts and the photo, if still attached.
     */
    public void callstate_changed()
    {
        if ( !isAdded() || !isVisible() ) return;
        getActivity().runOnUiThread( new Runnable() {
            public void run() {
                if ( isAdded() ) update_view();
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

    /**
     * Accepts null because the menu may lack some of these ids.
     */
    void setVisibility( MenuItem item , boolean visible )
    {
        if ( item == null ) return;
        item.setVisible( visible );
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

            // Besides hiding the menu item, the search action view itself is hidden when present.
            MenuItem search = menu.findItem( R.id.action_search );
            if ( search != null )
            {
                SearchView sv = ( SearchView )search.getActionView();
                if ( sv != null ) sv.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is only logged; the result comes from the superclass, so this fragment does not
        // consume any item.
        if ( item.getItemId() == android.R.id.home )
        {
            Log.d(TAG, "onOptionsItemSelected: home/back" );
        }
        else
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId() );
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d( TAG, "onCreateView()" );
        mView = inflater.inflate( R.layout.contact_viewer, container, false );
        setHasOptionsMenu( true );
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.d( TAG, "onActivityCreated()" );
        super.onActivityCreated( savedInstanceState );
        // Wraps the app's private preferences file, named after the package, in
        // ObscuredSharedPreferences; update_view must come after this line.
        sp = new ObscuredSharedPreferences( getContext(), getActivity().getApplicationContext().getSharedPreferences( getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE ) );
        update_view();
    }

    @Override
    public void onResume()
    {
        Log.d( TAG, "onResume()" );
        super.onResume();
        // Depends on mPhoneList having been set by update_view during onActivityCreated.
        mPhoneList.requestFocus();
    }

    @Override
    public void onAttach( Context context )
    {
        Log.d( TAG, "onAttach()" );
        super.onAttach( context );
    }

    /**
     * Reads the first Organization data row of the contact and merges its fields: title T and
     * company C give "T, C"; an empty title with C gives "C"; no company gives the title as read,
     * which may be null; no organisation row gives null. The local title shadows the field of the
     * same name.
     */
    private String getCompanyName()
    {
        String title    = null;
        String company  = null;
        String[] selectionArgsOrg = { Long.toString(contactId),
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

        Cursor corg = getActivity().getContentResolver()
                .query( ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        selectionArgsOrg,
                        null);
        if ( corg.moveToFirst() )
        {
            title = corg.getString( corg.getColumnIndex(
                    ContactsContract.CommonDataKinds.Organization.TITLE ) );
            company = corg.getString( corg.getColumnIndex(
                    ContactsContract.CommonDataKinds.Organization.COMPANY ) );
            if ( company != null && company.length() > 0 )
            {
                if ( title != null && title.length() > 0 ) title = title + ", " + company;
                else title = company;
            }
        }
        corg.close();

        return title;
    }

    /**
     * Same Organization query as getCompanyName, returning only the title of the first row, or
     * null when the contact has no such row.
     */
    private String getTitle()
    {
        String title = null;
        String[] selectionArgsOrg = { Long.toString(contactId),
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

        Cursor corg = getActivity().getContentResolver()
                .query( ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        selectionArgsOrg,
                        null);
        if ( corg.moveToFirst() )
        {
            title = corg.getString( corg.getColumnIndex(
                    ContactsContract.CommonDataKinds.Organization.TITLE ) );
        }
        corg.close();

        return title;
    }

    /**
     * Rebuilds the whole screen and may run repeatedly, both from onActivityCreated and from
     * callstate_changed. The display name must be read before populatePhoneList, since candidate
     * names are built from it.
     */
    void update_view()
    {
        mPhoneList   = ( ListView )mView.findViewById( R.id.contact_viewer_numbers );

        Cursor cursor = null;
        Uri contactUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId);
        cursor = getActivity().managedQuery( contactUri, null, null, null, null);
        // A single-contact URI yields at most one row; if none is returned, name keeps its
        // previous value.
        while ( cursor.moveToNext() )
        {
            name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
        }

        department  = getCompanyName();
        title       = getTitle();

        // Also replaces mFavoriteCandidates, so the add button below always works on the freshly
        // read numbers.
        populatePhoneList( contactId );
        mPhoneList.setTextFilterEnabled( false );
        mPhoneList.setOnItemClickListener( mRowClickedHandler );
        // A transparent cache colour hint, so scrolling does not paint the list with a solid
        // background.
        mPhoneList.setCacheColorHint( 0x00000000 );

        TextView tv = (TextView) mView.findViewById (R.id.contactname);
        tv.setText (name);


        tv = (TextView) mView.findViewById (R.id.directory_department);
        if ( tv != null )
        {
            // An empty or missing organisation hides the department line instead of showing blank
            // text.
            if (department != null && department.length() > 0 )
                tv.setText( department );
            else
                tv.setVisibility( View.GONE );
        }

        ImageView iv   = (ImageView)mView.findViewById(R.id.contactimage);
        Uri       uri  = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId );
        // A contact without a decodable photo leads to a null bitmap, and the image view is then
        // hidden.
        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream( getContext().getContentResolver(), uri );
        final Bitmap bitmap = BitmapFactory.decodeStream( is );
        if ( bitmap != null )
        {
            iv.setVisibility( View.VISIBLE );
            iv.setImageBitmap( bitmap );
        }
        else
        {
            iv.setVisibility( View.GONE );
        }

        final Button b = ( Button )mView.findViewById( R.id.contact_viewer_add_to_favorites_button );
        if ( b != null )
        {
            // The contact id is stored as text on the button; the click below does not read it.
            b.setTag( String.valueOf( contactId ) );

            // Enable the add/delete buttons if the preference allows it
            if ( callcontrolTabBar.showAddDeletePersonalDirectoryEntries )
            {
                // Attach the add entry context menu to the add entry button
                b.setVisibility( View.VISIBLE );
                registerForContextMenu(b);

                // A tap shows the list of this contact's numbers to pick a favorite from
                b.setOnClickListener( new View.OnClickListener() {
                     @Override
                     public void onClick( View v )
                     {
                         Log.d(TAG, "b.onClick(), calling openContextMenu(v);" );
                         showFavoriteSelector();
                     }
                } );
            }
            else
            {
                b.setVisibility( View.GONE );
            }
        }
        else Log.e( TAG, "launchContactViewer(), did not find findViewById(R.id.contact_viewer_add_to_favorites_button)" );
    }

    /**
     * Builds one label per candidate, "entryName, phoneNumber", in the same order as
     * mFavoriteCandidates, so the dialog's which index selects the matching entry. Example:
     * candidate ("N (Mobile)", "5551234") is shown as "N (Mobile), 5551234", and choosing it calls
     * addToPersonalPhoneList("N (Mobile)", "5551234"). It relies on populatePhoneList having
     * filled the list first.
     */
    void showFavoriteSelector()
    {
        List<String> favoriteNames = new ArrayList<>();
        for ( PersonalDirectoryEntry pde : mFavoriteCandidates ) favoriteNames.add( pde.entryName + ", " + pde.phoneNumber );

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
        builder.setTitle( R.string.directory_entry_add_to_favorites_button );
        builder.setItems( favoriteNames.toArray( new String[ favoriteNames.size() ] ), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which )
            {
                Log.v(TAG, "favoriteCandicates - onClick() which():" + which + ", mFavoriteCandidates().entryName=" + mFavoriteCandidates.get( which ).entryName );
                OCISession.addToPersonalPhoneList( mFavoriteCandidates.get( which ).entryName, mFavoriteCandidates.get( which ).phoneNumber );
            }
        } );

        // Create the AlertDialog and show it
        final AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Strips separators and then requires every remaining character to be dialable, stopping at
     * the first that is not. Example: "(555) 123-4" strips to "5551234" and returns true. An empty
     * string returns true.
     */
    boolean isDialable( String phonenumber )
    {
        boolean isDialable  = true;
        phonenumber         = PhoneNumberUtils.stripSeparators( phonenumber );
        for ( int i = 0; i < phonenumber.length() && isDialable; i++ ) isDialable = PhoneNumberUtils.isDialable( phonenumber.charAt( i ) );
        return isDialable;
    }

    /**
     * Dials the number shown in the tapped row's text, not a value taken from the cursor, so
     * whatever the ViewBinder wrote there is what gets called.
     */
    private AdapterView.OnItemClickListener mRowClickedHandler = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, final View v, int position, long id)
        {
            final String selectedNumber = ( ( TextView )v.findViewById( R.id.contactnumber ) ).getText().toString();
            Log.v( TAG, "onItemClick() - signalling CAP to call " + selectedNumber );
            Snackbar.make( mView, String.format( getString( R.string.calling ), selectedNumber ), Snackbar.LENGTH_LONG ).show();
            CAPSession.call( selectedNumber );
        }
    };

    /**
     * Called in response to either a call or transfer button - identifies which button was pressed
     * and the number to act on using the tag for the clicked button
     */
    private View.OnClickListener button_click_handler = new View.OnClickListener() {
        @Override
        public void onClick( View v )
        {
            // The tag was set by the ViewBinder to that row's number; the SMS icon is also wired
            // here, and its id matches neither branch, so it only logs.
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
                else
                    Log.v( TAG, "button_click_handler(), unkown (" + v.getId() + ") to " + number );
            }
            else
                Log.v( TAG, "button_click_handler(), could not find number" );
        }
    };

    /**
     * Does two jobs from one phone cursor: it records each number as a favourite candidate and
     * hands the same cursor to the list adapter, which keeps reading from it afterwards.
     */
    private void populatePhoneList( long contactId )
    {
        Cursor cursor = getPhoneList( contactId );

        // Column order pairs positionally with the view-id arrays given to the adapters below.
        String[] from = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone._ID
        };

        Log.v(TAG, "populatePhoneList() cursor.getCount():" + cursor.getCount() );

        // A fresh list on each call, so reruns of update_view do not pile up duplicate candidates.
        mFavoriteCandidates = new ArrayList<PersonalDirectoryEntry>();

        cursor.moveToFirst();
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                PersonalDirectoryEntry pde = new PersonalDirectoryEntry();
                Integer phoneType = cursor.getInt( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) );
                String customType = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.LABEL ) );
                String typename = null;
                // A custom type uses the stored LABEL text; any other type uses the platform's
                // localized label with an empty fallback. Example: a mobile number gives "Mobile",
                // so entryName becomes "N (Mobile)".
                if ( phoneType.intValue() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM )
                {
                    typename = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                }
                else
                    typename = ContactsContract.CommonDataKinds.Phone.getTypeLabel( getResources(), phoneType, "" ).toString();

                pde.entryName   = name;
                // With no type name, the entry is just the contact name.
                if ( typename != null && typename.length() > 0 ) pde.entryName = pde.entryName + " (" + typename + ")";
                pde.phoneNumber = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                Log.v(TAG, "populatePhoneList() entry: " + pde.entryName + ", " + pde.phoneNumber );
                mFavoriteCandidates.add( pde );
            }
            while ( cursor.moveToNext() );
        }

        SimpleCursorAdapter adapter = null;
        Log.d( TAG, "populatePhoneList() - providerName: " + sp.getString( "provider", "" ) );
        // The "provider" preference picks the binding: for "tdca", the first three columns go to
        // number, label and R.id.icon; otherwise four columns go to number, label and the call and
        // transfer icons, using the constructor that takes flags (0 here).
        if ( sp.getString( "provider", "" ).equals( "tdca" ) )
        {
            adapter = new SimpleCursorAdapter(
                    getContext(),
                    R.layout.contact_viewer_phonerow,
                    cursor,
                    from,
                    new int[]{
                            R.id.contactnumber,
                            R.id.contactlabel,
                            R.id.icon
                    }
            );
        }
        else
        {
            adapter = new SimpleCursorAdapter(
                    getContext(),
                    R.layout.contact_viewer_phonerow,
                    cursor,
                    from,
                    new int[]{
                            R.id.contactnumber,
                            R.id.contactlabel,
                            R.id.ic_call,
                            R.id.ic_transfer
                    },
                    0
            );
        }

        mPhoneList.setAdapter( adapter );
        // Called for each bound view of each row. It chooses by the target view's id, not by the
        // column index, and returning true tells the adapter the view is handled.
        SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue( View aView, Cursor aCursor, int aColumnIndex )
            {
                Integer phoneType = aCursor.getInt( aCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) );
                final String number = aCursor.getString( aCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                if ( aView.getId() == R.id.ic_call || aView.getId() == R.id.ic_transfer )
                {
                    ImageView iv = ( ImageView )aView;
                    // Icon visibility reflects the call state at bind time; callstate_changed
                    // reruns update_view to rebind them when it changes.
                    if ( ( ( callcontrolTabBar ) getActivity() ).inACall() )
                    {
                        iv.setVisibility( View.VISIBLE );
                        iv.setTag( number );
                        iv.setOnClickListener( button_click_handler );
                    } else {
                        iv.setVisibility( View.GONE );
                    }
                    return true;
                }
                if ( aView.getId() == R.id.ic_sms )
                {
                    ImageView iv = (ImageView) aView;
                    // The SMS icon appears only when the global flag is on and the row is a mobile
                    // number.
                    if ( callcontrolTabBar.showSMSButtonForMobileEntries && phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
                    {
                        iv.setBackgroundResource (R.drawable.sms);
                        iv.setVisibility (View.VISIBLE);
                        iv.setTag (number);
                        iv.setOnClickListener( button_click_handler );
                    } else
                        iv.setVisibility (View.GONE);
                    return true;
                }
                if ( aView.getId() == R.id.contactnumber )
                {
                    ((TextView) aView).setText( number );
                    return true;
                }
                if (aView.getId() == R.id.contactlabel)
                {
                    TextView tv = ( TextView )aView;
                    String  typelabel   = aCursor.getString( aCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.LABEL ) );
                    // For a positive type the platform label wins, for example TYPE_WORK gives
                    // "Work". For type 0 (custom) the stored LABEL is used, or "Phone" when that
                    // label is null.
                    if ( typelabel == null ) typelabel = "Phone";
                    if ( phoneType > 0 )
                    {
                        typelabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel( getResources(), phoneType, typelabel ).toString();
                    }
                    tv.setText( typelabel );
                    return true;
                }
                // Unhandled views, such as R.id.icon in the "tdca" layout, fall back to the
                // adapter's default binding.
                return false;
            }
        };
        adapter.setViewBinder( viewBinder );
        Log.v( TAG, "mPhoneList.setAdapter(adapter); done" );
    }

    /**
     * Queries the phone data rows of the given contact with the same four-column projection used
     * by populatePhoneList. The selection embeds the long id directly rather than as an argument.
     * The returned cursor is not closed here, because the adapter reads from it later.
     */
    private Cursor getPhoneList( long id )
    {
        String[] from = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone._ID
                };

        // Built only for logging; the query below inlines the same expression.
        String specification = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id;
        Log.v(TAG, "specification: " + specification );

        ContentResolver cr  = getActivity().getContentResolver();
        Cursor          cur = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        from,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                        null,
                                        null);

        return cur;
    }
}
