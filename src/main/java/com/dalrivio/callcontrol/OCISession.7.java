package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.Service;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Timer;

public class OCISession extends Service {
    private static String XML_BEGIN_TAG = "<?xml version=\"1.0\" encoding=\"";
    private static String BSDOC_END_TAG = "</BroadsoftDocument>" ;
    public static boolean connected= false;
    public static ConnectionStates connectionState;
    public static String DEFAULT_ENCODING = "ISO-8859-1";

    public enum ConnectionStates { OCIStateNotConnected, OCIStateConnecting, OCIStateConnected, OCIStateLogin, OCIStateReady, OCIStateNotVerified, OCIStateNotLicensed }
    InputStream in;
    Socket s = null;
    Timer pingTimer = null;

    private String lookupPhoneNumber(String phoneNumber){
        String contactName = null ;

        // Without contact permission the lookup returns null, just as for an unknown number.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
            // defines the columns I'm interested in
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            // encodes the phone number to fit into a URI
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            // query time
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            // if the cursor is empty, the phone number is not in our contact list;
            // with several matches the last one wins
            while(cursor.moveToNext()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
            cursor.close();
        }

        return contactName ;
    }

  class OciReceiver implements Runnable {
      @Override
    public void run() {
        Log.d("OCISession", "ociReceiver.run() ");
        String sessionBuffer = "";
        Integer rBytes = 0;
        try {
            while (connected) {
                byte byteBuffer[] = new byte[10000];
                // read() returns -1 at end of stream and 0 only for an empty buffer, so nothing is
                // appended then, and the loop keeps spinning until connected is cleared.
                rBytes = in.read(byteBuffer);
                if (rBytes > 0) {
                    String encoding = OCISession.DEFAULT_ENCODING; // default
                    // ISO-8859-1 decoding cannot split a multibyte character across reads, so
                    // chunks can be concatenated safely before the real encoding is known.
                    sessionBuffer += new String(byteBuffer, 0, rBytes, encoding);
                    int i;
                    if (sessionBuffer.contains(XML_BEGIN_TAG) && sessionBuffer.contains(BSDOC_END_TAG)) {
                        // Takes the encoding from the first XML declaration only when the quoted
                        // name is 5 to 9 characters long; otherwise the buffer stays decoded as
                        // ISO-8859-1 for this read.
                        i = sessionBuffer.indexOf(XML_BEGIN_TAG) + XML_BEGIN_TAG.length();
                        int j = sessionBuffer.indexOf("\"", i);
                        int k = j - i;
                        if (k > 4 && k < 10) {
                            encoding = sessionBuffer.substring(i, j);
                            Log.d("OCISession", "encoding:" + encoding);
                        }
                        // Splits every complete document out of the buffer; a trailing partial
                        // document stays buffered until a later read completes it.
                        while (sessionBuffer.indexOf(BSDOC_END_TAG) > 0) {
                            i = sessionBuffer.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length();
                            String msg1;
                            if (encoding.equals(OCISession.DEFAULT_ENCODING)) // default
                                msg1 = sessionBuffer.substring(0, i);
                            else
                                msg1 = new String(sessionBuffer.substring(0, i).getBytes(OCISession.DEFAULT_ENCODING), encoding);
                            if (i < sessionBuffer.length())
                                sessionBuffer = sessionBuffer.substring(sessionBuffer.indexOf(BSDOC_END_TAG) + BSDOC_END_TAG.length() + 1, sessionBuffer.length());
                            else
                                sessionBuffer = "";
                            if (msg1 != null && msg1.length() > 0)
                                msgReceived(msg1);
                        }
                    }
                    if (sessionBuffer != null && sessionBuffer.trim().length() > 0 && !sessionBuffer.contains(XML_BEGIN_TAG)) {
                        Log.d("OCISession", "ociReceiver - buffer with no XML_BEGIN_TAG:" + sessionBuffer);
                    }
                }
            }
        } catch (IOException e) {
            Log.d("OCISession", "ociReceiver - IOException - " + e.getMessage());
            connected = false;
            connectionState = ConnectionStates.OCIStateNotConnected;
        } catch (java.lang.NullPointerException e) {
            Log.d("OCISession", "ociReceiver - NullPointerException - " + e.getMessage());
            connected = false;
            connectionState = ConnectionStates.OCIStateNotConnected;
        }
        // Stops keep-alive pings once the receiver exits, for any reason.
        if(pingTimer !=  null) pingTimer.cancel() ;
        pingTimer = null ;
        Log.d("OCISession", "ociReceiver.run() ended....");
    }

  }
}
