/*
 * Plain holder for one location's settings, with every flag kept as a string that defaults to
 * "false" rather than as a boolean.
 */
package com.dalrivio.callcontrol;

public class AnywhereLocation {
	public String description = "";
	public String phoneNumber = "";
	public String isActive = "false";
	public String broadworksCallControl = "false";
	public String useDiversionInhibitor = "false";
	public String answerConfirmationRequired = "false";
	public String dirty = "false";
	public String action = "";
	public AnywhereLocation() {
	}
}
