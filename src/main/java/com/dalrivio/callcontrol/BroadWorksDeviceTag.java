/*
 * Holds one device tag as a name and value pair, both empty by default.
 */
package com.dalrivio.callcontrol;

public class BroadWorksDeviceTag {
	public String name = "";
	public String value = "";
}
