/*
 * Defines integer codes for the messages the app passes around, and turns any code back into its
 * constant name for logging. The codes fall in three bands: 4 to 12, 20 to 38 and 108 to 118, and
 * the last band has gaps. name() is the only method. It switches over every constant declared here
 * and falls back to the plain number, so a code added without a matching case still logs, but only
 * as a number.
 */
package com.dalrivio.callcontrol;

public class Messages {

    /**
     * The fields are static final ints set from literals, so each is a compile-time constant. That
     * is what lets name() use them as case labels. It also means the compiler copies their values
     * into the code that reads them, so after a number changes, every class that uses it must be
     * recompiled.
     */
    static final int MSG_CALLLOG_UPDATED = 4;
    static final int MSG_SETTINGS_UPDATED = 5;
    static final int MSG_SETTINGS_ERROR = 6;
    static final int MSG_SETTINGS_SUCCESS = 7;
    static final int MSG_OCI_STATUS_UPDATE = 8;
    static final int MSG_OCI_VERIFY_DONE = 9;
    static final int MSG_DIRECTORY_UPDATED = 10;
    static final int MSG_SERVICES_UPDATED = 11;
    static final int MSG_PERSONAL_DIRECTORY_UPDATED = 12;
    /**
     * Values in this group start at 108 and skip 110 and 112. A new code must not reuse any value
     * already declared, because two case labels with the same value in name() stop the class from
     * compiling.
     */
    static final int MSG_SHOWINCALL = 108;
    static final int MSG_SHOWKEYPAD = 109;
    static final int MSG_PROFILE_UPDATE = 111;
    static final int MSG_CAP_ACTION_UPDATE = 113;
    static final int MSG_CAP_STATUS_UPDATE = 114;
    static final int MSG_CAP_ENABLE_TRANSFER = 115;
    static final int MSG_CAP_ENABLE_TRANSFER_TO_VM = 116;
    static final int MSG_CAP_CALL_UPDATE = 117;
    static final int MSG_PHONE_PERMISSION_MISSING = 118;

    /**
     * The per-service update codes run without gaps from 20 to 38, clear of the bands at 4 to 12
     * and 108 to 118.
     */
    static final int MSG_RO_UPDATED = 20;
    static final int MSG_DND_UPDATED = 21;
    static final int MSG_CFA_UPDATED = 22;
    static final int MSG_CFB_UPDATED = 23;
    static final int MSG_CFNA_UPDATED = 24;
    static final int MSG_CFNR_UPDATED = 25;
    static final int MSG_ANYWHERE_UPDATED = 26;
    static final int MSG_CPE_UPDATED = 27;
    static final int MSG_SR_UPDATED = 28;
    static final int MSG_CIDB_UPDATED = 29;
    static final int MSG_CC_UPDATED = 30;
    static final int MSG_MOBILITY_UPDATED = 31;
    static final int MSG_VOICEMESSAGING_UPDATED = 32;
    static final int MSG_GNF_UPDATED = 33;
    static final int MSG_SCA_UPDATED = 34;
    static final int MSG_CR_UPDATED = 35;
    static final int MSG_PASSWORD_UPDATED = 36;
    static final int MSG_PASSWORD_EXPIRED = 37;
    static final int MSG_PASSWORD_EXPIRES_SOON = 38;

    /**
     * Returns the constant's own name for a known code: 21 gives "MSG_DND_UPDATED" and 117 gives
     * "MSG_CAP_CALL_UPDATE". It reads no state, so the result depends only on the argument.
     */
    static String name(int msg) {
        String reply;
        // The case order differs from the declaration order, but that does not change the result,
        // because each label matches exactly one value.
        switch (msg) {
            case MSG_CALLLOG_UPDATED:
                reply = "MSG_CALLLOG_UPDATED";
                break;
            case MSG_SETTINGS_UPDATED:
                reply = "MSG_SETTINGS_UPDATED";
                break;
            case MSG_SETTINGS_ERROR:
                reply = "MSG_SETTINGS_ERROR";
                break;
            case MSG_SETTINGS_SUCCESS:
                reply = "MSG_SETTINGS_SUCCESS";
                break;
            case MSG_OCI_STATUS_UPDATE:
                reply = "MSG_OCI_STATUS_UPDATE";
                break;
            case MSG_OCI_VERIFY_DONE:
                reply = "MSG_OCI_VERIFY_DONE";
                break;
            case MSG_DIRECTORY_UPDATED:
                reply = "MSG_DIRECTORY_UPDATED";
                break;
            case MSG_SERVICES_UPDATED:
                reply = "MSG_SERVICES_UPDATED";
                break;
            case MSG_PERSONAL_DIRECTORY_UPDATED:
                reply = "MSG_PERSONAL_DIRECTORY_UPDATED";
                break;
            case MSG_SHOWINCALL:
                reply = "MSG_SHOWINCALL";
                break;
            case MSG_SHOWKEYPAD:
                reply = "MSG_SHOWKEYPAD";
                break;
            case MSG_PROFILE_UPDATE:
                reply = "MSG_PROFILE_UPDATE";
                break;
            case MSG_RO_UPDATED:
                reply = "MSG_RO_UPDATED";
                break;
            case MSG_DND_UPDATED:
                reply = "MSG_DND_UPDATED";
                break;
            case MSG_CFA_UPDATED:
                reply = "MSG_CFA_UPDATED";
                break;
            case MSG_CFB_UPDATED:
                reply = "MSG_CFB_UPDATED";
                break;
            case MSG_CFNA_UPDATED:
                reply = "MSG_CFNA_UPDATED";
                break;
            case MSG_CFNR_UPDATED:
                reply = "MSG_CFNR_UPDATED";
                break;
            case MSG_ANYWHERE_UPDATED:
                reply = "MSG_ANYWHERE_UPDATED";
                break;
            case MSG_CPE_UPDATED:
                reply = "MSG_CPE_UPDATED";
                break;
            case MSG_SR_UPDATED:
                reply = "MSG_SR_UPDATED";
                break;
            case MSG_GNF_UPDATED:
                reply = "MSG_GNF_UPDATED";
                break;
            case MSG_CIDB_UPDATED:
                reply = "MSG_CIDB_UPDATED";
                break;
            case MSG_CC_UPDATED:
                reply = "MSG_CC_UPDATED";
                break;
            case MSG_MOBILITY_UPDATED:
                reply = "MSG_MOBILITY_UPDATED";
                break;
            case MSG_VOICEMESSAGING_UPDATED:
                reply = "MSG_VOICEMESSAGING_UPDATED";
                break;
            case MSG_SCA_UPDATED:
                reply = "MSG_SCA_UPDATED";
                break;
            case MSG_CR_UPDATED:
                reply = "MSG_CR_UPDATED";
                break;
            case MSG_PASSWORD_UPDATED:
                reply = "MSG_PASSWORD_UPDATED";
                break;
            case MSG_PASSWORD_EXPIRED:
                reply = "MSG_PASSWORD_EXPIRED";
                break;
            case MSG_PASSWORD_EXPIRES_SOON:
                reply = "MSG_PASSWORD_EXPIRES_SOON";
                break;
            case MSG_CAP_ACTION_UPDATE:
                reply = "MSG_CAP_ACTION_UPDATE";
                break;
            case MSG_CAP_STATUS_UPDATE:
                reply = "MSG_CAP_STATUS_UPDATE";
                break;
            case MSG_CAP_ENABLE_TRANSFER:
                reply = "MSG_CAP_ENABLE_TRANSFER";
                break;
            case MSG_CAP_ENABLE_TRANSFER_TO_VM:
                reply = "MSG_CAP_ENABLE_TRANSFER_TO_VM";
                break;
            case MSG_CAP_CALL_UPDATE:
                reply = "MSG_CAP_CALL_UPDATE";
                break;
            case MSG_PHONE_PERMISSION_MISSING:
                reply = "MSG_PHONE_PERMISSION_MISSING";
                break;
            // Unknown codes come back as their decimal text, so 110 gives "110" and -1 gives "-1";
            // the method never returns null.
            default:
                reply = String.valueOf(msg);
                break;
        }
        return reply;
    }

}
