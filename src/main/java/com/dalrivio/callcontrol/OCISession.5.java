package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.net.Socket;
import org.xmlpull.v1.XmlPullParser;

public class OCISession extends Service {

	Socket s = null;

	static Context ociContext;

	private String bwCommand = "";

	private String bwCommandEcho = "";
	private String bwQueriedServiceName = "";
	private String currentStringValue = "";

	private int bwCallCenterRowCount = 0;
	private int bwUserPhoneDirectoryRowCount = 0;
	private int bwPortalColCount = 0;
	
	private String bwPortalName = null;
	private String bwPortalNumber = null;
	private String bwPortalExtension = null;
	private String bwPortalLanguage = null;

	private int bwSCACriteriaListRowCount = 0;

	private CallCenter cc = null;
	private AnywhereLocation location = null;
	private PhoneDirectoryEntry phoneDirectoryEntry = null;
	private PersonalDirectoryEntry personalDirectoryEntry = null;
	private GroupDepartmentListEntry departmentEntry = null;
	private BroadWorksDeviceTag broadWorksDeviceTag = null;

	private int departmentColCount = 0;

	class logEntryType {
		String name;
		String type;
		String date;
		String time;
		String callLogId;
		String phoneNumber;
		String countryCode;
	}

	private logEntryType logEntry;
	DB db = null;

	/**
	 * Logs the row count and then each row. Reading starts from the cursor's current position, so
	 * rows already passed are skipped. The cursor is closed only when closeIt is set.
	 */
	public static void printCursor(String words, Cursor c, boolean closeIt) {
		Log.d("OCISession", words + c.getCount());
		while(c.moveToNext()) {
			// Loop through each row
			String cursorRow = c.getColumnCount() + " columns";
			for (int cols = 0; cols < c.getColumnCount(); cols++) {
				cursorRow = cursorRow + ", "
						+ c.getColumnName(cols) + " = "
						+ c.getString(cols);
			}

			Log.d("OCISession", cursorRow);
		}
		
		if (closeIt) {
			c.close();
		}
	}

	/**
	 * Returns true only for non-empty text made of digits, spaces, parentheses, slash, plus and
	 * minus once trimmed. Null or blank input gives false.
	 */
	public static boolean isPhoneNumber(String foo) {
		if (foo != null) {
			foo = foo.trim();
			if (foo != null && foo.length() > 0 && foo.matches("^([0-9\\(\\)\\/\\+ \\-]*)$")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles an opening tag from the pull parser. A "command" element begins a new response: it
	 * records the response type and echo, and empties the matching stored data, so the rows that
	 * follow replace the old data rather than being added to it. Tags met later are matched
	 * against the type recorded here.
	 */
	private void processStartElement(XmlPullParser xpp) {
		new ObscuredSharedPreferences(
				ociContext, ociContext.getSharedPreferences(
						ociContext.getPackageName(), Context.MODE_PRIVATE));
		// Every start tag clears the text buffer, so character data collected for one element
		// never carries over into the next.
		currentStringValue = "";
		if (xpp.getName().equals("command")) {
			bwCommandEcho = "";
			bwCommand = "";
			bwQueriedServiceName = "";
			// If "type" and "xsi:type" both appear, the later attribute wins. A command with
			// neither attribute leaves bwCommand empty, and then no branch below matches.
			for (Integer i = 0; i < xpp.getAttributeCount(); i++) {
				if(xpp.getAttributeName(i).equals("xsi:type") ||
						xpp.getAttributeName(i).equals("type") 
						) {
						bwCommand = xpp.getAttributeValue(i);
				}

				if (xpp.getAttributeName(i).equals("echo")) {
					bwCommandEcho = xpp.getAttributeValue(i);
				}
			}
			
			// A prefix match, so any response type whose name starts with this also clears these
			// two fields.
			if (bwCommand.startsWith("UserGetResponse")) {
				// CLIDPhoneNumber, name
				db.setAttributeValue("User Information", "callingLineIdPhoneNumber", "");
				db.setAttributeValue("User Information", "name", "");
			}
			if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
				db.emptyCallLog();
			}
			if (bwCommand.equals("UserCallCenterGetResponse")) {
				db.emptyCallCenters();
				db.setAttributeValue("Call Center", "agentACDState", "");
				bwCallCenterRowCount = 0;
			}

			if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
				db.emptyAnywhereLocations();
			}
			if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) {
				location = new AnywhereLocation();

				// The echo carries the request name and a colon before the number. For example,
				// "UserBroadWorksAnywhereGetPhoneNumberRequest:5551234" leaves "5551234". An empty
				// remainder leaves the location's number unset.
				String phonenumberFromCommand = bwCommandEcho.replace("UserBroadWorksAnywhereGetPhoneNumberRequest:", "");
				// Now, set the row to the right number, if we can
				if (phonenumberFromCommand != null && phonenumberFromCommand.length() > 0) {
					location.phoneNumber = phonenumberFromCommand;
				}
			}

			if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) {
				db.emptySimRingNumbers();
			}

			if (bwCommand.equals("UserCommPilotExpressGetResponse")) {
				db.setAttributeValue("CommPilot Express","profile","none");
			}
			if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
				Log.d("OCISession",
						"processStartElement - UserPhoneDirectoryGetListResponse");
				db.emptyPhoneDirectory();
			}
			if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
				db.emptyPersonalDirectory();
			}
			if (bwCommand
					.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
				db.emptyAnywherePortalList();
			}

			if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
				db.emptySCANumbers();
			}
			if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
				db.setAttributeValue("Selective Call Acceptance","isCreated","false");
			}
			if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse)) {
			}
			if (bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)) {
			}
		}
		// This check runs for every tag, not just "command", because bwCommand still holds the
		// type of the command being parsed. Each "row" resets the column counter, so column
		// positions count from zero within each row.
		if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
            if(xpp.getName().equals("row")) {
				bwSCACriteriaListRowCount = 0;
			}
		}
		if (bwCommand.equals("UserCallCenterGetResponse")) {
			if (xpp.getName().equals("row")) {
				cc = new CallCenter();

			}
		}
		if ((bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse)) || (bwCommand.startsWith((BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)))) {
			if (xpp.getName().equals("row")) {
				broadWorksDeviceTag = new BroadWorksDeviceTag();

			}
		}

		if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
			if (xpp.getName().equals("row")) {
				location = new AnywhereLocation();
			}
		}
		if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
			if (xpp.getName().equals("row")) {
				bwUserPhoneDirectoryRowCount = 0;
				phoneDirectoryEntry = new PhoneDirectoryEntry();
			}
		}
		// Personal Directory
		if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
			if (xpp.getName().equals("entry")) {
				personalDirectoryEntry = new PersonalDirectoryEntry();
			}
		}
		// Each placed, received or missed element starts a new log entry, and the list kind comes
		// from the tag name.
		if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
			if (xpp.getName().equals("placed")
					|| xpp.getName().equals("received")
					|| xpp.getName().equals("missed")) {
				logEntry = new logEntryType();
			}
		}
		// Portal fields are reset to null for each row, so a column missing from one row cannot
		// keep the previous row's value.
		if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
			if (xpp.getName().equals("row")) {
				bwPortalColCount = 0;
				bwPortalName = null;
				bwPortalNumber = null;
				bwPortalExtension = null;
				bwPortalLanguage = null;
			}
		}
		if (bwCommand.startsWith("GroupDepartmentGetListResponse")) {
			if (xpp.getName().equals("row")) {
				departmentColCount = 0;
				departmentEntry = new GroupDepartmentListEntry();
			}
		}

	}
}
