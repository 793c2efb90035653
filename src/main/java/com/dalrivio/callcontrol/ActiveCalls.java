package com.dalrivio.callcontrol;

import java.util.ArrayList;

// all calls that form a single conference

public class ActiveCalls {
	/**
	 * Starts as null, so addCallId and addReplaceCall throw until a list is assigned, while the
	 * find and remove methods just do nothing.
	 */
	public ArrayList<BroadWorksCall> calls = null;
	public String action = "";
	public String status = "";	// stores state data for handling incoming messages, determining calls that are 'established'
	public String bwConferenceState = "";	// Releasing, Dialing etc.
	public boolean offHook = false;	// a MakeCallResponse has been issued, but server has not sent an "Alerting" message
	public ActiveCalls() {
	}
	public BroadWorksCall findCallId(String value) {
		if (calls != null)
		{
			for (BroadWorksCall call : calls )
			{
				// Throws if any stored call has a null callid.
				if (call.callid.equals(value)) return call;
			}
		}
		return null;
	}
	public void addCallId(String value) {
		BroadWorksCall newCall = new BroadWorksCall();
		newCall.callid = value;
		calls.add( newCall );
	}
	public void removeCallId(String value) {
		BroadWorksCall match = null;
		if (calls != null)
		{
			for (BroadWorksCall call : calls )
			{
				// Keeps scanning after a match, so if several calls share an id only the last
				// match is removed.
				if (call.callid.equals(value)) match = call;
			}
		}
		if (match != null)
		{
			calls.remove( match );
		}
	}
	// remove call with same callid if exists, and put new call into listOfCalls
	public void addReplaceCall(BroadWorksCall newCall) {
		// Removes at most one earlier entry with this id before appending, so the new call goes to
		// the end of the list.
		removeCallId(  newCall.callid );
		calls.add(  newCall );
	}
}
