/*
 * Shows the stored Anywhere locations in a list and lets the user edit them and two related
 * settings, all kept through DB. onActivityCreated opens the DB and the obscured preferences, then
 * updateView binds the ring-all checkbox and the dial method spinner to stored attributes and
 * fills the list through populateAnywhereLocationList. Tapping a row or the add menu item opens
 * showAnywhereLocationDialog, whose buttons create, update or mark a location for deletion.
 * Location and ring-all changes set a dirty flag and are followed by OCISession.write();
 * messageReceived re-runs updateView for any non-null message.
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ShowAnywhereLocationsFragment extends Fragment {
	static final String TAG = "AnywhereFragment ";
	/**
	 * Cursor currently behind anywhereAdapter; the fragment owns it and closes it only when
	 * populateAnywhereLocationList swaps in a new one.
	 */
	private Cursor cursor;
	private ListView mAnywhereLocationList;
	/**
	 * Root view set in onCreateView; updateView and the add action look up widgets in it, so both
	 * need onCreateView to have run first.
	 */
	View mView = null;
	public long id;
	AlertDialog alertDialog = null;
	Context mContext;
	
	/**
	 * Any non-null message, whatever its what code, rebuilds the widgets and reloads the list; a
	 * null message only logs.
	 */
	public void messageReceived( Message msg ) {
		if( msg != null ) {
			Log.d( TAG, "messageReceived(), mwg.what: " + msg.what );
			updateView();
		}
		else {
			Log.d( TAG, "messageReceived(), but not related to anywhere " );
		}
	}

        @Override
        public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        	Log.d( TAG, "onCreateOptionsMenu()");
        	// Clearing first leaves only the items from R.menu.anywhere in the menu.
        	menu.clear();
        	inflater.inflate( R.menu.anywhere, menu );
        }
        
    	@Override
    	public boolean onOptionsItemSelected( MenuItem item ) {
    	    // Handle item selection
    	    switch (item.getItemId()) {
    	    case R.id.action_add:
    			Log.d( TAG,"onOptionsItemSelected: " + "action_add");
    	        // An empty number with isNew true opens a blank add dialog instead of looking a
    	        // location up.
    	        showAnywhereLocationDialog( "", true );
    			// This looks in the fragment's own layout, not the dialog, and re-syncs the
    			// ring-all box with the stored attribute; the null check covers a layout without
    			// that view.
    			CheckBox ringallCheckbox = ( CheckBox ) mView.findViewById( R.id.anywhere_ringall_checkbox );
    			if( ringallCheckbox != null ) {
    				ringallCheckbox.setChecked( db.getAttributeValue( "BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals( "true") );
    			}	 
    	        return true;
    	    default:
    	    	Log.d( TAG, "onOptionsItemSelected: " + item.getItemId() );
    	        return super.onOptionsItemSelected( item );
    	    }
    	}
    

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		Log.d( TAG, "onCreateView()" );
		mView = inflater.inflate( R.layout.anywhere, container, false );
		setHasOptionsMenu( true );
		return mView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		Log.d( TAG, "onActivityCreated()" );
		super.onActivityCreated( savedInstanceState );
		
		mContext = getContext();
		
		// The DB must be open before updateView runs, because updateView reads attributes from it
		// at once.
		this.db = new DB( getContext() ); db.open();
		// Wraps the app's private preferences file named after the package; updateView reads the
		// xsphostname key from it.
		this.sp = new ObscuredSharedPreferences( mContext, mContext.getSharedPreferences( mContext.getPackageName(), Context.MODE_PRIVATE) );

		updateView();
	}

	
	
    /**
     * Replaced by each populateAnywhereLocationList call; null before the first.
     */
    SimpleCursorAdapter anywhereAdapter = null;
    SharedPreferences sp = null;
    DB db = null;
    private void updateView() {
       	CheckBox alertAllLocationsForClickToDialCalls = ( CheckBox ) mView.findViewById( R.id.anywhere_ringall_checkbox );
       	// The stored value is compared with equals, so it must be non-null here; anything other
       	// than "true" leaves the box unchecked.
       	alertAllLocationsForClickToDialCalls.setChecked( db.getAttributeValue( "BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals( "true") );
       	alertAllLocationsForClickToDialCalls.setOnClickListener( new View.OnClickListener() {
       		public void onClick( View v ) {
       			// Only the literal strings "true" and "false" are stored, matching the comparison
       			// used when reading the value back.
       			db.setAttributeValue( "BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", alertAllLocationsForClickToDialCalls.isChecked() ? "true" : "false" );
    			// Marks the whole attribute group as changed before OCISession.write() is called.
    			db.setAttributeValue( "BroadWorks Anywhere", "dirty", "true" );
    			Log.d( TAG,"alertAllLocationsForClickToDialCalls - Saved (" +db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls") + ")" );
    			OCISession.write();
       		}
       	});
       	
       	final Spinner anywhere_dialmethod = ( Spinner ) mView.findViewById( R.id.anywhere_dialmethod );
       	if( anywhere_dialmethod != null ) {
       		// May be null, which the check below treats the same as a version not starting with
       		// "2".
       		String version=db.getAttributeValue("Server version","version");
       		// The dial method choice is shown only when the stored server version starts with "2",
       		// the host check passes and an xsphostname preference is set; otherwise the spinner
       		// and its header are hidden.
       		if( version!=null && version.startsWith("2" ) && OCISession.isHostedByRoutIT(getContext() ) && !"".equals( sp.getString( "xsphostname", "" ))) {
	       		// Any stored value other than "Callback" selects position 1, callthrough.
	       		if( db.getAttributeValue( "BroadWorks Anywhere", "A_anywhere_dialmethod" ).equals( "Callback" )) {
	       			anywhere_dialmethod.setSelection( 0 );
	       		}
	       		else {
	       			anywhere_dialmethod.setSelection( 1 );
	       		}
       		}
       		else {
       			anywhere_dialmethod.setVisibility(View.GONE);
       			TextView anywhere_dialmethod_header=(TextView)mView.findViewById( R.id.anywhere_dialmethod_header );
       			if(anywhere_dialmethod_header!=null){
       				anywhere_dialmethod_header.setVisibility(View.GONE);
       			}
       		}

    		// The listener is attached even when the spinner is hidden; each selection is written
    		// straight to the stored attribute.
    		anywhere_dialmethod.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {  
    			public void onItemSelected( 
    					AdapterView<?> parent, 
    					View v, 
    					int pos, 
    					long id ) {       	    
            	    Log.v( TAG,"AnywhereDialmethodOnItemSelectedListener().onItemSelected v.getId()=" + v.getId() + " tag=" + v.getTag() + " position=" + pos);
            	    // A position other than 0 or 1 leaves this empty, and the empty string is
            	    // stored.
            	    String dialmethod="";
    				switch( pos ) {
    					// 0 - callback, 1 - callthrough
    					case 0:
    						dialmethod="Callback";
    						break;
    					case 1:
    						dialmethod="Callthrough";
    					default:
    				}
    				
     			    db.setAttributeValue( "BroadWorks Anywhere", "A_anywhere_dialmethod", dialmethod );
    			    if( db.getAttributeValue( "BroadWorks Anywhere", "A_anywhere_dialmethod" ).equals( "Callthrough" )) {
    			    	
    			    	// Example: choosing callthrough with no active locations makes the count
    			    	// 0, so the spinner goes back to position 0, the attribute is rewritten as
    			    	// "Callback" and a toast explains why.
    			    	if( db.getActiveAnywhereLocationCount()<1 ) {
    			    		// Need at least one enabled location number for callthrough
    			    		anywhere_dialmethod.setSelection( 0 );
    					    db.setAttributeValue( "BroadWorks Anywhere", "A_anywhere_dialmethod", "Callback" );
    			    		Toast.makeText(getContext(),R.string.anywhere_callthrough_requires_location, Toast.LENGTH_SHORT).show();
    			    	}
    			    }
    			}    
    			public void onNothingSelected( AdapterView<?> parent ) {
           	     Log.v( TAG,"AnywhereDialmethodOnItemSelectedListener.onNothingSelected()");
    			}        	
    		});
		}    
       	// The list must be assigned before populateAnywhereLocationList, which sets the adapter on
       	// it; anywhereAdapter here may still be null or the previous adapter until populate
       	// replaces it.
       	mAnywhereLocationList = ( ListView ) mView.findViewById( R.id.anywhereList );
       	mAnywhereLocationList.setAdapter( anywhereAdapter );
       	mAnywhereLocationList.setOnItemClickListener( mAnywhereListClickedHandler );

		populateAnywhereLocationList();
	}
	
	/**
	 * Each call queries a new cursor and builds a new adapter; the previous cursor is closed once
	 * the list has the new adapter.
	 */
	private void populateAnywhereLocationList() {
		// Kept so the old cursor stays open until the list has switched to the new adapter.
		Cursor previous = cursor;
		cursor = db.getAllAnywhereLocations();
		Log.v( TAG, "populateAnywhereLocationList() cursor.getCount():" + cursor.getCount() );
		// Columns pair with view ids by position, so _id, description and isActive feed the three
		// row views; the binder below reads the values it shows from the cursor itself.
		String[] fromColumns = {
				"_id",
				"description",
				"isActive",
				"broadworksCallControl",
				"useDiversionInhibitor",
				"answerConfirmationRequired",
				"phoneNumber" };
		int[] toViews = { 
				R.id.anywhere_location_description,
				R.id.anywhere_location_details,
				R.id.anywhere_location_row_button
				};
		anywhereAdapter = new SimpleCursorAdapter( getContext(), R.layout.anywhere_location_row, cursor, fromColumns, toViews );
		anywhereAdapter.setViewBinder( new SimpleCursorAdapter.ViewBinder() {
			// The switch is on the cursor column index, not the position in fromColumns; returning
			// true tells the adapter the view is handled, false lets it bind the value itself.
			public boolean setViewValue( View v, Cursor c, int columnIndex ) {
				Resources res = getResources();
				switch( columnIndex ) {
					case 0:
						TextView descriptionView=(TextView)v;
						// Example: a row with an empty description and phone number 5551234 shows
						// 5551234 as its title.
						String description=c.getString(c.getColumnIndex("description"));
						if(description == null || description.length()==0){
							description=c.getString(c.getColumnIndex("phoneNumber"));
						}
						descriptionView.setText( description );
						return true;
					case 1:
						TextView statusView=(TextView)v;
						// Only the exact string "false" counts as inactive; any other value uses
						// the active text, each formatted with the phone number.
						if(c.getString(c.getColumnIndex("isActive")).equals("false")){
							statusView.setText( String.format( res.getString( R.string.anywhere_location_isnotactive), c.getString(c.getColumnIndex("phoneNumber"))));
						}
						else{
							statusView.setText( String.format( res.getString( R.string.anywhere_location_isactive), c.getString(c.getColumnIndex("phoneNumber"))));
						}
						return true;
					case 2:
						// The row button is left as the layout defines it.
						return true;
					default:
						return false;
				}
			}
		});

		mAnywhereLocationList.setAdapter( anywhereAdapter );
		mAnywhereLocationList.setOnItemClickListener( mAnywhereListClickedHandler );
		// Closing after setAdapter means the list never points at a closed cursor.
		if ( previous != null ) previous.close();
	}	   

    private AdapterView.OnItemClickListener mAnywhereListClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick( AdapterView parent, View v, int position, long id ) {
        	Log.v( TAG, "mAnywhereListClickedHandler.onItemClick()");
        	// The row id is turned into a phone number, which then acts as the key for loading the
        	// location in the dialog.
        	showAnywhereLocationDialog( db.getAnywhereLocationNumberById( id ), false );
        }   
    };
	       
	private void showAnywhereLocationDialog( String number, boolean isNew ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
		AnywhereLocation al;
		// A new location starts from an empty AnywhereLocation; an existing one is fetched by
		// number and may come back null, which is handled at the end.
		if( isNew ) {
			builder.setTitle( R.string.add_anywhere_location );
			al = new AnywhereLocation();
		}
		else {
			builder.setTitle( R.string.anywhere_location );
			al = db.getAnywhereLocation( number );
		}
		
		final AnywhereLocation a = al;
		
		// Get the layout inflater
	    LayoutInflater inflater = getLayoutInflater();
	    View dlg = inflater.inflate( R.layout.anywhere_edit_location, null );
	  	    
	       	final CheckBox isActive;
	       	final CheckBox answerConfirmationRequired;
	       	final CheckBox useDiversionInhibitor;
	       	final CheckBox broadworksCallControl;
	       	final EditText descriptionEditor;
	       	final EditText numberEditor;
	       	
			// With no stored location for the number, no dialog is built and only a not-found
			// toast is shown.
			if( a != null ) {
			 		descriptionEditor = ( EditText ) dlg.findViewById( R.id.anywhere_row_description );
			 		numberEditor = ( EditText ) dlg.findViewById( R.id.anywhere_row_number );
        	     	Resources res = getResources();
        	       	numberEditor.setInputType( android.text.InputType.TYPE_CLASS_PHONE );
        	       	descriptionEditor.setInputType( android.text.InputType.TYPE_CLASS_TEXT );
        		 	float scale = getResources().getDisplayMetrics().density;
        		 	numberEditor.setText( number );
        		 	// The number is the lookup key, so it can't be edited for an existing
        		 	// location, only for a new one.
        		 	if( !isNew ) {
        		 		numberEditor.setEnabled(false);
        		 	}
        		 	descriptionEditor.setText( a.description );

        			isActive = ( CheckBox ) dlg.findViewById( R.id.anywhere_row_active );
        		 	isActive.setText( R.string.enable );
        		 	// Each flag field is compared with "true" through equals, so the location's
        		 	// flags must be non-null strings here.
        		 	isActive.setChecked( a.isActive .equals( "true" ));

        			answerConfirmationRequired = ( CheckBox ) dlg.findViewById( R.id.anywhere_row_answerConfirmationRequired );
        		 	answerConfirmationRequired.setText( R.string.answerConfirmationRequired );
        		 	answerConfirmationRequired.setChecked( a.answerConfirmationRequired .equals( "true" ));

        			useDiversionInhibitor = ( CheckBox ) dlg.findViewById( R.id.anywhere_row_useDiversionInhibitor );
        		 	useDiversionInhibitor.setText( R.string.useDiversionInhibitor );
        		 	useDiversionInhibitor.setChecked( a.useDiversionInhibitor .equals( "true" ));

        			broadworksCallControl = ( CheckBox ) dlg.findViewById( R.id.anywhere_row_broadworksCallControl );
        		 	broadworksCallControl.setText( R.string.broadworksCallControl );
        		 	broadworksCallControl.setChecked( a.broadworksCallControl .equals( "true" ));

        	     	builder.setView( dlg );	                
        			
			       	// Add save button
			        builder.setPositiveButton( res.getString( R.string.save ),
			               new DialogInterface.OnClickListener() {
			                   public void onClick( DialogInterface dialog, int whichButton ) {
			                	     Resources res = getResources();
			                         // Values are read when Save is pressed, not when the dialog
			                         // opens.
			                         String number = numberEditor.getEditableText().toString();
			                         String description=descriptionEditor.getEditableText().toString();
			                         Log.d( TAG, "onClick() save - number: " + number + 
			                        		 " description: " + description +
			                        		 " isActive: " + (isActive.isChecked() ? "true" : "false") +
			                        		 ", answerConfirmationRequired: " + (answerConfirmationRequired.isChecked() ? "true" : "false") 
			                        		 );   
			                         // Both description and number must be non-empty; otherwise
			                         // nothing is stored and a toast is shown.
			                         if( description.length() > 0 && number.length() > 0 ) {
			                        	a.description = description;
			                        	a.phoneNumber = number;
			                        	a.isActive = isActive.isChecked() ? "true" : "false";
			                        	a.answerConfirmationRequired = answerConfirmationRequired.isChecked() ? "true" : "false";
			                        	a.useDiversionInhibitor = useDiversionInhibitor.isChecked() ? "true" : "false";
			                        	a.broadworksCallControl = broadworksCallControl.isChecked() ? "true" : "false";
			                        	// The dirty flag is set on every accepted save, for new
			                        	// and existing locations alike.
			                        	a.dirty = "true";
			                        	if( isNew ) {
			                        		// For a new location the number is checked first; if
			                        		// it already exists the add is skipped, a toast names
			                        		// the number, and the stored row is left as it was.
			                        		AnywhereLocation b = db.getAnywhereLocation( a.phoneNumber );
			                        		if( b == null ) { // check location does not already exist
			                        			a.action = "create";
			                        			db.addAnywhereLocation( a );
			                        			Log.d( TAG, "db.addAnywhereLocation(" + a.phoneNumber + ");" );
			                        		}
			                        		else {
			                            		Toast.makeText( getContext(), String.format( res.getString( R.string.anywhere_location_exists ), a.phoneNumber ), Toast.LENGTH_SHORT ).show();
			                        		}
			                        	}
			                        	else {
			                    			// Existing locations keep whatever action value they
			                    			// were loaded with; only new ones get "create".
			                    			db.updateAnywhereLocation( a );
			                        	}
			                			// Called after any accepted save, even when a duplicate
			                			// new number was rejected.
			                			OCISession.write();
			                        }
			                        else {
			                        	Toast.makeText( getContext(), R.string.anywhere_location_empty_description, Toast.LENGTH_SHORT ).show();			                        	
			                        	Log.e( TAG, "onClick() save aborted - description cannot be blank" );
			                        }
			                   }
			        });			        

					// Delete only exists for stored locations; it does not remove the row here but
					// saves it with action "delete" and the dirty flag set.
					if( !isNew ) { // add neutral delete button
					        builder.setNeutralButton( res.getString( R.string.delete ),
				               new DialogInterface.OnClickListener() {
				                   public void onClick( DialogInterface dialog, int whichButton ) {
			                       	Log.d( TAG, "onClick delete whichButton:" + whichButton );
				                       	a.dirty = "true";
				                       	a.action = "delete";
		                    			db.updateAnywhereLocation( a );
		                    			OCISession.write();
				                   }
				        });
					}

			        // Add cancel button - do nothing except close dialog
			        builder.setNegativeButton( res.getString( R.string.cancel ),
				               new DialogInterface.OnClickListener() {
				                   // Closing the dialog is left to the dialog itself; nothing is
				                   // stored.
				                   public void onClick(DialogInterface dialog, int whichButton) {
				                   	Log.d( TAG, "onClick cancel whichButton:" + whichButton );
				                   	// Cancel - do nothing
				                   }
				        });
			        alertDialog = builder.show();
			 	}
			 	else {
			 		Resources res = getResources();
			 		Toast.makeText( getContext(), String.format( res.getString( R.string.anywhere_location_notfound ), number ) , Toast.LENGTH_SHORT).show();
			 		
			 	}
	       	}
		 
}
