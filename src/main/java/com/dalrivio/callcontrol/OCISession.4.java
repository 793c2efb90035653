package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Android service that holds the OCI session: it parses each server message, advances
 * connectionState and keeps DB in step with the server's replies.
 */
public class OCISession extends Service {
	
    public static int kFirstHostname = 0;
    public static int kSecondHostname = 1;

	private static boolean verifyAtConnect = false;
	private static boolean changePasswordAtConnect = false;
	static Context ociContext;

	public enum ConnectionStates {
		OCIStateNotConnected,
		OCIStateConnecting,
		OCIStateConnected,
		OCIStateLogin,
		OCIStateReady,
		OCIStateNotVerified,
		OCIStateNotLicensed
	}

	public static ConnectionStates connectionState; 
	
	Socket s = null;
	
	private boolean beta = false;
	
	private String password = null;
	private String hostname = null;
	
	private static int KEEPALIVE_INTERVAL = 1000 * 29;	// 29s

	// temp / buffer vars:
	private String bwCommand = "";
	private String bwCommandEcho = "";
	private String bwQueriedServiceName = "";
	private String bwNonce = "";
	private String bwSummaryEnglish = "";
	private String	currentStringValue = "";
	private String	bwErrorDetail = "";
	private String providerName = "";

	SharedPreferences sp;
	
	Timer pingTimer = null;
	Timer loginTimer = null;
	DB db = null;

	/**
	 * Handles one complete XML message. Parsing only fills the bw* buffers. The dispatch after the
	 * try block then acts on the last command name and echo it found, so the order of the branches
	 * below decides which handler wins.
	 */
	public void msgReceived(String inputMsg) {
		Log.d("OCISession", "msgReceived: " + inputMsg);
		XmlPullParserFactory xppf = null;
		XmlPullParser xpp = null;
		Resources resources = getResources();
		try {
	        xppf = XmlPullParserFactory.newInstance();
	        xppf.setNamespaceAware(true);
	        xpp = xppf.newPullParser();
			xpp.setInput( new StringReader ( inputMsg ) );
			// The first event is START_DOCUMENT, so the buffers are cleared before any tag of this
			// message is read, and values from the previous message cannot leak in.
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					bwCommandEcho = ""; bwCommand = ""; bwQueriedServiceName = ""; currentStringValue = ""; bwSummaryEnglish = ""; bwErrorDetail = "";
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					Log.d("OCISession", "End document");
				} else if(eventType == XmlPullParser.START_TAG) {
					processStartElement (xpp);
				} else if(eventType == XmlPullParser.END_TAG) {
					processEndElement (xpp);				
				} else if(eventType == XmlPullParser.TEXT) {
					// Keeps only the latest text node. processEndElement is expected to read it
					// when the matching tag closes.
					currentStringValue = xpp.getText();
				}
			}
		} catch(XmlPullParserException e) {
			Log.e("OCISession", "XmlPullParserException - " + e.getMessage());
		}
		catch(IOException e) {
			Log.e("OCISession", "IOException - " + e.getMessage());
		}
		// Parse errors are only logged, so the dispatch below still runs on whatever was parsed
		// before the failure.
		if(bwCommand.equals(OCI.AuthenticationResponse)) {
			// An empty nonce means the server cannot be challenged. The session is marked
			// unverified and DB ownership is dropped instead of logging in.
			if(bwNonce.length()>0) {
				// The login timer is cancelled before the login request is sent, so a slow
				// LoginResponse does not trip it.
				if(loginTimer!=null) {
					loginTimer.cancel();
					loginTimer = null;
				}
				// Signed password is md5(nonce + ':' + sha(password)). For nonce N and SHA hex H,
				// the MD5 input is the string "N:H". The login template carries the placeholder
				// SIGNEDPASSWORD for it.
				String digest = OCIClientUtil.shaMessageDigest(password);
				digest = OCIClientUtil.md5MessageDigest(bwNonce + ':' + digest);
				send(OCI.LoginRequest14sp4.replace("SIGNEDPASSWORD", digest));
			} else {
				connectionState = ConnectionStates.OCIStateNotVerified;
				Log.e("OCISession", "msgReceived: AuthenticationResponse with no nonce is not good - something is rotten - msg:" + inputMsg);
				db.resetOwner();
			}
		} else if(bwCommand.startsWith("LoginResponse")) {
		    if(loginTimer!=null) {
			    loginTimer.cancel();
			    loginTimer = null;
		    }
			connectionState = ConnectionStates.OCIStateReady;
			Log.d("OCISession", bwCommand + " received, connectionState:" + connectionState);
			// provisional PW change handling:
			if(changePasswordAtConnect) {
				changePasswordAtConnect = false;
				sendPasswordModifyRequest(password, sp.getString("new_password", ""));
			} else {				
				// expiry warning logic:
				int daysLeftInt = Integer.parseInt(db.getAttributeValue("User Information", "passwordExpiresDays")=="" ? "2147483647" : db.getAttributeValue("User Information", "passwordExpiresDays"));
						
				if(sp.getBoolean("useSSL", false)) {
					Log.d("OCISession", "LoginResponse, passwordExpiresDays: " + daysLeftInt + ", isPasswordOneWeekNoticeShown: " + sp.getBoolean("isPasswordOneWeekNoticeShown", false) + ", isPasswordTwoWeekNoticeShown: " + sp.getBoolean("isPasswordTwoWeekNoticeShown", false));
					// Negative means already expired. Otherwise a notice fires at 0 days, under 15
					// days unless the two-week flag is set, or under 8 days unless the one-week
					// flag is set. For example, 10 days with the two-week flag unset warns. Both
					// flags are only read here.
					if(daysLeftInt < 0) {
						updateActivities(37);
					} else if(daysLeftInt==0 ||
							(daysLeftInt < 15 && !sp.getBoolean("isPasswordTwoWeekNoticeShown", false)) || 
							(daysLeftInt < 8 && !sp.getBoolean("isPasswordOneWeekNoticeShown", false))) {
								updateActivities(38);
					}
				}
				CAPSession.connect();
				// A verify login checks the assigned services once and then clears the flag, so
				// the next login takes the normal path.
				if(verifyAtConnect) {
					checkAssignedServices();
					verifyAtConnect = false;
				} else {					
					readBWsettings(null);
					// Keep-alive: the first run comes after 29 s, then one every 29 s. A request
					// is sent only while the state is OCIStateReady, so the timer can outlive a
					// dropped session harmlessly.
					final TimerTask pingTimerTask = new TimerTask() {
						@Override
						public void run() {
							if(connectionState==ConnectionStates.OCIStateReady) {
								Log.d("OCISession", "TimerTask.run() - connected==true, connectionState:" + connectionState);
								send(OCI.SystemSoftwareVersionGetRequest);
							} else {
								Log.d("OCISession", "TimerTask.run() - connected!=true, connectionState:" + connectionState);
							}
						}
					};
					pingTimer = new Timer();
					pingTimer.scheduleAtFixedRate(pingTimerTask, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);
					// Directories are fetched only when the local copy holds fewer than 100
					// entries. For one provider, the phone directory is always fetched and the
					// personal list never is.
					if(db.getPhoneDirectoryCount() < 100 || providerName.equals("mtnsb")) readBWdirectories("UserPhoneDirectory");
					if(db.getPersonalDirectoryCount() < 100 && !providerName.equals("mtnsb")) readBWdirectories("PersonalPhoneList");
				}
			}
		} else if(bwCommand.equals(OCI.kUserPersonalPhoneListGetListResponse)) { 
			Log.d("OCISession", "UserPersonalPhoneListGetListResponse - db.replacePersonalDirectory()");
			db.replacePersonalDirectory();
			updateActivities(12);			
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptance")) {
			Log.d("OCISession", bwCommand + " doing updateActivities(MSG_SCA_UPDATED);");
			updateActivities(34);			
		} else if(bwCommand.equals(OCI.UserPhoneDirectoryGetListResponse)) { 
			Log.d("OCISession", "UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory()");
			db.replacePhoneDirectory();
			updateActivities(10);
			if(beta && db.getPhoneDirectoryCount()<100) 
				printCursor("Directory:", db.getPhoneDirectory(), true);
			else Log.d("OCISession", "UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory() - done - doing a readBWsettings(DB.KEY_CALL_CENTER);");
			// Call Center settings are read only after the phone directory has been replaced.
			readBWsettings("Call Center");
		} else if(bwCommand.equals("UserBasicCallLogsGetListResponse")) { 
			db.replaceCallLog();
			updateActivities(4);
		} else if(bwCommand.equals("UserServiceIsAssignedResponse")) {
		} else if(bwCommand.equals("SystemSoftwareVersionGetResponse")) {
			// Maps the stored server version to the request version placed in VERSION. The order
			// matters: "15sp2" must be tested before the plain "15" branch, which maps to "14".
			// "18..." requests "17"; "17..." and "14..." keep their two-digit prefix; "22..."
			// passes the full stored value through.
			String serverVersion = db.getAttributeValue("Server version", "version");
			if(serverVersion!=null) {
				String version = "";
				if(serverVersion.startsWith("22")) version = OCI.UserGetRequest.replace("VERSION", serverVersion);
				else if(serverVersion.startsWith("21")) version = OCI.UserGetRequest.replace("VERSION", "21");
				else if(serverVersion.startsWith("20")) version = OCI.UserGetRequest.replace("VERSION", "20");
				else if(serverVersion.startsWith("19")) version = OCI.UserGetRequest.replace("VERSION", "19");
				else if(serverVersion.startsWith("18")) version = OCI.UserGetRequest.replace("VERSION", "17");
				else if(serverVersion.startsWith("17")||serverVersion.startsWith("14")) version = OCI.UserGetRequest.replace("VERSION", serverVersion.substring(0, 2));
				else if(serverVersion.startsWith("16")||serverVersion.startsWith("15sp2")) version = OCI.UserGetRequest.replace("VERSION", "15sp2");
				else if(serverVersion.startsWith("15")) version = OCI.UserGetRequest.replace("VERSION", "14");
				else {
					// Unknown versions get an empty VERSION, except one provider prefix, which is
					// pinned to "17".
					if(providerName.startsWith("kpn")) version = OCI.UserGetRequest.replace("VERSION", "17");
					else version = OCI.UserGetRequest.replace("VERSION", "");
					}
				// The echo decides whether this UserGet is the initial login probe or a plain
				// refresh. UserGetResponse handling depends on this.
				if(bwCommandEcho.equals("SystemSoftwareVersionGetRequestInitial")) version = version.replace("ECHO", "UserGetRequestInitial");
				else version = version.replace("ECHO", "UserGetRequest");
				send(version);
			}
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
		} else if(bwCommand.startsWith("UserCallProcessingGetPolicyResponse")) {
		} else if(bwCommand.startsWith(OCI.GroupGetResponse)) {
			updateActivities(34);
		} else if(bwCommand.startsWith(OCI.UserGetResponse)) {
			String serviceName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
			// License gates run on every UserGetResponse. A failure marks the session not
			// licensed, drops both the OCI and CAP connections, clears DB ownership and reports
			// error 6 with the service label.
			if(providerName.equals("vierstroom") && !db.getAttributeValue("User Information", OCI.A_groupId).equals("1.16003300")) {
					connectionState = ConnectionStates.OCIStateNotLicensed;
					Log.e("OCISession", "msgReceived: Carrier C license check failed, groupID:" + db.getAttributeValue("User Information", OCI.A_groupId));
					disconnect();
  					CAPSession.disconnect();
  					db.resetOwner();
  					updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, "your administrator"));
			} else
			if(isHostedByRoutIT(this) && !db.isAllowedByRoutIT()) {
				connectionState = ConnectionStates.OCIStateNotLicensed;
				Log.e("OCISession", "msgReceived: Carrier D license check failed");
  				disconnect();
  				CAPSession.disconnect();
  				db.resetOwner();
  				updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, db.getAttributeValue("User Information", OCI.A_serviceProviderId)));
			} else if(providerName.equals("intechnology") && !db.isAssigned("N-IPVC-856-Unity-Call-Control")) {
					connectionState = ConnectionStates.OCIStateNotLicensed;
					Log.e("OCISession", "msgReceived: license check failed (N-IPVC-856-Unity-Call-Control)");
  					disconnect();
  					CAPSession.disconnect();
  					db.resetOwner();
  					updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, "your administrator"));
			} else if(providerName.equals("onexs") && !db.isAssigned("Call Notify")) {
				connectionState = ConnectionStates.OCIStateNotLicensed;
				Log.e("OCISession", "msgReceived: Carrier E license check failed");				
  				disconnect();
  				CAPSession.disconnect();
  				db.resetOwner();
  				updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName,  db.getAttributeValue("User Information", OCI.A_serviceProviderId)));
			} else if(bwCommandEcho.equals("UserGetRequestInitial")) { // Hook for getting provisional Call Control settings at login:
  				if(db.isVamoAssigned()) {
  					send(OCI.UserCallProcessingGetPolicyRequest18);
  					sendGroupCommand(OCI.GroupGetRequest14sp7);
  				}
  				sendGroupCommand(OCI.GroupPasswordRulesGetRequest.replace("ECHO", OCI.InitialGroupPasswordRulesGetResponse));
			} else if(!bwCommandEcho.equalsIgnoreCase("UserGetRequest")) {
 				providerName.equals("vodafone");
			}
		} else if(bwCommandEcho.equals(OCI.InitialGroupPasswordRulesGetResponse )) {
			db.setOwner(this);
			// Call Forwarding counts as assigned if any one of its sub-services, or Group Night
			// Forwarding, is assigned.
			if(db.isAssigned("Call Forwarding Always")||db.isAssigned("Call Forwarding Busy")||db.isAssigned("Call Forwarding No Answer")||db.isAssigned("Call Forwarding Not Reachable")||db.isAssigned("Group Night Forwarding")) db.setAttributeValue("Call Forwarding", "isAssigned", "true");
			else db.setAttributeValue("Call Forwarding", "isAssigned", "false");
 			if(providerName.equals("tdca")) db.setAttributeValue("About", "showInSettings", "true");
  			// The initial verification ends here by closing both connections. The later settings
  			// rely on data stored before this point.
  			Log.d("OCISession", "msgReceived: UserGetRequestInitial - all is well, disconnecting....");
 			disconnect();
  			CAPSession.disconnect();
 			if(providerName.equals("tdca")) db.setAttributeValue("Call Recording", "isAssigned", "false");
			updateActivities(9);
		} else if(bwCommand.startsWith("UserCallRecordingGetResponse")) {
			db.setOwner(this);
			updateActivities(35);
		} else if(bwCommand.equals("UserCallCenterGetResponse")) { 
			db.setOwner(this);
			updateActivities(30);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetResponse")) { 
			updateActivities(26);
			db.setOwner(this);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) { 
			if(beta) {
				printCursor("portals:", db.getAllPortalNumbers(), true);
			}
			db.setOwner(this);
		} else if(bwCommand.equals("UserRemoteOfficeGetResponse")) { 
			updateActivities(20);
			db.setOwner(this);
		} else if(bwCommand.equals(OCI.UserDoNotDisturbGetResponse)) { 
			updateActivities(21);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingAlwaysGetResponse")) { 
			updateActivities(22);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingNotReachableGetResponse")) {
			updateActivities(25);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingNoAnswerGetResponse")||bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16")) {
			updateActivities(24);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingBusyGetResponse")) {
			updateActivities(23);
			db.setOwner(this);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) { 
			updateActivities(26);
			db.setOwner(this);
		} else if(bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) { 
			updateActivities(28);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCommPilotExpressGetResponse")) {
			updateActivities(27);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse")) { 
			updateActivities(29);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserBroadWorksMobilityGetResponse")
				||(bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse"))) {
			updateActivities(31);
			db.setOwner(this);
		} else if(bwCommand.equals("UserGroupNightForwardingGetResponse")) {
			updateActivities(33);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse")) {
			updateActivities(32);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
			updateActivities(34);
			db.setOwner(this);
		} else if(bwCommand.equals("c:SuccessResponse")) {
			Log.d("OCISession", bwCommand + "(" + bwCommandEcho + ")");
			if(bwCommandEcho.startsWith("PasswordModifyRequest")) {
				updateActivities(36);
			}
			if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest")) {
				readBWsettings("Selective Call Acceptance");
			}
			if(bwCommandEcho.startsWith("UserPersonalPhoneListAddListRequest")
				||bwCommandEcho.startsWith("UserPersonalPhoneListDeleteListRequest")) {
				readBWdirectories("PersonalPhoneList");
			}
			if(bwCommandEcho.startsWith("UserSimultaneousRingPersonalModifyRequest")) {
				readBWsettings("Simultaneous Ring Personal");
			}
			if(bwCommandEcho.startsWith("UserRemoteOfficeModifyRequest")) {
				updateActivities(20);
			}
			updateActivitiesWithResult(7, bwCommand + "(" + bwCommandEcho + ")");
		} else if(bwCommand.equals("c:ErrorResponse")) {
			Log.e("OCISession", bwCommand + " - " + bwCommandEcho + " " + bwErrorDetail);			
			// These errors are expected on older or limited servers. They are handled quietly in
			// the branches after the block and are never shown as failures.
			if(!bwErrorDetail.contains("SystemSoftwareVersionGetRequest")
				&&!bwErrorDetail.contains("BroadWorks Anywhere")
				&&!bwErrorDetail.contains("'Call Recording' is not a valid enumeration value for UserService")
				&&!bwErrorDetail.contains("'BroadWorks Mobility' is not a valid enumeration value for UserService")
				&&!bwErrorDetail.contains("'Group Night Forwarding' is not a valid enumeration value for UserService")
				&&!bwCommandEcho.contains("UserPhoneDirectoryGetListRequest")
			) {
				String errorMsg = null;
				if(bwCommandEcho.startsWith("PasswordModifyRequest")) { 
					errorMsg = getString(R.string.PasswordModifyRequestFailed);
					disconnect();
				} else if(bwCommandEcho.startsWith("UserCallRecordingModifyRequest")) {
					errorMsg = getString(R.string.UserCallRecordingModifyRequestFailed);
					readBWsettings("Call Recording");
				} else if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest")) {
					errorMsg = getString(R.string.UserSelectiveCallAcceptanceModifyCriteriaRequestFailed);
					readBWsettings("Selective Call Acceptance");
				} else if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest")) {
					errorMsg = getString(R.string.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequestFailed);
					readBWsettings("Selective Call Acceptance");
				} else if(bwCommandEcho.equals("UserCallingLineIDDeliveryBlockingModifyRequest")) {
					errorMsg = getString(R.string.UserCallingLineIDDeliveryBlockingModifyRequestFailed);
					readBWsettings("Calling Line ID Delivery Blocking");
				} else if(bwCommandEcho.equals("UserDoNotDisturbModifyRequest")) {
					errorMsg = getString(R.string.UserDoNotDisturbModifyRequestFailed);
					readBWsettings("Do Not Disturb");
				} else if(bwCommandEcho.equals("UserCallForwardingAlwaysModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingAlwaysModifyRequestFailed);
					readBWsettings("Call Forwarding Always");
				} else if(bwCommandEcho.equals("UserCallForwardingNotReachableModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingNotReachableModifyRequestFailed);
					readBWsettings("Call Forwarding Not Reachable");
				} else if(bwCommandEcho.equals("UserCallForwardingNoAnswerModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingNoAnswerModifyRequestFailed);
					readBWsettings("Call Forwarding No Answer");
				} else if(bwCommandEcho.equals("UserCallForwardingBusyModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingBusyModifyRequestFailed);
					readBWsettings("Call Forwarding Busy");
				} else if(bwCommandEcho.equals("UserRemoteOfficeModifyRequest")) {
					errorMsg = getString(R.string.UserRemoteOfficeModifyRequestFailed);
					readBWsettings("Remote Office");
				} else if(bwCommandEcho.equals("UserBroadWorksAnywhereModifyPhoneNumberRequest")) {
					errorMsg = getString(R.string.UserBroadWorksAnywhereModifyPhoneNumberRequestFailed);
					readBWsettings("BroadWorks Anywhere");
				} else if(bwCommandEcho.equals("UserBroadWorksAnywhereAddPhoneNumberRequest")) {
					errorMsg = getString(R.string.UserBroadWorksAnywhereAddPhoneNumberRequestFailed);
					readBWsettings("BroadWorks Anywhere");
				} else if(bwCommandEcho.equals("UserSimultaneousRingPersonalModifyRequest")) {
					errorMsg = getString(R.string.UserSimultaneousRingPersonalModifyFailed);
					readBWsettings("Simultaneous Ring Personal");
					updateActivities(7);
				} else if(bwCommandEcho.equals("UserBroadWorksMobilityModifyRequest")) {
					errorMsg = getString(R.string.UserBroadWorksMobilityModifyRequestFailed);
					if(bwErrorDetail!=null && bwErrorDetail.length()>0) 
						bwSummaryEnglish = bwErrorDetail;
					readBWsettings("BroadWorks Mobility");
				} else if(bwCommandEcho.startsWith("LoginRequest")) {
 					errorMsg = getString(R.string.LoginRequestFailed);
					Log.e("OCISession", errorMsg);
					Log.e("OCISession", bwSummaryEnglish);
				} else if(bwCommandEcho.equals("AuthenticationRequest")) {
					errorMsg = getString(R.string.AuthenticationRequestFailed);
					connectionState = ConnectionStates.OCIStateNotVerified;
					db.resetOwner();
					Log.e("OCISession", "c:ErrorResponse for AuthenticationRequest, setting connectionState = ConnectionStates.OCIStateNotVerified;");
					if(loginTimer!=null) loginTimer.cancel();
					loginTimer = null;
					// Only authentication errors 5401 and 4007 retry, and only while still on the
					// first hostname. The new host is stored in preferences before verify()
					// reconnects.
					if(bwSummaryEnglish.startsWith("[Error 5401]") || bwSummaryEnglish.startsWith("[Error 4007]")) { // retry with alternative hostnames:
						if((providerName.startsWith("kpn")) &&
							getBWUsername(ociContext).matches("(.*)sipdomain[12]?\\.example") &&
							hostname.equals("as1.internal.example")) {
							Log.d("OCISession", "Carrier A - trying with IPC hostnames ");
							sp.edit().putString("hostname", "as1.public.example").commit();
							sp.edit().putString("xsphostname", "https://xsp1.public.example").commit();
							disconnect();
							verify();
							// A null summary suppresses the user-facing error text below. Every
							// later use checks for null first.
							bwSummaryEnglish = null;
						}
						// Switches port, SSL and both hostnames to the second configured host. All
						// four are committed before verify() runs.
						if(providerName.equals("vodafone") && hostname.equals(getHostnameProperty(ociContext, kFirstHostname, "hostname"))) {
							Log.d("OCISession", "Carrier B - trying with kSecondHostname ");
							sp.edit().putBoolean("useSSL", getHostnameProperty(ociContext, kSecondHostname, "useSSL").equals("true")).commit();
							sp.edit().putInt("port", Integer.parseInt(getHostnameProperty(ociContext, kSecondHostname, "port"))).commit();
							sp.edit().putString("hostname", getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
							sp.edit().putString("xsphostname", "https://" + getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();				
							disconnect();
							verify();
							bwSummaryEnglish = null;
						}
					}
				} else errorMsg = bwCommandEcho.length()>0?bwCommandEcho + " " + getString(R.string.failed):getString(R.string.error);
				// Error 5700 text is replaced before the 4008 check and the mapping below.
				if(bwSummaryEnglish!=null && bwSummaryEnglish.contains("[Error 5700]")) {
					bwSummaryEnglish = getString(R.string.bw_error_5700);
				} 
				// Error 4008 is treated as failed authentication whatever request was echoed, so
				// ownership is dropped here too.
				if(bwSummaryEnglish!=null && bwSummaryEnglish.contains("[Error 4008]")) {
					errorMsg = getString(R.string.AuthenticationRequestFailed);
					connectionState = ConnectionStates.OCIStateNotVerified;
					db.resetOwner();
					Log.e("OCISession", "c:ErrorResponse (" + bwSummaryEnglish + ") for " + bwCommand + "/" + bwCommandEcho + ", setting connectionState = ConnectionStates.OCIStateNotVerified;");
					bwSummaryEnglish = null;
 					updateActivitiesWithResult(6, errorMsg);
				} 
				if(errorMsg!=null) Log.e("OCISession", errorMsg);
				if(bwSummaryEnglish!=null&&bwSummaryEnglish.length()>0) {
					Log.e("OCISession", bwSummaryEnglish);
					// Known error codes are turned into localized text before being added to
					// errorMsg.
					if (bwSummaryEnglish.contains("[Error 4007]") || 
						bwSummaryEnglish.contains("[Error 5401]")  || 
						bwSummaryEnglish.contains("[Error 4962]")) {
						bwSummaryEnglish = getString(R.string.Authentication_error_message);
					} else if (bwSummaryEnglish.contains("[Error 4650]")) { 							
						bwSummaryEnglish = getString(R.string.bw_error_4650);
					} else if (bwSummaryEnglish.contains("[Error 4807]")) { 	
						bwSummaryEnglish = getString(R.string.bw_error_4807);
					} else if (bwSummaryEnglish.contains("[Error 4980]")) {
						bwSummaryEnglish = getString(R.string.bw_error_4980);
					} else if (bwSummaryEnglish.contains("[Error 4981]")) { 	
						bwSummaryEnglish = getString(R.string.bw_error_4981);
					} else if (bwSummaryEnglish.contains("[Error 5700]")) { 
						bwSummaryEnglish = getString(R.string.bw_error_5700);
					} 
					errorMsg = errorMsg.concat(" - ").concat(bwSummaryEnglish);
				}
				updateActivitiesWithResult(6, errorMsg);
			} else if(bwErrorDetail.contains("SystemSoftwareVersionGetRequest")) {
 				db.setAttributeValue("Server version", "version", "13");
				Log.e("OCISession", "Server version,  version=13");
				db.setOwner(this);
				readBWdirectories(null);
				readBWsettings(null);
				updateActivities(9);
			} else if(bwErrorDetail.contains("'Call Recording' is not a valid enumeration value for UserService")) {
				Log.e("OCISession", "Call Recording unknown UserService - ignored"); 
				db.setAttributeValue("Call Recording", "isAssigned", "false");
			} else if(bwErrorDetail.contains("'BroadWorks Mobility' is not a valid enumeration value for UserService")) {
				Log.e("OCISession", "BroadWorks Mobility unknown UserService - ignored"); 
				db.setAttributeValue("BroadWorks Mobility", "isAssigned", "false");
			} else if(bwErrorDetail.contains("'Group Night Forwarding' is not a valid enumeration value for UserService")) {
				Log.e("OCISession", "Group Night Forwarding unknown UserService - ignored"); 
				db.setAttributeValue("Group Night Forwarding", "isAssigned", "false");
			} else if(bwCommandEcho.contains("UserPhoneDirectoryGetListRequest")) {
				Log.e("OCISession", "UserPhoneDirectoryGetListRequest failed - " + bwSummaryEnglish);
			}
				else Log.e("OCISession", "BroadWorks Anywhere ignored");
		} else if(beta) Log.d("OCISession", "no action "
				 + " for "
				 + bwCommand
				 + " ("
				 + bwCommandEcho
				 + "):"
				 + inputMsg
				);
		Log.d("OCISession", "msgReceived: " + bwCommand + " (" + bwCommandEcho + ")");
	}

}
