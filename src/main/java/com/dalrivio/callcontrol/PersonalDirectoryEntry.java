package com.dalrivio.callcontrol;

/**
 * Holder for one personal phone list entry; all fields start as empty strings, not null.
 */
public class PersonalDirectoryEntry {
    public String entryName;
    public String phoneNumber;

    /**
     * A new entry holds two empty strings, not null. The fields are public and can still be set to
     * null later.
     */
    public PersonalDirectoryEntry() {
        super();
        this.entryName = "";
        this.phoneNumber = "";
    }
}
