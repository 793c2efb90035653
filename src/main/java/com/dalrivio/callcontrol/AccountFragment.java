/*
 * Keeps the account form and the preference store in step. onActivityCreated opens the store,
 * binds the seven form controls and copies the stored values into them, and the sign-in click
 * copies the edited values back. Between the click and the outcome the form stays locked, and
 * messageReceived is the one place that either ends the screen or unlocks the form again. The
 * static name table does not depend on the form and needs no instance.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Sign-in form for the account preferences the services read. Sign in stores them, clears
 * "signedin" and asks OCISession to verify; 9 (verify done) signs in and closes the activity, 6
 * shows the error and gives the form back.
 */
public class AccountFragment extends Fragment {
	public static final String TAG = "AccountFragment";

	/**
	 * Set in onCreateView and read by updateStatus and by every findViewById here, so those calls
	 * depend on the view having been created first.
	 */
	private View mView;
	/**
	 * Stays null until onActivityCreated, and both the click handler and messageReceived write
	 * through it, so neither may run before then.
	 */
	SharedPreferences sp = null;
	Context me;

	/**
	 * Form controls bound in onActivityCreated and locked or unlocked together by setFormEnabled.
	 */
	private EditText mUsername;
	private EditText mPassword;
	private EditText mHostname;
	private EditText mPort;
	private CheckBox mUseSSL;
	private EditText mXspHostname;
	private Button mSignIn;

	/**
	 * Internal setting names and values, and the strings they are shown as; index i of one list
	 * belongs to index i of the other.
	 */
	private static final String[] settingNames = { "Remote Office", "Do Not Disturb", "Call Forwarding",
			"Call Forwarding Always", "Call Forwarding Busy", "Call Forwarding No Answer",
			"Call Forwarding Not Reachable", "Group Night Forwarding", "BroadWorks Anywhere", "CommPilot Express",
			"Simultaneous Ring Personal", "Call Center", "Calling Line ID Delivery Blocking", "BroadWorks Mobility",
			"Voice Messaging User", "Call Recording", "Call Method", "Account information", "MEX", "About",
			"promoCode", "none", "Available In Office", "Available Out Of Office", "Busy", "Unavailable",
			"Callback", "Direct", "Call through (IMRN)", "Fixed", "Mobile", "Both", "mobilePhoneNumber" };
	/**
	 * Both arrays hold 33 entries. getLocalizedSettingName walks settingNames and indexes this
	 * array with the same i, so an entry added to one must be added to the other at the same
	 * position.
	 */
	private static final int[] settingStrings = { R.string.remote_office, R.string.do_not_disturb, R.string.cf_settings,
			R.string.callforwarding_always, R.string.callforwarding_busy, R.string.callforwarding_no_answer,
			R.string.callforwarding_not_reachable, R.string.setting_group_night_forwarding, R.string.broadworks_anywhere,
			R.string.commpilot_express, R.string.simultaneous_ring_personal, R.string.call_center, R.string.CIDB,
			R.string.broadworks_mobility, R.string.voice_messaging, R.string.call_recording, R.string.callMethod_header,
			R.string.account, R.string.MEX, R.string.about, R.string.upgrade_notice_title, R.string.setting_cpe_none,
			R.string.setting_cpe_available_in_office, R.string.setting_cpe_available_out_of_office,
			R.string.setting_cpe_busy, R.string.setting_cpe_unavailable, R.string.setting_callmethod_callback,
			R.string.setting_callmethod_direct, R.string.setting_callmethod_callthrough,
			R.string.setting_mobility_fixed, R.string.mobile, R.string.setting_mobility_both,
			R.string.mobility_mobilePhoneNumber };

	/**
	 * Returns the display text for a setting name or value; anything not listed comes back
	 * unchanged.
	 */
	public static String getLocalizedSettingName(Context context, String name) {
		// Linear scan with an exact, case-sensitive equals. "Busy" returns the text of
		// setting_cpe_busy, while "busy" matches nothing and comes back as "busy". A null name
		// never matches, so null is returned.
		for (int i = 0; i < settingNames.length; i++) {
			if (settingNames[i].equals(name)) {
				return context.getString(settingStrings[i]);
			}
		}
		return name;
	}

	/**
	 * 9 (MSG_OCI_VERIFY_DONE) signs in and finishes the activity, so the tab bar connects in its
	 * onResume; 6 (MSG_SETTINGS_ERROR) shows the error text and enables the form again.
	 */
	void messageReceived(Message msg) {
		if (msg.what == Messages.MSG_OCI_VERIFY_DONE) {
			Log.d(TAG, "MSG_OCI_VERIFY_DONE - signed in");
			// signedin is stored before finish() runs; it is the reverse of the false written when
			// sign-in started.
			sp.edit().putBoolean("signedin", true).commit();
			getActivity().finish();
		}

		// A separate check rather than an else, so any other what value falls through both and
		// does nothing. obj is cast to String, so the sender must put the error text there.
		if (msg.what == Messages.MSG_SETTINGS_ERROR) {
			Log.d(TAG, "MSG_SETTINGS_ERROR - " + msg.obj);
			updateStatus((String) msg.obj);
			setFormEnabled(true);
		}
	}

	private void updateStatus(String s) {
		// The status view is looked up again on each call rather than kept in a field.
		TextView status = (TextView) mView.findViewById(R.id.status);
		status.setText(s);
	}

	private void setFormEnabled(boolean enabled) {
		mUsername.setEnabled(enabled);
		mPassword.setEnabled(enabled);
		mHostname.setEnabled(enabled);
		mPort.setEnabled(enabled);
		mUseSSL.setEnabled(enabled);
		mXspHostname.setEnabled(enabled);
		mSignIn.setEnabled(enabled);
	}

	private View.OnClickListener mSignInHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String hostname = mHostname.getText().toString().trim();
			Log.d(TAG, "sign in - hostname: " + hostname);
			// The trim runs first, so a hostname of only spaces counts as empty. Nothing is stored
			// and the form stays enabled.
			if (hostname.length() == 0) {
				updateStatus(getString(R.string.account_hostname_empty));
				return;
			}

			// An empty or unreadable port falls back to the services' default.
			int port = 2208;
			// " 5060 " is trimmed and gives 5060; "50a" throws, is logged, and 2208 is kept.
			try {
				port = Integer.parseInt(mPort.getText().toString().trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "sign in - port: " + e.getMessage());
			}

			// The password is stored untrimmed, while the other text fields are trimmed. signedin
			// goes false in the same commit, so it stays false until messageReceived sees the
			// verify-done code.
			sp.edit().putString("username", mUsername.getText().toString().trim())
					.putString("password", mPassword.getText().toString())
					.putString("hostname", hostname)
					.putInt("port", port)
					.putBoolean("useSSL", mUseSSL.isChecked())
					.putString("xsphostname", mXspHostname.getText().toString().trim())
					.putBoolean("signedin", false)
					.commit();

			// The form is locked before verify starts. Only the error branch of messageReceived
			// unlocks it, because success finishes the activity.
			setFormEnabled(false);
			updateStatus(getString(R.string.account_signing_in));
			OCISession.verify();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.account_fragment, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");

		me = this.getContext();
		// Wraps the preference file named after the package, opened in private mode from the
		// application context. DB.ownerToken opens the same file, so the username and hostname
		// written here also decide DB.isOwner.
		sp = new ObscuredSharedPreferences(me, getActivity().getApplicationContext().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE));

		mUsername = (EditText) mView.findViewById(R.id.account_username);
		mPassword = (EditText) mView.findViewById(R.id.account_password);
		mHostname = (EditText) mView.findViewById(R.id.account_hostname);
		mPort = (EditText) mView.findViewById(R.id.account_port);
		mUseSSL = (CheckBox) mView.findViewById(R.id.account_use_ssl);
		mXspHostname = (EditText) mView.findViewById(R.id.account_xsphostname);
		mSignIn = (Button) mView.findViewById(R.id.account_sign_in);

		mUsername.setText(sp.getString("username", ""));
		mPassword.setText(sp.getString("password", ""));
		mHostname.setText(sp.getString("hostname", ""));
		// The port is stored as an int. Its default matches the 2208 fallback in the click
		// handler, so an empty store shows the same port that a blank entry would save.
		mPort.setText(String.valueOf(sp.getInt("port", 2208)));
		mUseSSL.setChecked(sp.getBoolean("useSSL", false));
		mXspHostname.setText(sp.getString("xsphostname", ""));

		// The listener is attached last, once every control it reads is bound and filled.
		mSignIn.setOnClickListener(mSignInHandler);
	}
}
