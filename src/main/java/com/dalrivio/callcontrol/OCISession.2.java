package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Timer;

public class OCISession extends Service {
	// placeholder replaced by the service pack name in UserServicePackIsAssignedRequest
	private static String SERVICE_TAG = "SERVICE";
	
	public enum ConnectionStates {
		OCIStateNotConnected, 
		OCIStateConnecting, 
		OCIStateConnected, 
		OCIStateLogin, 
		OCIStateReady, 
		OCIStateNotVerified, 
		OCIStateNotLicensed
	}
	
    public static String ACTION_CHANGE_PASSWORD = "com.sampleco.callcontrol.ocisession.CHANGEPASSWORD";
    public static String ACTION_VERIFY = "com.sampleco.callcontrol.ocisession.VERIFY";
    public static String ACTION_CONNECT = "com.sampleco.callcontrol.ocisession.CONNECT";
    public static String ACTION_DISCONNECT = "com.sampleco.callcontrol.ocisession.DISCONNECT";
    public static String ACTION_WRITE_SETTINGS = "com.sampleco.callcontrol.ocisession.WRITE";
    public static String ACTION_READ_SETTINGS = "com.sampleco.callcontrol.ocisession.READ";
    public static String ACTION_READ_CALLLOG = "com.sampleco.callcontrol.ocisession.READCALLLOG";
    public static String ACTION_READ_DIRECTORY = "com.sampleco.callcontrol.ocisession.READDIRECTORY";
    public static String ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY = "com.sampleco.callcontrol.ocisession.ADDPPLE";
    public static String ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY = "com.sampleco.callcontrol.ocisession.DELETEPPLE"; 
	
	private Integer port = 2208;
	public boolean useSSL = false;
	private static boolean changePasswordAtConnect = false; 
	private static boolean verifyAtConnect = false; 
	public static boolean connected;
	public static ConnectionStates connectionState;

	SharedPreferences sp;
	private boolean beta = false;
	private String username;
	private String password;
	private String hostname;
	private String providerName = "";
	Socket s = null;
	Runnable socketConnection = null;
	Timer pingTimer = null;
	static Context ociContext;
	DB db = null;
	BroadcastReceiver receiverInUse = null;
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("OCISession","onStart()");
		super.onStart(intent, startId);
		if(intent==null) {
			Log.d("OCISession","onStart() intent==null - aborting");
			return;
		}
		if(intent.getAction()==null) {
			Log.d("OCISession","onStart() intent.getAction()==null - aborting");
			return;
		}
		
		if (intent.getAction().equals(OCISession.ACTION_CHANGE_PASSWORD)) {
			Log.d("OCISession","onStart() ACTION_CHANGE_PASSWORD");
			Bundle extras = intent.getExtras();

			// Credentials are re-read from preferences on every connect, verify and
			// password-change request, so edits to settings take effect at the next connection.
			sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

			username = sp.getString("username", "");
			String domain = sp.getString("domain", "");
			if ((username != null) && (username.length() > 0) && 
			    (username.contains("@") == false)) {
				if ((domain != null) && (domain.length() > 0)) {
					if (domain.contains("@")) {
						username = username + domain;
					} else {
						username = username + "@" + domain;
					}
				}
			}
			password = sp.getString("password", "");
			hostname = sp.getString("hostname", "");
			this.providerName = sp.getString("provider", "");
			port = sp.getInt("port", 2208);
			useSSL = sp.getBoolean("useSSL", false);
			beta = sp.getBoolean("beta", true);
			// The thread reads this flag once connected, so it is set before the thread starts.
			// ACTION_VERIFY sets verifyAtConnect instead.
			changePasswordAtConnect = true;
			socketConnection = new connectSocket();
			new Thread(socketConnection).start();
		} else
		if (intent.getAction().equals(OCISession.ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY)) {
			Log.d("OCISession","onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY");
			Bundle extras = intent.getExtras();
			// The number is read and logged, but the delete request is keyed by the escaped name
			// alone.
			String number = PhoneNumberUtils.stripSeparators(extras.getString("number"));
			String name = extras.getString("name");

			Log.d("OCISession","onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
			sendUserPersonalPhoneListDeleteListRequest(escapeXml(name));
		} else
		if (intent.getAction().equals(OCISession.ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY)) {
			Log.d("OCISession","onStart() ADD_PERSONAL_PHONE_LIST_ENTRY");
			Bundle extras = intent.getExtras();
			String number = PhoneNumberUtils.stripSeparators(extras.getString("number"));
			String name = extras.getString("name");

			Log.d("OCISession","onStart() ADD_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
			// Both the name and the number are XML-escaped because they are inserted into the
			// request text.
			sendUserPersonalPhoneListAddListRequest(escapeXml(name), escapeXml(number));
		} else
		if (intent.getAction().equals(OCISession.ACTION_DISCONNECT)) {
			Log.d("OCISession","onStart() DISCONNECT, connectionState: "+connectionState);
			// The ping timer is stopped before the socket closes so no ping is written to a closed
			// socket.
			if(pingTimer != null) {
				pingTimer.cancel();
			}
			pingTimer = null;
			try {
				// Logout is sent only in the ready state, because only then has a login completed.
				if(connectionState == ConnectionStates.OCIStateReady) {
					send(OCI.LogoutRequest);
				}
				if(s!=null) {
					s.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			OCISession.connected = false;
			// The NotVerified and NotLicensed states are kept through a disconnect so the reason a
			// session failed remains visible afterwards.
			if ((OCISession.connectionState != ConnectionStates.OCIStateNotVerified) && 
				(OCISession.connectionState != ConnectionStates.OCIStateNotLicensed)) {
				OCISession.connectionState = ConnectionStates.OCIStateNotConnected;
			}
			if (receiverInUse != null) {
				OCISession.this.unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_CONNECT)) {
			Log.d("OCISession","onStart() CONNECT (connected: "+connected+", connectionState: "+connectionState);
			// A repeated CONNECT while already ready does nothing, which avoids registering the
			// receiver twice.
			if ((connected) && (connectionState == ConnectionStates.OCIStateReady)) {
				Log.d("OCISession","already connected, not doing anything else....");
			} else {
				// Clears both one-shot flags so a plain connect runs neither password change nor
				// verification.
				verifyAtConnect = false;
				changePasswordAtConnect = false;

				sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

				username = sp.getString("username", "");
				String domain = sp.getString("domain", "");
				if ((username != null) && (username.length() > 0) && 
					(username.contains("@") == false)) {
					if ((domain != null) && (domain.length() > 0)) {
						if (domain.contains("@")) {
							username = username + domain;
						} else {
							username = username + "@" + domain;
						}
					}
				}
				password = sp.getString("password", "");
				hostname = sp.getString("hostname", "");
				this.providerName = sp.getString("provider", "");
				port = sp.getInt("port", 2208);
				useSSL = sp.getBoolean("useSSL", false);
				beta = sp.getBoolean("beta", true);
				// the connection itself is started by the connectivity receiver
				receiverInUse = mConnectivityChanged;
				OCISession.this.registerReceiver(receiverInUse, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_WRITE_SETTINGS)) {
			Log.d("OCISession","onStart() ACTION_WRITE_SETTINGS");

			// Read and write requests are dropped, not queued, while the session is not connected.
			if (connected) {
				writeBWsettings();
			} else {
				Log.d("OCISession","onStart() ACTION_WRITE_SETTINGS - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_SETTINGS)) {
			Log.d("OCISession","onStart() ACTION_READ_SETTINGS");

			if (connected) {
				readBWsettings(null);
			} else {
				Log.d("OCISession","onStart() ACTION_READ_SETTINGS - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_CALLLOG)) {
			Log.d("OCISession","onStart() ACTION_READ_CALLLOG");

			if (connected) {
				readBWsettings("Basic Call Logs");
			} else {
				Log.d("OCISession","onStart() ACTION_READ_CALLLOG - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_DIRECTORY)) {
			Log.d("OCISession","onStart() ACTION_READ_DIRECTORY");

			if (connected) {
				readBWdirectories(null);
			} else {
				Log.d("OCISession","onStart() ACTION_READ_DIRECTORY - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_VERIFY)) {
			Log.d("OCISession","onStart() ACTION_VERIFY");
			// The local database is cleared before a verifying connection, so attributes from an
			// earlier account are not reused.
			db.resetDatabase();
			sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

			username = sp.getString("username", "");
			String domain = sp.getString("domain", "");
			if ((username != null) && (username.length() > 0) && 
				(username.contains("@") == false)) {
				if ((domain != null) && (domain.length() > 0)) {
					if (domain.contains("@")) {
						username = username + domain;
					} else {
						username = username + "@" + domain;
					}
				}
			}
			password = sp.getString("password", "");
			hostname = sp.getString("hostname", "");
			this.providerName = sp.getString("provider", "");
			port = sp.getInt("port", 2208);
			useSSL = sp.getBoolean("useSSL", false);
			beta = sp.getBoolean("beta", true);
			verifyAtConnect = true;
			changePasswordAtConnect = false;
			socketConnection = new connectSocket();
			new Thread(socketConnection).start();
		} else {
			Log.d("OCISession","onStart() unknown intent");
		}
	}
	
	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null passes through as null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Loads an X.509 certificate from the app assets through the static ociContext, so ociContext
	 * must be set before this is called. Read or parse failures are logged and give "" rather than
	 * an exception.
	 */
	String getCertificateHash(String certificate_filename) {
		String certificateHash = "";
		Certificate certificate=null;
		try {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(ociContext.getAssets().open(certificate_filename));
			if(certificate != null) {
				certificateHash = getCertificateHash(certificate);
				Log.d("OCISession","ssl getCertificateHash ("+certificate_filename+"), "+((X509Certificate)certificate).getSubjectDN().getName()+": "+certificateHash);
			} else {
				Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") failed (certificate was null)");
			}
		}
		catch(CertificateException ce)
		{
			Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") caused CertificateException: "+ce.getMessage());
		}
		catch(IOException ioe)
		{
			Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") caused IOException: "+ioe.getMessage());
		}
		
		return certificateHash;
	}
	
	/**
	 * The hash is built from the certificate signature bytes, each turned into hex without
	 * padding, and then hashed with SHA-512. A byte 0x0A gives "a" and a negative byte such as -1
	 * gives "ffffffff". Both sides of compareCertificateHash use this same routine, so any change
	 * to the encoding changes every stored and computed hash together.
	 */
	String getCertificateHash(Certificate certificate) {
		String certificateHash = "";
		if(certificate != null) {
			byte[] signatureStr = ((X509Certificate)certificate).getSignature();
		    for(int i = 0; i < signatureStr.length;i++)
		    {
		    	certificateHash += Integer.toHexString(signatureStr[i]);
		    }
		    certificateHash = OCIClientUtil.sha512MessageDigest(certificateHash);
		}
	    return certificateHash;
	}
	
	/**
	 * Returns true only when a non-null hash equals the hash of the named asset certificate. A
	 * null hash never matches. An asset that cannot be read yields "", and that is compared like
	 * any other value.
	 */
	boolean compareCertificateHash(String certificateHash, String certificate_filename) {
		boolean match = false;
		if(certificateHash != null) {
			String fileHash = getCertificateHash(certificate_filename);
			if(certificateHash.equals(fileHash)) {
				match = true;
			}
		}
		return match;
	}

	/**
	 * Closing a null or already closed socket is caught and logged, so destroy always finishes and
	 * clears s.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("OCISession","onDestroy() ");
		try {
			s.close();
		} catch (NullPointerException e) {
			Log.e("OCISession", "onDestroy() - NullPointerException on s.close() - "+e.getMessage());
		} catch (IOException e) {
			Log.e("OCISession", "onDestroy() - IOException on s.close() - "+e.getMessage());
		} catch (Exception e) {
			Log.e("OCISession", "onDestroy() - Exception on s.close() - "+e.getMessage());
		}
		s = null;
	}

	/**
	 * Fills the SERVICEPROVIDERID and GROUPID placeholders from the stored user information. Only
	 * "&" is escaped in those values.
	 */
	public void sendGroupCommand(String string) {
		String serviceProviderId = db.getAttributeValue("User Information", OCI.A_serviceProviderId);
		serviceProviderId=serviceProviderId.replace("&", "&amp;");
		String groupId = db.getAttributeValue("User Information", OCI.A_groupId);
		groupId=groupId.replace("&", "&amp;");

		string = string.replace("SERVICEPROVIDERID", serviceProviderId);
		string = string.replace("GROUPID", groupId);

		send(string);
	}

	/**
	 * A null setting requests everything. A named setting sends only the matching request, and
	 * only when the database marks that service as assigned.
	 */
	public void readBWsettings(String setting) {
		Log.d("OCISession","readBWsettings("+setting+")");
		
		// The service-pack checks are sent only on a full read, each one with its placeholder
		// replaced by a pack name.
		if ((setting == null) && (isHostedByRoutIT(this))) {
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Basic_V1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Advance_V1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "hipper_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "onderweg_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "overal_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "medewerkervast_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobFixed_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobOnly_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobFixed_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobOnly_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v2"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VastMobiel"));
			
			send(OCI.UserCallProcessingGetPolicyRequest18);
			
			sendGroupCommand(OCI.GroupGetRequest14sp7);
			
			sendGroupCommand(OCI.GroupCallProcessingGetPolicyRequest18);
			
			String name = db.getAttributeValue("User Information", "name");
			name=name.replace("&", "&amp;");
			if ((name != null) && (name.length() > 0)) {
				String command = OCI.GroupDepartmentGetListRequest18;
				sendGroupCommand(command);
			}

			send(OCI.SystemCallProcessingGetPolicyRequest19sp1);
		}

		if ((setting == null) && (providerName.equals("intechnology"))) {
			String command = OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "N-IPVC-856-Unity-Call-Control");
			send(command);
		}
		
		if ((setting == null) || (setting.equals("Selective Call Acceptance"))) {
			if (db.isAssigned("Selective Call Acceptance")) {
				if (db.isVamoAssigned()) {
					send(OCI.UserSelectiveCallAcceptanceGetCriteriaListRequest);
				}
			}
		}
		
		if ((setting == null) || (setting.equals("Call Recording"))) {
			if (db.isAssigned("Call Recording")) {
				// Servers whose version starts with "2" get the versioned form of the request, for
				// example "20". All others get the unversioned form.
				if(db.getAttributeValue("Server version", "version").startsWith("2")) {
					send(OCI.UserCallRecordingGetRequest.replace("VERSION", "20"));
				} else {
					send(OCI.UserCallRecordingGetRequest.replace("VERSION", ""));
				}
			}
		}
		
		if ((setting == null) || (setting.equals("Calling Line ID Delivery Blocking"))) {
			if (db.isAssigned("Calling Line ID Delivery Blocking")) {
				send(OCI.UserCallingLineIDDeliveryBlockingGetRequest);
			}
		}

		if ((!providerName.equals("kpnzapperlite")) && ((setting == null) || (setting.equals("Basic Call Logs")))) {
			if (db.isAssigned("Basic Call Logs")) {
				send(OCI.UserBasicCallLogsGetListRequest);
			}
		}
		if ((setting == null) || (setting.equals("Do Not Disturb"))) {
			if (db.isAssigned("Do Not Disturb")) {
				send(OCI.UserDoNotDisturbGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Group Night Forwarding"))) {
			if (db.isAssigned("Group Night Forwarding")) {
				send(OCI.UserGroupNightForwardingGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Always"))) {
			if (db.isAssigned("Call Forwarding Always")) {
				send(OCI.UserCallForwardingAlwaysGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Not Reachable"))) {
			if (db.isAssigned("Call Forwarding Not Reachable")) {
				send(OCI.UserCallForwardingNotReachableGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding No Answer"))) {
			if (db.isAssigned("Call Forwarding No Answer")) {
				send(OCI.UserCallForwardingNoAnswerGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Busy"))) {
			if (db.isAssigned("Call Forwarding Busy")) {
				send(OCI.UserCallForwardingBusyGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Remote Office"))) {
			if (db.isAssigned("Remote Office")) {
				send(OCI.UserRemoteOfficeGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("BroadWorks Anywhere"))) {
			if (db.isAssigned("BroadWorks Anywhere")) {
				send(OCI.UserBroadWorksAnywhereGetAvailablePortalListRequest);
				send(OCI.UserBroadWorksAnywhereGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Center"))) {
			// The call center request is skipped only for server version "13" and is not gated on
			// assignment.
			if (!db.getAttributeValue("Server version", "version").equals("13")) {
				send(OCI.UserCallCenterGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("CommPilot Express"))) {
			if (db.isAssigned("CommPilot Express")) {
				send(OCI.UserCommPilotExpressGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Simultaneous Ring Personal"))) {
			if (db.isAssigned("Simultaneous Ring Personal")) {
				send(OCI.UserSimultaneousRingPersonalGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Voice Portal Calling"))) {
			if (db.isAssigned("Voice Portal Calling")) {
				send(OCI.UserVoicePortalCallingGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Voice Messaging User"))) {
			if (db.isAssigned("Voice Messaging User")) {
				// servers before release 17 use the older request
				String version = db.getAttributeValue("Server version", "version");
				// Voice management is requested only when a server version is stored. Versions 13
				// through 16 get the older request, and all others get the release-17 form.
				if (version!=null) {
					if(version.startsWith("16") ||
					   version.startsWith("15") ||
					   version.startsWith("14") ||
					   version.startsWith("13")) {
						send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest);
					}
					else {
						send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest17);
					}
				}
			}
		}
		if ((setting == null) || (setting.equals("BroadWorks Mobility"))) {
			if (db.isAssigned("BroadWorks Mobility")) {
				send(OCI.UserBroadWorksMobilityGetRequest);
			}
		}

		// The software version is requested last, and only on a full read.
		if (setting == null) {
			send(OCI.SystemSoftwareVersionGetRequest);
		}
	}

	public void readBWdirectories(String setting) {
		String command;
		if ((setting == null) || (setting.equals("UserPhoneDirectory"))) {
			command = OCI.UserPhoneDirectoryGetListRequest;
			// For this provider, users whose department path equals "Display" keep the standard
			// request. Everyone else gets the department-scoped request, with the provider and
			// group ids filled in unescaped.
			if (providerName.equals("mtnsb")) {
				String departmentFullPath = db.getAttributeValue("User Information", "departmentFullPath");
				if(departmentFullPath != null && departmentFullPath.length() > 0 && departmentFullPath.equals("Display")) {
					Log.d("OCISession","readBWdirectories() MTN mode - group manager");
				}
				else {
					command = OCI.UserPhoneDirectoryGetListRequestMTN.replace("DEPARTMENT","Display");
					command = command.replace("SERVICEPROVIDERID", db.getAttributeValue("User Information", OCI.A_serviceProviderId));
					command = command.replace("GROUPID",db.getAttributeValue("User Information", OCI.A_groupId));
					Log.d("OCISession","readBWdirectories() MTN mode: group member, command: "+command);
				}
			}
			send(command);
		}
		if ((setting == null) || (setting.equals("PersonalPhoneList"))) {
			send(OCI.UserPersonalPhoneListGetListRequest);
		}
	}
	
	/**
	 * Wraps a stored attribute in an XML element named after the attribute, followed by a newline.
	 * The value is not escaped.
	 */
	public String getAttributeValue(String key, String attribute) {
		return "<"+attribute+">"+db.getAttributeValue(key, attribute)+"</"+attribute+">\n";
	}
}
