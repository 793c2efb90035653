/*
 * Provides static helpers for the call-control client: hex digests of credential strings, a
 * timestamp string, extraction of a command's type attribute, and a null-or-empty test. The static
 * initializer creates one MessageDigest per algorithm. Each digest method locks its shared
 * instance, encodes the input with the shared charset, hashes it, and writes every byte as two
 * lowercase hex characters through toAsciiHexNibble.
 */
package com.dalrivio.callcontrol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OCIClientUtil {
    /**
     * Each output length is twice the digest size in bytes, one hex character per nibble: SHA-1
     * gives 20 bytes and so 40 characters, and MD5 gives 16 bytes and so 32.
     */
    private static final int shaOutputLength = 40;
    private static final int md5OutputLength = 32;
    /**
     * Strings are turned into bytes with the JVM's file.encoding property, or ISO-8859-1 when it
     * is unset. The same non-ASCII input can therefore hash differently under different default
     * encodings.
     */
    private static String charSet = System.getProperty("file.encoding", "ISO-8859-1");
    private static MessageDigest sha, sha256, sha512, md5;

    // command kinds accepted by extractCommandTypeFromCommand
    public static int OCI_COMMAND = 1, CAP_COMMAND;

    static final String TAG = "callcontrolOCIClientUtil";

    static {
        // SHA-256 and SHA-512 share one try block, so if the SHA-256 lookup throws, sha512 is
        // never assigned either. Lookup failures are only logged, which leaves the field null
        // instead of failing class loading.
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            sha512 = MessageDigest.getInstance("SHA-512");
        } catch (Exception e) {
            Log.v(TAG, "Failed to initialize SHA-256 MessageDigest, Exception: " + e.getMessage());
        }
        try {
            // The algorithm name "SHA" resolves to SHA-1 on standard providers, which is why
            // shaMessageDigest reads 20 digest bytes.
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            Log.v(TAG, "Failed to initialize SHA MessageDigest, Exception: " + e.getMessage());
        }
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.v(TAG, "Failed to initialize MD5 MessageDigest, Exception: " + e.getMessage());
        }
    }

    public static String sha512MessageDigest( String credentialString ) {
        String value = credentialString;
        synchronized(sha512) {
            byte[] hashValue;

            if (sha512 != null) {
                try {
                    hashValue = sha512.digest(credentialString.getBytes(charSet));
                } catch (UnsupportedEncodingException e) {
                    Log.v( TAG, "SHA-512 Digest UnsupportedEncodingException: " + e.getMessage());
                    // An encoding failure returns null rather than the input, so callers must
                    // handle a null result.
                    value = null;
                    return value;
                }

                char[] digested = new char[128];

                for (int i = 0; i < 64; i++) {
                    // Masking before shifting keeps the byte's sign out of the result. Byte 0xA7
                    // widens to the int -89, yet (x & 0xF0) >> 4 gives 10 and x & 0x0F gives 7,
                    // which print as "a7".
                    int d1 = (hashValue[i] & 0xF0) >> 4;
                    int d2 = (hashValue[i] & 0x0F);
                    digested[i * 2] = toAsciiHexNibble(d1);
                    digested[i * 2 + 1] = toAsciiHexNibble(d2);
                }
                value = new String(digested);
                sha512.reset();
            } else {
                Log.v( TAG, "sha512 == null ");
            }

            return value;
        }
    }


    public static String sha256MessageDigest( String credentialString ) {
        String value = credentialString;
        synchronized(sha256) {
            byte[] hashValue;

            if (sha256 != null) {
                try {
                    hashValue = sha256.digest(credentialString.getBytes(charSet));
                } catch (UnsupportedEncodingException e) {
                    Log.v( TAG, "SHA-256 Digest UnsupportedEncodingException: " + e.getMessage());
                    value = null;
                    return value;
                }

                char[] digested = new char[64];

                for (int i = 0; i < 32; i++) {
                    int d1 = (hashValue[i] & 0xF0) >> 4;
                    int d2 = (hashValue[i] & 0x0F);
                    digested[i * 2] = toAsciiHexNibble(d1);
                    digested[i * 2 + 1] = toAsciiHexNibble(d2);
                }
                value = new String(digested);
                sha256.reset();
            } else {
                Log.v( TAG, "sha256 == null ");
            }

            return value;
        }
    }


    public static String shaMessageDigest( String credentialString ) {
        String value = credentialString;

        synchronized(sha) {
            byte[] hashValue;
            if (sha != null) {
                try {
                    hashValue = sha.digest(credentialString.getBytes(charSet));
                } catch (UnsupportedEncodingException e) {
                    Log.v( TAG, "SHA Digest UnsupportedEncodingException: " + e.getMessage());
                    value = null;
                    return value;
                }

                char[] digested = new char[shaOutputLength];

                for (int i = 0; i < 20; i++) {
                    int d1 = (hashValue[i] & 0xF0) >> 4;
                    int d2 = (hashValue[i] & 0x0F);
                    digested[i * 2] = toAsciiHexNibble(d1);
                    digested[i * 2 + 1] = toAsciiHexNibble(d2);
                }
                value = new String(digested);
                sha.reset();
            }
            return value;
        }
    }

    public static String md5MessageDigest( String credentialString ) {
        String value = credentialString;
        byte[] asciiCredentials;
        synchronized(md5) {
            if (md5 != null) {
                try {
                    asciiCredentials = credentialString.getBytes(charSet);
                } catch (UnsupportedEncodingException e) {
                    Log.v( TAG, "MD5 Digest UnsupportedEncodingException: " + e.getMessage());
                    value = null;
                    return value;
                }

                byte[] hashValue = md5.digest(asciiCredentials);

                char[] digested = new char[md5OutputLength];

                for (int i = 0; i < 16; i++) {
                    int d1 = (hashValue[i] & 0xF0) >> 4;
                    int d2 = (hashValue[i] & 0x0F);

                    digested[i * 2] = toAsciiHexNibble(d1);
                    digested[i * 2 + 1] = toAsciiHexNibble(d2);
                }
                value = new String(digested);

            }

            return value;
        }
    }


    /**
     * A new SimpleDateFormat is built on each call because instances of that class are not safe to
     * share between threads. The output uses the default locale and time zone, puts milliseconds
     * after the seconds and ends with the zone name.
     */
    public static String getCurrentDataTime(){
        SimpleDateFormat dtfNow = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS zzz");
        Date today = new Date();
        return dtfNow.format(today);
    }

    /**
     * Returns the text between the keyword's opening quote and the next quote, so xsi:type="Abc"
     * yields "Abc". A null command, one no longer than the keyword, one without the keyword, or
     * one with no closing quote yields "". Only the first occurrence of the keyword is read.
     */
    public static String extractCommandTypeFromCommand(int commandType, String command){
        String result = "";
        String keyword = "xsi:type=\"";

        // CAP_COMMAND is never assigned and so holds 0, while OCI_COMMAND is 1. Any other
        // commandType, including unknown values, takes the xsi:type branch.
        if (commandType == OCIClientUtil.CAP_COMMAND){
            // CAP Command type keyword is commandType for example <commandType="Profile">
            keyword = "commandType=\"";
        } else {
            // OCI Command type keyword is xsi:type
            keyword = "xsi:type=\"";
        }

        if (command != null && command.length() > keyword.length()){
            if (command.indexOf(keyword) > -1){
                String cmdLine = command.substring(command.indexOf(keyword) + keyword.length(), command.length());
                // Cuts at the first closing quote after the keyword; without one the result stays "".
                if (cmdLine.indexOf("\"") > -1) {
                    result = cmdLine.substring(0, cmdLine.indexOf("\""));
                }
            }
        }
        return result;
    }

    public static boolean isNullOrEmpty( String in ) {
        return (in == null) || (in.length() == 0);
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f', so digests come out lowercase. The
     * digest loops mask both nibbles to 0 to 15, so they never reach the '!' branch.
     */
    private static char toAsciiHexNibble(int hexValue){
        char asciiNibble;

        if (( hexValue >= 0 ) && ( hexValue <= 9 )){
            asciiNibble = (char)(hexValue + '0');
        } else if (( hexValue >= 10 ) && ( hexValue <= 15 )){
            asciiNibble = (char)(( hexValue - 10 ) + 'a');
        } else {
            asciiNibble = '!';
        }
        return asciiNibble;
    }
}
