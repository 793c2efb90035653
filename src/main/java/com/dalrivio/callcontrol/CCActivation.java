/*
 * Checks the device's activation with a remote service and stores the account details it returns.
 * checkActivationCode opens the obscured preferences, builds a query URL from the stored username
 * and the device ID, and starts a background thread. That thread reads the whole body into html
 * and posts checkActivationCodeResponseReceived to mHandler, which parses key=value lines into the
 * username and hostname preferences, commits, then runs the caller's callback. The fields carry
 * state between these steps, so checkActivationCode must set them before the thread runs.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCActivation {
	
	public static final String TAG = "callcontrolCCActivation";
	
    private String html = "";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the response handling runs on that thread.
     */
    private Handler mHandler = new Handler();

	URL checkURL = null;
	Runnable checkCompletedCallback = null;
	SharedPreferences sp = null;
	SharedPreferences.Editor pe = null;
    
    /**
     * A Thread can be started only once, so each instance supports one check; a second start()
     * throws, and checkActivationCode's catch block logs it.
     */
    private Thread checkActivationCodeInBackground = new Thread() {
        public void run() {
			try {
				// open URLConnection
				URLConnection ucon = checkURL.openConnection();
				InputStream is = ucon.getInputStream();
				
				BufferedInputStream bis = new BufferedInputStream(is);
				
				// Bytes are appended one at a time and the buffer grows past its initial 50 as
				// needed; the text is then decoded with the platform default charset.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = bis.read()) != -1) {
	                baf.append((byte) current);
				}
				/* Convert the Bytes read to a String. */
				html = new String(baf.toByteArray());
				mHandler.post(checkActivationCodeResponseReceived);	// hand the answer to the UI thread
			} catch (Exception e) {
				// On any failure nothing is posted, so no preference changes and the callback
				// never runs.
				Log.e(TAG, "checkActivationCodeInBackground exception: " + e.getLocalizedMessage());
			}
        }
    };
  
    private Runnable checkActivationCodeResponseReceived = new Runnable() {
        public void run() {
        	pe = sp.edit();
        	// An empty body is only logged; the commit and callback below still run.
        	if (html.length() > 0) {
        		Log.e(TAG, "checkActivationCodeInBackground completed with answer: " + html);
        		if (html.indexOf("error=") == -1)
        		{
        			Log.e(TAG, "checkActivationCodeInBackground - answer is OK : OK");
        			String[] lines = html.split("\n");
        			// Parsing needs exactly 4 or 5 lines; split drops trailing empty strings, so a
        			// final newline adds none. A line such as BWUserID=u1 stores u1 under
        			// username.
        			if (lines != null && (lines.length == 4 || lines.length == 5)) {
	        			for (String s : lines)
	        			{
	        				String[] vals = s.split("=");
	        				// A value that itself contains '=' splits into three or more parts and
	        				// is ignored.
	        				if (vals.length == 2) {
	        					if (vals[0].equals("BWUserID")) {
	        						pe.putString("username", vals[1]);
	        					}
	        					if (vals[0].equals("BWEWSURL")) {
	        						pe.putString("hostname", vals[1]);
	        					}
	        					if (vals[0].equals("allowedit")) {
	        					}
	        				}
	        			}
        			} else {
    	        		Log.e(TAG, "checkActivationCodeInBackground - lines.length : " + lines.length);
            		}
        		} else {
        			Log.e(TAG, "checkActivationCodeInBackground - answer is not OK : " + html.split("=")[1]);
        		}
        	} else {
        		Log.e(TAG, "checkActivationCodeInBackground completed with no answer (bad bad bad)."); 
            }
        	// commit any data
        	pe.commit();
        	// run call back
        	if (checkCompletedCallback != null) {
        		checkCompletedCallback.run();
        	}
        }
    };
	
	public void checkActivationCode(Context c, Runnable completedCallback) {

		// Same preferences store that AccountActivity reads the signedin flag from.
		sp = new ObscuredSharedPreferences(c, c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE));
        checkCompletedCallback = completedCallback;
		pe = sp.edit();
		pe.commit();

        String activationcode = "";
        String username = "";
  	
 
        String deviceid = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	
    	try {
    		username = URLEncoder.encode(sp.getString("username", ""), "UTF-8");
    	} catch (UnsupportedEncodingException e1) {
    		e1.printStackTrace();
    	}
     
        try {
        	String url = "https://activation.example/ccisactivated.php?u=" + username + "&c=" + activationcode + "&udid=" + deviceid;
        	checkURL = new URL(url);
        	Log.e(TAG, "checking " + activationcode + " with activation.example");
        	// start returns at once; the outcome arrives later through mHandler.
        	checkActivationCodeInBackground.start();
        }
        catch (Exception e) {
        	Log.e(TAG, "reportUsage exception: " + e.getLocalizedMessage());
        }
	}

}
