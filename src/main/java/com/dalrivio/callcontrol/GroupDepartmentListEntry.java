/*
 * A plain holder for one department's fields; the constructor sets each to an empty string, so a
 * new entry holds no null fields.
 */
package com.dalrivio.callcontrol;

public class GroupDepartmentListEntry {
    public String IsEnterpriseDepartment;
    public String DepartmentName;
    public String FullPathName;
    public String callingLineIdName;
    public String callingLineIdPhoneNumber;

    public GroupDepartmentListEntry() {
        super();
        this.IsEnterpriseDepartment = "";
        this.DepartmentName = "";
        this.FullPathName = "";
        this.callingLineIdName = "";
        this.callingLineIdPhoneNumber = "";
    }
}
