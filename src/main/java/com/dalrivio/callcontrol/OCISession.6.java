package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.SharedPreferences;
import android.util.Log;
import java.net.Socket;
import org.xmlpull.v1.XmlPullParser;

public class OCISession extends Service {
    SharedPreferences sp;

    Socket s = null;
    private String bwCommand = "";
    private String bwCommandEcho = "";
    private String bwQueriedServiceName = "";
    private String bwNonce = "";
    private String bwSummaryEnglish = "";
    private String currentStringValue = "";
    private String bwErrorDetail = "";
    private int bwCallCenterRowCount = 0;
    private int bwUserPhoneDirectoryRowCount = 0;
    private int bwPortalColCount = 0;
    private String bwPortalName = null;
    private String bwPortalNumber = null;
    private String bwPortalExtension = null;
    private String bwPortalLanguage = null;
    private String bwSCACriteriaListLastIsActive = "false";
    private int bwSCACriteriaListRowCount = 0;
    private String providerName = "";
    private CallCenter cc = null;
    private AnywhereLocation location = null;
    private PhoneDirectoryEntry phoneDirectoryEntry = null;
    private PersonalDirectoryEntry personalDirectoryEntry = null;
    private GroupDepartmentListEntry departmentEntry = null;
    private BroadWorksDeviceTag broadWorksDeviceTag = null;
    private int departmentColCount = 0;

    class logEntryType {
        String type;
        String name;
        String phoneNumber;
        String countryCode;
        String callLogId;
        String date;
        String time;
    }
    private logEntryType logEntry;
    DB db = null;

    /**
     * Called at each end tag. currentStringValue holds the text of the element just closed, and
     * bwCommand names the response being parsed. Each block below matches one response type and
     * writes the value into db under a section name.
     */
    private void processEndElement(XmlPullParser xpp) {
        // The nonce is kept only when the command equals AuthenticationResponse exactly; a longer
        // name with the same prefix does not match.
        if (bwCommand.equals("AuthenticationResponse"))
            if (xpp.getName().equals("nonce"))
                bwNonce = currentStringValue;

        // These two are kept for any response, so a later summaryEnglish or detail replaces an
        // earlier one.
        if (xpp.getName().equals("summaryEnglish")) bwSummaryEnglish = currentStringValue;
        if (xpp.getName().equals("detail")) bwErrorDetail = currentStringValue;

        // Stored under the element name only when useSSL is on and the provider is not "onexs"; in
        // every other case the value goes under the key "2147483647", so readers must look under
        // the matching key.
        if (bwCommand.startsWith("LoginResponse") && xpp.getName().equals("passwordExpiresDays")) {
            if(sp.getBoolean("useSSL", false) && !providerName.equals("onexs")) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
            } else {
                db.setAttributeValue("User Information", "2147483647", currentStringValue);
            }
            Log.d("OCISession", "LoginResponse,  " + xpp.getName() + "=" + currentStringValue);
        }
        // The user's own department name is read at every end tag of this response and compared at
        // each "row" end.
        if (bwCommand.startsWith("GroupDepartmentGetListResponse")) {
            String departmentName = db.getAttributeValue("User Information", "name");
            if (xpp.getName().equals("col")) {
                // Columns map by position: 0 enterprise flag, 1 department name, 2 full path, 3
                // CLID name, 4 CLID number. A sixth or later column only advances the counter.
                switch (departmentColCount) {
                    case 0:
                        departmentEntry.IsEnterpriseDepartment = currentStringValue;
                        break;
                    case 1:
                        departmentEntry.DepartmentName = currentStringValue;
                        break;
                    case 2:
                        departmentEntry.FullPathName = currentStringValue;
                        break;
                    case 3:
                        departmentEntry.callingLineIdName = currentStringValue;
                        break;
                    case 4:
                        departmentEntry.callingLineIdPhoneNumber = currentStringValue;
                        break;
                }
                departmentColCount++;
            }
            // When the row's department name equals the user's, its CLID number is saved as
            // A_UI_departmentNumber. Neither departmentColCount nor departmentEntry is reset here.
            if (xpp.getName().equals("row")) {
                if (departmentName.equals(departmentEntry.DepartmentName)) {
                    Log.d("OCISession", bwCommand + " found " + departmentName + ", number is : " + departmentEntry.callingLineIdPhoneNumber);
                    db.setAttributeValue("User Information", "A_UI_departmentNumber", departmentEntry.callingLineIdPhoneNumber);
                }
            }
        }

        if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse) || bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)) {
            // The first column with a value fills name; once name is non-empty every later column
            // overwrites value, so with three columns value ends up as the third.
            if(xpp.getName().equals("col")) {
                if(broadWorksDeviceTag.name.length()>0) {
                    broadWorksDeviceTag.value = currentStringValue;
                } else {
                    broadWorksDeviceTag.name = currentStringValue;
                }
            }
            // Tags whose name starts with "%BW" are kept out of the log. The tag is cleared at
            // each row end and must be created again before the next column.
            if(xpp.getName().equals("row")) {
                if(!broadWorksDeviceTag.name.startsWith("%BW")) {
                    Log.d("OCISession", bwCommand + " " + broadWorksDeviceTag.name + " = " + broadWorksDeviceTag.value);
                }
                broadWorksDeviceTag = null;
            }
        }

        if (bwCommand.startsWith("UserCallRecordingGetResponse")) {
            Log.d("OCISession", "Call Recording(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("recordingOption")) {
                db.setAttributeValue("Call Recording", xpp.getName(), currentStringValue);
            }
        }

        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
            Log.d("OCISession", "Selective Call Acceptance,  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("fromDnCriteriaSelection") || xpp.getName().equals("includeAnonymousCallers") || xpp.getName().equals("includeUnavailableCallers")) {
                db.setAttributeValue("Selective Call Acceptance", xpp.getName(), currentStringValue);
            } else if (xpp.getName().equals("phoneNumber")) {
                // A phone number equal to this constant is logged and skipped, so it never enters
                // the SCA number list or count.
                if(!currentStringValue.equals("0999999999999999")) {
                    db.addSCANumber(currentStringValue);
                    Log.d("OCISession", "added SCA  phoneNumber " + currentStringValue + ", count is now: " + db.getSCANumberCount());
                } else {
                    Log.d("OCISession", "found SCA dummy phoneNumber (" + currentStringValue + "), ignoring......");
                }

            }
        }

        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
            Log.d("OCISession", "Selective Call Acceptance,  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("BroadsoftDocument")) {
            }
            // first column holds the isActive flag, second the criteria name
            if (xpp.getName().equals("col")) {
                bwSCACriteriaListRowCount++;
                if (bwSCACriteriaListRowCount == 1) {
                    bwSCACriteriaListLastIsActive = currentStringValue;
                } else if (bwSCACriteriaListRowCount == 2) {
                    if (currentStringValue != null && currentStringValue.length() > 0) {
                        // A criteria named "VAMO" stores its isActive flag, marks it as created
                        // and asks for its full criteria; that reply is handled by the
                        // UserSelectiveCallAcceptanceGetCriteriaResponse branch.
                        if (currentStringValue.equals("VAMO")) {
                            db.setAttributeValue("Selective Call Acceptance", "isActive", bwSCACriteriaListLastIsActive);
                            send(OCI.UserSelectiveCallAcceptanceGetCriteriaRequest.replace("NAME", "VAMO"));
                            db.setAttributeValue("Selective Call Acceptance", "isCreated", "true");
                        } else if (bwSCACriteriaListLastIsActive.equals("true")) {
                            String s = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME", currentStringValue).replace("ISACTIVE", "false");
                            Log.d("OCISession", "Found criteriaName=" + currentStringValue + " to be active - deactivating it now -> command:" + s);
                            this.send(s);
                        }
                    }
                }
            }
        }

        // startsWith also matches longer response names that share this prefix.
        if (bwCommand.startsWith(OCI.UserGetResponse)) {
            if (xpp.getName().equals(OCI.A_serviceProviderId)
                    || xpp.getName().equals(OCI.A_deviceName)
                    || xpp.getName().equals("phoneNumber")
                    || xpp.getName().equals("callingLineIdPhoneNumber")
                    || xpp.getName().equals("name")
                    || xpp.getName().equals("extension")
                    || xpp.getName().equals("department")
                    || xpp.getName().equals("departmentFullPath")
                    || xpp.getName().equals(OCI.A_groupId) ) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "User Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
            if (xpp.getName().equals(OCI.A_groupId)) {
            }
        }

        if (bwCommand.startsWith("UserCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "User Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useUserCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
            }
        }

        if (bwCommand.startsWith("SystemCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "System Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useUserCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("System Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "System Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
        }

        if (bwCommand.startsWith("GroupCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useGroupCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
        }

        if (bwCommand.startsWith(OCI.GroupGetResponse)) {
            Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("callingLineIdDisplayPhoneNumber") || xpp.getName().equals("callingLineIdPhoneNumber")) {
                db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "db.getAttributeValue(DB.KEY_GROUP_INFORMATION, xpp.getName()):" + db.getAttributeValue("Group Information", xpp.getName()));
            }
        }

        // For this response the service name comes from the echoed command, so the isAssigned
        // result is stored under a db section named after that service.
        if (bwCommand.equals("UserServiceIsAssignedResponse")) {
            bwQueriedServiceName = bwCommandEcho;
            if (xpp.getName().equals("isAssigned")) {
                db.setAttributeValue(bwQueriedServiceName, "isAssigned", currentStringValue);
                Log.d("OCISession", bwQueriedServiceName + " -  isAssigned=" + currentStringValue);
            }
        }

        if (bwCommand.equals("SystemSoftwareVersionGetResponse")) {
            if (xpp.getName().equals("version")) {
                db.setAttributeValue("Server version", "version", currentStringValue);
                Log.d("OCISession", "Server version,  version=" + currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", currentStringValue);
            }
        }

        if (bwCommand.equals("UserVoicePortalCallingGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Voice Portal Calling", "isActive", currentStringValue);
            }
        }

        if (bwCommand.equals("UserRemoteOfficeGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Remote Office", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("remoteOfficePhoneNumber")) {
                db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber", currentStringValue);
                // Only values that pass isPhoneNumber are added to the personal history, with the
                // name from lookupPhoneNumber. The same rule holds for each forwarding number
                // below.
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserDoNotDisturbGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Do Not Disturb", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("ringSplash")) {
                db.setAttributeValue("Do Not Disturb", "ringSplash", currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallForwardingAlwaysGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Always", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("isRingSplashActive")) {
                db.setAttributeValue("Call Forwarding Always", "isRingSplashActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Always", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserCallForwardingNotReachableGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Not Reachable", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        // Both response names write into the same "Call Forwarding No Answer" section.
        if (bwCommand.equals("UserCallForwardingNoAnswerGetResponse") || bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding No Answer", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
            if (xpp.getName().equals("numberOfRings")) {
                db.setAttributeValue("Call Forwarding No Answer", "numberOfRings", currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallForwardingBusyGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Busy", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
            // The placed, received or missed element closes after its child fields, so logEntry
            // already holds this entry's number, name, country code and time when it is inserted.
            if (xpp.getName().equals("placed") ||
                    xpp.getName().equals("received") ||
                    xpp.getName().equals("missed")) {
                logEntry.type = xpp.getName();
                // A looked-up name replaces the server name only when non-empty; a name of exactly
                // "Unavailable" is then replaced by the phone number.
                String theCallerIdName = lookupPhoneNumber(logEntry.phoneNumber);
                if (theCallerIdName != null && theCallerIdName.length() > 0) {
                    logEntry.name = theCallerIdName;
                }
                if (logEntry.name != null && logEntry.name.length() > 0 && logEntry.name.equals("Unavailable")) {
                    logEntry.name = logEntry.phoneNumber;
                }
                db.insertCallLogEntry(logEntry.type, logEntry.phoneNumber, logEntry.name, logEntry.countryCode, logEntry.time);
            }

            // Empty text never overwrites a field, so a field left empty keeps the previous
            // entry's value.
            if (currentStringValue != null && currentStringValue.length() > 0) {
                if (xpp.getName().equals("countryCode")) logEntry.countryCode = currentStringValue;
                else if (xpp.getName().equals("callLogId")) logEntry.callLogId = currentStringValue;
                else if (xpp.getName().equals("phoneNumber")) logEntry.phoneNumber = currentStringValue;
                else if (xpp.getName().equals("name")) logEntry.name = currentStringValue;
                else if (xpp.getName().equals("time")) logEntry.time = currentStringValue;
            }
        }

        if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
            if (xpp.getName().equals("alertAllLocationsForClickToDialCalls")) {
                db.setAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", currentStringValue);
                Log.d("OCISession", "alertAllLocationsForClickToDialCalls = " + currentStringValue);
            }
            // The first column with text fills phoneNumber and later columns fill description, so
            // location must start with an empty phoneNumber for each row.
            if (xpp.getName().equals("col")) {
                if (location.phoneNumber.length() > 0) {
                    location.description = currentStringValue;

                } else {
                    location.phoneNumber = currentStringValue;
                }
            }
            // Each location is stored and then queried by its number; location is cleared
            // afterwards and the reply fills a new object in the branch below.
            if (xpp.getName().equals("row")) {
                db.addAnywhereLocation(location);
                sendUserBroadWorksAnywhereGetPhoneNumberRequest(location.phoneNumber);
                location = null;
            }
        }

        if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) {
            if (xpp.getName().equals("description")) {
                location.description = currentStringValue;
            }
            if (xpp.getName().equals("isActive")) {
                location.isActive = currentStringValue;
            }
            if (xpp.getName().equals("broadworksCallControl")) {
                location.broadworksCallControl = currentStringValue;
            }
            if (xpp.getName().equals("useDiversionInhibitor")) {
                location.useDiversionInhibitor = currentStringValue;
            }
            if (xpp.getName().equals("answerConfirmationRequired")) {
                location.answerConfirmationRequired = currentStringValue;
            }
            // The document end triggers the update, so every field set above must arrive before
            // it.
            if (xpp.getName().equals("BroadsoftDocument")) {
                db.updateAnywhereLocation(location);
                location = null;
            }
        }
        if (bwCommand.equals("UserCallCenterGetResponse")) {
            if (xpp.getName().equals("agentACDState")) {
                db.setAttributeValue("Call Center", "agentACDState", currentStringValue);
            }
            // isAssigned is derived from how many call centers db holds once the document ends,
            // not from a field in this reply.
            if (xpp.getName().equals("BroadsoftDocument")) {
                if (db.getCallCenterCount() > 0) {
                    db.setAttributeValue("Call Center", "isAssigned", "true");
                } else {
                    db.setAttributeValue("Call Center", "isAssigned", "false");
                }
            }

            if (xpp.getName().equals("col")) {
                bwCallCenterRowCount++;
                // The counter rises even for empty columns, so positions stay aligned: 1 service
                // user id (also used to look up Name), 2 number, 3 extension, 4 available, 5
                // logoff allowed.
                if (currentStringValue != null && currentStringValue.length() > 0) {
                    switch (bwCallCenterRowCount) {
                        case 1:
                            cc.ServiceUserId = currentStringValue;
                            cc.Name = db.getCCName(currentStringValue);
                            break;
                        case 2:
                            cc.PhoneNumber = currentStringValue;
                            break;
                        case 3:
                            cc.Extension = currentStringValue;
                            break;
                        case 4:
                            cc.Available = currentStringValue;
                            break;
                        case 5:
                            cc.LogoffAllowed = currentStringValue;
                            break;
                    }
                }
            }
            // cc is stored and the column counter reset, but cc itself is not replaced here.
            if (xpp.getName().equals("row")) {
                db.addCallCenter(cc);
                bwCallCenterRowCount = 0;
            }
        }
        if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
            if (xpp.getName().equals("col")) {
                bwUserPhoneDirectoryRowCount++;
                // Positions 2 to 4 are kept only if isPhoneNumber accepts them; otherwise the
                // entry keeps whatever it held before.
                switch (bwUserPhoneDirectoryRowCount) {
                    case 1:
                        phoneDirectoryEntry.Name = currentStringValue;
                        break;
                    case 2:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Number = currentStringValue;
                        }
                        break;
                    case 3:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Extension = currentStringValue;
                        }
                        break;
                    case 4:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Mobile = currentStringValue;
                        }
                        break;
                    case 5:
                        phoneDirectoryEntry.EmailAddress = currentStringValue;
                        break;
                    case 6:
                        phoneDirectoryEntry.Department = currentStringValue;
                        break;
                    case 7:
                        phoneDirectoryEntry.FirstName = currentStringValue;
                        break;
                    case 8:
                        phoneDirectoryEntry.LastName = currentStringValue;
                        break;
                    case 9:
                        phoneDirectoryEntry.UserId = currentStringValue;
                        break;
                    case 10:
                        phoneDirectoryEntry.Title = currentStringValue;
                        break;
                    default:
                        break;
                }
            }
            if (xpp.getName().equals("row")) {
                // Rows with an empty Name are logged and dropped.
                if (phoneDirectoryEntry.Name.length() > 0) {
                    phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
                    // A first or last name of "-" becomes empty before the display and sort names
                    // are built from them.
                    if (!db.isEmpty(phoneDirectoryEntry.FirstName) && phoneDirectoryEntry.FirstName.trim().equals("-"))
                        phoneDirectoryEntry.FirstName = "";
                    if (!db.isEmpty(phoneDirectoryEntry.LastName) && phoneDirectoryEntry.LastName.trim().equals("-"))
                        phoneDirectoryEntry.LastName = "";
                    // With the default setting the display name is "First Last"; any other value
                    // gives "Last First".
                    String displayNamePreferences = sp.getString("Display order", "Firstname, LastName");
                    if (displayNamePreferences.equals("Firstname, LastName")) {
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
                    } else {
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.LastName + " " + phoneDirectoryEntry.FirstName;
                    }
                    String sortOrder = sp.getString("Sort order", "Firstname, LastName");
                    if (sortOrder.equals("Firstname, LastName")) {
                        // In first-name order both parts are trimmed with nothing between; the
                        // other order joins them untrimmed. Example: "Ann " and "Lee" give
                        // "AnnLee".
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.FirstName.trim() + phoneDirectoryEntry.LastName.trim();
                    } else {
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.LastName + phoneDirectoryEntry.FirstName;
                    }
                    // If both parts are empty the display and sort names fall back to Name.
                    if (phoneDirectoryEntry.DisplayName.trim().length() == 0)
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.Name;
                    if (phoneDirectoryEntry.SortName.trim().length() == 0)
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.Name;

                    // An entry is stored only if it has a mobile, extension or number, or its
                    // first name is "Call Center".
                    if (phoneDirectoryEntry.Mobile.length() > 0
                            || phoneDirectoryEntry.Extension.length() > 0
                            || phoneDirectoryEntry.Number.length() > 0
                            || (phoneDirectoryEntry.FirstName != null && phoneDirectoryEntry.FirstName.equals("Call Center")) ) {
                        db.addPhoneDirectoryEntry(phoneDirectoryEntry);
                    } else {
                        Log.e("OCISession", "UserPhoneDirectoryGetListResponse - no good numbers - ignoring entry - DisplayName=" + phoneDirectoryEntry.DisplayName);
                    }
                } else {
                    Log.e("OCISession", "UserPhoneDirectoryGetListResponse - ignoring entry - FirstName:" + phoneDirectoryEntry.FirstName + " LastName:" + phoneDirectoryEntry.LastName);
                }
                // The entry is cleared and the column counter reset at every row end, stored or
                // not.
                phoneDirectoryEntry=null;
                bwUserPhoneDirectoryRowCount = 0;
            }
        }

        if (bwCommand.equals("UserCommPilotExpressGetResponse")) {
            if (xpp.getName().equals("profile")) {
                db.setAttributeValue("CommPilot Express", "profile", currentStringValue);
            }
        }

        if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) {
            if (xpp.getName().equals("isActive") || xpp.getName().equals("incomingCalls")) {
                db.setAttributeValue("Simultaneous Ring Personal", xpp.getName(), currentStringValue);
            }
            if (xpp.getName().equals("simRingPhoneNumber")) {
                // Each sim ring number is added with an empty second argument.
                db.addSimRingNumber(currentStringValue, "");
            }
        }

        if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
            if (xpp.getName().equals("entryName")) {
                personalDirectoryEntry.entryName = currentStringValue;
            }
            if (xpp.getName().equals("phoneNumber")) {
                personalDirectoryEntry.phoneNumber = currentStringValue;
            }
            // The entry is stored at the end of its "entry" element and cleared, so a new one must
            // exist before the next entry's fields.
            if (xpp.getName().equals("entry")) {
                db.addPersonalDirectoryEntry(personalDirectoryEntry);
                personalDirectoryEntry = null;
            }
        }

        if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
            if (xpp.getName().equals("col")) {
                // Empty columns leave the previous row's value in place but still advance the
                // column counter.
                if (currentStringValue != null && currentStringValue.length() > 0) {
                    switch (bwPortalColCount) {
                        case 0:
                            bwPortalName = currentStringValue;
                            break;
                        case 1:
                            bwPortalNumber = currentStringValue;
                            break;
                        case 2:
                            bwPortalExtension = currentStringValue;
                            break;
                        case 3:
                            bwPortalLanguage = currentStringValue;
                            break;
                    }
                }
                bwPortalColCount++;
            }
            if (xpp.getName().equals("row")) {
                db.addPortalNumber(bwPortalName, bwPortalNumber, bwPortalExtension, bwPortalLanguage);

                // The first portal number seen becomes the default call method portal number only
                // when none is stored yet.
                String portalNumber = db.getAttributeValue("Call Method", "portalNumber");
                if (portalNumber == null || portalNumber.length() == 0) {
                    db.setAttributeValue("Call Method", "portalNumber", bwPortalNumber);
                }

                bwPortalColCount = 0;
            }
        }

        if (bwCommand.startsWith("UserGroupNightForwardingGetResponse")) {
            if (xpp.getName().equals("forwardToPhoneNumber") || xpp.getName().equals("groupNightForwarding") || xpp.getName().equals("nightForwarding")) {
                Log.d("OCISession", "Group Night Forwarding,  " + xpp.getName() + "=" + currentStringValue);
                db.setAttributeValue("Group Night Forwarding", xpp.getName(), currentStringValue);
                if (xpp.getName().equals("forwardToPhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.startsWith("UserBroadWorksMobilityGetResponse")) {
            if (xpp.getName().equals("isActive") || xpp.getName().equals("phonesToRing") || xpp.getName().equals("mobilePhoneNumber") ||
                    xpp.getName().equals("alertClickToDialCalls") || xpp.getName().equals("alertGroupPagingCalls") || xpp.getName().equals("enableDiversionInhibitor") ||
                    xpp.getName().equals("requireAnswerConfirmation") || xpp.getName().equals("broadworksCallControl") || xpp.getName().equals("useSettingLevel") ||
                    xpp.getName().equals("denyCallOriginations") || xpp.getName().equals("denyCallTerminations")) {
                Log.d("OCISession", "BroadWorks Mobility,  " + xpp.getName() + "=" + currentStringValue);
                db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
                // A valid mobile number is added to history and triggers a request for its mobile
                // identity, answered in the branch below.
                if (xpp.getName().equals("mobilePhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                    this.send(OCI.UserBroadWorksMobilityMobileIdentityGetRequest.replace("MOBILENUMBER", currentStringValue));
                }
            }
        }

        if (bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse")) {

            {
                Log.d("OCISession", bwCommand + ",  " + xpp.getName() + "=" + currentStringValue);
                if (xpp.getName().equals("useMobilityCallingLineID")) {
                    db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
                }
            }
        }


        if (bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse")) {
            if (xpp.getName().equals("isActive") ||
                    xpp.getName().equals("processing") ||
                    xpp.getName().equals("voiceMessageDeliveryEmailAddress") ||
                    xpp.getName().equals("sendVoiceMessageNotifyEmail") ||
                    xpp.getName().equals("voiceMessageNotifyEmailAddress") ||
                    xpp.getName().equals("sendCarbonCopyVoiceMessage") ||
                    xpp.getName().equals("voiceMessageCarbonCopyEmailAddress") ||
                    xpp.getName().equals("transferOnZeroToPhoneNumber") ||
                    xpp.getName().equals("transferPhoneNumber") ||
                    xpp.getName().equals("alwaysRedirectToVoiceMail") ||
                    xpp.getName().equals("busyRedirectToVoiceMail") ||
                    xpp.getName().equals("noAnswerRedirectToVoiceMail")
                    ) {
                db.setAttributeValue("Voice Messaging User", xpp.getName(), currentStringValue);
                // Only the transfer number is checked and added to personal history.
                if (xpp.getName().equals("transferPhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.startsWith(OCI.GroupPasswordRulesGetResponse)) {
            // Empty element names or empty values are skipped, so an empty rule value never
            // replaces a stored one.
            if (xpp.getName() != null && xpp.getName().length() > 0 && currentStringValue != null && currentStringValue.length() > 0 ) {
                db.replaceAttributeValue(OCI.GroupPasswordRulesGetResponse, xpp.getName(), currentStringValue);
            }
        }
    }

}
