/*
 * Holds the CAP messages this client sends as XML strings, each a BroadsoftDocument of protocol
 * version 13.0 with one command element. Uppercase tokens such as USER, USERID, APPLICATIONID,
 * CALLID and NUMBER mark where request values go, so each string must be filled in before it is
 * sent. The messages cover registration, call actions built on the callAction command, and
 * information requests. Also kept are the text forms of booleans and switches, command names and
 * the initial-update action name.
 */
package com.dalrivio.callcontrol;

public class CAP
{
 
	/**
	 * Capitalised forms, "True"/"False" and "On"/"Off", not Java's lowercase boolean text.
	 */
	public static String TRUE  = "True";
	public static String FALSE = "False";
	public static String ON = "On";
	public static String OFF = "Off";
	
	// commands
    public static String COMMAND = "command";
    public static String CMD_REGISTER_RESPONSE = "registerResponse";
    public static String CMD_PROFILE_UPDATE    = "profileUpdate";
    /**
     * Same text as the commandType attribute in the unRegister template below.
     */
    public static String CMD_UNREGISTER		   = "unRegister";
    public static String CMD_SESSION_UPDATE    = "sessionUpdate";
    public static String CMD_CALL_UPDATE 	   = "callUpdate";
    
	// actions
	public static String INITIAL_UPDATE = "initialUpdate";
	
	// command related
	public static String acknowledgement = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"acknowledgement\">"
							+ " <commandData> \n"
							+ "<user"
							+ " userType=\"CallClient\"" + " userUid=\"USERID\""
							+ " id=\"USER\">" + " <message" + " messageName=\"MESSAGENAME\"" + "/>"
							+ " <applicationId>APPLICATIONID</applicationId> \n" + "</user>"
							+ " </commandData> \n"
							+ "</command> </BroadsoftDocument>";
	
	/**
	 * Identifies the user through an id element and sends no password; registerRequest has the
	 * same shape plus a securePassword element holding SIGNEDPASSWORD. Ends with a newline after
	 * the closing tag, as infoRequest does.
	 */
	public static String registerAuthentication = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"registerAuthentication\">"
							+ " <commandData> \n"
							+ "<user"
							+ " userType=\"CallClient\">"
							+ " <id>USER</id>"
							+ " <applicationId>APPLICATIONID</applicationId> \n" + "</user>"
							+ " </commandData> \n"
							+ "</command> </BroadsoftDocument>\n";
	
		public static String registerRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"registerRequest\">"
							+ " <commandData>"+"\n"
							+ "<user"+" userType=\"CallClient\">"
							+ " <id>USER</id>"+"\n"
							+ "<securePassword>SIGNEDPASSWORD</securePassword>"
							+ " <applicationId>APPLICATIONID</applicationId>" + "\n"
              +"</user> </commandData>"+"\n"
              +"</command> </BroadsoftDocument>";
		
	/**
	 * From here on the user element carries the user as id and userUid attributes instead of an id
	 * child element; the logout reason is fixed as ClientLogout.
	 */
	public static String unRegister = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"unRegister\">"
							+ " <commandData> \n"
							+ "<user"
							+ " userLogoutReason=\"ClientLogout\""	+ " userType=\"CallClient\""
							+ " userUid=\"USERID\""
							+ " id=\"USER\"> \n"
							+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
							+ "</commandData> </command> \n"
							+ "</BroadsoftDocument>";
	
	
	/**
	 * Generic single-call action: ACTION fills actionType and CALLID is the only parameter.
	 */
	public static String callAction = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"callAction\">"
							+ " <commandData> \n"
							+ "<user"
							+ " userType=\"CallClient\""
							+ " userUid=\"USERID\""
							+ " id=\"USER\"> \n"
							+ "<action"
							+ " actionType=\"ACTION\"> \n"
							+ "<actionParam"
							+ " actionParamName=\"CallId\">CALLID</actionParam> \n"
							+ "</action> \n"
							+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
							+ "</commandData> </command> \n"
							+ "</BroadsoftDocument>";
	
	/**
	 * Conference start takes two CallId parameters, CALLID1 then CALLID2.
	 */
	public static String callActionConfStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"ConfStart\"> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID1</actionParam> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID2</actionParam> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	/**
	 * Dial takes only a Number parameter and no call id; Redial below takes no parameters at all.
	 */
	public static String callActionDial = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"Dial\"> \n"
			+ "<actionParam actionParamName=\"Number\">NUMBER</actionParam> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	public static String callActionRedial = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"Redial\"> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	/**
	 * Xfer and XferVM share one layout, a CallId then a Number, and differ only in actionType.
	 */
	public static String callActionXfer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"Xfer\"> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID</actionParam> \n"
			+ "<actionParam actionParamName=\"Number\">NUMBER</actionParam> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	public static String callActionXferVM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"XferVM\"> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID</actionParam> \n"
			+ "<actionParam actionParamName=\"Number\">NUMBER</actionParam> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	/**
	 * Takes two CallId parameters like ConfStart rather than a Number.
	 */
	public static String callActionXferConsult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
			+ "<command commandType=\"callAction\">"
			+ " <commandData> \n"
			+ "<user userType=\"CallClient\""
			+ " userUid=\"USERID\""
			+ " id=\"USER\"> \n"
			+ "<action actionType=\"XferConsult\"> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID1</actionParam> \n"
			+ "<actionParam actionParamName=\"CallId\">CALLID2</actionParam> \n"
			+ "</action> \n"
			+ "<applicationId>APPLICATIONID</applicationId> </user> \n"
			+ "</commandData> </command> \n"
			+ "</BroadsoftDocument>";
	
	/**
	 * Needs no user or application id; its command data holds only an empty capVersionRequest
	 * element.
	 */
	public static String infoRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"infoRequest\">"
							+ " <commandData> \n"
							+ "<capVersionRequest/>"
							+ "\n</commandData>"
							+ "\n</command> </BroadsoftDocument>\n";
	
	
	/**
	 * Unlike the other templates this is an instance field, so it is read from a CAP object rather
	 * than from the class; its commandData is empty.
	 */
	public String serverStatusRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ " <BroadsoftDocument protocol=\"CAP\" version=\"13.0\"> \n"
							+ "<command commandType=\"serverStatusRequest\"> \n"
							+ "<commandData/>"
							+ "\n</command> \n"
							+ "</BroadsoftDocument>";
	
	
	

}
