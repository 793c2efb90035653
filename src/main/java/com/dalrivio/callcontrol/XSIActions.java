/*
 * Asks an XSI actions server for a number (IMRN) that connects the user's own number to a target
 * number, then dials it. callthroughTo reads the credentials and host from preferences, builds the
 * request into the static xsiURL and starts the postURL thread. That thread sends an authenticated
 * POST, stores the body in the static html field and posts xsiResponseReceived to the Handler. The
 * runnable parses the XML: an IMRNInfo root starts a call to the returned number, and an ErrorInfo
 * root shows its English summary as a toast. getURL takes the same path using a GET.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class XSIActions
{
	public final static String TAG = "callcontrolXSIActions";
	/**
	 * Response body shared between the worker threads and xsiResponseReceived; it is written
	 * before the runnable is posted, so the runnable reads the latest body.
	 */
	private static String html = "";
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that initializes this
	 * class, so responses are handled there and not on the worker thread.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Written by callthroughTo and read by the worker threads, so it must be set before either
	 * thread starts.
	 */
	private static URL xsiURL = null;
	
	private static String XSI_PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/"; // For BroadWorks XSP
	/**
	 * Used only when the stored host string equals XSI_HOSTNAME_ROUTIT exactly; any other host
	 * gets XSI_PREFIX.
	 */
	private static String XSI_PREFIX_ROUTIT = "/nl.whereiam.xsi-actions/v2.0/user/"; // For the alternative XSP provider
	public static String XSI_HOSTNAME_ROUTIT = "https://xsi.callprovider.example";
	/**
	 * Kept so the response runnable can show toasts and start the call later.
	 */
	private static Context xsiContext = null;
	private static String username = "";
	private static String password = "";
	private static String hostname = "";

	/**
	 * number_to_call becomes calledPartyAddress and my_number becomes callingPartyAddress.
	 */
	public void callthroughTo(Context context, String number_to_call, String my_number)
	{
		xsiContext = context;
		
		SharedPreferences regularPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences securityPreferences = new ObscuredSharedPreferences(xsiContext, regularPrefs);	// To avoid using backup of xml.
		
		username = securityPreferences.getString("username", "");
		password = securityPreferences.getString("password", "");
		hostname = securityPreferences.getString("xsphostname", "");
		// Without a host no URL can be built, so the user gets a toast and no request is sent.
		if (hostname == null || hostname.length() == 0 )
		{
			Toast.makeText(xsiContext, R.string.account_hostname_empty, Toast.LENGTH_LONG).show();
			return;
		}
		
		String number_to_call_clean = number_to_call;
		String my_number_clean = my_number;
		
		// Remove separators and URL-encode both numbers.
		try {
			// stripSeparators turns "+31 (20) 555-0100" into "+31205550100", and encoding then
			// turns the "+" into "%2B" so the query does not read it as a space. If either step
			// throws, the numbers keep whatever value they had reached.
			my_number_clean = PhoneNumberUtils.stripSeparators(my_number);
			my_number_clean = URLEncoder.encode(my_number_clean, "UTF-8");
			
			number_to_call_clean = PhoneNumberUtils.stripSeparators(number_to_call);
			number_to_call_clean = URLEncoder.encode(number_to_call_clean, "UTF-8");		
		}
		catch (Exception e)
		{
			Log.e(TAG, "callthroughTo exception: " + e.getLocalizedMessage());
		}

		String url = "";
			 // The comparison is exact, so a trailing slash or a change of case selects the
			 // default prefix.
			 if (hostname.equals(XSI_HOSTNAME_ROUTIT))
			 {
				url = hostname + XSI_PREFIX_ROUTIT + username + "/calls/imrn?calledPartyAddress=" + number_to_call_clean + "&callingPartyAddress=" + my_number_clean;
			 }
			 else
			 {
				url = hostname + XSI_PREFIX + username + "/calls/imrn?calledPartyAddress=" + number_to_call_clean + "&callingPartyAddress=" + my_number_clean;
			 }
		 
		try
		{
			// A malformed URL ends the method here and no thread is started.
			xsiURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "call exception: " + e.getLocalizedMessage());
			return;
		}
		Log.e(TAG, "callthroughTo, postURL.start with url=" + url);
		postURL.start();
	}
	
	public Thread postURL = new Thread()
	{
		public void run()
		{
			HttpURLConnection connection;
			try {
				// The socket factory must be installed before the connection is opened, because
				// the default factory applies only to connections created afterwards.
				if (xsiURL.getProtocol().toLowerCase(Locale.ENGLISH).equals("https"))
				{
					usePlatformTrustManager();
					final HttpsURLConnection httpsConnection = (HttpsURLConnection) xsiURL.openConnection();
					httpsConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
					connection = httpsConnection;
				}
				else
				{
					connection = (HttpURLConnection) xsiURL.openConnection();
				}
				// "user:pass" is Base64-encoded for Basic auth. NO_WRAP leaves out the trailing
				// newline, so "a:b" becomes "YTpi".
				String login = 	Base64.encodeToString((username + ":" + password).getBytes("US-ASCII"), Base64.NO_WRAP);

				String auth = login.trim();

				Log.e(TAG, "postURL ");
				Log.e(TAG, "postURL, auth header set");
				connection.addRequestProperty("Authorization", "Basic " + auth);				
				connection.setRequestMethod("POST");
				
				// The first getResponseCode call sends the request and blocks until the status
				// arrives. Later calls return the stored code.
				Log.e(TAG, "postURL  - getResponseCode: " + connection.getResponseCode());
				Log.e(TAG, "postURL  - getResponseMessage: " + connection.getResponseMessage());
				
				InputStream inputStream;
				// A bad request still carries an XML error body in the error stream
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
		          inputStream = connection.getErrorStream();
		        }
		        else {
		          // For error codes other than 400, getInputStream throws an IOException
		          // (FileNotFoundException for 404). It is caught below, and only a log line
		          // results.
		          inputStream = connection.getInputStream();
		        }

				BufferedInputStream bis = new BufferedInputStream(inputStream);
			
				// Build and append response to String object
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int bytesRead;
				// Reads byte by byte into a buffer that starts at capacity 50 and grows as needed.
				while ((bytesRead = bis.read()) != -1) {
						baf.append((byte) bytesRead);
				}	
				
				html = new String(baf.toByteArray());
				Log.e(TAG, "postURL html: " + html);
				// Posted only after a body was read. Failures never reach the runnable.
				mHandler.post(xsiResponseReceived);
			}
			catch (FileNotFoundException e) {
				Log.e(TAG, "postURL FileNotFoundException - e.toString(): " + e.toString());
			}
			catch (Exception e) {
				Log.e(TAG, "processXSIInBackground exception - e.toString(): " + e.toString());
			}					
		}
	};
	
	public Thread getURL = new Thread()
	{
		public void run()
		{
			try
			{
				HttpURLConnection connection;
				connection = (HttpURLConnection) xsiURL.openConnection();
				String login;
				// Base64.DEFAULT ends the output with a newline, which the trim on the next line
				// removes.
				login = 	Base64.encodeToString((username + ":" + password).getBytes("US-ASCII"), Base64.DEFAULT);					
				String auth = login.trim();
	
				Log.e(TAG, "getURL ");
				connection.addRequestProperty("Authorization", "Basic " + auth);				
				
				Log.e(TAG, "getURL  - getResponseCode: " + connection.getResponseCode());
				Log.e(TAG, "getURL  - getResponseMessage: " + connection.getResponseMessage());
				
				InputStream inputStream;
				// A bad request still carries an XML error body in the error stream
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
		          inputStream = connection.getErrorStream();
		        }
		        else {
		          inputStream = connection.getInputStream();
		        }

				BufferedInputStream bis = new BufferedInputStream(inputStream);
			
				// Build and append response to String object
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int bytesRead;
				while ((bytesRead = bis.read()) != -1) {
						baf.append((byte) bytesRead);
				}	
				
				html = new String(baf.toByteArray());
				Log.e(TAG, "getURL html: " + html);
				mHandler.post(xsiResponseReceived);
		        
			}
			catch (FileNotFoundException e) {
				Log.e(TAG, "getURL FileNotFoundException - e.toString(): " + e.toString());
			}
			catch (Exception e) {
				Log.e(TAG, "getURL exception - e.toString(): " + e.toString());
			}					
		}
	};

	private Runnable xsiResponseReceived = new Runnable()
	{
		public void run()
		{
				// An empty body is only logged; nothing is parsed or shown.
				if (html.length()>0)
				 {
					 Log.e(TAG, "xsiResponseReceived, got " + html.length() + " bytes");	
		 			
					// Parse the XML response
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// Asks the parser to reject any document with a DOCTYPE. A parser without
						// this feature throws, the exception is ignored, and parsing goes on
						// without it.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (Exception e) {
						// Feature not supported by this parser
					}
					try{
						DocumentBuilder db = dbf.newDocumentBuilder();
						// The body is turned back into UTF-8 bytes because the parser reads from a
						// byte stream.
						org.w3c.dom.Document doc = db.parse(new InputSource(new ByteArrayInputStream(html.getBytes("utf-8"))));
						doc.getDocumentElement().normalize();
				
						Element root = doc.getDocumentElement();
						String tagName = root.getTagName();
						Log.i(TAG, "root is " + tagName);
						// The root element name alone decides the action. Roots other than
						// IMRNInfo and ErrorInfo are ignored without notice.
						if (tagName.equals("IMRNInfo"))
						{
							if(root.hasChildNodes()) 
							{
								String imrn = getTagValue("imrn", root);
								Log.i(TAG, "imrn:" + imrn);
								
								// Call to a phone number...
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + imrn));
								// NEW_TASK is needed because xsiContext may not be an Activity.
								// ACTION_CALL needs the CALL_PHONE permission; without it
								// startActivity throws a SecurityException, which the catch below
								// shows as a toast.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								xsiContext.startActivity(intent);
							}
						}
						if (tagName.equals("ErrorInfo"))
						{
							if(root.hasChildNodes()) 
							{
								String errorMessage = getTagValue("summaryEnglish", root);
								Log.i(TAG, "ErrorInfo, summaryEnglish:" + errorMessage);
								// An empty or absent summary shows nothing to the user.
								if ( errorMessage!=null && errorMessage.length()>0 )
								{
									Toast.makeText(xsiContext, errorMessage, Toast.LENGTH_LONG).show();
								}
							}
						}						
					}
					catch(Exception e){
						// Parse failures and failures to start the call are both logged and shown
						// as a toast.
						Log.e(TAG, "Exception - e.toString(): " + e.toString());
						Toast.makeText(xsiContext, e.toString(), Toast.LENGTH_LONG).show();
					}
		 				
				}
				else
				{
					Log.e(TAG, "processXSIInBackground completed.");
				}
		}
	};
	
	// Checks https certificates against the platform's trusted CAs
	private void usePlatformTrustManager()
	{
		// Create a trust manager that validates certificate chains with the platform's default one
		TrustManager[] platformTrustManagers = new TrustManager[] {new X509TrustManager()
		{
			// Reports no accepted issuers.
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}
	
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
	
			// The server chain check goes to CAPSession.platformTrustManager(). An exception
			// thrown there aborts the TLS handshake.
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				CAPSession.platformTrustManager().checkServerTrusted(chain, authType);
			}
		} 
		};
	
		// Install the checking trust manager
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, platformTrustManagers, new java.security.SecureRandom());
			// This replaces the process-wide default factory, so every HttpsURLConnection opened
			// later in the app uses it. If setup fails, the stack trace is printed and the
			// previous default stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Verifies the host name as the platform's default verifier does
	final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
      // Fetches the current default verifier on every call and returns its decision.
      public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
	};
	
	// Returns the text of the first element with the given tag, or "" if there is none
		private static String getTagValue(String sTag, Element eElement) {		  
			// Matches descendants at any depth in document order, so the first nested element with
			// this tag wins.
			NodeList nlList = eElement.getElementsByTagName(sTag);		  
			String sNodeValue = "";
			if ( nlList != null && nlList.getLength() > 0 && nlList.item(0) != null ) {
				Node nValue = nlList.item(0);		  
				sNodeValue = nValue.getTextContent();
			}
			return sNodeValue;	  
		}

}
