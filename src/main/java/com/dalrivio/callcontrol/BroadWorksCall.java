package com.dalrivio.callcontrol;

/**
 * Plain data holder; an idle state and empty names are the defaults until a server update fills
 * them in.
 */
public class BroadWorksCall {
	// a BroadWorksCall is a call in a variety of states. These include states that will all (?) be found when talking to a Broadworks server.
	public int id = 0; // database id
	public String callid = ""; // call id from Broadworks server
	public String remoteName = "";
	public String remoteNumber = "";
	public bwStates bwState = bwStates.idle;
	public enum bwStates {idle, alerting, active, held, remoteHeld, released, detached, clientAlerting};
	public enum bwPersonalities {
		broadWorksOriginator,           // In this role, a client is effectively an originator but the call resides on a Broadworks
		originator,                     // client is the call origination party
		destination                     // client is the call termination party (see midCall - ringing client)
	}
	public bwPersonalities bwPersonality = bwPersonalities.broadWorksOriginator;
	public int bwReleaseCause = 0;
	public int callType = 0;
	/**
	 * Timestamps stay 0 until set, so 0 means the event has not happened.
	 */
	public long callAnswerTime = 0;
	public long callStartTime = 0;
	public int appearance = 0;
	/**
	 * The redirect fields stay null, not empty, when the call was not redirected.
	 */
	public String bwRedirectFromName = null;
	public String bwRedirectFromReason = null;
	public String bwRedirectFromNumber = null;
	public BroadWorksCall() {
	}
}
