/*
 * Fetches a promo code for the stored account from a web service and saves it in preferences.
 * requestCode builds a query URL from a digest of the stored username plus the stored hostname and
 * service provider, then starts a background thread. That thread reads the whole reply into
 * mAnswer and posts codeReceived to mHandler. codeReceived runs on the thread that created the
 * instance, checks the answer, stores or clears "promoCode", and then runs the caller's callback.
 * mCodeURL, mAnswer, mContext and the callback carry state across these three steps.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class CCPromo {
	public static final String TAG = "callcontrolCCPromo";
	
	private static final String AMPERSAND = "&";
	private static final String EQUAL = "=";
	private String mAnswer = "";
	/**
	 * Created when the instance is built, so it is bound to the Looper of the constructing thread;
	 * that thread must have a Looper, and codeReceived and the caller's callback run on it.
	 */
	private Handler mHandler = new Handler();
	URL mCodeURL = null;
	Runnable mCheckCompletedCallback = null;
	Context mContext = null;
	
	public void requestCode(Context context, Runnable checkCompletedCallback) {
		mContext = context;
		mCheckCompletedCallback = checkCompletedCallback;
		try {
			final SharedPreferences preferences = 
				new ObscuredSharedPreferences(context, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
			
			String urlString;
			// The username (empty if none is stored) goes through md5MessageDigest and that result
			// through sha512MessageDigest; only the second result is placed in the URL as the
			// token.
			String token = OCIClientUtil.md5MessageDigest(preferences.getString("username", ""));
			String md5AndSha512MessageDigest = OCIClientUtil.sha512MessageDigest(token);
			String hostname = preferences.getString("hostname", "");
			String serviceProvider = preferences.getString("serviceprovider", "");
			
			urlString = "https://".concat("svc").concat(".").concat("vendor").concat(".").concat("example").concat("/");
			urlString = urlString.concat("p").concat(".").concat("php");
			urlString = urlString.concat("?" + "token" + EQUAL + md5AndSha512MessageDigest);
			urlString = urlString.concat(AMPERSAND + "oci" + EQUAL + hostname);
			urlString = urlString.concat(AMPERSAND + "sp" + EQUAL + serviceProvider);
			mCodeURL = new URL(urlString);
			Log.e(TAG, "requestCode(), mCodeURL: " + mCodeURL.toString());
			// The thread is a field created with the instance, so one CCPromo can start it once; a
			// second requestCode call makes start() throw IllegalThreadStateException, which the
			// generic catch only logs.
			requestCodeInBackground.start();
		} catch (MalformedURLException e) {
			Log.e(TAG, "requestCode() MalformedURLException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "requestCode() exception: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the reply byte by byte into a growable buffer sized at first for 50 bytes, then
	 * decodes it with the platform default charset. Only a fully read reply posts codeReceived; on
	 * any exception nothing is posted and the callback does not run.
	 */
	private Thread requestCodeInBackground = new Thread() {
		public void run() {
			Log.e(TAG, "requestCodeInBackground().run");
			try {
				URLConnection URLc = mCodeURL.openConnection();
				InputStream in = URLc.getInputStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = buf.read()) != -1) {
					baf.append((byte) current);
				}
				buf.close();
				mAnswer = new String(baf.toByteArray());
				// mAnswer is written before the post, so codeReceived sees the new answer on the
				// Looper thread.
				mHandler.post(codeReceived);
			} catch (SocketException e) {
				Log.e(TAG, "requestCodeInBackground SocketException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "requestCodeInBackground IOException: " + e.getMessage());
				Log.e(TAG, "requestCodeInBackground IOException: " + e.getLocalizedMessage());
			} catch (Exception e) {
				Log.e(TAG, "requestCodeInBackground exception: " + e.getLocalizedMessage());
			}
		}
	};
	
	private Runnable codeReceived = new Runnable(){
		public void run() {
			SharedPreferences preferences = 
				new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE));
			// The old code is removed first, so an empty or rejected answer leaves no stale
			// promoCode behind.
			preferences.edit().remove("promoCode").commit();
			// Accepts answers of 1 to 59 characters; a 12-character code passes, while an empty
			// body or a 60-character page is rejected.
			if ((mAnswer.length() > 0) && (mAnswer.length() < 60)) {
				// Case-sensitive substring test: an answer containing "error" is dropped, but one
				// containing only "Error" would be stored.
				if (mAnswer.contains("Not Found") || mAnswer.contains("error")) {
					Log.e(TAG, "codeReceived - answer contained Not Found or error: " + mAnswer);
				} else {
					Log.e(TAG, "requestCodeInBackground - answer is: " + mAnswer);
					preferences.edit().putString("promoCode", mAnswer).commit();
				}
			} else {
				Log.e(TAG, "codeReceived() - no answer (bad bad bad).");
			}
			// Runs on every path that reaches this runnable, whether the code was stored or not.
			if (mCheckCompletedCallback != null) mCheckCompletedCallback.run();
		}
	};
}
