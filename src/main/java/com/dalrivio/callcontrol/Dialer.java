/*
 * Runs a dial keypad that switches to a mid-call status view while calls are active. Key taps edit
 * a local copy of the number text, and the dial, transfer, hold and merge actions go to
 * CAPSession. The host activity feeds call and profile changes in through messageReceived, which
 * updates the action and status lines and caches the latest ActiveCalls. The static activeDisplay
 * records which mode is showing, so showInCallStatus, showTransferKeypad and updateCallActivities
 * can each check the others' choice. onCreateView must set mView first, then onActivityCreated
 * sets up db, providerName and numberView before any click handler or refresh can work.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Implements OnLongClickListener so the zero, delete and one keys can all share onLongClick.
 */
public class Dialer extends Fragment implements View.OnLongClickListener {
	public static final String TAG = "callcontrolDialer";
	/**
	 * Field for the number being typed. It is null until onActivityCreated, and showInCallStatus
	 * rebinds it when the keypad is shown again.
	 */
	private TextView numberView = null;
	/**
	 * Static, so every instance shares the one DB opened in onActivityCreated. Every
	 * service-assignment check below depends on it.
	 */
	static private DB db = null;
	/**
	 * Seeded from the call log, then overwritten after each dial or transfer. An empty dial press
	 * uses it to refill the display.
	 */
	private String lastDialedNumber = "";
	/**
	 * Digits are appended only while the text is shorter than 44 characters. The long-press "+"
	 * and paste do not check this limit.
	 */
	private static final int maxDialStringLength = 44;
	private ActiveCalls activeCalls = null;
	/**
	 * Tag values placed on the dial and add-call buttons. mClickListener compares them with equals
	 * to choose between transferring and dialing.
	 */
	public static String XFER = "Xfer";
	public static String XFER_CONSULT = "XferConsult";
	public static String DIAL = "Dial";
	Context me;
	/**
	 * When false, messageReceived drops every message.
	 */
	boolean mIsVisibleToUser = false;

	/**
	 * Refreshes only when the fragment is visible and added, because the update methods use
	 * getActivity() and mView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;
		Log.d(TAG, "setUserVisibleHint(), isVisibleToUser: " + isVisibleToUser);
		if(mIsVisibleToUser && isAdded()) {
			updateAction(CAPSession.lastStatus());
			update_dialpad();
			updateIndicators();
		}
	}
	
	/**
	 * Posts to the UI thread, so message handlers may call it from any thread. getActivity() must
	 * not be null at that point.
	 */
	private void updateAction(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView status = (TextView) mView.findViewById(R.id.callaction);
				if (status != null) {
					Log.v(TAG,"updateAction() - status.setText("+text+")");
					status.setText(text);
				} else {
					Log.v(TAG,"updateAction() - findViewById(R.id.callaction) returned nada");
				}
			}
		});
	}

	/**
	 * Writes the conference label, then copies the same text to the action line.
	 */
	private void updateStatus(final String text) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView status = (TextView) mView.findViewById(R.id.in_conference_label);
				if (status != null) {
					Log.v(TAG,"updateStatus() - status.setText("+text+")");
					status.setText(text);
				} else {
					Log.v(TAG,"updateStatus() - findViewById(R.id.in_conference_label) returned nada");
				}
			}
		});
		updateAction(text);
	}

	/**
	 * Swaps between the mid-call and keypad displays only when activeDisplay differs from the
	 * request. Repeating the same request just refreshes the indicators and call lines. Any
	 * pending blind transfer is cancelled first.
	 */
	private void showInCallStatus(boolean show) {
		Log.v(TAG,"showInCallStatus("+show+")");
		// initially, we're not blind transferring
		CAPSession.blindTransferNextCall = false;

		if (show && activeDisplay != ActiveDisplay.DialerCallStatus) {
			// enabling in-call display
			setContentView(R.layout.midcall);
			showInCallTransferToVM(false);
			Button b = null;
			b = mView.findViewById(R.id.switch_calls);
			if (b != null) {
				b.setEnabled(false);
			}
			b = mView.findViewById(R.id.merge_calls);
			if (b != null) {
				b.setEnabled(false);
			}
			b = mView.findViewById(R.id.cancel);
			if (b != null){
				b.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY); // set red hangup icon
			}
			// The pull-call button is blanked and disabled unless the provider is one of the three
			// listed names.
			if (!providerName.equals("routit") &&
					!providerName.equals("kpn") &&
					!providerName.equals("telfort")) {
				b = mView.findViewById(R.id.pull_call);
				if (b != null) {
					b.setText("");
					b.setEnabled(false);
				}
			}
			activeDisplay = ActiveDisplay.DialerCallStatus;
		}
		// Going back to the keypad re-attaches the long-press handlers and clears the typed
		// number.
		if (!show && activeDisplay != ActiveDisplay.DialerKeypad) {
			// enabling keypad display
			setContentView(R.layout.keypad);
			ImageButton b = null;
			b = mView.findViewById(R.id.zero);
			if (b != null)
				b.setOnLongClickListener(this); // special + handling

			b = mView.findViewById(R.id.deleteButton);
			if (b != null)
				b.setOnLongClickListener(this); // special cancel handling

			// TDCA speed dials
			// enable button 1 long click to dial VM or extension
			b = mView.findViewById(R.id.one);
			if (b != null) {
				if (providerName.equals("routit") && db.isAssigned("Voice Messaging User")) {
					Log.e(TAG,"showInCallStatus(), routit/tdca, enabling VM on one key");
					b.setOnLongClickListener(this);
				} else {
					// disable long tap
					b.setImageResource(R.drawable.dial_num_1_no_vm);
					b.setLongClickable(false);
				}
			}
			// numberView is rebound here so that later taps edit the keypad's own text field.
			TextView tv = mView.findViewById(R.id.keypad_number);
			numberView = tv;
			if (tv != null) {
				tv.setText("");
				registerForContextMenu(numberView);
			}
			activeDisplay = ActiveDisplay.DialerKeypad;
		}
		updateIndicators();
		// updateCallActivities returns at once unless the call-status display is active, so on the
		// keypad path this has no visible effect.
		if (activeCalls != null) {
			updateCallActivities(activeCalls);
		}
	}

	void setContentView(int layoutId) {
		Log.d(TAG,"setContentView(), id: " + layoutId);
	}

	void setButtonListener(int id) {
		ImageButton b = mView.findViewById(id);
		if (b != null) {
			b.setOnClickListener(mClickListener);
		}
	}

	/**
	 * One listener for all buttons. It reads the current text into a local copy, changes that copy
	 * according to the button, and writes it back to numberView at the end of every branch.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String number = numberView.getText().toString();
			Resources res = getResources();

			// For example, with 44 characters typed, a digit tap is ignored but dial, delete and
			// the other buttons still act.
			if (number.length() < maxDialStringLength) {
				if (v.getId() == R.id.one)
					number = number + "1";
				else if (v.getId() == R.id.two)
					number = number + "2";
				else if (v.getId() == R.id.three)
					number = number + "3";
				else if (v.getId() == R.id.four)
					number = number + "4";
				else if (v.getId() == R.id.five)
					number = number + "5";
				else if (v.getId() == R.id.six)
					number = number + "6";
				else if (v.getId() == R.id.seven)
					number = number + "7";
				else if (v.getId() == R.id.eight)
					number = number + "8";
				else if (v.getId() == R.id.nine)
					number = number + "9";
				else if (v.getId() == R.id.star)
					number = number + "*";
				else if (v.getId() == R.id.zero)
					number = number + "0";
				else if (v.getId() == R.id.pound)
					number = number + "#";
			}
			// Outside a call this opens the favorites picker. In a call it blind-transfers to the
			// typed number, and an empty number only shows a warning.
			if (v.getId() == R.id.favoritesButton) {
				Log.e(TAG,"mClickListener() - R.id.favoritesButton, for number: " + number);
				if (!((callcontrolTabBar) getActivity()).inACall()) {
					showFavorites();
				} else {
					// in call, so xfer favorite
					if (number.length() <= 0) {
						Snackbar.make(mView, R.string.error_number_missing_for_blind_transfer, Snackbar.LENGTH_LONG).show();
					} else {
						Snackbar.make(mView, String.format(getString(R.string.transferring_to), number), Snackbar.LENGTH_LONG).show();
						CAPSession.transfer(number);
						lastDialedNumber=number;
						number = "";
					}
				}
			} else if (v.getId() == R.id.dialButton) {
				Log.e(TAG,"mClickListener() - R.id.dialButton");
				// dialButton
				if (number.length() <= 0) {
					// nada in dialpad display, so try to grab last call
					if (lastDialedNumber != null) {
						if (lastDialedNumber.length() > 0)
							lastDialedNumber = db.getLastDialedNumberFromCallLog();
					}
					if (lastDialedNumber != null) {
						if (lastDialedNumber.length() > 0)
							number = lastDialedNumber;
					}
				} else {
					// The XFER tag is set by showTransferKeypad, and it turns this press into a
					// transfer instead of a new call.
					if (v.getTag() != null && v.getTag().equals(XFER)) {
						CAPSession.transfer(number);
					} else {
						CAPSession.call(number);
					}
					// Remembers the dialed number for redial and clears the display.
					lastDialedNumber = number;
					number = "";
				}
			} else if (v.getId() == R.id.deleteButton) {
				Log.e(TAG,"mClickListener() - R.id.deleteButton");
				if (number.length() > 0)
					number = number.substring(0, number.length()-1);
			} else if (v.getId() == R.id.cancel) {
				Log.e(TAG,"mClickListener() - R.id.cancel");
				CAPSession.hangup("");
			} else if (v.getId() == R.id.add_call) {
				Log.e(TAG,"mClickListener() - R.id.add_call, target.getTag(): " + v.getTag());
				// transfer
				if (v.getTag() != null && v.getTag().equals(XFER_CONSULT)) {
					// xfer-consult
					CAPSession.transfer(null);
				} else {
					// blind xfer
					showInCallStatus(false);
					showTransferKeypad(true, (String)v.getTag());
				}
			} else if (v.getId() == R.id.transfer_call) {
				Log.e(TAG,"mClickListener() - R.id.transfer_call");
				// consulted transfer needs exactly two calls
				if(activeCalls != null && activeCalls.calls != null && activeCalls.calls.size() == 2) {
					CAPSession.transfer(null);
				} else {
					Snackbar.make(mView, R.string.error_two_call_needed_for_consulted_transfer, Snackbar.LENGTH_LONG).show();
				}
			} else if (v.getId() == R.id.pull_call) {
				Log.e(TAG,"mClickListener() - R.id.pull_call");
				CAPSession.pull();
			} else if (v.getId() == R.id.switch_calls) {
				Log.e(TAG,"mClickListener() - R.id.switch_calls");
				// button label decides between switch, hold and resume
				Button b = (Button) v;
				if (b.getText().equals(res.getString(R.string.switch_calls)))
					CAPSession.switch_calls();
				else if (b.getText().equals(res.getString(R.string.hold_call)))
					CAPSession.hold("");
				else if (b.getText().equals(res.getString(R.string.resume_call)))
					CAPSession.answer("");
			} else if (v.getId() == R.id.merge_calls) {
				Log.e(TAG,"mClickListener() - R.id.merge_calls");
				// merge calls
				CAPSession.merge_calls();
			}
			// After any button press the action line prefers the session's last status text and
			// falls back to "connected" when the session is up.
			if (CAPSession.lastStatus() != null && CAPSession.lastStatus().length() > 0) {
				updateAction(CAPSession.lastStatus());
			} else if (CAPSession.connected) {
				updateAction(getString(R.string.connected));
			}
			numberView.setText(number);
		}
	};

	/**
	 * A null mode becomes DIAL. XFER arms a blind transfer for the next dial and sets
	 * DialerTransfer. Any other mode disarms it and sets DialerKeypad.
	 */
	private void showTransferKeypad(boolean show, String mode) {
		Log.d(TAG,"showTransferKeypad() mode: "+mode);
		if (mode == null)
			mode = DIAL;
		ImageButton b = mView.findViewById(R.id.dialButton);
		if (b != null) {
			b.setTag(mode);
			if (mode.equals(XFER)) {
				// we've enabled blind xfers only for the next dial request
				CAPSession.blindTransferNextCall = true;
				b.setImageResource(R.drawable.stat_sys_phone_call_forward);
				activeDisplay = ActiveDisplay.DialerTransfer;
				updateAction(getResources().getString(R.string.transfer_call_message));
			} else {
				CAPSession.blindTransferNextCall = false;
				b.setImageResource(R.drawable.ic_dial_action_call);
				activeDisplay = ActiveDisplay.DialerKeypad;
				// don't add if activeCalls are zero
				if (activeCalls == null ||
						(activeCalls != null &&activeCalls.calls != null &&
								activeCalls.calls.size() == 0)) {
					updateAction(getResources().getString(R.string.connected));
				} else {
					updateAction(getResources().getString(R.string.add_call_message));
				}
			}
		} else {
			Log.e(TAG,"showTransferKeypad() could not find dialButton");
		}
		// VM long press on the one key only on the plain keypad
		ImageButton b1 = mView.findViewById(R.id.one);
		if (b1 != null) {
			if (activeDisplay == ActiveDisplay.DialerKeypad) {
				if (providerName.equals("routit") && db.isAssigned("Voice Messaging User")) {
					b1.setOnLongClickListener(this);
					b1.setImageResource(R.drawable.dial_num_1);
				} else {
					// disable long tap
					b1.setImageResource(R.drawable.dial_num_1_no_vm);
					b1.setLongClickable(false);
				}
			} else {
				// disable long tap
				b1.setImageResource(R.drawable.dial_num_1_no_vm);
				b1.setLongClickable(false);
			}
		} else {
			Log.e(TAG,"showTransferKeypad() could not find oneButton");
		}

	}

	private void showInCallTransferToVM(boolean showTransferToVM) {
	}

	/**
	 * true enables the transfer button only when "Call Transfer" is assigned, though it tints the
	 * button either way. false always disables it.
	 */
	private void showInCallTransfer(boolean showTransfer) {
		Button v = mView.findViewById(R.id.add_call);
		if (v == null) {
			return;
		}
		if (showTransfer) {
			if (db.isAssigned("Call Transfer")) {
				v.setEnabled(true);
			}
			v.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY); // set grey xfer icon
		} else {
			v.setEnabled(false);
		}
	}

	/**
	 * Each of the five indicators is shown only when its service is assigned and active. The last
	 * one instead requires its attribute to equal the string "true".
	 */
	private void updateIndicators()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView v = null;
				v = mView.findViewById(R.id.mobility_indicator);
				if (v != null) {
					if (db.isAssigned("BroadWorks Mobility") &&
							db.isActive("BroadWorks Mobility")) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Log.d(TAG,"updateIndicators - KEY_BROADWORKS_MOBILITY " + (v.getVisibility()==View.VISIBLE?"Visible":"Gone"));
				}
				v = mView.findViewById(R.id.dnd);
				if (v != null) {
					if (db.isAssigned("Do Not Disturb") &&
							db.isActive("Do Not Disturb")) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Log.d(TAG,"updateIndicators - KEY_DO_NOT_DISTURB " + (v.getVisibility()==View.VISIBLE?"Visible":"Gone"));
				}
				v = mView.findViewById(R.id.ro);
				if (v != null) {
					if (db.isAssigned("Remote Office") &&
							db.isActive("Remote Office")) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Log.d(TAG,"updateIndicators - KEY_REMOTE_OFFICE " + (v.getVisibility()==View.VISIBLE?"Visible":"Gone"));
				}
				v = mView.findViewById(R.id.cfa);
				if (v != null) {
					if (db.isAssigned("Call Forwarding Always") &&
							db.isActive("Call Forwarding Always")) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Log.d(TAG,"updateIndicators - KEY_CALL_FORWARDING_ALWAYS " + (v.getVisibility()==View.VISIBLE?"Visible":"Gone"));

				}
				v = mView.findViewById(R.id.anywhere_indicator);
				if (v != null) {
					if (db.isAssigned("BroadWorks Anywhere") &&
							db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls").equals("true")) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Log.d(TAG,"updateIndicators - KEY_BROADWORKS_ANYWHERE " + (v.getVisibility()==View.VISIBLE?"Visible":"Gone"));
				}
			}
		});
	}

	/**
	 * Shows the transfer icon on the favorites button during a call, matching mClickListener's
	 * in-call transfer branch.
	 */
	private void update_dialpad() {
		Log.d(TAG,"update_dialpad()");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageButton b = mView.findViewById(R.id.favoritesButton);
				if (b != null) {
					if (((callcontrolTabBar)getActivity()).inACall())
					{
						b.setImageResource(R.drawable.ic_transfer);
					} else {
						b.setImageResource(R.drawable.keypad_favorite);
					}
				} else {
					Log.e(TAG,"update_dialpad() - favoritesButton not found");
				}
			}
		});
	}

	private void updateCallActivities(ActiveCalls calls) {
		Resources resources = getResources();
		String[] callStates = resources.getStringArray(R.array.callStates);
		Log.e(TAG,"updateCallActivities()");
		if (activeDisplay != ActiveDisplay.DialerCallStatus) {
			Log.e(TAG,"updateCallActivities(), ignored - activeDisplay ("+activeDisplay+") != ActiveDisplay.DialerCallStatus");
			return;
		}
		if (calls == null || calls.calls == null || calls.calls.size()<=0) {
			Log.e(TAG,"updateCallActivities(), ignored - calls==null, calls.call==null or calls.calls.size()==0");
			return;
		}
		Log.e(TAG,"updateCallActivities(), calls.calls.size(): "+calls.calls.size());
		BroadWorksCall call = calls.calls.get(0);
		if (call!=null) {
			TextView tv=null;
			tv = (TextView) mView.findViewById(R.id.line1_state);
			if (tv!=null)
				tv.setText(callStates[call.bwState.ordinal()]);
			tv = (TextView) mView.findViewById(R.id.line1_label);
			if (tv!=null)
				tv.setText(String.format(getResources().getString(R.string.line1_label),call.callid));
			tv = (TextView) mView.findViewById(R.id.line1_name);
			if (tv!=null) {
				// The name line's wording depends on who set up the call: the service side, the
				// remote caller, or this user.
				if (call.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
					tv.setText(String.format(getResources().getString(R.string.midcall_from_broadworks),call.remoteName));
				} else if (call.bwPersonality == BroadWorksCall.bwPersonalities.destination) {
					tv.setText(String.format(getResources().getString(R.string.midcall_from),call.remoteName));
				} else {
					tv.setText(String.format(getResources().getString(R.string.midcall_to),call.remoteName));
				}
			}
			tv = (TextView) mView.findViewById(R.id.line1_number);
			if (tv!=null) {
				// The number is blanked when it equals the name, so it is not shown twice, except
				// when the service side set up the call.
				if (call.remoteName!=null &&
						call.remoteNumber!=null &&
						call.remoteName.equals(call.remoteNumber) &&
						call.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator) {
					tv.setText("");
				} else {
					tv.setText(call.remoteNumber);
				}
			}
			Button button;
			button = (Button) mView.findViewById(R.id.switch_calls);
			button.setEnabled(true);
			// With only the first call considered, active offers hold, held offers resume, and any
			// other state disables the button.
			if (call.bwState == BroadWorksCall.bwStates.active) { // active
				button.setText(R.string.hold_call);
			} else if (call.bwState == BroadWorksCall.bwStates.held) { // held
				button.setText(R.string.resume_call);
			} else {
				button.setEnabled(false);
			}
			button = (Button) mView.findViewById(R.id.cancel);
			if (button!=null)
				button.setText(R.string.hangup);
			button = (Button) mView.findViewById(R.id.add_call);
			if (button!=null) {
				button.setText(R.string.add_call);
				button.setEnabled(true);
			}
		}
		// With a second call, the button switches between the two calls, merge becomes available,
		// and adding a third call is disabled.
		if (calls.calls.size()>1) {
			call = calls.calls.get(1);
			if (call!=null) {
				TextView tv = null;
				tv = (TextView) mView.findViewById(R.id.line2_state);
				if (tv!=null)
					tv.setText(callStates[call.bwState.ordinal()]);
				tv = (TextView) mView.findViewById(R.id.line2_label);
				if (tv!=null)
					tv.setText(String.format(getResources().getString(R.string.line2_label),call.callid));
				tv = (TextView) mView.findViewById(R.id.line2_name);
				if (tv!=null) {
					if (call.bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator)
						tv.setText(String.format(getResources().getString(R.string.midcall_from_broadworks),call.remoteName));
					else if (call.bwPersonality == BroadWorksCall.bwPersonalities.destination)
						tv.setText(String.format(getResources().getString(R.string.midcall_from),call.remoteName));
					else
						tv.setText(String.format(getResources().getString(R.string.midcall_to),call.remoteName));
				}
				tv = (TextView) mView.findViewById(R.id.line2_number);
				if (tv!=null) {
					if (call.remoteName!=null &&
							call.remoteNumber!=null &&
							call.remoteName.equals(call.remoteNumber) &&
							call.bwPersonality != BroadWorksCall.bwPersonalities.broadWorksOriginator) {
						tv.setText("");
					} else {
						tv.setText(call.remoteNumber);
					}
				}

				Button button;
				button = (Button) mView.findViewById(R.id.switch_calls);
				button.setText(R.string.switch_calls);
				button.setEnabled(true);

				button = (Button) mView.findViewById(R.id.merge_calls);
				button.setText(R.string.merge_calls);
				button.setEnabled(true);

				button = (Button) mView.findViewById(R.id.add_call);
				button.setEnabled(false);
			}
		} else {
			// clear 2nd line and disable merge button
			TextView tv=null;
			tv = (TextView) mView.findViewById(R.id.line2_state);
			if (tv!=null)
				tv.setText("");
			tv = (TextView) mView.findViewById(R.id.line2_label);
			if (tv!=null)
				tv.setText(String.format(getResources().getString(R.string.line2_label),""));
			tv = (TextView) mView.findViewById(R.id.line2_name);
			if (tv!=null)
				tv.setText("");
			tv = (TextView) mView.findViewById(R.id.line2_number);
			if (tv!=null)
				tv.setText("");
			Button button = (Button) mView.findViewById(R.id.merge_calls);
			button.setText(R.string.merge_calls);
			button.setEnabled(false);

			Button tbutton = (Button) mView.findViewById(R.id.transfer_call);
			if (tbutton != null) {
				if (call.bwState != BroadWorksCall.bwStates.alerting &&
						db.isAssigned("Call Transfer")) {
					tbutton.setEnabled(true);
				} else {
					tbutton.setEnabled(false);
				}
			}
			Button cbutton = (Button) mView.findViewById(R.id.add_call);
			if (cbutton != null) {
				// Resetting the tag to DIAL makes the next add-call press open the keypad in plain
				// dial mode.
				cbutton.setTag(DIAL);
				if (call.bwState != BroadWorksCall.bwStates.alerting &&
						db.isAssigned("Call Transfer")) {
					cbutton.setEnabled(true);
				} else {
					cbutton.setEnabled(false);
				}
			}
		}

		Log.e(TAG,"updateCallActivities - calls.bwConferenceState: "+calls.bwConferenceState);
		// A non-empty conference state other than "Released" disables merge, switch and add-call.
		// This runs last, so it overrides the enables set above.
		if (calls.bwConferenceState != null &&
				calls.bwConferenceState.length() > 0 &&
				!calls.bwConferenceState.equals("Released")) {
			Button b;
			b = mView.findViewById(R.id.merge_calls);
			if (b != null)
				b.setEnabled(false);
			b = mView.findViewById(R.id.switch_calls);
			if (b != null)
				b.setEnabled(false);
			b = mView.findViewById(R.id.add_call);
			if (b != null)
				b.setEnabled(false);
			TextView t = mView.findViewById(R.id.in_conference_label);
			if (t != null)
				t.setVisibility(View.VISIBLE);
		} else {
			TextView t = mView.findViewById(R.id.in_conference_label);
			if (t != null)
				t.setVisibility(View.GONE);
		}
	}

	/**
	 * Messages that arrive while hidden are dropped, including call updates, so activeCalls can be
	 * stale until a later update arrives.
	 */
	public void messageReceived(Message msg) {
		if (mIsVisibleToUser==false) {
			return;
		}
		switch (msg.what) {
			case Messages.MSG_PROFILE_UPDATE:
				Log.d(TAG,"handleMessage - MSG_PROFILE_UPDATE ");
				updateIndicators();
				update_dialpad();
				break;
			case Messages.MSG_CAP_ACTION_UPDATE:
				Log.d(TAG,"handleMessage - MSG_CAP_ACTION_UPDATE " + (String)msg.obj);
				updateAction((String)msg.obj);
				update_dialpad();
				break;
			case Messages.MSG_CAP_STATUS_UPDATE:
				Log.d(TAG,"handleMessage - MSG_CAP_STATUS_UPDATE " + (String)msg.obj);
				updateStatus((String)msg.obj);
				update_dialpad();
				break;
			case Messages.MSG_PHONE_PERMISSION_MISSING:
				Log.d(TAG,"handleMessage - MSG_CAP_ACTION_UPDATE " + (String)msg.obj);
				updateAction((String)msg.obj);
				break;
			case Messages.MSG_SHOWINCALL:
			case Messages.MSG_SHOWKEYPAD:
			case Messages.MSG_CAP_ENABLE_TRANSFER:
			case Messages.MSG_CAP_CALL_UPDATE:
				// Call-related messages only cache the ActiveCalls and refresh the favorites icon.
				// The call lines are redrawn through showInCallStatus, not here.
				if (msg.obj != null && msg.obj instanceof ActiveCalls) {
					activeCalls = (ActiveCalls)msg.obj;
				}
				update_dialpad();
				break;
			case Messages.MSG_CAP_ENABLE_TRANSFER_TO_VM:
				Log.e(TAG,"handleMessage - MSG_CAP_ENABLE_TRANSFER_TO_VM");
				showInCallTransferToVM(true);
				break;
			default:
				Log.d(TAG,"handleMessage - msg.what: "+Messages.name(msg.what));
				break;
		}
	}

	public enum ActiveDisplay { DialerKeypad, DialerCallStatus, DialerTransfer, DialerAddCall };
	/**
	 * Static and shared by every instance. onActivityCreated resets it to DialerKeypad.
	 */
	private static ActiveDisplay activeDisplay = ActiveDisplay.DialerKeypad;
	/**
	 * Loaded from preferences in onActivityCreated. With the empty default, none of the
	 * provider-specific branches apply.
	 */
	private static String providerName = "";
	/**
	 * Menu item ids that onCreateContextMenu adds and onContextItemSelected handles.
	 */
	private static final int DIALER_COPY           = 1;
	private static final int DIALER_PASTE          = 2;

	/**
	 * Builds two parallel lists, display labels and numbers, so a dialog index maps straight to
	 * its number. The personal directory wins when it has entries; otherwise starred device
	 * contacts with a phone number are used, but only if READ_CONTACTS is granted.
	 */
	private void showFavorites() {
		Uri personUri = ContactsContract.Contacts.CONTENT_URI;

		Resources res = getResources();
		String[] mCursorColumns = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID,
		};
		String row = null;
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<String> numberarray = new ArrayList<String>();
		Cursor c = null;

		// Each directory row becomes "name (number)".
		if (db.getPersonalDirectoryCount() > 0) {
			c = db.getPersonalDirectory();
			if (c != null) {
				while (c.moveToNext()) {
					final String number = c.getString(c.getColumnIndex("phoneNumber"));
					row = c.getString(c.getColumnIndex("entryName")) + " (" + number + ")";
					Log.v(TAG, "row:" + row);
					list.add(row);
					numberarray.add(number);
				}
				c.close();
			}
		} else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			c = getActivity().managedQuery(
					personUri,
					mCursorColumns,
					ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " +
							ContactsContract.Contacts.STARRED + " = 1", null,
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			Log.v(TAG, "showFavorites() cursor.getCount():" + (c != null ? c.getCount() : "null"));
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					int phoneColumn = c.getColumnIndex(ContactsContract.Contacts._ID);
					String name = c.getString(nameColumn);
					String cnumber;
					// The contact's _ID is read here and used as CONTACT_ID in the phone query
					// below.
					Long phoneID = c.getLong(phoneColumn);
					final String[] phonequeryitems = {
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.LABEL,
							ContactsContract.CommonDataKinds.Phone._ID
					};
					String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
							" = " +
							phoneID;

					Cursor phones = getActivity().managedQuery(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							phonequeryitems,
							selection,
							null,
							null);

					if (phones != null) {
						while (phones.moveToNext()) {
							// get columns
							Integer colIndex;
							colIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
							Integer typeInt = phones.getInt(colIndex);
							colIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
							String typeString = phones.getString(colIndex);
							colIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							cnumber = phones.getString(colIndex);
							// Each phone row becomes "name, type label (number)", one entry per
							// number of the contact.
							row = name + ", " +
									ContactsContract.CommonDataKinds.Phone.
											getTypeLabel(getResources(), typeInt, typeString) +
									" (" + cnumber + ")";
							// Fax and telex numbers are skipped, since they cannot take a voice
							// call.
							if (typeInt != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK && // work fax
									typeInt != ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME && // home fax
									typeInt != ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX && // other fax
									typeInt != ContactsContract.CommonDataKinds.Phone.TYPE_TELEX) { // telex
								list.add(row);
								numberarray.add(cnumber);
							} else {
								Log.v(TAG, "ignoring favorite: " + row);
							}
						}
					} else {
						Log.v(TAG, "contact_id = " + phoneID + " returned nada");
					}
					if (phones != null) phones.close();
				}
				c.close();
			}
		}

		// Both lists grow together, so they have the same length and index i refers to the same
		// entry in each.
		if (list.size() > 0) {
			Log.e(TAG,"showFavorites() - list.size()="+list.size());
			CharSequence[] namearray = new CharSequence[list.size()];
			CharSequence[] numbers = new CharSequence[numberarray.size()];
			for (int i = 0; i < list.size(); i++) {
				namearray[i] = list.get(i);
				numbers[i] = numberarray.get(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(me);
			builder.setItems(namearray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					final String number = numbers[item].toString();
					Toast toast;
					toast = Toast.makeText(me, number, Toast.LENGTH_SHORT);
					toast.show();

					Resources res = getResources();
					if (number.length() > 0) {
						// Picking an entry transfers to it while the transfer keypad is showing,
						// and calls it otherwise. An empty number is ignored.
						if (activeDisplay == ActiveDisplay.DialerTransfer) {
							updateAction(String.format(res.getString(R.string.transferring_to), number));
							CAPSession.transfer(number);
						} else {
							CAPSession.call(number);
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			Log.e(TAG,"showFavorites() - about to show()");
			alert.show();
		} else {
			Log.e(TAG,"showFavorites() - no favorites found");
			Toast toast = Toast.makeText(me,
					res.getString(R.string.no_favorites_found),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Returning true consumes the long press, so the normal click does not also fire. Other views
	 * return false and keep their default handling.
	 */
	@Override
	public boolean onLongClick(View v) {
		String number = numberView.getText().toString();
		boolean eat = true;
		Log.e(TAG,"onLongClick(), target.getId() = " + v.getId());
		// Handle long touch on one key
		if (v.getId() == R.id.one) {
			// For one provider name the one key dials the fixed code "*86"; otherwise it dials the
			// user's extension attribute from db.
			if (providerName.equals("tdca")) {
				number = "*86";
			} else {
				number = db.getAttributeValue("User Information", "extension");
			}
			CAPSession.call(number);
			lastDialedNumber = number;
			number="";
		} else if (v.getId() == R.id.zero)
			number = number + "+";
		else if (v.getId() == R.id.deleteButton)
			number="";
		else
			eat = false;
		numberView.setText(number);
		return eat;
	}

	private void setButtonBackground(int resid_id, int backgroundResId) {
		ImageButton imageButton = (ImageButton) mView.findViewById(resid_id);
		if (imageButton != null) {
			imageButton.getBackground().setAlpha(75);
		}
	}

	private View mView;

	/**
	 * Inflates the keypad and wires the click listener to each key. mView must be set here before
	 * any other method reads it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView()");
		mView = inflater.inflate(R.layout.keypad, container, false);
		setButtonListener(R.id.one);
		setButtonListener(R.id.two);
		setButtonListener(R.id.three);
		setButtonListener(R.id.four);
		setButtonListener(R.id.five);
		setButtonListener(R.id.six);
		setButtonListener(R.id.seven);
		setButtonListener(R.id.eight);
		setButtonListener(R.id.nine);
		setButtonListener(R.id.star);
		setButtonListener(R.id.zero);
		setButtonListener(R.id.pound);
		setButtonListener(R.id.star);
		setButtonListener(R.id.favoritesButton);
		setButtonListener(R.id.dialButton);
		setButtonListener(R.id.deleteButton);
		return mView;
	}

	/**
	 * Order matters here: db must be opened before the assignment checks and the last-dialed
	 * lookup below.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated()");

		me = getContext();
		// The provider name is read through ObscuredSharedPreferences, which wraps the app's
		// private preferences stored under the package name.
		ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(me, getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE));

		providerName = prefs.getString("provider", "");
		ImageButton b0 = mView.findViewById(R.id.zero);
		b0.setOnLongClickListener(this); // special + handling
		ImageButton bdelete = mView.findViewById(R.id.deleteButton);
		bdelete.setOnLongClickListener(this); // special cancel handling

		numberView = mView.findViewById(R.id.keypad_number);
		numberView.setText("");
		registerForContextMenu(numberView);
		activeDisplay = ActiveDisplay.DialerKeypad;
		db = new DB(me);
		db.open();
		lastDialedNumber = db.getLastDialedNumberFromCallLog();
		// TDCA speed dials
		// enable button 1 long click to dial VM or extension
		ImageButton b1 = mView.findViewById(R.id.one);
		if (providerName.equals("routit") && db.isAssigned("Voice Messaging User")) {
			Log.e(TAG,"onCreate(), routit, enabling VM on one key");
			b1.setOnLongClickListener(this); // special VM / extension handling
			b1.setImageResource(R.drawable.dial_num_1);
		} else {
			// disable long tap
			b1.setImageResource(R.drawable.dial_num_1_no_vm);
			b1.setLongClickable(false);
		}
		updateAction(CAPSession.lastStatus());
		update_dialpad();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause()");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy()");
	}

	/**
	 * Refreshes the display, then connects if the session is down. If it is up and calls are
	 * cached, it switches to call status, and it then enables the transfer button.
	 */
	@Override
	public void onResume() {
		super.onResume(); // Important, don't remove
		Log.e(TAG,"onResume");
        updateAction(CAPSession.lastStatus());
        update_dialpad();
        updateIndicators();

		if (CAPSession.connected == false) {
			Log.e(TAG,"onResume - CAPSession.connected==false -> CAPSession.connect();");
			CAPSession.connect();
		} else {
			if (activeCalls != null && activeCalls.calls != null && activeCalls.calls.size() > 0) {
				Log.e(TAG,"onResume - CAPSession.connected==true, activeCalls.calls: "+activeCalls.calls.size());
				if (activeDisplay != ActiveDisplay.DialerCallStatus) {
					showInCallStatus(true);
				}
			} else {
				Log.e(TAG,"onResume - CAPSession.connected==true, activeCalls.calls: 0");
			}
			showInCallTransfer(true);
		}
	}

	/**
	 * Copy is offered only when the display has text. Paste is offered only when the clipboard's
	 * text is still non-empty after stripSeparators, for example "(555) 010-0199" becomes
	 * "5550100199".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		// handle the context menu for dialpad
		Log.e(TAG,"onCreateContextMenu()");
		Resources res = getResources();
		TextView numberButton = (TextView)v;
		final String number = numberButton.getText().toString();

		String number_to_paste = null;

		if (number != null && number.length() > 0) {
			menu.add(Menu.NONE, DIALER_COPY, Menu.NONE,
			                res.getString(R.string.copy));
		}

		ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.
		                CLIPBOARD_SERVICE);
		if (cm.hasText()) {
			number_to_paste = cm.getText().toString();
			if (number_to_paste != null && number_to_paste.length() > 0)
				number_to_paste = PhoneNumberUtils.stripSeparators(number_to_paste);
			if (number_to_paste != null && number_to_paste.length() > 0)
				menu.add(Menu.NONE, DIALER_PASTE,
				                Menu.FIRST, String.format(res.getString(
					                                              R.string.paste),
				                                      number_to_paste));
		}
	}

	/**
	 * Paste replaces the whole display with the stripped clipboard text, without the keypad's
	 * length limit. Copy puts the current display text on the clipboard.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handle the context menu for dialpad

		Log.e(TAG,"onContextItemSelected()");
		ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.
		                CLIPBOARD_SERVICE);
		switch (item.getItemId()) {
		case DIALER_PASTE:
			if (cm.hasText()) {
				String number_to_paste = cm.getText().toString();
				if (number_to_paste != null && number_to_paste.length() > 0)
					number_to_paste = PhoneNumberUtils.stripSeparators(number_to_paste);
				if (number_to_paste != null && number_to_paste.length() > 0)
					numberView.setText(number_to_paste);
			}
			break;

		case DIALER_COPY:
			cm.setText(numberView.getText());
			break;

		default:
			return false;

		}

		return true;
	}
}
