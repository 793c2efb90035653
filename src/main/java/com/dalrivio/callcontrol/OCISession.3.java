package com.dalrivio.callcontrol;

import android.app.Service;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class OCISession extends Service {
	public enum ConnectionStates { OCIStateNotConnected, OCIStateConnecting, OCIStateConnected, OCIStateLogin, OCIStateReady, OCIStateNotVerified, OCIStateNotLicensed };
	public static ConnectionStates connectionState;
    private static String SERVICE_TAG = "SERVICE";
	Socket s = null;
	private String sessionID = "";
	private String username = null;
	DB db = null;
	
	public void writeBWsettings() {
		String command = null;
		if (db.isDirty("Call Recording") && db.isAssigned("Call Recording")) {
			command = OCI.UserCallRecordingModifyRequest.replace("RECORDINGOPTION", db.getAttributeValue("Call Recording","recordingOption"));
			db.setAttributeValue("Call Recording", "dirty", "false");
		}
		if (db.isDirty("Selective Call Acceptance") && db.isAssigned("Selective Call Acceptance")&& db.isVamoAssigned()) {
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - A_SCA_isCreated="+db.getAttributeValue("Selective Call Acceptance","isCreated"));
			if (db.getAttributeValue("Selective Call Acceptance","isCreated").equals("false")) {
				command = OCI.UserSelectiveCallAcceptanceAddCriteriaRequest16.replace("NAME", "VAMO").replace("DUMMY", "0999999999999999");
				send(command);
				db.setAttributeValue("Selective Call Acceptance", "isCreated", "true");
				Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			}
			command = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME", "VAMO").replace("ISACTIVE", db.getAttributeValue("Selective Call Acceptance", "isActive"));
			send(command);
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			
			Cursor c = db.getAllSCANumbers();
			String request = "<criteriaName>VAMO</criteriaName>";
			request = request.concat("<fromDnCriteria><phoneNumberList>");
			if (c.getCount()>0) {	
				Log.d("OCISession","writeBWsettings() db.getAllSCANumbers(): "+c.getCount());
				while(c.moveToNext()) {
					String phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
					if (phoneNumber != null && phoneNumber.length()>0) {
						request = request.concat("<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>");
					}
				}
			} else { // no numbers: send a dummy phone number
				request = request.concat("<phoneNumber>0999999999999999</phoneNumber>");
			}
			request = request.concat("</phoneNumberList></fromDnCriteria>");
			c.close();
			command = OCI.UserSelectiveCallAcceptanceModifyCriteriaRequest.replace("SETTINGS", request);
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			
			db.setAttributeValue("Selective Call Acceptance", "dirty", "false");
		}
		if (db.isDirty("User Information") && db.isVamoAssigned()) {
			if (db.getAttributeValue("User Information", "useUserCLIDSetting").equals("true") && db.getAttributeValue("User Information", "clidPolicy").equals("Use Configurable CLID")) {
				// Configurable CLID - not sent immediately
				String clidPhoneNumber = db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
				if (clidPhoneNumber != null && clidPhoneNumber.length()>0) {
					command = OCI.UserModifyRequest17sp4.replace("CLID", clidPhoneNumber);
					Log.d("OCISession","writeBWsettings(User Information) - command="+command);
				} else {
					Log.d("OCISession","writeBWsettings(User Information) - aborted, callingLineIdPhoneNumber empty");
				}
			} else {
				command = OCI.UserBroadWorksMobilityMobileIdentityModifyRequest
					.replace("USEMOBILITYCLID", db.getAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID"))
					.replace("MOBILENUMBER", db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
				send(command);
			}
			db.setAttributeValue("User Information", "dirty", "false");
		}
		if (db.isDirty("Calling Line ID Delivery Blocking") && db.isAssigned("Calling Line ID Delivery Blocking")) {
			command = OCI.UserCallingLineIDDeliveryBlockingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive"));
			db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty", "false");
		}
		if (db.isDirty("CommPilot Express") && db.isAssigned("CommPilot Express")) {
			command = OCI.UserCommPilotExpressModifyRequest;
			String profile = db.getAttributeValue("CommPilot Express", "profile");
			if (profile.length()>0 && !profile.equals("none") ) {
				command = command.replace("PROFILE", profile);				
			} else {
				command = command.replace("<profile>PROFILE</profile>", "<profile xsi:nil=\"true\"/>");
			}
			db.setAttributeValue("CommPilot Express", "dirty", "false");
		}
		
		if (db.isDirty("Call Center")) {
			command = OCI.UserCallCenterModifyRequest;
			Cursor c = db.getAllCallCenters();
			Log.d("OCISession","writeBWsettings() call centers: "+c.getCount());
			String callCenterAvailability = "";
			while(c.moveToNext()) {
				
				if (c.getString(c.getColumnIndex("LogoffAllowed")).equals("true")) {
					callCenterAvailability = callCenterAvailability.concat("<callCenterAvailability><serviceUserId>"+c.getString(c.getColumnIndex("ServiceUserId")).replace("&", "&amp;")+"</serviceUserId><available>"+c.getString(c.getColumnIndex("Available"))+"</available></callCenterAvailability>");
				} else {
					Log.d("OCISession","writeBWsettings() - LogoffAllowed="+c.getString(c.getColumnIndex("LogoffAllowed"))+" serviceUserId="+c.getString(c.getColumnIndex("ServiceUserId")));
				}
				
			}
			c.close();
			String agentACDState = db.getAttributeValue("Call Center","agentACDState");
			if (agentACDState.equals("Sign-In") || agentACDState.equals("Sign-Out") || agentACDState.equals("Available") || agentACDState.equals("Unavailable") || agentACDState.equals("Wrap-Up") ) {
				command = command.replace("AGENTACDSTATE", "<agentACDState>"+agentACDState+"</agentACDState>");
			} else {
				command = command.replace("AGENTACDSTATE", "");
			}
			command = command.replace("CALLCENTERAVAILABILITY", callCenterAvailability);			
			db.setAttributeValue("Call Center", "dirty", "false");
		}
		
		
		if (db.isDirty("Remote Office") && db.isAssigned("Remote Office")) {
			command = OCI.UserRemoteOfficeModifyRequest.replace("ISACTIVE",db.getAttributeValue("Remote Office", "isActive"));
			String phoneNumber = db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber");
			if (phoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", phoneNumber);
			} else {
				command = command.replace("<remoteOfficePhoneNumber>PHONENUMBER</remoteOfficePhoneNumber>", "");
			}
			db.setAttributeValue("Remote Office", "dirty", "false");
		}
		
		
		if (db.isDirty("Do Not Disturb") && db.isAssigned("Do Not Disturb")) {
			command = OCI.UserDoNotDisturbModifyRequest.replace("ISACTIVE",db.getAttributeValue("Do Not Disturb", "isActive")).replace("RINGSPLASH", db.getAttributeValue("Do Not Disturb", "ringSplash"));
			db.setAttributeValue("Do Not Disturb", "dirty", "false");
		}
		
		if (db.isDirty("Call Forwarding Always") && db.isAssigned("Call Forwarding Always")) {
			command = OCI.UserCallForwardingAlwaysModifyRequest
				.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Always", "isActive"))
				.replace("RINGSPLASH", db.getAttributeValue("Call Forwarding Always", "isRingSplashActive")) ;
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Always", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			db.setAttributeValue("Call Forwarding Always", "dirty", "false");
			Log.d("OCISession","writeBWsettings(Call Forwarding Always) - command="+command);
		}
		
		if (db.isDirty("Call Forwarding Busy") && db.isAssigned("Call Forwarding Busy")) {
			command = OCI.UserCallForwardingBusyModifyRequest.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Busy", "isActive"));
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			db.setAttributeValue("Call Forwarding Busy", "dirty", "false");
		}

		if (db.isDirty("Call Forwarding No Answer") && db.isAssigned("Call Forwarding No Answer")) {
			command = OCI.UserCallForwardingNoAnswerModifyRequest
			.replace("ISACTIVE",db.getAttributeValue("Call Forwarding No Answer", "isActive"))
			.replace("NOOFRINGS", db.getAttributeValue("Call Forwarding No Answer", "numberOfRings")) ;
			
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			db.setAttributeValue("Call Forwarding No Answer", "dirty", "false");		
		}
		
		if (db.isDirty("Call Forwarding Not Reachable") && db.isAssigned("Call Forwarding Not Reachable")) {
			command = OCI.UserCallForwardingNotReachableModifyRequest.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Not Reachable", "isActive"));
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			db.setAttributeValue("Call Forwarding Not Reachable", "dirty", "false");
		}

		if (db.isDirty("Simultaneous Ring Personal") && db.isAssigned("Simultaneous Ring Personal")) {
			command = OCI.UserSimultaneousRingPersonalModifyRequest.replace("ISACTIVE",db.getAttributeValue("Simultaneous Ring Personal", "isActive"));
			
			String incomingCalls =  db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls");
			if (incomingCalls != null && incomingCalls.length()>0) {				
				command = command.replace("INCOMINGCALLS", incomingCalls);
			} else {
				command = command.replace("<incomingCalls>INCOMINGCALLS</incomingCalls>", "");
			}
			if (db.getSimRingNumberCount()>0) {
				Cursor c = db.getAllSimRingNumbers();
				String xmlSimRingList = "<simRingPhoneNumberList>";
				while(c.moveToNext()) {
					xmlSimRingList += "<phoneNumber>"+escapeXml(c.getString(c.getColumnIndex("phoneNumber")))+"</phoneNumber>";
				}
				xmlSimRingList += "</simRingPhoneNumberList>";
				c.close();
				command = command.replace("<simRingPhoneNumberList xsi:nil=\"true\"/>", xmlSimRingList);
			}
			
			db.setAttributeValue("Simultaneous Ring Personal", "dirty", "false");
			Log.d("OCISession","UserSimultaneousRingPersonalModifyRequest: "+command);
		}
		
		if (db.isDirty("BroadWorks Anywhere") && db.isAssigned("BroadWorks Anywhere")) {
			command = OCI.UserBroadWorksAnywhereModifyRequest.replace("ISACTIVE",db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls"));
			db.setAttributeValue("BroadWorks Anywhere", "dirty", "false");
		}
		
		if (db.isDirty("Voice Portal Calling") && db.isAssigned("Voice Portal Calling")) {
			command = OCI.UserVoicePortalCallingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Voice Portal Calling", "isActive"));
			db.setAttributeValue("Voice Portal Calling", "dirty", "false");
		}
		
		if (db.isDirty("BroadWorks Mobility") && db.isAssigned("BroadWorks Mobility")) {
			command = OCI.UserBroadWorksMobilityModifyRequest;
			
			String bwmSettings = getAttributeValue("BroadWorks Mobility", "isActive");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "phonesToRing");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "broadworksCallControl");
			command = command.replace("SETTINGS", bwmSettings);
			
			db.setAttributeValue("BroadWorks Mobility", "dirty", "false");
		}
		
		if (db.isDirty("Voice Messaging User") && db.isAssigned("Voice Messaging User")) {
			command = OCI.UserVoiceMessagingUserModifyVoiceManagementRequest;
			String voiceMessagingSettings = getAttributeValue("Voice Messaging User", "isActive");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "processing");
			if (db.getAttributeValue("Voice Messaging User", "processing").equals("Deliver To Email Address Only")) {
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress");
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail");
				if (db.getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageNotifyEmailAddress");
				}
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage");
				if (db.getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageCarbonCopyEmailAddress");
				}
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber");
				if (db.getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "transferPhoneNumber");
				}
			}
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail");
			
			command = command.replace("SETTINGS", voiceMessagingSettings);
			db.setAttributeValue("Voice Messaging User", "dirty", "false");
		}
		
		if (db.getDirtyAnywhereLocationCount()>0) {
			Cursor c = db.getDirtyAnywhereLocations();
			Log.d("OCISession","getDirtyAnywhereLocations: "+c.getCount());
			while(c.moveToNext()) {
				AnywhereLocation anywhereLocation = db.getAnywhereLocation(c.getString(c.getColumnIndex("phoneNumber")));
				if (anywhereLocation != null) {
					if (anywhereLocation.action.equals("delete")) {
						command = OCI.UserBroadWorksAnywhereDeletePhoneNumberRequest;
					} else if (anywhereLocation.action.equals("create")) {
						command = OCI.UserBroadWorksAnywhereAddPhoneNumberRequest;
					} else {
						command = OCI.UserBroadWorksAnywhereModifyPhoneNumberRequest;
					}
					command = command.replace("PHONENUMBER", escapeXml(anywhereLocation.phoneNumber))
					.replace("DESCRIPTION", escapeXml(anywhereLocation.description))
					.replace("ISACTIVE", anywhereLocation.isActive)
					.replace("BROADWORKSCALLCONTROL", anywhereLocation.broadworksCallControl)
					.replace("USEDIVERSIONINHIBITOR", anywhereLocation.useDiversionInhibitor)
					.replace("ANSWERCONFIRMATIONREQUIRED", anywhereLocation.answerConfirmationRequired)
					.replace("<newPhoneNumber>NEWNUMBER</newPhoneNumber>\n", "");
					anywhereLocation.dirty = "false";
					send(command);
					if (anywhereLocation.action.equals("delete")) {
						db.deleteAnywhereLocation(anywhereLocation);
					} else {
						anywhereLocation.action = "";
						db.updateAnywhereLocation(anywhereLocation);
					}
					command = null;
				}
			}
			c.close();
		}
		
		if (command != null && command.length()>0) {
			send(command);
		}
	}
	
	public void send(String command) {
		if (connectionState == ConnectionStates.OCIStateReady || connectionState == ConnectionStates.OCIStateLogin ) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter( new OutputStreamWriter(s.getOutputStream()), 8192), true);                     
				command = command.replace("SESSION", sessionID);
				command = command.replace("USER", username);
				command = command.replace("VERSION", db.getAttributeValue("Server version", "version"));
				out.println(command);
				Log.d("OCISession","send: "+command);
			} catch (IOException e) {
				Log.d("OCISession","send - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND,command)+" - "+e.getMessage());
			}
		} else {
			Log.d("OCISession","send - not connected (connectionState:"+connectionState+") - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND,command));
		}
	}
	
	public void checkAssignedServices() {
		Cursor c = db.getAllSettingNames();
		String command = null;
		Log.d("OCISession","checkAssignedServices - c.getCount(): "+c.getCount());
		send(OCI.SystemSoftwareVersionGetRequest);
		while(c.moveToNext()) {
			String settingName = c.getString(0);
			String doNotCheckIsAssigned = db.getAttributeValue(settingName, "doNotCheckIsAssigned");
			if (doNotCheckIsAssigned != null && doNotCheckIsAssigned.equals("true")) {
				Log.d("OCISession","checkAssignedServices, Not checking "+settingName);
				continue;
			} else {
				Log.d("OCISession","checkAssignedServices, checking "+settingName);
			}
			
			if (db.getAttributeValue(settingName, "servicePack").equals("true")) {
				command = OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG,settingName);
			} else { 
				command = OCI.UserServiceIsAssignedRequest.replace(SERVICE_TAG,settingName);
			}
			send(command);
		}
		c.close();
		
		if (!db.getAttributeValue("Server version", "version").equals("13")) {
			send(OCI.UserCallCenterGetRequest);
		}
		send(OCI.SystemSoftwareVersionGetRequestInitial);	
	}	
	
	public void sendPasswordModifyRequest(String oldPassword, String newPassword) {
		// passwords are inserted literally and XML-escaped
		String command = OCI.PasswordModifyRequest
			.replace("NEWPASSWORD", newPassword.replace("&", "&amp;").replace("<", "&lt;"))
			.replace("OLDPASSWORD", oldPassword.replace("&", "&amp;").replace("<", "&lt;"));
		send(command);
	}
	
	public void sendUserBroadWorksAnywhereGetPhoneNumberRequest(String phoneNumber) {
		String command = OCI.UserBroadWorksAnywhereGetPhoneNumberRequest.replace("PHONENUMBER", escapeXml(phoneNumber));
		send(command);
	}
	
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	public void sendUserPersonalPhoneListDeleteListRequest(String name) {
		String command = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListDeleteListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListDeleteListRequest\">\n<userId>USER</userId>\n<entryName>NAME</entryName>\n</command>\n</BroadsoftDocument>\n"
			.replace("NAME", escapeXml(name));
		send(command);
	}
	
	public void sendUserPersonalPhoneListAddListRequest(String name, String phoneNumber) {
		String command = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListAddListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListAddListRequest\">\n<userId>USER</userId>\n<entry><entryName>NAME</entryName><phoneNumber>NUMBER</phoneNumber></entry>\n</command>\n</BroadsoftDocument>\n"
			.replace("NUMBER", escapeXml(phoneNumber)).replace("NAME", escapeXml(name));
		send(command);
	}
}
