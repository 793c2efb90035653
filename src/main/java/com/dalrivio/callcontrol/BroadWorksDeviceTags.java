/*
 * Holds only string constants: request and response names for fetching device tags, and private
 * keys for table rows, columns and headings.
 */
package com.dalrivio.callcontrol;

public class BroadWorksDeviceTags {
	// keys
	public static String kDeviceTagsTable				= "deviceTagsTable";
	/**
	 * Names come in request/response pairs with a shared stem, one pair for group custom tags and
	 * one for user device tags.
	 */
	public static String GroupAccessDeviceCustomTagGetListRequest  = "GroupAccessDeviceCustomTagGetListRequest";
	public static String GroupAccessDeviceCustomTagGetListResponse = "GroupAccessDeviceCustomTagGetListResponse";
	public static String UserAccessDeviceTagsGetRequest = "UserAccessDeviceTagsGetRequest";
	public static String UserAccessDeviceTagsGetResponse= "UserAccessDeviceTagsGetResponse";
	// some keys
	private static String kCol							= "col";
	private static String kRow							= "row";
	private static String kColHeading_Tag_Name			= "Tag Name";
	private static String kColHeading_Tag_Value			= "Tag Value";
	
}
