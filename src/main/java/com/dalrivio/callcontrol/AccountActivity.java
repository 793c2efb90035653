/*
 * Shows the account screen as one AccountFragment and links it to the OCISession service while the
 * activity is in the foreground. onResume binds through the application context and, once
 * connected, registers mMessenger as the reply address; onPause unregisters and unbinds. Replies
 * from the service reach IncomingHandler, which hands each Message to the AccountFragment added
 * under the tag "Account". Back is turned into sending the task to the background until the stored
 * "signedin" flag is true.
 */
package com.dalrivio.callcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AccountActivity extends AppCompatActivity {

	String TAG = "AccountActivity";
	private Messenger mBoundService;
	private Boolean mIsBound = false;
	/**
	 * Reply address attached to every register and unregister message; its Handler is created with
	 * the activity, so messages are handled on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The tag "Account" is the one given to the fragment in onCreate, so this lookup
			// normally finds it.
			AccountFragment fragment = (AccountFragment)AccountActivity.this.getSupportFragmentManager().findFragmentByTag("Account");
			if (fragment != null) {
				Log.d(   TAG,      "handleMessage(), relaying");
				fragment.messageReceived(msg);
			} else {
				Log.d(   TAG,      "handleMessage(), findFragmentByTag() did not produce fragment, so signalling all children");
				// Fallback when the tag lookup misses: every attached AccountFragment gets the
				// same message.
				for ( Fragment fragment2 : AccountActivity.this.getSupportFragmentManager().getFragments() ) {
					if ( fragment2 instanceof AccountFragment ) {
						((AccountFragment)fragment2).messageReceived(msg);
					}
				}
			}
			super.handleMessage(msg);
		}
	}
	
	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimension, and the method then
		// returns 0 instead of failing.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");
		
		setContentView(R.layout.account_activity);
		ActionBar actionbar = getSupportActionBar();

		if(actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setTitle(callcontrolTabBar.mAppName);
		}
		Fragment f = new AccountFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The tag set here is what IncomingHandler looks up; the transaction is also pushed on the
		// back stack under an empty name.
		ft.addToBackStack("").replace(R.id.account__container, f, "Account").commit();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding here and unbinding in onPause limit the service link, and so message delivery,
		// to the resumed period.
		doBindBWServices();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // prevent keyboard from popping up at start
		Log.d(TAG, "onResume()");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		doUnbindBWServices();
	}
	
	@Override
	public void onBackPressed() {
	    Log.v(TAG, "onBackPressed()");
	    // are we signed in?
	    SharedPreferences preferences = new ObscuredSharedPreferences(this, this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE));
	    // Read through ObscuredSharedPreferences over the private file named after the package,
	    // the store CCActivation writes to; a missing key counts as signed out.
	    boolean signedIn = preferences.getBoolean("signedin", false);
	    if (signedIn)
	    {
	    	// signed in - return to the main app
	    	finish();
	    
	    }
	    else
	    {
	    	// signed out - do not return to the main app
	    	moveTaskToBack(true);	// put the activity out of view
	    }
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e(TAG,"onServiceConnected()");
			mBoundService = new Messenger(service);
		    try {
		        // replyTo lets the service answer through mMessenger; if the send fails,
		        // mBoundService stays set but this client is not registered.
		        Message msg = Message.obtain(null, OCISession.MSG_REGISTER_CLIENT); // register this client with the service
		        msg.replyTo = mMessenger;
		        mBoundService.send(msg);
		    } catch (RemoteException e) {
		        // In this case the service has crashed before we could even do anything with it
		    	Log.e(TAG,"RemoteException e: " + e.getMessage());
		    }
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.e(TAG,"onServiceDisconnected()");
			mBoundService = null;
		}
	};

	private  void doBindBWServices() {
		Log.e(TAG,"doBindBWServices()");
		// Bound on the application context, so the unbind below must use that same context;
		// mIsBound is set without waiting for onServiceConnected.
		this.getApplicationContext().bindService(new Intent(this, OCISession.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private  void doUnbindBWServices() {
		Log.e(TAG,"doUnbindBWServices()");
		if (mIsBound) {
			Message msg = Message.obtain(null, OCISession.MSG_UNREGISTER_CLIENT); // unregister this client from the service
			msg.replyTo = mMessenger;
			try {
				// mBoundService is still null when onPause comes before the connection completes,
				// and then only the unbind happens.
				if (mBoundService != null) {
					mBoundService.send(msg);
				}
			} catch (RemoteException e) {
				Log.e(TAG,"doUnbindBWServices - RemoteException e: " + e.getMessage());
			}
			// Detach our existing connection.
			this.getApplicationContext().unbindService(mConnection);
			mIsBound = false;
		}
	}

} // main class
