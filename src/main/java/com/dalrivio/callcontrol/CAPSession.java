/*
 * Runs a background Android service that keeps one socket session with a call-control server and
 * turns the server's XML documents into call state for the app's screens. Static helpers wrap each
 * user action in an intent, and onStart dispatches it: the call is dialled locally, placed through
 * a callthrough, or sent as a filled CAP command template through send. A connect intent starts
 * connectSocket on its own thread, which opens a plain or TLS socket, starts the capReceiver
 * thread and sends the authentication request; capReceiver cuts the byte stream into complete
 * documents for msgReceived. msgReceived parses each document through processStartElement and
 * processEndElement into shared fields, then answers the nonce, enters the ready state with a
 * keepalive timer, or updates activeCalls. Screens learn of changes only after registering a
 * Messenger with MSG_REGISTER_CLIENT.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The receiver thread, the keepalive timer thread, the connect thread and the main thread all use
 * the session fields below; only access to mClients is synchronized, on this instance.
 */
public class CAPSession extends Service {
	public static final String TAG = "CAPSession";

	/**
	 * Checked by call(): when true, that one call becomes a blind transfer to the same number and
	 * the flag drops back to false, so only the next call is affected.
	 */
	public static Boolean blindTransferNextCall = false;

	/**
	 * Intent actions that onStart compares with equals; each static helper below sets one, so a
	 * new action needs both a helper and a branch in onStart.
	 */
	public static String ACTION_CONNECT = "com.winther.callcontrol.capsession.CONNECT";
	public static String ACTION_DISCONNECT = "com.winther.callcontrol.capsession.DISCONNECT";
	public static String ACTION_CALL = "com.winther.callcontrol.capsession.CALL";
	public static String ACTION_REDIAL = "com.winther.callcontrol.capsession.REDIAL";
	public static String ACTION_HANGUP = "com.winther.callcontrol.capsession.HANGUP";
	public static String ACTION_TRANSFER = "com.winther.callcontrol.capsession.TRANSFER";
	public static String ACTION_TRANSFER_TO_VM = "com.winther.callcontrol.capsession.TRANSFERVM";
	public static String ACTION_ANSWER = "com.winther.callcontrol.capsession.ANSWER";
	public static String ACTION_HOLD = "com.winther.callcontrol.capsession.HOLD";
	public static String ACTION_SWITCH = "com.winther.callcontrol.capsession.SWITCH";
	public static String ACTION_MERGE = "com.winther.callcontrol.capsession.MERGE";
	public static String ACTION_PULL = "com.winther.callcontrol.capsession.PULL";

	/**
	 * capReceiver treats the text up to and including the end tag as one document and only starts
	 * splitting once both tags are in its buffer.
	 */
	private static String BSDOC_BEGIN_TAG = "<BroadsoftDocument";
	private static String BSDOC_END_TAG = "</BroadsoftDocument>";
	/**
	 * Placeholder word inside the CAP.callAction template; answerCall, holdCall and releaseCall
	 * replace it with one of the three action words below before filling CALLID.
	 */
	private static String CALLACTION = "ACTION";
	private static String CALLACTION_HOLD = "Hold";
	private static String CALLACTION_RELEASE = "Release";
	private static String CALLACTION_ANSWER = "Answer";
	/**
	 * Default port, replaced on every onStart by the stored "port" preference, which also falls
	 * back to 2208.
	 */
	private static Integer port = 2208;
	/**
	 * Reloaded from preferences on each onStart; connectSocket reads it both to pick a TLS socket
	 * and to run the hostname check after connecting.
	 */
	public static boolean useSSL = false;
	/**
	 * Read with a default of true in onStart; when set, the TLS socket enables the factory's
	 * default cipher suites before any provider-specific widening.
	 */
	private static boolean beta = false;
	/** boolean indicating socket connection with CAP proxy */
	public static boolean connected = false;
	/**
	 * Written by every updateActivitiesWithResult call, so lastStatus() can hand a screen the most
	 * recent text even if it registered after that message went out.
	 */
	public static String lastStatusMessage = "";
	/**
	 * Gate for send(): commands go out only in CAPStateLogin or CAPStateReady. onCreate starts at
	 * CAPStateNotVerified, connectSocket moves through Connecting to Login, registerResponse sets
	 * Ready, and disconnects, failures and connectivity changes set NotConnected.
	 */
	public ConnectionStates connectionState;
	/**
	 * Call values of the current callUpdate, filled by processEndElement and copied into a
	 * BroadWorksCall by msgReceived; they keep the previous document's value when a later
	 * callUpdate omits the element.
	 */
	private static BroadWorksCall.bwStates bwState = BroadWorksCall.bwStates.idle;
	private static int bwReleaseCause = 0;
	private static BroadWorksCall.bwPersonalities bwPersonality = BroadWorksCall.bwPersonalities.broadWorksOriginator;
	/**
	 * Set from the offHook element of a sessionUpdate; while false, each sessionUpdate refreshes
	 * the call log and shows the keypad.
	 */
	private static boolean bwOffHook = false;
	/**
	 * Reset to false at the start of each profileUpdate command and set true when that document
	 * holds an INITIAL_UPDATE element; msgReceived calls OCISession.read() only while it is false.
	 */
	private static boolean initialUpdate = false;
	/**
	 * Keepalive period in milliseconds: 29 * 1000 = 29000, used both as the first delay and as the
	 * fixed rate of the infoRequest timer.
	 */
	private static int KEEPALIVE_INTERVAL = 29 * 1000;
	/** Connection states of the CAP session */
	public enum ConnectionStates {
		/**
		 * CAPStateConnected is set and at once replaced by CAPStateLogin in connectSocket;
		 * CAPStateNotVerified marks both a fresh service and a failed connect attempt or missing
		 * nonce.
		 */
		CAPStateNotConnected, CAPStateConnecting, CAPStateConnected, CAPStateLogin, CAPStateReady, CAPStateNotVerified, CAPStateNotLicensed
	}

	/**
	 * Context captured by setContext and used by every static helper to build and start intents,
	 * and by the service for telephony, bundled assets and callthrough; helpers called before
	 * setContext meet a null context.
	 */
	static Context capContext = null;

	/**
	 * Preferences wrapper created in onStart; connectSocket reads the certificate option from it,
	 * so an onStart must have run before the first connect.
	 */
	SharedPreferences sp;
	Socket socket = null;
	Integer state = 0;
	/**
	 * Provider key from preferences; it selects the lite early return in onStart, the excluded
	 * mobility callthrough, and the TLS trust and cipher paths in connectSocket.
	 */
	private String providerName = "";
	/**
	 * Login name, completed with the domain in onStart; send substitutes it for USER, and its
	 * digest forms part of the application id.
	 */
	private String username = null;
	/**
	 * Trimmed before hashing when the nonce arrives, so stray spaces in the stored value do not
	 * change the signature.
	 */
	private String password = null;
	private String hostname = null;
	private String bwCommand = "";
	/**
	 * Derived in onStart from the assigned services; while it is null every intent is ignored, and
	 * send substitutes it for APPLICATIONID.
	 */
	private String bwApplicationId = null;
	/**
	 * Text of the nonce element of responseAuthentication; cleared by connectSocket before each
	 * authentication so an earlier nonce is not reused.
	 */
	private String bwNonce = "";
	/**
	 * Set from a failure element's failureCause attribute; once set, every msgReceived call closes
	 * the connection until connectSocket clears it for the next session.
	 */
	private String bwFailureCause = null;
	/**
	 * Text of the latest TEXT event, cleared at every start tag so an element without text ends
	 * with "".
	 */
	private String currentStringValue = "";
	/**
	 * userUid from registerResponse, substituted for USERID in send.
	 */
	private String currentUserId = null;
	/**
	 * Own number from the profileUpdate phone element, shown in the calling status of a callback
	 * leg.
	 */
	private String bwMyPhoneNumber = null;
	private String bwRemoteName = null;
	private String bwRemoteNumber = null;
	private String bwRedirectFromName = null;
	private String bwRedirectFromReason = null;
	private String bwRedirectFromNumber = null;
	private String bwUserLogoutReason = null;
	/**
	 * callId of the latest callUpdate; the default target when answer, hold, transfer or release
	 * get no id of their own.
	 */
	private String bwCallId = null;
	/**
	 * conferenceState from a sessionUpdate conference element, mirrored into activeCalls; cleared
	 * at the start of every sessionUpdate.
	 */
	private String bwConferenceState = null;
	/**
	 * Parsed from callUpdate elements; 0 when absent or unparsable, since processStartElement
	 * resets both for each callUpdate.
	 */
	private long callAnswerTime = 0;
	private long callStartTime = 0;
	/**
	 * Input stream read by capReceiver; assigned in connectSocket only after the socket has
	 * connected.
	 */
	InputStream in;
	OutputStream out;
	PrintStream os;
	String message;
	Thread connection_thread = null;
	/**
	 * Attribute store opened in onCreate; it answers the isAssigned and isActive checks and
	 * receives the profile flags parsed in processEndElement.
	 */
	DB db = null;
	/**
	 * Keepalive timer created on registerResponse and cancelled on disconnect, server unregister,
	 * connectivity change and receiver exit.
	 */
	Timer timer = null;

	// Keeps track of all current registered clients.
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	// Holds last value set by an Activity
	int mValue = 0;

	/**
	 * Receiver registered while the service is in use; unregistered on disconnect.
	 */
	BroadcastReceiver receiverInUse = null;

	// CAP specific data structures
	ActiveCalls activeCalls = null;

	/**
	 * Command to the service to register a client.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	/**
	 * Command to the service to unregister a client.
	 */
	static final int MSG_UNREGISTER_CLIENT = 2;
	/**
	 * Status message sent to the clients
	 */
	static final int MSG_CAP_STATUS_UPDATE = 114;
	/**
	 * Codes sent to clients in Message.what: MSG_CAP_CALL_UPDATE carries the ActiveCalls object,
	 * MSG_CAP_ACTION_UPDATE and MSG_CAP_STATUS_UPDATE carry a text, and MSG_SHOWINCALL and
	 * MSG_PROFILE_UPDATE carry nothing.
	 */
	static final int MSG_PROFILE_UPDATE = 111;
	static final int MSG_CAP_ACTION_UPDATE = 113;
	static final int MSG_CAP_CALL_UPDATE = 117;
	static final int MSG_PHONE_PERMISSION_MISSING = 118;
	static final int MSG_SHOWINCALL = 108;
	static final int MSG_SHOWKEYPAD = 109;
	static final int MSG_CAP_ENABLE_TRANSFER = 115;
	static final int MSG_CAP_ENABLE_TRANSFER_TO_VM = 116;
	static final int MSG_CAP_ABOUT_L1 = 1;
	static final int MSG_CAP_ABOUT_L2 = 2;
	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		/**
		 * Bound to the looper of the thread that built the service, the main thread; a client must
		 * put its own Messenger in replyTo, since that is the target of every later update.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (CAPSession.this) {
						mClients.add(msg.replyTo);
					}
					Log.d(TAG, "IncomingHandler.handleMessage, MSG_REGISTER_CLIENT: " + msg.replyTo);
					// Pushes the current call list at once, so a screen that registers mid-call
					// can show it without waiting for the next callUpdate.
					updateActivitiesWithActiveCalls();
					break;

				case MSG_UNREGISTER_CLIENT:
					// Register and unregister lock the service instance, the same lock the
					// synchronized update methods hold while they walk mClients.
					synchronized (CAPSession.this) {
						mClients.remove(msg.replyTo);
					}
					Log.d(TAG, "IncomingHandler.handleMessage, MSG_UNREGISTER_CLIENT: " + msg.replyTo);
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}



	/**
	 * Sends the active calls to all registered clients.
	 */
	private synchronized void updateActivitiesWithActiveCalls() {
		// Requires activeCalls to be non-null, which onCreate and connectSocket provide; only the
		// logging handles a null calls list.
		if (activeCalls.calls != null) {
			Log.d(TAG, "updateActivitiesWithActiveCalls - activeCalls.calls.size():" + activeCalls.calls.size());
		} else {
			Log.d(TAG, "updateActivitiesWithActiveCalls - activeCalls.calls is null");
		}
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				// Every client receives the same ActiveCalls instance as the message object.
				mClients.get(i).send(Message.obtain(null, MSG_CAP_CALL_UPDATE, activeCalls));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Sends a message to all registered clients.
	 *
	 * @param code
	 */
	private synchronized void updateActivities(int code) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, code));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Sends a message and result string to all registered clients.
	 *
	 * @param code
	 */
	private synchronized void updateActivitiesWithResult(int code, String result) {
		// Stored before sending, so lastStatus() reflects this text even when no client is
		// registered.
		lastStatusMessage = result;
		Log.d(TAG, "updateActivitiesWithResult " + Messages.name(code) + " '" + result + "', (mClients.size()=" + mClients.size() + ")");
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, code, result));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder  extends Binder  {
		/**
		 * Returns the running service itself; onBind in this class hands out the Messenger binder,
		 * not this one.
		 */
		public CAPSession getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			Log.d(TAG, "LocalBinder.getService() ");
			return CAPSession.this;
		}
	}

	/*
	 * Static methods to map calls from the Activity's to the Service using
	 * Intents. This should be run in the context of the activity to avoid
	 * problems when the activity goes to background the service fails, but
	 * intents can be fired always
	 */
	/**
	 * Returns status string to application.
	 */
	public static String lastStatus() {
		Log.d(TAG, "lastStatus(), lastStatusMessage: " + lastStatusMessage);
		return lastStatusMessage;
	}

	/**
	 * Save the parent activity context that will be used to invoke service.
	 */
	public static void setContext(Context ctx) {
		// Must be called before connect() or any other static helper, since they all start the
		// service through this context.
		Log.d(TAG, "setContext()");
		capContext = ctx;
	}

	/**
	 * Create and call connection or disconnection intents to the current service.
	 */

	public static void connect() {
		// Catches NullPointerException when setContext was never called, and
		// IllegalStateException, which startService throws when the platform refuses a start from
		// the background.
		Log.d(TAG, "connect()");
		try {
			Intent service = new Intent(capContext, CAPSession.class);
			service.setAction(ACTION_CONNECT);
			capContext.startService(service);
		} catch (IllegalStateException e) {
			Log.e(TAG, "connect() - IllegalStateException - " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "connect() - NullPointerException - " + e.getMessage());
		}
	}

	public static void disconnect() {
		Log.d(TAG, "disconnect()");
		try {
			Intent intent = new Intent(capContext, CAPSession.class);
			intent.setAction(ACTION_DISCONNECT);
			capContext.startService(intent);
		} catch (IllegalStateException e) {
			Log.e(TAG, "disconnect() - IllegalStateException - " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "disconnect() - NullPointerException - " + e.getMessage());
		}
	}

	/**
	 * Make a call to provided number if present.
	 */
	public static void call(String number) {
		// The blind transfer goes through transfer(), so an empty number still fires a transfer
		// intent, which then falls back to a consult transfer.
		if (blindTransferNextCall) {
			Log.d(TAG, "call(" + number + "), but blindTransferNextCall is on, so -> transfer()");
			transfer(number);
			// switch back to normal call
			blindTransferNextCall = false;

		} else {
			Intent service = new Intent(capContext, CAPSession.class);
			// Null or empty numbers are dropped here without any message to the screens.
			if (number != null && number.length() > 0) {
				try {
					service.setAction(ACTION_CALL);
					service.putExtra("number", number);
					capContext.startService(service);
				} catch (IllegalStateException e) {
					Log.e(TAG, "call(" + number + ") - IllegalStateException - " + e.getMessage());
				} catch (NullPointerException e) {
					Log.e(TAG, "call(" + number + ") - NullPointerException - " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Unlike connect, disconnect and call, this and the helpers below do not catch a missing
	 * context or a refused start.
	 */
	public static void redial() {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_REDIAL);
		capContext.startService(service);
	}

	public static void transfer(String number) {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_TRANSFER);
		// Without a number the intent carries no extras, which makes transferCall fall back to a
		// consult transfer between the two active calls.
		if (number != null && number.length() > 0) {
			Log.d(TAG, "transfer(" + number + ")");
			service.putExtra("number", number);
		} else {
			Log.d(TAG, "transfer() with no number");
		}

		capContext.startService(service);
	}

	public static void transferToVM(String number) {
		Intent service = new Intent(capContext, CAPSession.class);
		// Without a number no intent is sent, so a voice-mail transfer always has a target.
		if (number != null && number.length() > 0) {
			Log.d(TAG, "transfer(" + number + ")");
			service.setAction(ACTION_TRANSFER_TO_VM);
			service.putExtra("number", number);
			capContext.startService(service);
		} else {
			Log.d(TAG, "transfer() with no number");
		}
	}

	/**
	 * The callid extra is always set, possibly to null or "", leaving releaseCall to choose which
	 * calls to drop.
	 */
	public static void hangup(String callid) {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_HANGUP);
		service.putExtra("callid", callid);
		capContext.startService(service);
	}

	/**
	 * An empty or null id makes onStart answer the first call in activeCalls.
	 */
	public static void answer(String callid) {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_ANSWER);
		service.putExtra("callid", callid);
		capContext.startService(service);
	}

	public static void hold(String callid) {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_HOLD);
		service.putExtra("callid", callid);
		capContext.startService(service);
	}

	/**
	 * No callid extra is set, so onStart holds the bwCallId call and then dials "*11" as a
	 * callback.
	 */
	public static void pull() {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_PULL);
		capContext.startService(service);
	}

	/**
	 * onStart acts only with exactly two calls and answers the one in the held state.
	 */
	public static void switch_calls() {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_SWITCH);
		capContext.startService(service);
	}

	/**
	 * onStart acts only with exactly two calls and starts a conference between them through
	 * confStart.
	 */
	public static void merge_calls() {
		Intent service = new Intent(capContext, CAPSession.class);
		service.setAction(ACTION_MERGE);
		capContext.startService(service);
	}

	/* end static functions */

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Clients receive the Messenger binder and talk to IncomingHandler through it.
		return mMessenger.getBinder();
	}


	/**
	 * Runs once per service instance: opens the database for the service's lifetime and seeds an
	 * empty call list, so size checks and client updates have a list before any connection exists.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() ");
		super.onCreate();
		connected = false;
		receiverInUse = null;
		db = null;
		db = new DB(this);
		db.open();
		// Stays here until a connect attempt starts; connect errors also return the state to this
		// value.
		connectionState = ConnectionStates.CAPStateNotVerified;
		activeCalls = new ActiveCalls();
		activeCalls.calls = new ArrayList<BroadWorksCall>();
	}

	public void IsBoundable() {
		Log.d(TAG, "vi vader i bind");
	}

	/**
	 * Closes the socket and unregisters the receiver in use.
	 */
	public void closeConnection() {
		// Closing the socket makes capReceiver's blocked read fail, which ends that thread; the
		// keepalive timer is not cancelled here, but its task only logs while the state is not
		// ready.
		Log.d(TAG, "closeConnection()");
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		connected = false;
		connectionState = ConnectionStates.CAPStateNotConnected;
		if (receiverInUse != null) {
			unregisterReceiver(receiverInUse);
			receiverInUse = null;
		}
	}

	/**
	 * Preferences are re-read on every intent, so changed settings apply from the next action; the
	 * application id is refreshed before the intent itself is checked.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		sp = new ObscuredSharedPreferences(this, this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
		Resources res = getResources();
		Log.d(TAG, "onStart()");
		username = sp.getString("username", "");
		String domain = sp.getString("domain", "");

		if (username != null && username.length() > 0 && !username.contains("@") && domain != null && domain.length() > 0) {
			if (domain.contains("@")) {
				// domain already carries the '@'
			} else {
				// domain given without '@'
				username += "@";
			}
			username += domain;
		}
		password = sp.getString("password", "");
		hostname = sp.getString("hostname", "");
		port = sp.getInt("port", 2208);
		useSSL = sp.getBoolean("useSSL", false);
		providerName = sp.getString("provider", "");
		beta = sp.getBoolean("beta", true);

		// One provider value makes the service ignore every intent, connect included, before any
		// other check.
		if (providerName.equals("kpnzapperlite")) {
			// do not handle intents in any way - this is the lite version
			Log.d(TAG, "onStart() lite version - aborting");
			return;
		}

		// With "Client Call Control" the id is "androidCallControl" plus the SHA digest of the
		// full username; otherwise, with "Client License 3", the service name itself. With neither
		// assigned the field keeps whatever an earlier intent set, starting at null.
		if (db.isAssigned("Client Call Control")) {
			bwApplicationId = "androidCallControl" + OCIClientUtil.shaMessageDigest(username);
		} else {
			if (db.isAssigned("Client License 3")) {
				bwApplicationId = "Client License 3";
			}
		}


		// Null intents and intents without an action are ignored after the preferences and
		// application id have been refreshed.
		if (intent == null) {
			Log.d(TAG, "onStart() intent==null - aborting");
			return;
		}

		if (intent.getAction() == null) {
			Log.d(TAG, "onStart() intent.getAction()==null - aborting");
			return;
		}


		// A null application id means no CAP service is assigned, so nothing below runs.
		if (bwApplicationId == null) {
			Log.d(TAG, "onStart() bwApplicationId==null - no CAP service is assigned - ignoring intent....");
			// either no application id or no Client Call Control for this user
			return;
		}

		super.onStart(intent, startid);

		if (intent.getAction().equals(ACTION_DISCONNECT)) {

			/* INTENT - DISCONNECT */
			Log.d(TAG, "onStart() DISCONNECT, connectionState: " + connectionState);
			// Clients are told first; unRegister is sent only in the ready state, and an error
			// while closing still lets the timer, flag and receiver cleanup run.
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
			try {
				if (connectionState == ConnectionStates.CAPStateReady) {
					send(CAP.unRegister);
				}

				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "onStart() DISCONNECT, Exception: " + e.getMessage());
			}
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			connected = false;
			connectionState = ConnectionStates.CAPStateNotConnected;
			if (receiverInUse != null) {
				unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		}
		else if (intent.getAction().equals(ACTION_CONNECT)) {
			/* INTENT - CONNECT */
			Log.d(TAG, "onStart() ACTION_CONNECT");
			// Connect is allowed only for a verified owner; a second connect while connected or
			// connecting is dropped so a second session is not opened.
			if (db.isOwner(this)) {
				// app is already verified
				if ((connected) || (connectionState == ConnectionStates.CAPStateConnecting)) {
					Log.d(TAG, "onStart() ACTION_CONNECT - aborted - connected: " + connected + ", connectionState: " + connectionState);
				} else {
					// The connection runs on its own thread, because the platform forbids network
					// access on the main thread and socket connect and TLS setup block.
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, String.format(getResources().getString(R.string.connecting), hostname));
					connect_runable = new connectSocket();
					connection_thread = new Thread(connect_runable);
					connection_thread.start();
				}
			} else {
				Log.d(TAG, "onStart() ACTION_CONNECT - aborted - account needs verification....");
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected_not_verified));
			}

		} else if (intent.getAction().equals(ACTION_CALL)) {
			/* INTENT - CALL */
			Log.d(TAG, "onStart() ACTION_CALL");
			Bundle extras;
			String number = null;
			extras = intent.getExtras();
			// The call helper always sets "number"; separators are removed, so "+45 12-34" becomes
			// "+451234".
			number = PhoneNumberUtils.stripSeparators(extras.getString("number"));
			Log.d(TAG, "onStart() ACTION_CALL - number to call:" + number);

			boolean localcall = false;
			// Local dialing through the phone's dialer applies only with Vamo assigned, no calls
			// in the session, and Remote Office not both assigned and active.
			if (db.isVamoAssigned()) {
				// only call locally when there are no active calls and remote office is not active
				localcall = ((activeCalls == null) || (activeCalls.calls == null) || (activeCalls.calls.size() == 0)) &&
						!(db.isAssigned("Remote Office") && db.isActive("Remote Office"));
			}
			if (localcall) {

				// Without CALL_PHONE the screens get MSG_PHONE_PERMISSION_MISSING and nothing is
				// dialled; either way the method returns after this block.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED) {
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, number);
					Intent dialIntent = new Intent(Intent.ACTION_CALL);
					dialIntent.setData(Uri.parse("tel:" + number));
					dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(dialIntent);
				} else {
					// tell main activity that we need permission
					updateActivitiesWithResult(MSG_PHONE_PERMISSION_MISSING, res.getString(R.string.call_phone_not_permitted));

				}
				// We're done already
				return;
			}

			// Shared by both callthrough routes: a callthrough is used only while the session has
			// no calls.
			boolean noActiveCalls = (activeCalls == null) || (activeCalls.calls == null) || (activeCalls.calls.size() == 0);

			// check if there is a mobility location - but still prioritize Vamo over mobility
			if (db.isAssigned("BroadWorks Mobility") && db.isActive("BroadWorks Mobility")) {
				// Mobility callthrough also needs a configured xsphostname and a provider other
				// than the two excluded values; it is tried before Anywhere.
				boolean mobilecall = noActiveCalls &&
						!providerName.equals("vodafone") && !providerName.equals("winther") && !sp.getString("xsphostname", "").equals("");
				if (mobilecall) {
					XSIActions xsi = new XSIActions();
					xsi.callthroughTo(capContext, number, db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
					return;
				}
			}

			// Anywhere functions the same way as mobility - only that you can have multiple locations
			if (db.isAssigned("BroadWorks Anywhere") && db.getAttributeValue("BroadWorks Anywhere", "A_anywhere_dialmethod").equals("Callthrough")) {
				if (noActiveCalls && !sp.getString("xsphostname", "").equals("")) {
					// if we have more than one location then call the first active one
					int activeLocations = db.getActiveAnywhereLocationCount();
					if (activeLocations > 0) {
						XSIActions xsi = new XSIActions();
						xsi.callthroughTo(capContext, number, db.getFirstAnywhereLocationNumber());
					} else {
						// tell main activity that we need active location
						updateActivitiesWithResult(MSG_CAP_STATUS_UPDATE, res.getString(R.string.anywhere_callthrough_requires_location));

					}
					// done
					return;
				}
			}

			// no callthrough applies - offer call back
			initiateCallBackTo(number);

		} else if (intent.getAction().equals(ACTION_REDIAL)) {
			/* INTENT -REDIAL */
			Log.d(TAG, "onStart() ACTION_REDIAL");
			initiateRedial();
		} else if (intent.getAction().equals(ACTION_TRANSFER)) {
			/* INTENT - TRANSFER */
			Log.d(TAG, "onStart() ACTION_TRANSFER");
			Bundle extras;
			String number = null;
			extras = intent.getExtras();
			// The transfer helper omits extras when it has no number, so extras can be null here.
			if (extras != null) {
				number = extras.getString("number");
			}

			Log.d(TAG, "onStart() ACTION_TRANSFER - number to transfer active call to:" + number);
			// A null call id makes transferCall use bwCallId.
			transferCall(null, number);
		} else if (intent.getAction().equals(ACTION_TRANSFER_TO_VM)) {

			/* INTENT - TRANSFER TO VOICE MAIL */
			Bundle extras;
			String number = null;
			extras = intent.getExtras();

			// transferToVM only fires with a number, so the extras are present here.
			number = extras.getString("number");
			Log.d(TAG, "onStart() ACTION_TRANSFER_TO_VM - number to transfer active call to:" + number);

			transferCallToVM(null, number);
		} else if (intent.getAction().equals(ACTION_HANGUP)) {

			/* INTENT - HANG UP */
			String callid = null;
			Bundle extras;
			extras = intent.getExtras();
			callid = extras.getString("callid");
			Log.d(TAG, "onStart() HANGUP - callId to hangup:" + callid);

			releaseCall(callid);
		} else if (intent.getAction().equals(ACTION_ANSWER)) {
			/* INTENT - ANSWER CALL */
			String callid = null;
			Bundle extras;
			extras = intent.getExtras();
			callid = extras.getString("callid");
			// empty string means first one...
			if ((callid == null || callid.length() == 0) && !activeCalls.calls.isEmpty()) {
				callid = activeCalls.calls.get(0).callid;
			}

			Log.d(TAG, "onStart() ANSWER - callId to answer:" + callid);
			answerCall(callid);
		} else if (intent.getAction().equals(ACTION_HOLD)) {
			/* INTENT - HOLD CALL */
			String callid = null;
			Bundle extras;
			extras = intent.getExtras();
			callid = extras.getString("callid");
			Log.d(TAG, "onStart() HOLD - callId to hold:" + callid);
			holdCall(callid);

		} else if (intent.getAction().equals(ACTION_SWITCH)) {
			/* INTENT - SWITCH CALLS */
			if (activeCalls == null || activeCalls.calls == null || activeCalls.calls.size() != 2) {
				Log.d(TAG, "onStart() SWITCH - but no active calls");
			} else {
				Log.d(TAG, "onStart() SWITCH - switching active calls" + activeCalls.calls);
				// if we got 2 active calls the one we want is in state bwStates.held
				if (activeCalls.calls.get(0).bwState == BroadWorksCall.bwStates.held) {
					// When the first call is not held, the second is answered whatever its state.
					answerCall(activeCalls.calls.get(0).callid);
				} else {
					answerCall(activeCalls.calls.get(1).callid);
				}
			}
		} else if (intent.getAction().equals(ACTION_PULL)) {
			/* INTENT - PULL CALLS */
			if (activeCalls == null || activeCalls.calls == null || activeCalls.calls.size() <= 0) {
				Log.d(TAG, "onStart() PULL - but no active calls");
			} else {
				Bundle extras = intent.getExtras();
				String callId = null;
				// pull() sends no extras, so callId stays null here and holdCall falls back to
				// bwCallId.
				if (extras != null) {
					callId = extras.getString("callid");
				}
				Log.d(TAG, "onStart() PULL - hold " + callId + " and dialing *11 ");

				// Both commands go out back to back; the callback dial is sent only if the session
				// is ready, while the hold is dropped by send otherwise.
				holdCall(callId);
				initiateCallBackTo("*11");
			}
		} else if (intent.getAction().equals(ACTION_MERGE)) {
			/* INTENT - MERGE CALLS */

			if (activeCalls == null || activeCalls.calls == null || activeCalls.calls.size() != 2) {
				Log.d(TAG, "onStart() MERGE - but no active calls");
			} else {
				// confStart checks the ready state and the call count again before sending.
				Log.d(TAG, "onStart() MERGE - merging active calls (calling confStart())");
				confStart();
			}
		} else {
			Log.d(TAG, "onStart() unknown intent");
		}
	}

	/**
	 * With a number, fills the blind transfer template: NUMBER gets the stripped number and CALLID
	 * the given id, else bwCallId, else "". Without a number it needs exactly two calls and sends
	 * a consult transfer naming the first and then the second; otherwise clients see a
	 * bad-transfer message. Nothing is sent unless the session is ready.
	 */
	private void transferCall(String callid,  String number) {
		String cmd = CAP.callActionXfer;
		Resources res = getResources();

		if (connectionState == ConnectionStates.CAPStateReady) {
			if (number != null && number.length() > 0) {
				Log.d(TAG, "transferActiveCall" + " - " + PhoneNumberUtils.stripSeparators(number) + " (" + number + ")");
				cmd = cmd.replace("NUMBER", PhoneNumberUtils.stripSeparators(number));

				// if a call id is provided then replace it
				if (callid != null && callid.length() > 0) {
					cmd = cmd.replace("CALLID", callid);
				} else {

					if (bwCallId != null && bwCallId.length() > 0) {
						cmd = cmd.replace("CALLID", bwCallId);
					} else {
						cmd = cmd.replace("CALLID", "");
					}
				}
				send(cmd);
			} else
				// no number -> pick second session as target
				if (activeCalls == null || activeCalls.calls == null || activeCalls.calls.size() != 2) {
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.bad_transfer_data));
				} else {
					Log.d(TAG, "transferCall - XferConsult" +
							" callid1: " + activeCalls.calls.get(0).callid + "state: " + activeCalls.calls.get(0).bwState + "(" + activeCalls.calls.get(0).remoteName + ")");
					Log.d(TAG, "transferCall - XferConsult" +
							" callid2: " + activeCalls.calls.get(1).callid + "state: " + activeCalls.calls.get(1).bwState + "(" + activeCalls.calls.get(1).remoteName + ")");
					cmd = CAP.callActionXferConsult;
					// CALLID1 is filled before CALLID2; each full placeholder is matched as a
					// whole, so the shared CALLID prefix does not mix them up.
					cmd = cmd.replace("CALLID1", activeCalls.calls.get(0).callid);
					cmd = cmd.replace("CALLID2", activeCalls.calls.get(1).callid);
					send(cmd);

				}

		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
		}
	}

	/**
	 * Joins the first two calls of activeCalls in list order; any other count only reports bad
	 * conference data.
	 */
	private void confStart() {
		String cmd = CAP.callActionConfStart;
		Resources res = getResources();
		if (connectionState == ConnectionStates.CAPStateReady) {
			if (activeCalls == null || activeCalls.calls == null || activeCalls.calls.size() != 2) {
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.bad_confstart_data));
			} else {

				Log.d(TAG, "confStart -" +
						" callid1: " + activeCalls.calls.get(0).callid + "state: " + activeCalls.calls.get(0).bwState + "(" + activeCalls.calls.get(0).remoteName + ")");
				Log.d(TAG, "confStart -" +
						" callid2: " + activeCalls.calls.get(1).callid + "state: " + activeCalls.calls.get(1).bwState + "(" + activeCalls.calls.get(1).remoteName + ")");
				cmd = CAP.callActionConfStart;
				cmd = cmd.replace("CALLID1", activeCalls.calls.get(0).callid);
				cmd = cmd.replace("CALLID2", activeCalls.calls.get(1).callid);
				send(cmd);
			}
		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
		}
	}

	/**
	 * A null number sends nothing and tells nobody; an empty number still sends the template with
	 * an empty NUMBER.
	 */
	private void transferCallToVM(String callid, String number) {
		String cmd = CAP.callActionXferVM;
		Resources res = getResources();

		if (connectionState == ConnectionStates.CAPStateReady) {
			if (number != null) {
				Log.d(TAG, "transferActiveCall" + " - " + PhoneNumberUtils.stripSeparators(number) + " (" + number + ")");
				cmd = cmd.replace("NUMBER", PhoneNumberUtils.stripSeparators(number));
				// if a call id is provided then replace it
				if (callid != null && callid.length() > 0) {
					cmd = cmd.replace("CALLID", callid);
				} else {
					if (bwCallId != null && bwCallId.length() > 0) {
						cmd = cmd.replace("CALLID", bwCallId);
					} else {
						cmd = cmd.replace("CALLID", "");
					}
				}
				send(cmd);


			}
		} else {
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
		}
	}

	/**
	 * Null or empty numbers are ignored. A local dial needs Mobilenabling, Remote Office
	 * unassigned or inactive, CALL_PHONE granted, and either the SIM operator equal to the fixed
	 * code while not roaming or an emulator model name; otherwise the CAP dial template is sent
	 * when ready.
	 */
	private void initiateCallBackTo(String number) {
		String cmd = CAP.callActionDial;
		Resources res = getResources();

		if (number != null && number.length() > 0) {
			number = PhoneNumberUtils.stripSeparators(number);

			TelephonyManager telephonyManager = ((TelephonyManager) capContext.getSystemService(Context.TELEPHONY_SERVICE));
			boolean roaming = telephonyManager.isNetworkRoaming();
			String simname = telephonyManager.getSimOperator();
			Log.d(TAG, "initiateCallBackTo - SimOperator is " + simname + ", roaming:" + roaming);
			Log.d(TAG, "initiateCallBackTo -  activeCalls.calls.size() " + activeCalls.calls.size());
			// && binds tighter than ||, so the SIM test reads (operator matches and not roaming)
			// or emulator model.
			boolean localcall = db.isAssigned("Mobilenabling") &&
					(!db.isAssigned("Remote Office") || (db.isAssigned("Remote Office") && !db.isActive("Remote Office"))) &&
					(simname.equals("23801") && ! roaming || (Build.MODEL.contains("google_sdk"))) &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

			if (localcall) {
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, number);
				Intent dialIntent = new Intent(Intent.ACTION_CALL);
				dialIntent.setData(Uri.parse("tel:" + number));
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


				startActivity(dialIntent);

			} else {
				// otherwise dial through the CAP connection
				if (connectionState == ConnectionStates.CAPStateReady) {
					if (number != null) {
						Log.d(TAG, "initiateCallBackTo" + " - " + PhoneNumberUtils.stripSeparators(number) + " (" + number + ")");
						cmd = cmd.replace("NUMBER", PhoneNumberUtils.stripSeparators(number));
						send(cmd);
					}
				} else {
					updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
				}
			}
		}
	}

	/**
	 * Sends the redial template without a state check of its own; send drops it unless the session
	 * is logged in or ready.
	 */
	private void initiateRedial() {
		send(CAP.callActionRedial);
	}

	/**
	 * Given an id, releases only that call. Without one and outside a conference, with zero or two
	 * or more calls, the loop keeps the last call not in the held state: [A active, B held]
	 * releases A, [A held, B held] falls back to bwCallId. In a conference or with exactly one
	 * call, every call is released and the list cleared at once.
	 */
	private void releaseCall(String callid) {
		String cmd = null;

		if (callid != null && callid.length() > 0) {
			// release the given call only
			cmd = CAP.callAction;
			cmd = cmd.replace(CALLACTION, CALLACTION_RELEASE);
			cmd = cmd.replace("CALLID", callid);
			send(cmd);
		} else if (activeCalls.bwConferenceState == null && activeCalls.calls.size() != 1) {

			// not in a conference - drop the last call found to not be held
			for (BroadWorksCall c : activeCalls.calls) {
				if (c.bwState != BroadWorksCall.bwStates.held) {
					cmd = CAP.callAction;
					cmd = cmd.replace(CALLACTION, CALLACTION_RELEASE);
					cmd = cmd.replace("CALLID", c.callid);

				}
			}

			if (cmd == null) {
				// no call found - release the current call id
				cmd = CAP.callAction;
				cmd = cmd.replace(CALLACTION, CALLACTION_RELEASE);
				cmd = cmd.replace("CALLID", bwCallId);
			}
			send(cmd);
		} else {
			// in a conference or a single call - send release to all callids
			for (BroadWorksCall c : activeCalls.calls) {
				cmd = CAP.callAction;
				cmd = cmd.replace(CALLACTION, CALLACTION_RELEASE);
				cmd = cmd.replace("CALLID", c.callid);
				send(cmd);
			}
			if (activeCalls != null && activeCalls.calls != null) {
				activeCalls.calls.clear();
			}
		}
	}

	/**
	 * An empty or null id falls back to bwCallId, the call of the latest callUpdate.
	 */
	private void answerCall(String callid) {
		String cmd = CAP.callAction;
		cmd = cmd.replace(CALLACTION, CALLACTION_ANSWER);

		// if a call id is provided then replace it
		if (callid != null && callid.length() > 0) {
			cmd = cmd.replace("CALLID", callid);
		} else {
			cmd = cmd.replace("CALLID", bwCallId);
		}
		send(cmd);

	}

	/**
	 * Same id fallback as answerCall; the template's action word becomes Hold.
	 */
	private void holdCall(String callid) {
		String cmd = CAP.callAction;
		cmd = cmd.replace(CALLACTION, CALLACTION_HOLD);
		// if a call id is provided then replace it
		if (callid != null && callid.length() > 0) {
			cmd = cmd.replace("CALLID", callid);
		} else {
			cmd = cmd.replace("CALLID", bwCallId);
		}
		send(cmd);
	}


	/**
	 * The socket may never have been created, hence the NullPointerException branch; the field is
	 * cleared afterwards in every case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() ");
		try {
			socket.close();
		} catch (NullPointerException e) {
			Log.e(TAG, "onDestroy() - NullPointerException on s.close() - " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "onDestroy() - IOException on s.close() - " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "onDestroy() - Exception on s.close() - " + e.getMessage());
		}
		socket = null;
	}

	/**
	 * Each call wraps the socket stream in a new auto-flushing writer so println goes out at once;
	 * the writer is not closed because that would close the socket stream. Outside Login or Ready
	 * the message is dropped and only its command type logged.
	 */
	public void send(String msg) {
		if ((connectionState == ConnectionStates.CAPStateReady) || (connectionState == ConnectionStates.CAPStateLogin)) {
			PrintWriter out;
			try {
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 8192), true);
				// USERID is replaced before USER because USER is a prefix of it:
				// "USERID".replace("USER", "bob") would leave "bobID" in place of the user id.
				if (currentUserId != null)
					msg = msg.replace("USERID", currentUserId);
				if (username != null)
					msg = msg.replace("USER", username);
				if (bwApplicationId != null)
					msg = msg.replace("APPLICATIONID", bwApplicationId);
				out.println(msg);
				Log.d(TAG, "send: " + msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "send - not connected - could not send: " + OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.CAP_COMMAND, msg));
		}
	}

	/**
	 * Runs on the capReceiver thread. The whole document is parsed first, leaving its command type
	 * and values in fields; then one branch runs on bwCommand, with a pending failure cause taking
	 * priority over any command. Parse errors are only logged, so dispatch still runs on what was
	 * read.
	 */
	public void msgReceived(String msg) {
		String status = "";
		Log.d(TAG, "msgReceived: " + msg);
		Resources res = getResources();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(msg));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// Resetting here means a document without a command element matches no branch
					// and is only logged.
					bwCommand = "";
					currentStringValue = "";
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					Log.d(TAG, "End document");
				} else if (eventType == XmlPullParser.START_TAG) {
					processStartElement(xpp);
				} else if (eventType == XmlPullParser.END_TAG) {
					processEndElement(xpp);
				} else if (eventType == XmlPullParser.TEXT) {
					currentStringValue = xpp.getText();
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException - " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException - " + e.getMessage());
		}

		// The connection is closed even when the failure element came inside an otherwise valid
		// command.
		if (bwFailureCause != null) {
			connectionState = ConnectionStates.CAPStateNotConnected;
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, bwFailureCause);
			closeConnection();
		} else if (bwCommand.equals("responseAuthentication")) {
			/*
			 * Found Nonce - setup authentication against the Call Processing
			 * Proxy
			 */
			String passwordDigest = null;
			String signedPassword = null;

			Log.d(TAG, "msgReceived: " + bwCommand);
			// With nonce "n1" and SHA digest d of the trimmed password, the value sent is the MD5
			// digest of "n1:d", placed in SIGNEDPASSWORD.
			bwNonce = bwNonce.trim();
			password = password.trim();
			if (bwNonce.length() > 0) {
				passwordDigest = OCIClientUtil.shaMessageDigest(password);
				signedPassword = OCIClientUtil.md5MessageDigest(bwNonce + ":" + passwordDigest);
				send(CAP.registerRequest.replace("SIGNEDPASSWORD", signedPassword));
			} else {
				// Without a nonce the ownership flag is reset, so later connect intents stop at
				// the isOwner check until the account is verified again.
				connectionState = ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "msgReceived: responseAuthentication with no nonce is not good - something is rotten - msg:" + msg);
				db.resetOwner();
			}
		} else if (bwCommand.equals("registerResponse")) {
			Log.d(TAG, "msgReceived: " + bwCommand);
			// The state turns ready before the acknowledgement, so actions and the keepalive task
			// can send from now on.
			connectionState = ConnectionStates.CAPStateReady;
			send(CAP.acknowledgement.replace("MESSAGENAME", "registerResponse"));
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.connected));
			// The first infoRequest goes out 29000 ms after registration and then every 29000 ms;
			// the task skips sending whenever the state is not ready.
			int timerInterval = KEEPALIVE_INTERVAL;
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (connectionState == ConnectionStates.CAPStateReady) {
						Log.d(TAG, "TimerTask.run() - connected==true");
						send(CAP.infoRequest);
					} else {
						Log.e(TAG, "TimerTask.run() - connected!=true, connectionState:" + connectionState);
					}
				}
			}, timerInterval, timerInterval);

		} else if (bwCommand.equals("unRegister")) {
			// Server-initiated unregister: the timer stops and the state drops, while the socket
			// and the connected flag are left as they are.
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			connectionState = ConnectionStates.CAPStateNotConnected;
			Log.e(TAG, "msgReceived: unRegister - disconnected by server");
			updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, res.getString(R.string.not_connected));
		} else if (bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
			/* New write call event here */

			if (bwRemoteNumber == null || bwRemoteNumber.length() == 0) {
				bwRemoteNumber = res.getString(R.string.unknown);
			}
			if (bwRemoteName == null || bwRemoteName.length() == 0) {
				bwRemoteName = lookupPhoneNumber(bwRemoteNumber);
			}
			Log.d(TAG, "msgReceived: callUpdate name:" + bwRemoteName + " number: " + bwRemoteNumber + " bwState:" + bwState + " bwPersonality:" + bwPersonality);

			BroadWorksCall cc = null;
			// processStartElement already registered this id with addCallId, so normally the
			// existing entry is found and updated in place.
			cc = activeCalls.findCallId(bwCallId);
			if (cc == null) {
				cc = new BroadWorksCall();
				cc.callid = bwCallId;
			}
			cc.bwPersonality = bwPersonality;
			cc.bwReleaseCause = bwReleaseCause;
			cc.bwState = bwState;
			cc.remoteName = bwRemoteName;
			cc.remoteNumber = bwRemoteNumber;
			cc.bwRedirectFromName = bwRedirectFromName;
			cc.bwRedirectFromNumber = bwRedirectFromNumber;
			cc.bwRedirectFromReason = bwRedirectFromReason;
			cc.callStartTime = callStartTime;
			cc.callAnswerTime = callAnswerTime;

			if ((bwState == BroadWorksCall.bwStates.released) || (bwState == BroadWorksCall.bwStates.detached)) {
				String[] releaseCauses = getResources().getStringArray(R.array.releaseCauses);

				String disconnectMessage = null;

				// The cause indexes releaseCauses only from 1 up to length − 1: with ten entries
				// cause 3 shows entry 3, while 0 or 10 shows the plain connected text. For a
				// broadWorksOriginator leg the text names the remote number.
				if (bwReleaseCause > 0 && releaseCauses != null && bwReleaseCause < releaseCauses.length) {
					disconnectMessage = String.format(res.getString(R.string.connected_laststatus), releaseCauses[bwReleaseCause]);
					if (bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) {
						if (cc.remoteNumber != null) {
							disconnectMessage = String.format(res.getString(R.string.callback_call_to_failed), cc.remoteNumber,
									releaseCauses[bwReleaseCause]);
						} else {
							disconnectMessage = String.format(getString(R.string.callback_call_failed), cc.remoteNumber, releaseCauses[bwReleaseCause]);
						}

					}
				} else {
					disconnectMessage = res.getString(R.string.connected);
				}

				activeCalls.removeCallId(bwCallId);

				// if no more calls left then display the last status
				if (activeCalls.calls.size() < 1) {
					// The keypad and the release text appear only once the last call is gone; the
					// list update goes out in every case.
					updateActivitiesWithResult(MSG_SHOWKEYPAD, disconnectMessage);
				}
				updateActivitiesWithActiveCalls();

			} else {
				// Any state other than released or detached brings the in-call screen forward
				// first.
				updateActivities(MSG_SHOWINCALL);
				String action = "";

				// A ringing callback leg with exactly two calls: the other call is held and this
				// one answered, so for [X, Y] with bwCallId Y, X is held and Y answered.
				if ((bwPersonality == BroadWorksCall.bwPersonalities.broadWorksOriginator) && (bwState == BroadWorksCall.bwStates.alerting)) {
					action = String.format(res.getString(R.string.initate_call_back_to), bwRemoteNumber);
					status = String.format(res.getString(R.string.calling), bwMyPhoneNumber);
					// Hold and answer if there are more
					// than 1 active line.
					if (activeCalls.calls.size() == 2) {
						if (activeCalls.calls.get(0).callid.equals(bwCallId)) {
							holdCall(activeCalls.calls.get(1).callid);
						} else {
							holdCall(activeCalls.calls.get(0).callid);
						}
						answerCall(bwCallId);
					}
				}

				// Outgoing calls show "connected to" once active and "calling" in every other
				// state, both with the remote number.
				if ((bwPersonality == BroadWorksCall.bwPersonalities.originator)) {
					// outgoing call
					if (bwState == BroadWorksCall.bwStates.active) {
						status = String.format(res.getString(R.string.connected_to), bwRemoteNumber);
						action = res.getString(R.string.call_status_in_a_call);
					} else {
						status = String.format(res.getString(R.string.calling), bwRemoteNumber);
						action = String.format(res.getString(R.string.outgoing_call_to), bwRemoteNumber);
					}
				}
				// Incoming calls prefer the remote name in the status; a redirect reason adds a
				// redirected-from action naming the redirecting party by name, or by number when
				// no name came.
				if (bwPersonality == BroadWorksCall.bwPersonalities.destination) {
					// incoming call
					if ((bwRemoteName != null) && (bwRemoteName.length() > 0)) {
						status = String.format(res.getString(R.string.incoming_call_from), bwRemoteName);
					} else {
						status = String.format(res.getString(R.string.incoming_call_from), bwRemoteNumber);
					}
					if (bwRedirectFromReason != null) {
						if (bwRedirectFromName != null) {
							action = String.format(res.getString(R.string.call_redirected_from), bwRedirectFromName, bwRedirectFromReason);
						} else {
							action = String.format(res.getString(R.string.call_redirected_from), bwRedirectFromNumber, bwRedirectFromReason);
						}
					}

					if (bwState == BroadWorksCall.bwStates.active) {
						if ((bwRemoteName != null) && (bwRemoteName.length() > 0)) {
							status = String.format(res.getString(R.string.connected_to), bwRemoteName);
						} else {
							status = String.format(res.getString(R.string.connected_to), bwRemoteNumber);
						}
						action = String.format(res.getString(R.string.incoming_call_from), bwRemoteNumber);
					}
				}
				// Update call object with current status and action, add/update call to list and then send fire messages

				activeCalls.action = action;
				// Action and status are set on the shared list object before it is sent, so the
				// call update and the following text update agree.
				activeCalls.status = status;
				activeCalls.addReplaceCall(cc);
				updateActivitiesWithActiveCalls();
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, action);

			}
			// For released or detached calls status is still "", so clients receive an empty
			// status text.
			updateActivitiesWithResult(MSG_CAP_STATUS_UPDATE, status);

		} else if (bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
			// we could update status message here but we don't
			Log.d(TAG, "msgReceived: " + bwCommand);
			// bwOffHook holds this document's offHook value, or the previous one if the element
			// was absent.
			if (!bwOffHook) {
				OCISession.readCalllog();
				updateActivities(MSG_SHOWKEYPAD);
			}
		} else if (bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
			// Clients hear of every profile change; OCISession.read() runs only when the document
			// had no INITIAL_UPDATE element.
			updateActivities(MSG_PROFILE_UPDATE);
			if (!initialUpdate) {
				Log.d(TAG, "msgReceived: profileUpdate, initialUpdate=no");
				OCISession.read();
			} else {
				Log.d(TAG, "msgReceived: profileUpdate, initialUpdate=yes");
			}
		} else {
			Log.d(TAG, "msgReceived: " + bwCommand + " message was:" + msg);
		}
	}

	/**
	 * The command element fixes bwCommand for the rest of the document, and a command element
	 * without commandType yields "". Every later element is read according to that command, so the
	 * command element must come before its children.
	 */
	private void processStartElement(XmlPullParser xpp) {
		currentStringValue = "";
		if (xpp.getName().equals(CAP.COMMAND)) {
			bwCommand = "";
			for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
				if (xpp.getAttributeName(index).equals("commandType")) {
					bwCommand = xpp.getAttributeValue(index);
				}
			}
			// Values a callUpdate may omit are cleared so they do not carry over from the previous
			// call; state, personality, release cause and remote number are not cleared here.
			if (bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
				// clear redirection variables when stating a new callUpdate
				bwRemoteName = null;
				bwRedirectFromName = null;
				bwRedirectFromReason = null;
				bwRedirectFromNumber = null;
				callStartTime = 0;
				callAnswerTime = 0;
			}
			if (bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
				initialUpdate = false;
			}
			if (bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
				// clear the conference state when starting a new session update
				bwConferenceState = null;
				activeCalls.bwConferenceState = null;
			}
		}

		if (bwCommand.equals(CAP.CMD_REGISTER_RESPONSE)) {
			if (xpp.getName().equals("user")) {
				currentUserId = null;
				for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
					// Only the first userUid attribute of the user element is kept.
					if (currentUserId == null) {
						if (xpp.getAttributeName(index).equals("userUid")) {
							currentUserId = xpp.getAttributeValue(index);
						}
					}
				}
				if (currentUserId != null) {
					Log.d(TAG, "userUid: " + currentUserId);
				}
			}
		}
		if (bwCommand.equals(CAP.CMD_UNREGISTER)) {
			if (xpp.getName().equals("user")) {
				bwUserLogoutReason = null;
				for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
					if (xpp.getAttributeName(index).equals("userLogoutReason")) {
						bwUserLogoutReason = xpp.getAttributeValue(index);
					}
				}
				if (bwUserLogoutReason != null) {
					Log.e(TAG, "userLogoutReason: " + bwUserLogoutReason);
				}
			}
		}

		if (bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
			// Any element inside a callUpdate with a callId attribute sets bwCallId, the last one
			// winning, and a new id is added to activeCalls.
			for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
				if (xpp.getAttributeName(index).equals("callId")) {
					bwCallId = xpp.getAttributeValue(index);
					if (activeCalls.findCallId(bwCallId) == null) {
						activeCalls.addCallId(bwCallId);
					}
				}
			}
		}
		if (bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
			if (xpp.getName().equals("conference")) {
				for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
					Log.d(TAG, xpp.getName() + " - " + xpp.getAttributeName(index) + " = " + xpp.getAttributeValue(index));
					if (xpp.getAttributeName(index).equals("conferenceState")) {
						bwConferenceState = xpp.getAttributeValue(index);
						activeCalls.bwConferenceState = bwConferenceState;
					}
				}
			}
		}
		// Checked for every command, so a failure element anywhere makes msgReceived close the
		// session.
		if (xpp.getName().equals("failure")) {
			bwFailureCause = null;
			for (Integer index = 0; index < xpp.getAttributeCount(); index++) {
				if (xpp.getAttributeName(index).equals("failureCause")) {
					bwFailureCause = xpp.getAttributeValue(index);
				}
			}
			if (bwFailureCause != null) {
				Log.e(TAG, "failureCause: " + bwFailureCause);
			}
		}
	}

	/**
	 * Reads currentStringValue, the last text seen, at each end tag. Profile flags share one
	 * pattern: non-empty text marks the service assigned, active only when it equals CAP.ON, and
	 * empty text marks it unassigned; "dnd" holding CAP.ON gives assigned and active, any other
	 * text assigned and inactive.
	 */
	private void processEndElement(XmlPullParser xpp) {

		if (bwCommand.equals("responseAuthentication")) {
			if (xpp.getName().equals("nonce")) {
				bwNonce = currentStringValue;
			}
		}
		if (bwCommand.equals(CAP.CMD_PROFILE_UPDATE)) {
			if (xpp.getName().equals("dnd")) {
				if (currentStringValue != null && currentStringValue.length() > 0) {
					db.setAttributeValue("Do Not Disturb", "isAssigned", "true");
					if (currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Do Not Disturb", "isActive", "true");
					} else {
						db.setAttributeValue("Do Not Disturb", "isActive", "false");
					}
				} else {
					db.setAttributeValue("Do Not Disturb", "isAssigned", "false");
				}
			}
			if (xpp.getName().equals("ro")) {
				if (currentStringValue != null && currentStringValue.length() > 0) {
					db.setAttributeValue("Remote Office", "isAssigned", "true");
					if (currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Remote Office", "isActive", "true");
					} else {
						db.setAttributeValue("Remote Office", "isActive", "false");
					}
				} else {
					db.setAttributeValue("Remote Office", "isAssigned", "false");
				}
			}
			if (xpp.getName().equals("cfa")) {
				if (currentStringValue != null && currentStringValue.length() > 0) {
					db.setAttributeValue("Call Forwarding Always", "isAssigned", "true");
					if (currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Call Forwarding Always", "isActive", "true");
					} else {
						db.setAttributeValue("Call Forwarding Always", "isActive", "false");
					}
				} else {
					db.setAttributeValue("Call Forwarding Always", "isAssigned", "false");
				}
			}
			// acdState and cpe are stored only when non-empty, so an empty element keeps the
			// earlier value.
			if (xpp.getName().equals("acdState")) {
				if ((currentStringValue != null) && (currentStringValue.length() > 0)) {
					db.setAttributeValue("Call Center", "agentACDState", currentStringValue);
				}
			}
			if (xpp.getName().equals("cpe")) {
				if ((currentStringValue != null) && (currentStringValue.length() > 0)) {
					db.setAttributeValue("CommPilot Express", "profile", currentStringValue);
				}
			}
			// Stored even when empty, replacing the number shown in later callback statuses.
			if (xpp.getName().equals("phone")) {
				bwMyPhoneNumber = currentStringValue;
			}
			// Any non-empty text counts as assigned, not only CAP.ON.
			if (xpp.getName().equals("callLogs")) {
				if (currentStringValue != null && currentStringValue.length() > 0) {
					db.setAttributeValue("Basic Call Logs", "isAssigned", "true");
				} else {
					db.setAttributeValue("Basic Call Logs", "isAssigned", "false");
				}
			}
			// For transfer and the multi-party services only text equal to CAP.ON counts as
			// assigned; any other text, or none, clears it.
			if (xpp.getName().equals("callTransfer")) {
				if (currentStringValue != null && currentStringValue.length() > 0 && currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("Call Transfer", "isAssigned", "true");
				} else {
					db.setAttributeValue("Call Transfer", "isAssigned", "false");
				}
			}
			if (xpp.getName().equals("threeWayCall")) {
				if (currentStringValue != null && currentStringValue.length() > 0 && currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("Three-Way Call", "isAssigned", "true");
				} else {
					db.setAttributeValue("Three-Way Call", "isAssigned", "false");
				}
			}
			if (xpp.getName().equals("nWayCall")) {
				if (currentStringValue != null && currentStringValue.length() > 0 && currentStringValue.equals(CAP.ON)) {
					db.setAttributeValue("N-Way Call", "isAssigned", "true");
				} else {
					db.setAttributeValue("N-Way Call", "isAssigned", "false");
				}
			}
			if (xpp.getName().equals("simring")) {
				if (currentStringValue != null && currentStringValue.length() > 0) {
					db.setAttributeValue("Simultaneous Ring Personal", "isAssigned", "true");
					if (currentStringValue.equals(CAP.ON)) {
						db.setAttributeValue("Simultaneous Ring Personal", "isActive", "true");
					} else {
						db.setAttributeValue("Simultaneous Ring Personal", "isActive", "false");
					}
				} else {
					db.setAttributeValue("Simultaneous Ring Personal", "isAssigned", "false");
				}
			}

			// Marks the document as the initial profile, which stops msgReceived from calling
			// OCISession.read().
			if (xpp.getName().equals(CAP.INITIAL_UPDATE)) {
				initialUpdate = true;
			}
		}
		if (bwCommand.equals(CAP.CMD_SESSION_UPDATE)) {
			if (xpp.getName().equals("offHook")) {
				// Anything other than CAP.TRUE, including "", counts as on hook.
				bwOffHook = (currentStringValue.equals(CAP.TRUE));
				activeCalls.offHook = (currentStringValue.equals(CAP.TRUE));
			}
		}

		if (bwCommand.equals(CAP.CMD_CALL_UPDATE)) {
			if (xpp.getName().equals("state")) {
				// The number is an ordinal of bwStates: unparsable text gives 0, the first
				// constant, and the value must be below the number of constants or the array index
				// throws.
				bwState = BroadWorksCall.bwStates.values()[parse(currentStringValue)];
			}
			if (xpp.getName().equals("releaseCause")) {
				bwReleaseCause = parse(currentStringValue);
			}
			if (xpp.getName().equals("personality")) {
				// Same ordinal rule as the state, applied to bwPersonalities.
				bwPersonality = BroadWorksCall.bwPersonalities.values()[parse(currentStringValue)];
			}
			if (xpp.getName().equals("remoteName")) {
				bwRemoteName = currentStringValue;
			}
			if (xpp.getName().equals("remoteNumber")) {
				bwRemoteNumber = currentStringValue;
			}
			if (xpp.getName().equals("redirectFromName")) {
				bwRedirectFromName = currentStringValue;
			}
			if (xpp.getName().equals("redirectFromNumber")) {
				bwRedirectFromNumber = currentStringValue;
			}
			if (xpp.getName().equals("redirectFromReason")) {
				bwRedirectFromReason = currentStringValue;
			}
			// Parsed as long; a failure leaves 0, the same as an absent element.
			if (xpp.getName().equals("callStartTime")) {
				callStartTime = parse_long(currentStringValue);
			}
			if (xpp.getName().equals("callAnswerTime")) {
				callAnswerTime = parse_long(currentStringValue);
			}
		}
	}

	/**
	 * Returns 0 for null, empty or non-numeric text: "12x" gives 0 and "1500" gives 1500.
	 */
	private long parse_long(String s) {
		long parsed_value = 0;
		try {
			Log.d(TAG, "parse (" + s + ")");
			parsed_value = Long.parseLong(s);
		} catch (Exception e) {
			Log.e(TAG, "parse (" + s + ") failed, exception message: " + e.getMessage());
		}
		return parsed_value;
	}
	/**
	 * Same as parse_long for int: "3" gives 3, while text beyond the int range gives 0.
	 */
	private int parse(String s) {
		int parsed_value = 0;
		try {
			Log.d(TAG, "parse (" + s + ")");
			parsed_value = Integer.parseInt(s);
		} catch (Exception e) {
			Log.e(TAG, "parse (" + s + ") failed, exception message: " + e.getMessage());
		}
		return parsed_value;
	}

	/**
	 * Passing number, method found contact, otherwise return number.
	 */
	private String lookupPhoneNumber(String number) {
		// Without READ_CONTACTS the number comes back unchanged. With it, the phone lookup URI
		// filters by the encoded number and the display name of the last matching row replaces the
		// number; no match returns the number.
		Log.d(TAG, "lookupPhoneNumber:" + number);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
			Cursor contactLookup = getContentResolver().query(uri, projection, null, null, null);
			while (contactLookup.moveToNext()) {
				number = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
			contactLookup.close();
		}
		return number;
	}

	/**
	 * connectSocket() class
	 **/
	Runnable connect_runable;

	/**
	 * Delegates to the default HTTPS hostname verifier; connectSocket calls it because a plain
	 * SSLSocket does not compare the certificate with the host name.
	 */
	public class DefaultHostNameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

	}

	/**
	 * One instance runs per connect request, and another for each reconnect from
	 * mConnectivityChanged.
	 */
	class connectSocket implements Runnable {

		public connectSocket() {
		}

		/**
		 * Picks a socket factory, connects with OCISession.CONNECTION_TIMEOUT, checks the host
		 * name for TLS, then sets Login, resets the call list, starts capReceiver and sends
		 * registerAuthentication. Connect errors set CAPStateNotVerified and report through
		 * MSG_SETTINGS_ERROR.
		 */
		public void run() {
			Log.d(TAG, "connectSocket.run(" + hostname + ", " + String.valueOf(port) + ") ");
			socket = new Socket();

			InetSocketAddress myHostname = new InetSocketAddress(hostname, port);
			Resources res = getResources();
			// Set at once so onStart rejects another connect intent while this one runs.
			connectionState = ConnectionStates.CAPStateConnecting;

			// When using SSL we should
			// 1) Make a SSLContext.getInstance
			// 2) Use its SocketFactory

			try {
				connectionState = ConnectionStates.CAPStateConnecting;
				InetSocketAddress sockaddr2 = new InetSocketAddress(hostname, port);

				if (useSSL) {


					SocketFactory factory = null;
					// First custom trust path: API level below M, a provider prefix and a host
					// suffix; the listed asset certificates go into an empty key store checked by
					// CustomTrustManager, and any failure falls back to the default factory.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && providerName.startsWith("kpn") && hostname.endsWith("kpn.net")) {
						try {
							// CA certificates bundled in the assets
							String[] ca_filenames = new String[3];
							ca_filenames[0] = "KPN_KPN_PKIoverheid_Server_CA_2020.pem";
							ca_filenames[1] = "StaatderNederlanden-G3-RootCA-G3.cer";
							ca_filenames[2] = "StaatderNederlanden_RootCA-G2.cer";

							KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
							// load(null, null) initialises an empty in-memory store so entries can
							// be added.
							trustStore.load(null, null);
							for (int i = 0; i < ca_filenames.length; i++) {
								CertificateFactory cf = CertificateFactory.getInstance("X.509");
								X509Certificate ca;
								InputStream is = capContext.getAssets().open(ca_filenames[i]);
								ca = (X509Certificate) cf.generateCertificate(is);
								Log.d(TAG, ca_filenames[i] + " loaded - getSubjectDN()=" + ca.getSubjectDN());
								// Entries are named "ca0", "ca1" and "ca2" in file order.
								trustStore.setCertificateEntry("ca" + i, ca);
							}

							Log.d(TAG, "trustStore.size()=" + trustStore.size());

							TrustManager[] trustManagers = {new CustomTrustManager(trustStore)};
							SSLContext sslcontext = SSLContext.getInstance("TLS");
							sslcontext.init(null, trustManagers, null);
							factory = sslcontext.getSocketFactory();
						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: " + e.getMessage());
							// Just return the original
							factory = SSLSocketFactory.getDefault();
						}
					} else if (providerName.equals("vodafone") && sp.getBoolean("use_hardcoded_ssl_certificate", false) && Build.VERSION.SDK_INT < 21) {
						try {
							SSLContext sslcontext = SSLContext.getInstance("TLS");
							sslcontext.init(null, new TrustManager[]{localTrustmanager}, new SecureRandom());
							factory = sslcontext.getSocketFactory();

						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: " + e.getMessage());
							// Just return the original
							factory = SSLSocketFactory.getDefault();
						}
					} else if (providerName.equals("tele2") && sp.getBoolean("use_hardcoded_ssl_certificate", false)) {
						// Third path: another provider value with the option set trusts only the
						// single bundled CA, through a TrustManagerFactory over a one-entry key
						// store.
						try {
							// Load CAs from an InputStream
							CertificateFactory cf = CertificateFactory.getInstance("X.509");

							String ca_filename = "COMODOHigh-AssuranceSecureServerCA.crt";
							Certificate ca;
							Log.d(TAG, "TrustManager opening: " + ca_filename);
							InputStream is = capContext.getAssets().open(ca_filename);
							try {
								ca = cf.generateCertificate(is);
								Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
							} finally {
								// The asset stream is closed even when parsing the certificate
								// fails.
								is.close();
							}

							// Create a KeyStore containing our trusted CAs
							String keyStoreType = KeyStore.getDefaultType();
							KeyStore keyStore = KeyStore.getInstance(keyStoreType);
							keyStore.load(null, null);
							keyStore.setCertificateEntry("ca", ca);

							// Create a TrustManager that trusts the CAs in our KeyStore
							String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
							TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
							tmf.init(keyStore);

							// Create an SSLContext that uses our TrustManager
							SSLContext context = SSLContext.getInstance("TLS");
							context.init(null, tmf.getTrustManagers(), null);
							factory = context.getSocketFactory();

						} catch (Exception e) {
							Log.d(TAG, "TrustManager screwup: " + e.getMessage());
							// Just return the original
							factory = SSLSocketFactory.getDefault();
						}
					} else {
						// Any other provider or setting uses the platform's default TLS factory.
						factory = SSLSocketFactory.getDefault();
					}

					// This local socket shadows the field until it is stored in
					// CAPSession.this.socket below.
					SSLSocket socket = (SSLSocket) factory.createSocket();
					if (beta) {
						socket.setEnabledCipherSuites(((SSLSocketFactory) factory).getDefaultCipherSuites());
					}

					// For these providers, or hosts that OCISession.isHostedByRoutIT accepts, on
					// Lollipop or later every supported cipher suite is enabled, replacing the
					// beta setting.
					if (((providerName.equals("onexs")) || (providerName.equals("tele2")) || (providerName.equals("routit")) || (OCISession.isHostedByRoutIT(capContext))) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
						// enable all supported cipher suites for these providers
						socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
						Log.d(TAG, "lazy dutch mode and sdk level=" + Build.VERSION.SDK_INT + ", enabled ciphers suites - " + Arrays.toString(socket.getEnabledCipherSuites()));
					}
					CAPSession.this.socket = socket;
				} else {
					CAPSession.this.socket = new Socket();
				}

				// For TLS, getSession below runs the handshake if it has not happened; a failed
				// handshake yields a session the verifier rejects, and the
				// SSLPeerUnverifiedException is handled as an IOException.
				CAPSession.this.socket.connect(sockaddr2, OCISession.CONNECTION_TIMEOUT);
				if (useSSL) {
					if (!new DefaultHostNameVerifier().verify(hostname, ((SSLSocket) CAPSession.this.socket).getSession())) {
						throw new SSLPeerUnverifiedException("Could not verify hostname " + hostname);
					}
					Log.d(TAG, "SSL connected to " + ((SSLSocket) CAPSession.this.socket).getSession().getPeerHost() + " ---- saying hello now");
				} else {
					Log.d(TAG, "connected - saying hello now");
				}
				in = socket.getInputStream();
				out = socket.getOutputStream();
				// connected must be true before the receiver starts, since its loop runs only
				// while it is true; the Login state lets send pass the authentication request.
				connected = true;
				connectionState = ConnectionStates.CAPStateConnected;
				connectionState = ConnectionStates.CAPStateLogin;
				// A new call list replaces any calls left from an earlier session.
				activeCalls = new ActiveCalls();
				activeCalls.calls = new ArrayList<BroadWorksCall>();

				capReceiver capr = new capReceiver();
				new Thread(capr).start();
				// Cleared before authentication, so an earlier nonce or failure cause cannot
				// affect this session's replies.
				bwNonce = "";
				bwFailureCause = null;
				send(CAP.registerAuthentication);

			} catch (SocketTimeoutException e) {
				// A timeout reports host and port to the settings screen and leaves the state at
				// CAPStateNotVerified, so a new connect intent is accepted.
				connected = false;
				connectionState = ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - SocketTimeoutException(" + hostname + ") - " + e.getMessage());
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,
						String.format(res.getString(R.string.timeout_connecting), hostname, port));
			} catch (UnknownHostException e) {
				connected = false;
				connectionState = ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - UnknownHostException(" + hostname + ") - " + e.getMessage());
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR,
						String.format(res.getString(R.string.UnknownHostException_error), hostname, e.getMessage()));
			} catch (IOException e) {
				connected = false;
				connectionState = ConnectionStates.CAPStateNotVerified;
				Log.e(TAG, "connectSocket.run() - IOException(" + hostname + ") - " + e.getMessage());
				// Messages mentioning "Socket" or "closed" are not shown to clients, which covers
				// a socket closed by a disconnect while connecting.
				if (e.getMessage() != null && ((e.getMessage().contains("Socket")) || (e.getMessage().contains("closed")))) {
					// ignore
				} else {
					updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR, String.format(res.getString(R.string.IOException_error), hostname, e.getMessage()));
				}
			}
		}

		/**
		 * Same cleanup as the disconnect intent, without sending unRegister first.
		 */
		public void disconnect() {
			Log.d(TAG, "connectSocket.disconnect()");
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "connectSocket.disconnect() - IOException() - " + e.getMessage());
			}
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			connected = false;
			connectionState = ConnectionStates.CAPStateNotConnected;
			if (receiverInUse != null) {
				unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		}
	}

	/**
	 * TODO - this needs to be killed at connection.close and started when
	 * needed.
	 **/
	class capReceiver implements Runnable {

		public capReceiver() {
		}

		/**
		 * Reads up to 1024 bytes at a time and decodes them as ISO-8859-1, one char per byte, so
		 * bytes split between reads are never lost or replaced. Only complete documents reach
		 * msgReceived; a partial tail stays in msg for the next read.
		 */
		public void run() {
			Log.d(TAG, "capReceiver.run() ");

			String msg = "";
			try {
				while (connected) {
					byte[] buffer = new byte[1024];
					Integer bytes_read = in.read(buffer);

					// read returns -1 at end of stream; the loop then ends and the cleanup below
					// runs.
					if (bytes_read < 0) {
						// end of stream - the server closed the connection
						break;
					}

					if (bytes_read > 0) {

						// setup in msg
						msg += new String(buffer, 0, bytes_read, "ISO-8859-1");

						if (msg.contains(BSDOC_BEGIN_TAG) && msg.contains(BSDOC_END_TAG)) {
							String subMsg = null;
							// split the buffer into complete broadsoft documents
							while (msg.indexOf(BSDOC_END_TAG) > 0) {
								// For a buffer holding one full document, a newline and the start
								// of a second, subMsg is the first document through its end tag,
								// the remainder starts one character after the tag so the newline
								// is skipped, and the partial second document waits for more data.
								Integer docEndPos = msg.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length();
								subMsg = msg.substring(0, docEndPos);
								if (docEndPos < msg.length()) {
									msg = msg.substring(msg.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length() + 1, msg.length());
								} else {
									msg = "";
								}
								if (subMsg != null && subMsg.length() > 0) {
									msgReceived(subMsg);
								}
								subMsg = null;
							}
						}

					}

				}
			} catch (IOException e) {
				// Closing the socket during a disconnect usually lands here with a message naming
				// the socket or "closed", which is not reported to clients.
				Log.e(TAG, "capReceiver - IOException - " + e.getMessage());
				CAPSession.connected = false;
				connectionState = ConnectionStates.CAPStateNotConnected;
				if (e.getMessage() != null && ((e.getMessage().contains("Socket")) || (e.getMessage().contains("closed")))) {
					// ignore
				} else {
					updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR, String.format(getString(R.string.IOException_error), hostname, e.getMessage()));
				}
			} catch (NullPointerException e) {
				// Covers a null input stream, reported to clients as an IO error.
				Log.e(TAG, "capReceiver - NullPointerException - " + e.getMessage());
				CAPSession.connected = false;
				connectionState = ConnectionStates.CAPStateNotConnected;
				updateActivitiesWithResult(Messages.MSG_SETTINGS_ERROR, String.format(getString(R.string.IOException_error), hostname, e.getMessage()));

			}
			// Runs after every exit, normal or by exception: stops the keepalive and marks the
			// session not connected.
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			Log.d(TAG, "capReceiver.run() ended");
			connected = false;
			connectionState = ConnectionStates.CAPStateNotConnected;
		}
	}

	/**
	 * Trust manager that validates certificates against the platform's default trust store.
	 */
	TrustManager localTrustmanager = new X509TrustManager() {
		// Each check builds a fresh platform trust manager and delegates to it; getAcceptedIssuers
		// returns an empty array when none is available.
		public X509Certificate[] getAcceptedIssuers() {
			Log.d(TAG, "localTrustmanager");
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			Log.d(TAG, "checkServerTrusted");
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			Log.d(TAG, "checkClientTrusted");
			platformTrustManager().checkClientTrusted(chain, authType);
		}
	};

	/**
	 * init with a null KeyStore uses the system's default trust anchors; the first
	 * X509TrustManager of the factory is returned, and security errors are rethrown as
	 * CertificateException.
	 */
	static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	/**
	 * On loss only the flags drop and the socket is left alone. On a connected network the socket
	 * is closed, which ends the receiver thread, the timer is stopped and a fresh connectSocket
	 * thread starts without the isOwner check that onStart applies.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is the platform's deprecated NetworkInfo; a missing extra counts as no
			// connectivity.
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean hasConnectivity = (info != null && info.isConnected());

			Log.d(TAG, "Connecting changed: hasConnectivity=" + hasConnectivity);
			if (!hasConnectivity) {
				connected = false;
				connectionState = ConnectionStates.CAPStateNotConnected;
			} else {
				// reconnect on network change
				try {
					if (socket != null) {
						Log.d(TAG, "mConnectivityChanged, s.close()");
						socket.close();
					}
				}
				catch (IOException e) {
					Log.d(TAG, "mConnectivityChanged - IOException doing a s.close() " +  e.getMessage());
				}

				connected = false;
				connectionState = ConnectionStates.CAPStateNotConnected;

				if (timer != null) {
					timer.cancel();
				}
				timer = null;
				updateActivitiesWithResult(MSG_CAP_ACTION_UPDATE, String.format(getResources().getString(R.string.connecting), hostname));
				connect_runable = new connectSocket();
				new Thread(connect_runable).start();
			}
		}
	};
}
