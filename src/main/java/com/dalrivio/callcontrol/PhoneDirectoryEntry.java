/*
 * Plain record of one directory entry: twelve public string fields that callers fill in directly,
 * as DBTest sets Name and Number before passing the object to DB.addPhoneDirectoryEntry.
 */
package com.dalrivio.callcontrol;

/**
 * Holder for one phone directory entry; all fields start as empty strings, not null.
 */
public class PhoneDirectoryEntry {
    public String Name;
    public String Number;
    public String Extension;
    public String Mobile;
    public String EmailAddress;
    public String Department;
    public String FirstName;
    public String LastName;
    public String UserId;
    public String Title;
    public String DisplayName;
    public String SortName;

    /**
     * An entry with only some fields filled still holds "" rather than null in all the others.
     */
    public PhoneDirectoryEntry() {
        super();
        this.Name = "";
        this.Number = "";
        this.Extension = "";
        this.Mobile = "";
        this.EmailAddress = "";
        this.Department = "";
        this.FirstName = "";
        this.LastName = "";
        this.UserId = "";
        this.Title = "";
        this.DisplayName = "";
        this.SortName = "";
    }
}
