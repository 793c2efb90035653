package com.dalrivio.callcontrol;

/**
 * Holds one call center's id, service user id, name, number, extension, availability and
 * logoff-allowed values.
 */
public class CallCenter {
    public int id = 0;
    public String ServiceUserId = "";
    public String Name = "";
    public String PhoneNumber = "";
    public String Extension = "";
    public String Available = "";
    public String LogoffAllowed = "";
}
