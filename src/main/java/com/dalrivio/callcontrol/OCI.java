/*
 * Holds OCI-P request documents as string templates, plus the reply names and element names used
 * to read the answers. Every template has the same envelope: an ISO-8859-1 XML header, a
 * BroadsoftDocument root, a sessionId element and one command. The command's xsi:type names the
 * request, and its echo attribute lets a reply be matched to what was sent. Upper-case words
 * inside a template are placeholders filled by plain text replacement. A template is only fit to
 * send once each of its placeholders has been replaced, because any word left over goes out as
 * literal element text. Substituted values land in element text, so a value holding &, < or > must
 * be escaped or the document stops being well-formed XML.
 */
package com.dalrivio.callcontrol;

/**
 * Templates for OCI-P requests and the OCI names the response handling compares. Senders
 * replace the upper-case placeholders (NAME, ISACTIVE, PHONENUMBER, SETTINGS, ...) with real
 * values; send() then replaces SESSION, USER and VERSION. These fields are static but not
 * final, like those of CAP.
 */
public class OCI
{

	// requests
	public static String AuthenticationRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"AuthenticationRequest\" xmlns=\"\" echo=\"AuthenticationRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * SIGNEDPASSWORD sits beside USER and is the only placeholder of its kind in this file, so it
	 * has to be filled in addition to the shared SESSION and USER replacement. The echo equals the
	 * xsi:type, including the 14sp4 suffix, so the reply comes back under that full name.
	 */
	public static String LoginRequest14sp4 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"LoginRequest14sp4\" xmlns=\"\" echo=\"LoginRequest14sp4\">\n"
			+ "<userId>USER</userId>\n"
			+ "<signedPassword>SIGNEDPASSWORD</signedPassword>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Needs only SESSION and USER, so it can be sent as soon as the shared replacement has run.
	 * The echo repeats the command name.
	 */
	public static String LogoutRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"LogoutRequest\" xmlns=\"\" echo=\"LogoutRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * OLDPASSWORD and NEWPASSWORD are placed straight into element text. A password containing &,
	 * < or > must therefore be escaped first. Characters outside ISO-8859-1 need character
	 * references, because the header declares that encoding for the whole document.
	 */
	public static String PasswordModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"PasswordModifyRequest\" xmlns=\"\" echo=\"PasswordModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<oldPassword>OLDPASSWORD</oldPassword>\n"
			+ "<newPassword>NEWPASSWORD</newPassword>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Has no userId element, so SESSION is the only shared placeholder it contains. This template
	 * and SystemSoftwareVersionGetRequestInitial send the same command and differ only in the
	 * echo, which lets a reply to one be told apart from a reply to the other.
	 */
	public static String SystemSoftwareVersionGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"SystemSoftwareVersionGetRequest\" xmlns=\"\" echo=\"SystemSoftwareVersionGetRequest\">\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Same request as SystemSoftwareVersionGetRequest; only the echo differs, and the response
	 * handling compares it.
	 */
	public static String SystemSoftwareVersionGetRequestInitial = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"SystemSoftwareVersionGetRequest\" xmlns=\"\" echo=\"SystemSoftwareVersionGetRequestInitial\">\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * VERSION (the request version, e.g. "21" or "") and ECHO are replaced by the sender.
	 */
	public static String UserGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserGetRequestVERSION\" xmlns=\"\" echo=\"ECHO\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * SERVICE is replaced by the service name, in the echo too: the answer is stored under the
	 * echoed name.
	 */
	public static String UserServiceIsAssignedRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserServiceIsAssignedRequest\" xmlns=\"\" echo=\"SERVICE\">\n"
			+ "<userId>USER</userId>\n"
			+ "<serviceName>SERVICE</serviceName>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The same request asked for a service pack; SERVICE is replaced by the pack name, in the echo
	 * too.
	 */
	public static String UserServicePackIsAssignedRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserServiceIsAssignedRequest\" xmlns=\"\" echo=\"SERVICE\">\n"
			+ "<userId>USER</userId>\n"
			+ "<servicePackName>SERVICE</servicePackName>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The 18 suffix is written into both the xsi:type and the echo. Unlike UserGetRequest, there
	 * is no VERSION placeholder here, so this template always sends the same request variant
	 * whatever the server release.
	 */
	public static String UserCallProcessingGetPolicyRequest18 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallProcessingGetPolicyRequest18\" xmlns=\"\" echo=\"UserCallProcessingGetPolicyRequest18\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The group requests carry SERVICEPROVIDERID and GROUPID, filled in by sendGroupCommand.
	 */
	public static String GroupGetRequest14sp7 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"GroupGetRequest14sp7\" xmlns=\"\" echo=\"GroupGetRequest14sp7\">\n"
			+ "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n"
			+ "<groupId>GROUPID</groupId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Like the other group templates, this one holds SERVICEPROVIDERID, and that word contains the
	 * text SERVICE. A plain replace of SERVICE run on it would corrupt the placeholder. The
	 * SERVICE placeholder therefore appears only in the service-assignment templates, and in any
	 * template that held both, SERVICEPROVIDERID would have to be replaced first.
	 */
	public static String GroupCallProcessingGetPolicyRequest18 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"GroupCallProcessingGetPolicyRequest18\" xmlns=\"\" echo=\"GroupCallProcessingGetPolicyRequest18\">\n"
			+ "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n"
			+ "<groupId>GROUPID</groupId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * includeEnterpriseDepartments is fixed to true, so enterprise departments are asked for along
	 * with the group's own. There is no userId element, so SESSION, SERVICEPROVIDERID and GROUPID
	 * are the only placeholders to fill.
	 */
	public static String GroupDepartmentGetListRequest18 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"GroupDepartmentGetListRequest18\" xmlns=\"\" echo=\"GroupDepartmentGetListRequest18\">\n"
			+ "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n"
			+ "<groupId>GROUPID</groupId>\n"
			+ "<includeEnterpriseDepartments>true</includeEnterpriseDepartments>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * A system-level query with no userId and no group keys, so SESSION is its only placeholder.
	 * The 19sp1 suffix is part of both the xsi:type and the echo, and the reply is recognised
	 * under that suffixed name.
	 */
	public static String SystemCallProcessingGetPolicyRequest19sp1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"SystemCallProcessingGetPolicyRequest19sp1\" xmlns=\"\" echo=\"SystemCallProcessingGetPolicyRequest19sp1\">\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * ECHO is replaced by the sender.
	 */
	public static String GroupPasswordRulesGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"GroupPasswordRulesGetRequest16\" xmlns=\"\" echo=\"ECHO\">\n"
			+ "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n"
			+ "<groupId>GROUPID</groupId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Lists the user's selective call acceptance criteria. Its echo equals its xsi:type, whereas
	 * the single-criteria get that follows drops the 16 suffix from its echo.
	 */
	public static String UserSelectiveCallAcceptanceGetCriteriaListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSelectiveCallAcceptanceGetCriteriaListRequest\" xmlns=\"\" echo=\"UserSelectiveCallAcceptanceGetCriteriaListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The xsi:type ends in 16 but the echo does not, so a reply is recognised under the unsuffixed
	 * name. NAME takes the criteria name, the same value the add and modify templates carry in
	 * their criteriaName elements.
	 */
	public static String UserSelectiveCallAcceptanceGetCriteriaRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSelectiveCallAcceptanceGetCriteriaRequest16\" xmlns=\"\" echo=\"UserSelectiveCallAcceptanceGetCriteriaRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<criteriaName>NAME</criteriaName>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * NAME is its only placeholder besides the shared ones. The fromDnCriteria part is fixed:
	 * selection Specified Only, anonymous and unavailable callers excluded, and one phoneNumber
	 * holding the literal text DUMMY. A criteria made from this template starts with that single
	 * entry unless the text is replaced before sending.
	 */
	public static String UserSelectiveCallAcceptanceAddCriteriaRequest16 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSelectiveCallAcceptanceAddCriteriaRequest16\" xmlns=\"\" echo=\"UserSelectiveCallAcceptanceAddCriteriaRequest16\">\n"
			+ "<userId>USER</userId>\n"
			+ "<criteriaName>NAME</criteriaName>\n"
			+ "<fromDnCriteria><fromDnCriteriaSelection>Specified Only</fromDnCriteriaSelection><includeAnonymousCallers>false</includeAnonymousCallers><includeUnavailableCallers>false</includeUnavailableCallers><phoneNumber>DUMMY</phoneNumber></fromDnCriteria>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Carries exactly one criteriaActivation entry, with NAME choosing the criteria and ISACTIVE
	 * its new state as text. Switching several criteria means sending this document once per
	 * criteria name.
	 */
	public static String UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest\" xmlns=\"\" echo=\"UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<criteriaActivation><criteriaName>NAME</criteriaName><isActive>ISACTIVE</isActive></criteriaActivation>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * SETTINGS is replaced by the criteria name and the fromDnCriteria element.
	 */
	public static String UserSelectiveCallAcceptanceModifyCriteriaRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSelectiveCallAcceptanceModifyCriteriaRequest\" xmlns=\"\" echo=\"UserSelectiveCallAcceptanceModifyCriteriaRequest\">\n"
			+ "<userId>USER</userId>SETTINGS\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * VERSION is replaced by the sender ("20" or "").
	 */
	public static String UserCallRecordingGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallRecordingGetRequestVERSION\" xmlns=\"\" echo=\"UserCallRecordingGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * RECORDINGOPTION takes the option as element text. Unlike UserCallRecordingGetRequest, this
	 * modify has no VERSION placeholder, so its xsi:type is always the unversioned name.
	 */
	public static String UserCallRecordingModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallRecordingModifyRequest\" xmlns=\"\" echo=\"UserCallRecordingModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<recordingOption>RECORDINGOPTION</recordingOption>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the modify that follows. Only the shared placeholders occur, and the
	 * echo repeats the command name.
	 */
	public static String UserCallingLineIDDeliveryBlockingGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallingLineIDDeliveryBlockingGetRequest\" xmlns=\"\" echo=\"UserCallingLineIDDeliveryBlockingGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * ISACTIVE is the only value carried, so each send sets the blocking state and nothing else.
	 */
	public static String UserCallingLineIDDeliveryBlockingModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallingLineIDDeliveryBlockingModifyRequest\" xmlns=\"\" echo=\"UserCallingLineIDDeliveryBlockingModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The request has no filter, period or limit elements, so which and how many log entries come
	 * back is decided by the server.
	 */
	public static String UserBasicCallLogsGetListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBasicCallLogsGetListRequest\" xmlns=\"\" echo=\"UserBasicCallLogsGetListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Only the shared placeholders. The echo repeats the command name, and the reply name
	 * UserDoNotDisturbGetResponse is kept further down.
	 */
	public static String UserDoNotDisturbGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserDoNotDisturbGetRequest\" xmlns=\"\" echo=\"UserDoNotDisturbGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Both ISACTIVE and RINGSPLASH must be replaced; leaving either one would send the placeholder
	 * word as the element value. The same RINGSPLASH word appears in the forwarding-always modify,
	 * where it fills isRingSplashActive instead of ringSplash.
	 */
	public static String UserDoNotDisturbModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserDoNotDisturbModifyRequest\" xmlns=\"\" echo=\"UserDoNotDisturbModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<ringSplash>RINGSPLASH</ringSplash>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Only the shared placeholders. The echo equals the xsi:type, so the reply carries this
	 * request's name.
	 */
	public static String UserGroupNightForwardingGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserGroupNightForwardingGetRequest\" xmlns=\"\" echo=\"UserGroupNightForwardingGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the forwarding-always modify. Only SESSION and USER need replacing.
	 */
	public static String UserCallForwardingAlwaysGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingAlwaysGetRequest\" xmlns=\"\" echo=\"UserCallForwardingAlwaysGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The forwardToPhoneNumber elements are removed whole by the sender when no number is set.
	 */
	public static String UserCallForwardingAlwaysModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingAlwaysModifyRequest\" xmlns=\"\" echo=\"UserCallForwardingAlwaysModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "<isRingSplashActive>RINGSPLASH</isRingSplashActive>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the not-reachable modify. The echo equals the xsi:type.
	 */
	public static String UserCallForwardingNotReachableGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingNotReachableGetRequest\" xmlns=\"\" echo=\"UserCallForwardingNotReachableGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Unlike the forwarding-always modify it has no ring-splash element, so only ISACTIVE and
	 * PHONENUMBER are filled. Replacing PHONENUMBER with an empty string leaves an empty
	 * forwardToPhoneNumber element in the document rather than removing it.
	 */
	public static String UserCallForwardingNotReachableModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingNotReachableModifyRequest\" xmlns=\"\" echo=\"UserCallForwardingNotReachableModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The xsi:type carries the 13mp16 suffix while the echo does not, so the reply is recognised
	 * under the plain name even though a versioned request was sent.
	 */
	public static String UserCallForwardingNoAnswerGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingNoAnswerGetRequest13mp16\" xmlns=\"\" echo=\"UserCallForwardingNoAnswerGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Besides ISACTIVE and PHONENUMBER it carries NOOFRINGS, which takes the ring count as text,
	 * for example "3". As in the other forwarding modifies, an empty PHONENUMBER still leaves an
	 * empty forwardToPhoneNumber element behind.
	 */
	public static String UserCallForwardingNoAnswerModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingNoAnswerModifyRequest\" xmlns=\"\" echo=\"UserCallForwardingNoAnswerModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "<numberOfRings>NOOFRINGS</numberOfRings>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the busy modify. Only the shared placeholders occur.
	 */
	public static String UserCallForwardingBusyGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingBusyGetRequest\" xmlns=\"\" echo=\"UserCallForwardingBusyGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Same shape as the not-reachable modify: ISACTIVE and PHONENUMBER, with no ring count and no
	 * ring splash.
	 */
	public static String UserCallForwardingBusyModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallForwardingBusyModifyRequest\" xmlns=\"\" echo=\"UserCallForwardingBusyModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the remote office modify. The echo repeats the command name.
	 */
	public static String UserRemoteOfficeGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserRemoteOfficeGetRequest\" xmlns=\"\" echo=\"UserRemoteOfficeGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Here PHONENUMBER fills remoteOfficePhoneNumber, not forwardToPhoneNumber. The placeholder
	 * word is shared with the forwarding templates, but the element it lands in is different.
	 */
	public static String UserRemoteOfficeModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserRemoteOfficeModifyRequest\" xmlns=\"\" echo=\"UserRemoteOfficeModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<remoteOfficePhoneNumber>PHONENUMBER</remoteOfficePhoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Asks only for the portals the user can pick from. The echo equals the xsi:type.
	 */
	public static String UserBroadWorksAnywhereGetAvailablePortalListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereGetAvailablePortalListRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereGetAvailablePortalListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the anywhere modify. Only SESSION and USER need replacing.
	 */
	public static String UserBroadWorksAnywhereGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereGetRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * ISACTIVE fills alertAllLocationsForClickToDialCalls, not an isActive element, so this modify
	 * sets only that one flag despite the placeholder's usual name.
	 */
	public static String UserBroadWorksAnywhereModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereModifyRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<alertAllLocationsForClickToDialCalls>ISACTIVE</alertAllLocationsForClickToDialCalls>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The echo carries the number after a colon; the response handling takes it from there.
	 */
	public static String UserBroadWorksAnywhereGetPhoneNumberRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereGetPhoneNumberRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereGetPhoneNumberRequest:PHONENUMBER\">\n"
			+ "<userId>USER</userId>\n"
			+ "<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Carries six placeholders besides the shared ones: PHONENUMBER, DESCRIPTION, ISACTIVE,
	 * BROADWORKSCALLCONTROL, USEDIVERSIONINHIBITOR and ANSWERCONFIRMATIONREQUIRED. Each fills
	 * exactly one element. DESCRIPTION is free text, so it is the value most likely to need &, <
	 * or > escaped.
	 */
	public static String UserBroadWorksAnywhereAddPhoneNumberRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereAddPhoneNumberRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereAddPhoneNumberRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "<description>DESCRIPTION</description>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<broadworksCallControl>BROADWORKSCALLCONTROL</broadworksCallControl>\n"
			+ "<useDiversionInhibitor>USEDIVERSIONINHIBITOR</useDiversionInhibitor>\n"
			+ "<answerConfirmationRequired>ANSWERCONFIRMATIONREQUIRED</answerConfirmationRequired>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The newPhoneNumber line is removed whole by the sender.
	 */
	public static String UserBroadWorksAnywhereModifyPhoneNumberRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereModifyPhoneNumberRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereModifyPhoneNumberRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "<newPhoneNumber>NEWNUMBER</newPhoneNumber>\n"
			+ "<description>DESCRIPTION</description>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<broadworksCallControl>BROADWORKSCALLCONTROL</broadworksCallControl>\n"
			+ "<useDiversionInhibitor>USEDIVERSIONINHIBITOR</useDiversionInhibitor>\n"
			+ "<answerConfirmationRequired>ANSWERCONFIRMATIONREQUIRED</answerConfirmationRequired>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * PHONENUMBER is its only placeholder. Unlike the get-phone-number request, its echo has no
	 * number appended, so replies to two deletions sent together carry the same echo.
	 */
	public static String UserBroadWorksAnywhereDeletePhoneNumberRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksAnywhereDeletePhoneNumberRequest\" xmlns=\"\" echo=\"UserBroadWorksAnywhereDeletePhoneNumberRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the call center modify. Only the shared placeholders occur.
	 */
	public static String UserCallCenterGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallCenterGetRequest\" xmlns=\"\" echo=\"UserCallCenterGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * AGENTACDSTATE and CALLCENTERAVAILABILITY are replaced by whole elements, or by nothing.
	 */
	public static String UserCallCenterModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCallCenterModifyRequest\" xmlns=\"\" echo=\"UserCallCenterModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "AGENTACDSTATE\n"
			+ "CALLCENTERAVAILABILITY\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the profile modify that follows. The echo repeats the command name.
	 */
	public static String UserCommPilotExpressGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCommPilotExpressGetRequest\" xmlns=\"\" echo=\"UserCommPilotExpressGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * PROFILE takes the profile value as element text and is the only setting this modify sends.
	 */
	public static String UserCommPilotExpressModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserCommPilotExpressModifyRequest\" xmlns=\"\" echo=\"UserCommPilotExpressModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<profile>PROFILE</profile>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the simultaneous ring modify. Only SESSION and USER need replacing.
	 */
	public static String UserSimultaneousRingPersonalGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSimultaneousRingPersonalGetRequest\" xmlns=\"\" echo=\"UserSimultaneousRingPersonalGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The empty number list is replaced whole by the sender when numbers are set.
	 */
	public static String UserSimultaneousRingPersonalModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserSimultaneousRingPersonalModifyRequest\" xmlns=\"\" echo=\"UserSimultaneousRingPersonalModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<incomingCalls>INCOMINGCALLS</incomingCalls>\n"
			+ "<simRingPhoneNumberList xsi:nil=\"true\"/>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the voice portal calling modify. The echo equals the xsi:type.
	 */
	public static String UserVoicePortalCallingGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserVoicePortalCallingGetRequest\" xmlns=\"\" echo=\"UserVoicePortalCallingGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * ISACTIVE is the only value carried, so each send sets just the on or off state of voice
	 * portal calling.
	 */
	public static String UserVoicePortalCallingModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserVoicePortalCallingModifyRequest\" xmlns=\"\" echo=\"UserVoicePortalCallingModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * For servers before release 17.
	 */
	public static String UserVoiceMessagingUserGetVoiceManagementRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserVoiceMessagingUserGetVoiceManagementRequest13mp8\" xmlns=\"\" echo=\"UserVoiceMessagingUserGetVoiceManagementRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Unlike the pre-17 template, its echo keeps the 17 suffix, so a reply shows which of the two
	 * requests it answers.
	 */
	public static String UserVoiceMessagingUserGetVoiceManagementRequest17 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserVoiceMessagingUserGetVoiceManagementRequest17\" xmlns=\"\" echo=\"UserVoiceMessagingUserGetVoiceManagementRequest17\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * SETTINGS sits right after the closing userId tag and is replaced by ready-made element text.
	 * Whatever goes in must already be complete, well-formed elements, because the template adds
	 * no wrapper around it.
	 */
	public static String UserVoiceMessagingUserModifyVoiceManagementRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserVoiceMessagingUserModifyVoiceManagementRequest\" xmlns=\"\" echo=\"UserVoiceMessagingUserModifyVoiceManagementRequest\">\n"
			+ "<userId>USER</userId>SETTINGS\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Read counterpart of the mobility modify. Only the shared placeholders occur.
	 */
	public static String UserBroadWorksMobilityGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksMobilityGetRequest\" xmlns=\"\" echo=\"UserBroadWorksMobilityGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * As with the voice management modify, SETTINGS is replaced by finished element text placed
	 * right after userId. An empty replacement sends the command with userId alone.
	 */
	public static String UserBroadWorksMobilityModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksMobilityModifyRequest\" xmlns=\"\" echo=\"UserBroadWorksMobilityModifyRequest\">\n"
			+ "<userId>USER</userId>SETTINGS\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * MOBILENUMBER selects which mobile identity is read. The echo does not include the number, so
	 * replies for different numbers carry the same echo.
	 */
	public static String UserBroadWorksMobilityMobileIdentityGetRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksMobilityMobileIdentityGetRequest\" xmlns=\"\" echo=\"UserBroadWorksMobilityMobileIdentityGetRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<mobileNumber>MOBILENUMBER</mobileNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * MOBILENUMBER picks the identity, and USEMOBILITYCLID fills useMobilityCallingLineID as text.
	 * These are the only two values this modify sends.
	 */
	public static String UserBroadWorksMobilityMobileIdentityModifyRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserBroadWorksMobilityMobileIdentityModifyRequest\" xmlns=\"\" echo=\"UserBroadWorksMobilityMobileIdentityModifyRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<mobileNumber>MOBILENUMBER</mobileNumber>\n"
			+ "<useMobilityCallingLineID>USEMOBILITYCLID</useMobilityCallingLineID>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * callingLineIdPhoneNumber is the only element sent, filled from CLID. That word also occurs
	 * inside USEMOBILITYCLID, but the two never share a template.
	 */
	public static String UserModifyRequest17sp4 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserModifyRequest17sp4\" xmlns=\"\" echo=\"UserModifyRequest17sp4\">\n"
			+ "<userId>USER</userId>\n"
			+ "<callingLineIdPhoneNumber>CLID</callingLineIdPhoneNumber>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * includeCommonPhoneList is fixed to true and no search criteria are given, so the whole
	 * directory plus the common list is requested. The MTN variant uses the same xsi:type but
	 * narrows the result to one department and echoes a different name.
	 */
	public static String UserPhoneDirectoryGetListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserPhoneDirectoryGetListRequest\" xmlns=\"\" echo=\"UserPhoneDirectoryGetListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "<includeCommonPhoneList>true</includeCommonPhoneList>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * The phone directory limited to one department of the group (DEPARTMENT, SERVICEPROVIDERID and
	 * GROUPID are filled in by the sender).
	 */
	public static String UserPhoneDirectoryGetListRequestMTN = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserPhoneDirectoryGetListRequest\" xmlns=\"\" echo=\"UserPhoneDirectoryGetListRequestMTN\">\n"
			+ "<userId>USER</userId>\n"
			+ "<includeCommonPhoneList>true</includeCommonPhoneList>\n"
			+ "<searchCriteriaExactUserDepartment><departmentKey xsi:type=\"GroupDepartmentKey\"><serviceProviderId>SERVICEPROVIDERID</serviceProviderId><groupId>GROUPID</groupId><name>DEPARTMENT</name></departmentKey></searchCriteriaExactUserDepartment>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	/**
	 * Only the shared placeholders. Its reply is matched by the name
	 * UserPersonalPhoneListGetListResponse below.
	 */
	public static String UserPersonalPhoneListGetListRequest = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n"
			+ "<command xsi:type=\"UserPersonalPhoneListGetListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListGetListRequest\">\n"
			+ "<userId>USER</userId>\n"
			+ "</command>\n"
			+ "</BroadsoftDocument>\n";

	// response names
	public static String AuthenticationResponse = "AuthenticationResponse";
	/**
	 * Compared as a prefix, so it also matches the versioned response names.
	 */
	public static String UserGetResponse = "UserGetResponse";
	/**
	 * Name for the reply to GroupGetRequest14sp7. The request's xsi:type carries 14sp7, while this
	 * name has no suffix.
	 */
	public static String GroupGetResponse = "GroupGetResponse";
	/**
	 * Name for the reply to UserDoNotDisturbGetRequest.
	 */
	public static String UserDoNotDisturbGetResponse = "UserDoNotDisturbGetResponse";
	/**
	 * Shared by the plain directory request and the MTN variant, since both send the same xsi:type
	 * and differ only in their echo.
	 */
	public static String UserPhoneDirectoryGetListResponse = "UserPhoneDirectoryGetListResponse";
	/**
	 * Name for the reply to UserPersonalPhoneListGetListRequest.
	 */
	public static String UserPersonalPhoneListGetListResponse = "UserPersonalPhoneListGetListResponse";
	/**
	 * Also the DB section the password rules are stored under.
	 */
	public static String GroupPasswordRulesGetResponse = "GroupPasswordRulesGetResponse";

	// echo of the GroupPasswordRulesGetRequest that ends a verification
	public static String InitialGroupPasswordRulesGetResponse = "InitialGroupPasswordRulesGetResponse";

	// attribute keys, the element names of the responses
	public static String A_groupId = "groupId";
	/**
	 * Together with A_groupId, this key gives the pair of values the group templates need for
	 * SERVICEPROVIDERID and GROUPID.
	 */
	public static String A_serviceProviderId = "serviceProviderId";
	/**
	 * Key for the deviceName element. Like the other A_ keys, it is the element's own name, so a
	 * lookup only succeeds when the case matches exactly.
	 */
	public static String A_deviceName = "deviceName";
	/**
	 * The password rule keys that follow are the element names of the password rules reply, stored
	 * as strings exactly as they appear in the XML.
	 */
	public static String A_PasswordRule_disallowUserId = "disallowUserId";
	/**
	 * Key for the rule on reusing the old password unchanged.
	 */
	public static String A_PasswordRule_disallowOldPassword = "disallowOldPassword";
	/**
	 * Key for the rule on reusing the old password reversed.
	 */
	public static String A_PasswordRule_disallowReversedOldPassword = "disallowReversedOldPassword";
	/**
	 * Flag paired with numberOfPreviousPasswords, the next key, which holds the count.
	 */
	public static String A_PasswordRule_disallowPreviousPasswords = "disallowPreviousPasswords";
	/**
	 * Count that goes with disallowPreviousPasswords. Its value is element text, so it has to be
	 * parsed before use as a number.
	 */
	public static String A_PasswordRule_numberOfPreviousPasswords = "numberOfPreviousPasswords";
	/**
	 * The restrictMin keys from here on come in flag and count pairs: restrictMinDigits with
	 * minDigits, and so on.
	 */
	public static String A_PasswordRule_restrictMinDigits = "restrictMinDigits";
	/**
	 * Count that goes with restrictMinDigits.
	 */
	public static String A_PasswordRule_minDigits = "minDigits";
	/**
	 * Flag paired with minUpperCaseLetters.
	 */
	public static String A_PasswordRule_restrictMinUpperCaseLetters = "restrictMinUpperCaseLetters";
	/**
	 * Count that goes with restrictMinUpperCaseLetters.
	 */
	public static String A_PasswordRule_minUpperCaseLetters = "minUpperCaseLetters";
	/**
	 * Flag paired with minLowerCaseLetters.
	 */
	public static String A_PasswordRule_restrictMinLowerCaseLetters = "restrictMinLowerCaseLetters";
	/**
	 * Count that goes with restrictMinLowerCaseLetters.
	 */
	public static String A_PasswordRule_minLowerCaseLetters = "minLowerCaseLetters";
	/**
	 * Flag paired with minNonAlphanumericCharacters.
	 */
	public static String A_PasswordRule_restrictMinNonAlphanumericCharacters = "restrictMinNonAlphanumericCharacters";
	/**
	 * Count that goes with restrictMinNonAlphanumericCharacters.
	 */
	public static String A_PasswordRule_minNonAlphanumericCharacters = "minNonAlphanumericCharacters";
	/**
	 * Unlike the counts above, minLength has no restrict flag beside it, so it is read on its own.
	 */
	public static String A_PasswordRule_minLength = "minLength";

}
