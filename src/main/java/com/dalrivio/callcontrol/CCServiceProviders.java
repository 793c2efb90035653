/*
 * Downloads the list of service providers from a web service and replaces the local database list
 * with it. updateServiceProviders reads the app label and version from the package manager,
 * URL-encodes them into a query and starts a background thread. That thread reads the reply into
 * html and posts updateServiceProvidersResponseReceived to mHandler. That runnable parses
 * semicolon-separated lines into DB rows and then runs the caller's callback. html, checkURL,
 * mContext and the callback carry state across these steps.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCServiceProviders {
	public static final String TAG = "callcontrolCCServiceProviders";
	
	private static final String AMPERSAND = "&";
	private static final String EQUAL = "=";
	private String html = "";
	/**
	 * Bound to the Looper of the thread that builds the instance; parsing, DB writes and the
	 * callback run on that thread.
	 */
	private Handler mHandler = new Handler();
	URL checkURL = null;
	Runnable checkCompletedCallback = null;
	Context mContext = null;
	
	public void updateServiceProviders(Context context, Runnable checkCompletedCallback) {
		String appName = "";
		mContext = context;
		// Defaults kept if the package lookup fails: version code 1 with an empty name and label,
		// giving appVersion "(1)".
		int versionCode = 1;
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			appName = context.getPackageManager().getApplicationLabel(
					context.getApplicationInfo()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		// For example, versionName "2.3" and versionCode 45 give "2.3(45)", which URLEncoder turns
		// into "2.3%2845%29".
		String appVersion = versionName.concat("(" + versionCode + ")");
		
		try {
			appName = URLEncoder.encode(appName, "utf-8");
			appVersion = URLEncoder.encode(appVersion, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
		}
		
		this.checkCompletedCallback = checkCompletedCallback;
		try {
			String urlString;
			urlString = "https://".concat("svc").concat(".").concat("vendor").concat(".").concat("example").concat("/");
			urlString = urlString.concat("sp2").concat(".").concat("php");
			urlString = urlString.concat("?");
			urlString = urlString.concat("appname" + EQUAL + appName);
			urlString = urlString.concat(AMPERSAND + "appversion" + EQUAL + appVersion);

			checkURL = new URL(urlString);
			Log.e(TAG, "updating list of service providers from vendor");
			// The thread object is a field, so each instance can start it once; a repeated call
			// throws IllegalThreadStateException, which the generic catch logs.
			updateServiceProvidersInBackground.start();
		} catch (MalformedURLException e) {
			Log.e(TAG, "updateServiceProviders MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "updateServiceProviders exception: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the reply into a buffer sized at first for 50 bytes and decodes it with the platform
	 * default charset. If any exception occurs, nothing is posted, so neither the list update nor
	 * the callback happens.
	 */
	private Thread updateServiceProvidersInBackground = new Thread() {
		public void run() {
			try {
				URLConnection URLc = checkURL.openConnection();
				InputStream in = URLc.getInputStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = buf.read()) != -1) {
					baf.append((byte) current);
				}
				buf.close();
				html = new String(baf.toByteArray());
				mHandler.post(updateServiceProvidersResponseReceived);
			} catch (SocketException e) {
				Log.e(TAG, "updateServiceProviders SocketException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "updateServiceProviders IOException: " + e.getMessage());
				Log.e(TAG, "updateServiceProviders IOException: " + e.getLocalizedMessage());
			} catch (Exception e) {
				Log.e(TAG, "updateServiceProvidersInBackground exception: " + e.getLocalizedMessage());
			}
		}
	};
	
	private Runnable updateServiceProvidersResponseReceived = new Runnable(){
		public void run() {
			// An empty reply skips parsing and leaves the stored list as it was.
			if(html.length() > 0) {
				Log.e(TAG, "updateServiceProvidersInBackground completed");
				// Any occurrence of "Not Found" rejects the whole reply and keeps the current
				// list.
				if (html.indexOf("Not Found") == -1) {
					Log.e(TAG, "updateServiceProvidersInBackground - answer is OK");
					String[] lines = html.split("\n");
					// The list is rebuilt only for 1 to 249 lines; a reply of 250 or more lines
					// keeps the existing list.
					if (lines != null && lines.length > 0 && lines.length < 250) {
						DB db = new DB(mContext);
						db.open();
						// The list is emptied before the inserts, so afterwards it holds only rows
						// parsed from this reply plus the "other" entry; lines that fail to parse
						// are lost rather than kept from before.
						db.emptyServiceProviderList();
						for (String line : lines) {
							String[] elements = line.split(";");
							// Each line must be displayName;name;country;flag. For example,
							// "A;b;NL;1" becomes ("A","b","NL","true"), and any flag other than
							// exactly "1" is stored as "false". split drops trailing empty fields,
							// so a line ending in ";" yields 3 elements and is skipped.
							if (elements.length == 4) {
								String displayName = elements[0];
								String name = elements[1];
								String country = elements[2];
								String assigned = "false";
								if (elements[3].equals("1")) assigned = "true";
								db.addServiceProvider(displayName, name, country, assigned);
							} else {
								Log.e(TAG, "updateServiceProvidersInBackground - error in line: " + line + 
										" - elements.length : " + elements.length);
							}
						}
						// An "other" entry with empty name and country is appended after the
						// parsed rows every time the list is rebuilt.
						db.addServiceProvider("other", "", "", "false");
					} else {
						Log.e(TAG, "updateServiceProvidersInBackground - malformed answer, lines.length : " + lines.length);
					}
				} else {
					Log.e(TAG, "updateServiceProvidersInBackground - answer contained Not Found");
				}
			} else {
				Log.e(TAG, "updateServiceProvidersInBackground completed with no answer (bad bad bad).");
			}
			// Runs whether or not the list was replaced, but only after a reply was fully read.
			if(checkCompletedCallback != null) checkCompletedCallback.run();
		}
	};
}
