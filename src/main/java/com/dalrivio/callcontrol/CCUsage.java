/*
 * Sends a usage report for the installed app and stored account to a web service and logs the
 * reply. reportUsage gathers the app name and version from the package manager, a server version
 * and assignment flags from the DB, the device model and OS release from Build, and settings from
 * the obscured preferences. It builds them into one query URL and starts a background thread. That
 * thread reads the reply into html and posts usageResponseReceived to mHandler, which only logs
 * it.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class CCUsage {
	public static final String TAG = "callcontrolCCUsage";

	private static final String AMPERSAND = "&";
	private static final String EQUAL = "=";
	private String html = "";
	/**
	 * Bound to the Looper of the constructing thread, where usageResponseReceived runs.
	 */
	private Handler mHandler = new Handler();
	URL usageURL = null;
	/**
	 * Static, so each reportUsage call replaces the DB shared by all CCUsage objects; every value
	 * read from it is taken before the thread starts.
	 */
	private static DB db;

	public void reportUsage(Context context) {
		String provider = "";
		int versionCode = 1;
		String versionName = "";
		String appName = "";
		try {
			// The provider meta-data value decides how appName is found and which extra query
			// fields are sent. Without a meta-data bundle, metaData is null, and the
			// NullPointerException catch leaves provider empty and skips the version and name
			// lookups.
			provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
					PackageManager.GET_META_DATA).metaData.getString("provider");
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// For these two provider values the name comes from the app_name string resource
			// instead of the application label.
			if (provider != null && (provider.equals("swisscom") || provider.equals("vodafone"))) {
				appName = context.getString(R.string.app_name);
			} else {
				appName = context.getPackageManager().getApplicationLabel(
						context.getApplicationInfo()).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		// For example, "2.3" with version code 45 gives "2.3(45)"; this value goes into the query
		// without further encoding.
		String appVersion = versionName.concat("(" + versionCode + ")");
		
		db = new DB(context);
		db.open();

		final SharedPreferences preferences = 
			new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
		boolean useSSL = false;
		// Defaults kept if encoding fails: ssl is reported as false and the username is sent.
		boolean sendUserName = true;

		String oci = db.getAttributeValue("Server version", "version");

		String user = "";
		String host = "";
		String model = "";
		String apiversion = "";
		try {
			user = URLEncoder.encode(preferences.getString("username", ""), "UTF-8");
			host = URLEncoder.encode(preferences.getString("hostname", ""), "UTF-8");
			// Concatenating "" turns a null Build field into the text "null" rather than passing
			// null to encode.
			model = URLEncoder.encode(Build.MODEL + "", "UTF-8");
			apiversion = URLEncoder.encode(Build.VERSION.RELEASE + "", "UTF-8");
			appName = URLEncoder.encode(appName, "UTF-8");
			useSSL = preferences.getBoolean("useSSL", false);
			// The "beta" preference, true by default, decides whether the encoded username and
			// beta=1 are added below.
			sendUserName = preferences.getBoolean("beta", true);
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "UnsupportedEncodingException e1: " + e1.getMessage());
		}
		
		// The unencoded username is run through md5MessageDigest for the d parameter; the encoded
		// copy in user is what goes into u.
		String username = preferences.getString("username", "");
		try {
			String urlString;
			String md5username = OCIClientUtil.md5MessageDigest(username);

			urlString = "https://".concat("svc").concat(".").concat("vendor").concat(".").concat("example").concat("/");
			urlString = urlString.concat("cc").concat(".").concat("php");
			urlString = urlString.concat("?d" + "="+md5username);
			urlString = urlString.concat(AMPERSAND + "h" + EQUAL + host);
			urlString = urlString.concat(AMPERSAND + "bwversion" + EQUAL + oci);
			urlString = urlString.concat(AMPERSAND + "model" + EQUAL + model);
			urlString = urlString.concat(AMPERSAND + "version" + EQUAL + apiversion);
			urlString = urlString.concat(AMPERSAND + "appname" + EQUAL + appName);
			urlString = urlString.concat(AMPERSAND + "appversion" + EQUAL + appVersion);
			// Booleans are appended as the text "true" or "false".
			urlString = urlString.concat(AMPERSAND + "ssl" + EQUAL + useSSL);
			if(sendUserName) {
				urlString = urlString.concat(AMPERSAND + "u" + EQUAL + user);					
				urlString = urlString.concat(AMPERSAND + "beta" + EQUAL + 1);										
			}
			// Putting the constant first keeps a null provider from throwing; provider-specific
			// assignment flags are added only for a matching value.
			if ("tdc".equals(provider)) {
				urlString = urlString.concat(AMPERSAND + "Mobilenabling" + EQUAL + db.isAssigned("Mobilenabling"));
			}
			if ("routit".equals(provider)) {
				urlString = urlString.concat(AMPERSAND + "CallControl_Basic_V1" + EQUAL + db.isAssigned("CallControl_Basic_V1"));
				urlString = urlString.concat(AMPERSAND + "CallControl_Advance_V1" + EQUAL + db.isAssigned("CallControl_Advance_V1"));
			}
			// These two assignment flags are sent for every provider.
			urlString = urlString.concat(AMPERSAND + "ccc" + EQUAL + db.isAssigned("Client Call Control"));
			urlString = urlString.concat(AMPERSAND + "cl3" + EQUAL + db.isAssigned("Client License 3"));
			// For this provider value only, and only when the model contains none of the three
			// listed substrings, the lvl preference (default false) and errorCode (default 0) are
			// sent as l and le.
			if ("winther".equals(provider) && !Build.MODEL.contains("Z10") && !Build.MODEL.contains("Q10") && !Build.MODEL.contains("BlackBerry")) {
				urlString = urlString.concat(AMPERSAND + "l" + EQUAL + preferences.getBoolean("lvl", false));			
				urlString = urlString.concat(AMPERSAND + "le" + EQUAL + preferences.getInt("errorCode", 0));			
			}
			urlString = urlString.concat(AMPERSAND + "on" + EQUAL + System.getProperty("os.name"));

			usageURL = new URL(urlString);
			Log.e(TAG, "reportUsageInBackground.start()");
			// The thread is a field, so each instance can send one report; a second call makes
			// start() throw, and the catch below logs that.
			reportUsageInBackground.start();
		} catch (Exception e) {
			Log.e(TAG, "reportUsage exception: " + e.getLocalizedMessage());
		}
	}
	/**
	 * Decodes the reply with the platform default charset; on any exception nothing is posted and
	 * the reply goes unlogged.
	 */
	public Thread reportUsageInBackground = new Thread() {
		public void run() {
			try {
				URLConnection URLc = usageURL.openConnection();
				InputStream in = URLc.getInputStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = buf.read()) != -1) {
					baf.append((byte) current);
				}
				buf.close();
				html = new String(baf.toByteArray());
				mHandler.post(usageResponseReceived);
			} catch (Exception e) {
				Log.e(TAG, "reportUsageInBackground exception: " + e.getLocalizedMessage());
			}
		}
	};
	private Runnable usageResponseReceived = new Runnable(){
		public void run() {
			// The reply is only logged; nothing else uses it.
			if(html.length() > 0) {
				Log.e(TAG, "reportUsageInBackground completed with answer: " + html);
			} else {
				Log.e(TAG, "reportUsageInBackground completed.");
			}
		}
	};
}
