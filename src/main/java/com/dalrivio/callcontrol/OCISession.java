package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import androidx.core.content.ContextCompat;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The OCISession talks to a BroadWorks OCI server over a TCP socket, either
 * plain or SSL. It is implemented as a service; other parts of the app start
 * it through intents and bind to it through a Messenger.
 * It holds the OCI socket connection to the server, parses each server message, advances
 * connectionState and keeps DB in step with the server's replies.
 */
public class OCISession extends Service {

    public static final String TAG = "OCISession";

    /**
     * Intent actions dispatched by onStart. Each static helper below sets one of them on an intent
     * addressed to this service, so callers never touch the socket directly.
     */
    public static String ACTION_CONNECT = "com.samplevendor.callcontrol.ocisession.CONNECT";
    public static String ACTION_DISCONNECT = "com.samplevendor.callcontrol.ocisession.DISCONNECT";
    public static String ACTION_WRITE_SETTINGS = "com.samplevendor.callcontrol.ocisession.WRITE";
    public static String ACTION_READ_SETTINGS = "com.samplevendor.callcontrol.ocisession.READ";
    public static String ACTION_READ_CALLLOG = "com.samplevendor.callcontrol.ocisession.READCALLLOG";
    public static String ACTION_READ_DIRECTORY = "com.samplevendor.callcontrol.ocisession.READDIRECTORY";
    public static String ACTION_VERIFY = "com.samplevendor.callcontrol.ocisession.VERIFY";
    public static String ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY = "com.samplevendor.callcontrol.ocisession.ADDPPLE";
    public static String ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY = "com.samplevendor.callcontrol.ocisession.DELETEPPLE";
    public static String ACTION_CHANGE_PASSWORD = "com.samplevendor.callcontrol.ocisession.CHANGEPASSWORD";
    /**
     * Milliseconds used twice: as the socket connect timeout in connectSocket, and as the delay of
     * the login timer that gives up when no LoginResponse has moved the session to Ready by then.
     */
    public static int CONNECTION_TIMEOUT = 10000;

    /**
     * Charset OciReceiver uses to turn raw bytes into text. ISO-8859-1 maps each byte to exactly
     * one char, so a document that declares another encoding can be turned back into its original
     * bytes and decoded again.
     */
    public static String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * Text up to the opening quote of the encoding value in an XML declaration; OciReceiver reads
     * the declared charset starting right after it.
     */
    private static String XML_BEGIN_TAG = "<?xml version=\"1.0\" encoding=\"";

    /**
     * Closing tag that ends one server document in the stream; OciReceiver cuts its buffer just
     * after each occurrence and passes the piece to msgReceived.
     */
    private static String BSDOC_END_TAG = "</BroadsoftDocument>";

    /**
     * Indexes into the semicolon-separated 'hostnames' preference read by getHostnameProperty. The
     * second entry is the fallback that the authentication-error branch of msgReceived and the
     * login timer switch to for the provider they test.
     */
    public static int kFirstHostname  = 0;
    public static int kSecondHostname = 1;

    /**
     * Streams of the current socket, set in connectSocket right after connect. Each OciReceiver
     * keeps the value of in from its creation, which lets it tell whether it still reads the
     * newest session.
     */
    InputStream in;
    OutputStream out;
    PrintStream os;
    /**
     * Obscured preferences assigned by the connecting branches of onStart. msgReceived,
     * processEndElement and the login timer read it, so one of those branches must have run before
     * any server document is parsed.
     */
    SharedPreferences sp;

    /**
     * Default OCI port; onStart overwrites it from the 'port' preference, which falls back to the
     * same value.
     */
    private Integer port = 2208;
    public boolean useSSL = false;
    /**
     * Current socket. connectSocket replaces it on each run; the disconnect action, the
     * connectivity receiver, closeConnection, onDestroy and connectSocket.disconnect close it, and
     * send writes to it.
     */
    Socket s = null;
    /**
     * Call-log entry being built while a UserBasicCallLogsGetListResponse is parsed: created at a
     * placed, received or missed start tag, filled from its child elements and written to DB at
     * the matching end tag.
     */
    private logEntryType logEntry;
    String message;

    Integer state = 0;
    /**
     * Substituted for SESSION in every outgoing command. connectSocket builds a new one per
     * connection from a fixed prefix, a digest of the username and the current time in
     * milliseconds.
     */
    private String sessionID = "";
    /**
     * Read from the 'beta' preference with a default of true. It turns on dumps of small
     * directories and the portal list to the log and the cipher-suite override in connectSocket.
     */
    private boolean beta = false;
    /**
     * Credentials and host loaded from preferences by the connecting branches of onStart; the
     * username gets the stored domain appended when it has no '@'. send puts username in place of
     * USER, and msgReceived signs the password for the LoginRequest.
     */
    private String username = null;
    private String password = null;
    private String hostname = null;
    /**
     * The xsi:type of the command element of the document being parsed, such as LoginResponse or
     * c:ErrorResponse. processStartElement sets it at the command tag, the element handlers test
     * it for every tag, and msgReceived dispatches on it once parsing ends.
     */
    private String bwCommand="";
    /**
     * The echo attribute of that command element. It tells which request a c:SuccessResponse or
     * c:ErrorResponse answers, carries the service name of an is-assigned answer and the number of
     * an Anywhere location answer, and selects the verify chain.
     */
    private String bwCommandEcho="";
    /**
     * Service name taken from the echo of a UserServiceIsAssignedResponse and used as the DB key
     * for its isAssigned value.
     */
    private String bwQueriedServiceName="";
    /**
     * Nonce from the AuthenticationResponse. It is not in the list msgReceived clears at the start
     * of each document, so it keeps its value until the next nonce element is parsed.
     */
    private String bwNonce = "";
    /**
     * Texts of the summaryEnglish and detail elements of the last parsed document. The
     * c:ErrorResponse branch of msgReceived matches error codes and request names in them and
     * appends the summary to the message shown to clients.
     */
    private String bwSummaryEnglish = "";
    /**
     * Text of the most recent TEXT event. processStartElement clears it at every start tag, so an
     * empty element such as <name/> ends with an empty value instead of the previous element's
     * text.
     */
    private String currentStringValue="";
    private String bwErrorDetail = "";

    //BroadWorks tags
    private int bwCallCenterColCount = 0;
    /**
     * Counts col elements inside the current directory row; it is incremented before use, so the
     * first column is 1, and it is reset at each row start and row end.
     */
    private int bwUserPhoneDirectoryColCount = 0;
    /**
     * Zero-based column index inside the current portal row; it is incremented after each col,
     * including empty ones, so a blank column still moves later values to their own field.
     */
    private int bwPortalColCount = 0;
    /**
     * Fields of the portal row being parsed. They are reset to null at each row start and passed
     * to db.addPortalNumber at row end, so a missing or empty column stays null.
     */
    private String bwPortalName = null;
    private String bwPortalNumber = null;
    private String bwPortalExtension = null;
    private String bwPortalLanguage = null;
    /**
     * isActive column of the current criteria row, kept until the name column of the same row
     * arrives and decides what to do with it.
     */
    private String bwSCACriteriaListLastIsActive = "false";
    /**
     * One-based column counter for criteria list rows, reset at each row start.
     */
    private int bwSCACriteriaListColCount = 0;

    /**
     * Value of the 'provider' preference. It selects provider-specific request sets, license
     * checks, trust setups, certificate pinning and fallback hosts across the service.
     */
    private String providerName = "";

    /**
     * Call center row being parsed; created at each row start and stored with db.addCallCenter at
     * row end.
     */
    private CallCenter cc = null;

    /**
     * Anywhere location being built: one per row of a UserBroadWorksAnywhereGetResponse, or one
     * for a whole UserBroadWorksAnywhereGetPhoneNumberResponse document.
     */
    private AnywhereLocation location = null;
    /**
     * Directory row being parsed; created at the row start and dropped after the row end has
     * stored or rejected it.
     */
    private PhoneDirectoryEntry phoneDirectoryEntry = null;

    /**
     * Personal list entry being parsed, created at each entry start tag and stored at its end tag.
     */
    private PersonalDirectoryEntry personalDirectoryEntry = null;
    /**
     * Department row being parsed; its columns are compared with the stored user name at row end.
     */
    private GroupDepartmentListEntry departmentEntry = null;

    /**
     * Device tag row being parsed; tags are only written to the log, never stored.
     */
    private BroadWorksDeviceTag broadWorksDeviceTag = null;
    private int departmentColCount = 0;

    /**
     * Trust manager factory built over a key store holding the single bundled CA in one provider
     * branch of connectSocket.
     */
    private static TrustManagerFactory tmf;

    /**
     * Context set by setContext. The static helpers, getCertificateHash, processStartElement and
     * connectSocket use it, so setContext must run before any of them; otherwise
     * ociContext.startService fails with a NullPointerException, which several helpers catch and
     * log.
     */
    static Context ociContext;

    /**
     * True from a completed socket connect until a close, disconnect, end of stream or read
     * failure. It is static, so the value outlives a service instance; onCreate resets it.
     */
    public static boolean connected = false;
    /**
     * Login progress: Connecting while connectSocket runs, Login once the socket is up, Ready
     * after LoginResponse. NotVerified records a failed or timed-out login and NotLicensed a
     * failed license check; ACTION_DISCONNECT and read failures keep those two.
     */
    public static ConnectionStates connectionState;
    /**
     * Set by ACTION_CHANGE_PASSWORD and cleared by ACTION_CONNECT and ACTION_VERIFY. On
     * LoginResponse it is cleared and a password change is sent instead of the normal settings
     * read.
     */
    private static boolean changePasswordAtConnect = false;

    /**
     * Set by ACTION_VERIFY. On LoginResponse it makes the service call checkAssignedServices
     * instead of reading settings and starting keep-alive pings, and it is cleared there.
     */
    private static boolean verifyAtConnect= false;

    /**
     * The last connectSocket runnable started; each connect action creates a fresh one on a new
     * thread.
     */
    Runnable socketConnection = null;
    /**
     * Keep-alive timer started after a normal login. It is cancelled by ACTION_DISCONNECT, the
     * connectivity receiver, onDestroy, connectSocket.disconnect and the end of the current
     * session's receiver.
     */
    Timer pingTimer = null;

    /**
     * Fires CONNECTION_TIMEOUT ms after connectSocket arms it unless cancelled by the
     * AuthenticationResponse, LoginResponse, an authentication error, a connect failure or
     * connectSocket.disconnect.
     */
    Timer loginTimer= null;

    /**
     * Milliseconds between keep-alive pings, and also the delay before the first one.
     */
    private static int KEEPALIVE_INTERVAL = 29000;


    /**
     * Local store opened in onCreate. The code reads and writes attributes keyed by service name,
     * such as isAssigned and dirty, and uses its table methods for directories, call log, call
     * centers and Anywhere locations.
     */
    DB db = null;

    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    int mValue = 0;
    // Used to receive messages from the Activity.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Message types exchanged between the service and its clients
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Codes sent to registered clients in Message.what; their numbers are the contract with the
     * client handlers. msgReceived also sends the literals 6, 37 and 38, which equal
     * MSG_SETTINGS_ERROR, MSG_PASSWORD_EXPIRED and MSG_PASSWORD_EXPIRES_SOON.
     */
    static final int MSG_OCI_STATUS_UPDATE = 8;
    /****** Opcodes of the OCI update ******/
    static final int MSG_OCI_VERIFY_DONE = 9;
    static final int MSG_DIRECTORY_UPDATED = 10;
    static final int MSG_SERVICES_UPDATED = 11;
    static final int MSG_PERSONAL_DIRECTORY_UPDATED = 12;
    static final int MSG_CALLLOG_UPDATED = 4;
    static final int MSG_SETTINGS_SUCCESS = 7;
    static final int MSG_SETTINGS_ERROR = 6;
    static final int MSG_SETTINGS_UPDATED = 5;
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
     * A successful session passes NotConnected, Connecting, Connected and at once Login, then
     * Ready. NotVerified follows a rejected or timed-out authentication or a connect error;
     * NotLicensed follows a failed license check after UserGetResponse.
     */
    static public enum ConnectionStates{
        OCIStateNotConnected,
        OCIStateConnecting,
        OCIStateConnected,
        OCIStateLogin,
        OCIStateReady,
        OCIStateNotVerified,
        OCIStateNotLicensed
    }
    // placeholder replaced by the service pack name in UserServicePackIsAssignedRequest
    private static String SERVICE_TAG = "SERVICE";

    /**
     * Trust manager used only in one provider branch of connectSocket. Its server check delegates
     * to the first X509TrustManager of the platform's default factory over the system key store,
     * so it accepts the same chains the platform accepts.
     */
    TrustManager localTrustmanager = new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            Log.d(TAG, "ssl localTrustmanager");
            return null;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            Log.d(TAG, "ssl checkServerTrusted");
            // Validate the server chain against the platform's trusted CAs
            try {
                // Initialising with a null key store makes the factory use the platform's default
                // CA set.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        ((X509TrustManager) manager).checkServerTrusted(arg0, arg1);
                        // Only the first X509TrustManager is consulted; any CertificateException
                        // it throws propagates to the TLS handshake and fails the connect.
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ex) {
                throw new CertificateException(ex);
            }
            // Reached only if the default factory offered no X509TrustManager at all.
            throw new CertificateException("No default X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            Log.d(TAG, "ssl checkClientTrusted");
        }
    };

    /**
     * Fields gathered from the child elements of one call log entry; type, phoneNumber, name,
     * countryCode and time are passed to db.insertCallLogEntry.
     */
    class logEntryType {
        String time;
        String phoneNumber;
        String countryCode;
        String name;
        String callLogId;
        String date;
        String type;
    }

    /**
     * Reads the 'hostnames' preference, a semicolon-separated list of host:port:ssl triples, and
     * returns one field of the entry at index connectionType. For
     * 'hostA:2209:true;hostB:2208:false' with connectionType 1 and property 'port' it returns
     * '2208'. It returns empty when the preference is empty, the index is past the end, the entry
     * does not split into exactly three parts, or the property is not hostname, port or useSSL.
     */
    public static String getHostnameProperty(Context ctx, int connectionType, String property) {
        String result ="";
        SharedPreferences sp = new ObscuredSharedPreferences(ctx,ctx.getSharedPreferences(ctx.getPackageName(),0));

        if(!sp.getString("hostnames","").equals("")) {
            String hostnames[] = sp.getString("hostnames","").split(";");
            if(hostnames.length>connectionType) {
                String str[] = hostnames[connectionType].split(":");
                if (str.length == 3) {
                    if (property.equals("hostname")) {
                        result = str[0];
                    } else if (property.equals("port")) {
                        result = str[1];
                    } else if (property.equals("useSSL")) {
                        result = str[2];
                    }
                }
            }
        }
        return result;
    }

    public static String getBWUsername(Context ctx) {
        SharedPreferences sp = new ObscuredSharedPreferences(ctx,ctx.getSharedPreferences(ctx.getPackageName(),0));
        String username = sp.getString("username","");
        String domain = sp.getString("domain","");

        if(
                (username!=null) &&
                        (username.length()>0) &&
                        !username.contains("@") &&
                        (domain!=null) &&
                        (domain.length()>0)
                ) {
            if (!domain.contains("@")) {
                username += "@";
            }
            username += domain;
        }

        return username;
    }
    /**
     * True for the three provider values in the first line, and for the other two only when the
     * stored hostname does not end with the suffix tested. readBWsettings uses it to add the
     * service-pack and policy queries, and msgReceived to run the db.isAllowedByRoutIT license
     * check.
     */
    public static boolean isHostedByRoutIT(Context ctx) {
        SharedPreferences sp = new ObscuredSharedPreferences(ctx,ctx.getSharedPreferences(ctx.getPackageName(),0));
        String hostname = sp.getString("hostname","");
        String provider = sp.getString("provider","");
        return
                provider.equals("routit") || provider.equals("vtel") || provider.equals("telfort") ||
                        (provider.equals("kpnzapperlite") && !hostname.endsWith("kpn.net")) ||
                        (provider.equals("kpn") && !hostname.endsWith("kpn.net"));
    }

    /**
     * Returns the messenger's binder; clients then send MSG_REGISTER_CLIENT with replyTo set to
     * start receiving update codes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Resets the static flags that can survive from an earlier instance, opens the DB and starts
     * in NotVerified, a state in which send writes nothing until connectSocket reaches Login.
     */
    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate() ");
        super.onCreate();
        connected = false;
        // Cleared so that no unregister path in this instance tries to unregister a receiver it
        // never registered.
        receiverInUse = null;
        db = null;
        db = new DB(this);
        db.open();
        connectionState = ConnectionStates.OCIStateNotVerified;
    }

    public void IsBoundable() {
        Log.d(TAG,"IsBoundable()");
    }

    /**
     * Stores the context the static helpers use to build and start intents; each call replaces the
     * previous one.
     */
    public static void setContext(Context ctx) {
        Log.d(TAG,"setContext()");
        ociContext = ctx;
    }
    /**
     * Starts the service with ACTION_CONNECT. onStart does nothing when already connected and
     * Ready; otherwise it reloads credentials and registers the connectivity receiver, whose
     * onReceive starts connectSocket. A missing context or a start the platform refuses is logged
     * and swallowed.
     */
    public static void connect() {
        Log.d(TAG,"connect()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_CONNECT);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }

    }

    /**
     * Starts the service with ACTION_DISCONNECT; onStart then stops pings, logs out if Ready,
     * closes the socket and unregisters the connectivity receiver so network changes no longer
     * reconnect.
     */
    public static void disconnect() {
        Log.d(TAG,"disconnect()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_DISCONNECT);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }

    }
    /**
     * onStart turns this into writeBWsettings only while connected; when not connected the request
     * is dropped, and dirty flags stay set for the next write.
     */
    public static void write() {
        Log.d(TAG,"write()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_WRITE_SETTINGS);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }
    }
    /**
     * onStart turns this into a full readBWsettings(null) only while connected; otherwise it is
     * logged and dropped.
     */
    public static void read() {
        Log.d(TAG,"read()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_READ_SETTINGS);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }
    }

    /**************************************************
     * Read Call-log from Broadworks
     * Reads all calllog records from broadworks
     **************************************************/

    public static void readCalllog() {
        // onStart maps this to readBWsettings('Basic Call Logs'), which sends the call log request
        // only if that service is assigned and the provider is not the one excluded there.
        Log.d(TAG,"readCalllog()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_READ_CALLLOG);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }

    }

    /**************************************************
     * Read Directory from Broadworks
     *
     **************************************************/

    public static void readDirectory() {
        // onStart maps this to readBWdirectories(null), which requests both the phone directory
        // and the personal list.
        Log.d(TAG,"readDirectory()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_READ_DIRECTORY);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }

    }

    /******************************************************
     * verify()
     * Sends ACTION_VERIFY to the service
     ******************************************************/
    public static void verify() {
        // ACTION_VERIFY wipes the database, reloads credentials and connects with verifyAtConnect
        // set. The login then runs checkAssignedServices, and the chain of echoes in msgReceived
        // ends with the group password rules, a disconnect and MSG_OCI_VERIFY_DONE.
        Log.d(TAG,"verify()");
        try {
            Intent service = new Intent(ociContext, OCISession.class);
            service.setAction(ACTION_VERIFY);
            ociContext.startService(service);
        }catch (IllegalStateException ex) {
            Log.e(TAG, "connect() - IllegalStateException - " + ex.getMessage());
        }catch (NullPointerException ex) {
            Log.e(TAG, "connect() - NullPointerException - " + ex.getMessage());
        }
    }

    /**
     * Returns without doing anything when the name or number is null or empty. There is no
     * connection check here: send logs and drops the request unless the session is in Login or
     * Ready.
     */
    public static void addToPersonalPhoneList(String name, String phoneNumber) {
        Intent service = new Intent(ociContext, OCISession.class);

        if( phoneNumber == null || phoneNumber.length()<=0 || name ==null || name.length() <=0 ) {
            return;
        }

        service.setAction(OCISession.ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY);
        service.putExtra("name", name);
        service.putExtra("number", phoneNumber);

        ociContext.startService(service);
    }

    /**
     * Deletion is by entry name alone; an empty or null name is ignored.
     */
    public static void deletePersonalPhoneListEntry(String name) {
        Intent service = new Intent(ociContext, OCISession.class);

        if(name == null || name.length()<=0  ) {
            return;
        }

        service.setAction(OCISession.ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY);
        service.putExtra("name", name);

        ociContext.startService(service);
    }

    /**
     * Reconnects with changePasswordAtConnect set, so the login ends with a PasswordModifyRequest
     * from the stored password to the 'new_password' preference instead of the normal settings
     * read.
     */
    public static void changePassword() {
        Intent service = new Intent(ociContext, OCISession.class);
        service.setAction(ACTION_CHANGE_PASSWORD);
        ociContext.startService(service);
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // mClients is changed under the service's lock, as updateActivities, which other
                // threads call and which also removes entries, holds it.
                case MSG_REGISTER_CLIENT:
                    synchronized (OCISession.this) {
                        mClients.add(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (OCISession.this) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                default:
                    // Any other code goes to Handler's default handling, which does nothing with
                    // it.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends a bare what code to each registered client. The method is synchronized on the service,
     * the same lock IncomingHandler takes, so registrations cannot change the list during the
     * loop.
     */
    private synchronized void updateActivities(int what) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Same as updateActivities, but with the string in Message.obj; clients get error texts,
     * license messages and success descriptions this way.
     */
    private synchronized void updateActivitiesWithResult(int what, String str) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, what, str));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Closes the socket and marks the session NotConnected without sending a logout or cancelling
     * the timers. Unregistering the connectivity receiver keeps a later network change from
     * reconnecting.
     */
    public void closeConnection() {

        Log.d(TAG,"closeConnection()");

        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ec) {
            Log.d(TAG, "closeConnection() " + ec.getMessage());
        }
        connected = false;
        connectionState = ConnectionStates.OCIStateNotConnected;
        if(receiverInUse != null) {
            unregisterReceiver(receiverInUse);
            receiverInUse = null;
        }
    }

    /**
     * Registered by ACTION_CONNECT. A broadcast whose network info says connectivity is gone only
     * marks the session down; any other broadcast with network info drops the socket and starts a
     * new connectSocket thread, so the broadcast received after registering performs the first
     * connect.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            Log.d(TAG,"mConnectivityChanged: extraInfo=" +  intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
            Log.d(TAG,"mConnectivityChanged: noConnectivity=" +  noConnectivity +
                    "");

            if(networkInfo != null) {
                Log.d(TAG, "mConnectivityChanged: " +
                                "info.isConnected(): " + networkInfo.isConnected() +
                                ", info.isConnectedOrConnecting(): " + networkInfo.isConnectedOrConnecting() +
                                ", info.getExtraInfo():" + networkInfo.getExtraInfo() +
                                ", info.getReason():" + networkInfo.getReason()
                );

                // Only this case leaves the socket as it is; with connected false, OciReceiver's
                // loop ends after its current read returns.
                if( noConnectivity && !networkInfo.isConnectedOrConnecting()) {
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotConnected;
                }
                else {
                    // Network changed: drop the current socket and reconnect
                    CAPSession.disconnect();
                    // Closing the old socket makes the old OciReceiver's read fail. If the new
                    // connect has already replaced in by then, that receiver leaves connected,
                    // connectionState and pingTimer to the new session.
                    try {
                        if (s != null) {
                            Log.d(TAG, "mConnectivityChanged, s.close()");
                            s.close();
                        }
                    } catch (IOException ec) {
                        Log.d(TAG, "mConnectivityChanged - IOException doing a s.close() " + ec.getMessage());
                    }
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotConnected;

                    // The ping timer sends on whatever socket s is, so it is stopped here; the
                    // next successful login starts a new one.
                    if (pingTimer != null) {
                        pingTimer.cancel();
                    }
                    pingTimer = null;
                    // The state was set to NotConnected just above, so connectSocket's guard
                    // against a run already Connecting lets this one through.
                    socketConnection = new connectSocket();
                    new Thread(socketConnection).start();
                }
            }
            else {
                Log.e(TAG,"mConnectivityChanged: info is null, so no action....");
            }
        }
    };

    /**
     * Points to mConnectivityChanged after ACTION_CONNECT registers it; every unregister path
     * checks it for null and clears it afterwards.
     */
    BroadcastReceiver receiverInUse = null;
	
	/**
	 * Dispatches each action by its string. The connecting actions reload credentials from
	 * preferences every time, so edited preferences take effect on the next connect. A null intent
	 * or an intent without an action is ignored.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("OCISession","onStart()");
		super.onStart(intent, startId);
		if(intent==null) {
			Log.d("OCISession","onStart() intent==null - aborting");
			return;
		}
		if(intent.getAction()==null) {
			Log.d("OCISession","onStart() intent.getAction()==null - aborting");
			return;
		}
		
		if (intent.getAction().equals(OCISession.ACTION_CHANGE_PASSWORD)) {
			Log.d("OCISession","onStart() ACTION_CHANGE_PASSWORD");

			// The same credential load appears in the CHANGE_PASSWORD, CONNECT and VERIFY
			// branches; they differ in the two at-connect flags and in connecting directly or
			// through the receiver.
			sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

			username = sp.getString("username", "");
			String domain = sp.getString("domain", "");
			// Same result as getBWUsername: username 'u1' with domain 'd1' or '@d1' becomes
			// 'u1@d1', and 'u1@x' stays as it is.
			if ((username != null) && (username.length() > 0) && 
			    (username.contains("@") == false)) {
				if ((domain != null) && (domain.length() > 0)) {
					if (domain.contains("@")) {
						username = username + domain;
					} else {
						username = username + "@" + domain;
					}
				}
			}
			password = sp.getString("password", "");
			hostname = sp.getString("hostname", "");
			this.providerName = sp.getString("provider", "");
			port = sp.getInt("port", 2208);
			useSSL = sp.getBoolean("useSSL", false);
			// Defaults to true, unlike useSSL, so the extra logging and the beta cipher-suite
			// setting are on unless the preference turns them off.
			beta = sp.getBoolean("beta", true);
			// Set before the connection starts so the LoginResponse handling takes the
			// password-change path for this login.
			changePasswordAtConnect = true;
			socketConnection = new connectSocket();
			new Thread(socketConnection).start();
		} else
		if (intent.getAction().equals(OCISession.ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY)) {
			Log.d("OCISession","onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY");
			Bundle extras = intent.getExtras();
			// The number is only logged; the delete request identifies the entry by name.
			String number = PhoneNumberUtils.stripSeparators(extras.getString("number"));
			String name = extras.getString("name");

			Log.d("OCISession","onStart() ACTION_DELETE_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
			sendUserPersonalPhoneListDeleteListRequest(name);
		} else
		if (intent.getAction().equals(OCISession.ACTION_ADD_PERSONAL_PHONE_LIST_ENTRY)) {
			Log.d("OCISession","onStart() ADD_PERSONAL_PHONE_LIST_ENTRY");
			Bundle extras = intent.getExtras();
			// Separators such as spaces and dashes are removed before the number goes into the add
			// request.
			String number = PhoneNumberUtils.stripSeparators(extras.getString("number"));
			String name = extras.getString("name");

			Log.d("OCISession","onStart() ADD_PERSONAL_PHONE_LIST_ENTRY, name: "+name+", number: "+number);
			// Sends on the calling thread. A c:SuccessResponse for this request makes msgReceived
			// fetch the personal list again.
			sendUserPersonalPhoneListAddListRequest(name, number);
		} else
		if (intent.getAction().equals(OCISession.ACTION_DISCONNECT)) {
			Log.d("OCISession","onStart() DISCONNECT, connectionState: "+connectionState);
			// Pings stop first so none is sent on the socket that is about to close.
			if(pingTimer != null) {
				pingTimer.cancel();
			}
			pingTimer = null;
			try {
				// A logout is sent only after a completed login; in Login or earlier states the
				// socket is just closed.
				if(connectionState == ConnectionStates.OCIStateReady) {
					send(OCI.LogoutRequest);
				}
				if(s!=null) {
					s.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			OCISession.connected = false;
			// NotVerified and NotLicensed are kept so clients still see why the session ended;
			// msgReceived calls disconnect right after setting NotLicensed.
			if ((OCISession.connectionState != ConnectionStates.OCIStateNotVerified) && 
				(OCISession.connectionState != ConnectionStates.OCIStateNotLicensed)) {
				OCISession.connectionState = ConnectionStates.OCIStateNotConnected;
			}
			// Unregistering stops later network changes from reconnecting after an explicit
			// disconnect.
			if (receiverInUse != null) {
				OCISession.this.unregisterReceiver(receiverInUse);
				receiverInUse = null;
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_CONNECT)) {
			Log.d("OCISession","onStart() CONNECT (connected: "+connected+", connectionState: "+connectionState);
			// A CONNECT while connected and Ready is a no-op; in any other state the credentials
			// are reloaded and the receiver is registered.
			if ((connected) && (connectionState == ConnectionStates.OCIStateReady)) {
				Log.d("OCISession","already connected, not doing anything else....");
			} else {
				// Both flags are cleared so a plain connect ends in the normal settings read, even
				// if an earlier verify or password change never reached its login.
				verifyAtConnect = false;
				changePasswordAtConnect = false;

				sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

				username = sp.getString("username", "");
				String domain = sp.getString("domain", "");
				if ((username != null) && (username.length() > 0) && 
					(username.contains("@") == false)) {
					if ((domain != null) && (domain.length() > 0)) {
						if (domain.contains("@")) {
							username = username + domain;
						} else {
							username = username + "@" + domain;
						}
					}
				}
				password = sp.getString("password", "");
				hostname = sp.getString("hostname", "");
				this.providerName = sp.getString("provider", "");
				port = sp.getInt("port", 2208);
				useSSL = sp.getBoolean("useSSL", false);
				beta = sp.getBoolean("beta", true);
				// the connection itself is started by the connectivity receiver
				receiverInUse = mConnectivityChanged;
				OCISession.this.registerReceiver(receiverInUse, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_WRITE_SETTINGS)) {
			Log.d("OCISession","onStart() ACTION_WRITE_SETTINGS");

			// Writes go out only on a connected socket. Nothing is queued: dirty flags stay set in
			// DB and are pushed by the next write request that finds a connection.
			if (connected) {
				writeBWsettings();
			} else {
				Log.d("OCISession","onStart() ACTION_WRITE_SETTINGS - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_SETTINGS)) {
			Log.d("OCISession","onStart() ACTION_READ_SETTINGS");

			if (connected) {
				readBWsettings(null);
			} else {
				Log.d("OCISession","onStart() ACTION_READ_SETTINGS - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_CALLLOG)) {
			Log.d("OCISession","onStart() ACTION_READ_CALLLOG");

			if (connected) {
				// Reads only the call log, through the 'Basic Call Logs' block of readBWsettings.
				readBWsettings("Basic Call Logs");
			} else {
				Log.d("OCISession","onStart() ACTION_READ_CALLLOG - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_READ_DIRECTORY)) {
			Log.d("OCISession","onStart() ACTION_READ_DIRECTORY");

			if (connected) {
				// Requests both the phone directory and the personal list.
				readBWdirectories(null);
			} else {
				Log.d("OCISession","onStart() ACTION_READ_DIRECTORY - ignored - not connected");
			}
		} else
		if (intent.getAction().equals(OCISession.ACTION_VERIFY)) {
			Log.d("OCISession","onStart() ACTION_VERIFY");
			// The database is wiped before verifying, so a verify that fails leaves none of the
			// earlier settings behind.
			db.resetDatabase();
			sp = new ObscuredSharedPreferences(OCISession.this, OCISession.this.getSharedPreferences(OCISession.this.getPackageName(), Context.MODE_PRIVATE));

			username = sp.getString("username", "");
			String domain = sp.getString("domain", "");
			if ((username != null) && (username.length() > 0) && 
				(username.contains("@") == false)) {
				if ((domain != null) && (domain.length() > 0)) {
					if (domain.contains("@")) {
						username = username + domain;
					} else {
						username = username + "@" + domain;
					}
				}
			}
			password = sp.getString("password", "");
			hostname = sp.getString("hostname", "");
			this.providerName = sp.getString("provider", "");
			port = sp.getInt("port", 2208);
			useSSL = sp.getBoolean("useSSL", false);
			beta = sp.getBoolean("beta", true);
			// verifyAtConnect makes the LoginResponse handling call checkAssignedServices instead
			// of reading settings and starting pings.
			verifyAtConnect = true;
			changePasswordAtConnect = false;
			socketConnection = new connectSocket();
			new Thread(socketConnection).start();
		} else {
			Log.d("OCISession","onStart() unknown intent");
		}
	}
	
	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null passes through as null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Loads an X.509 certificate from the app assets and hashes it the same way as a peer
	 * certificate, so compareCertificateHash can match the two. It returns empty when the asset
	 * cannot be opened or parsed.
	 */
	String getCertificateHash(String certificate_filename) {
		String certificateHash = "";
		Certificate certificate=null;
		try {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(ociContext.getAssets().open(certificate_filename));
			if(certificate != null) {
				certificateHash = getCertificateHash(certificate);
				Log.d("OCISession","ssl getCertificateHash ("+certificate_filename+"), "+((X509Certificate)certificate).getSubjectDN().getName()+": "+certificateHash);
			} else {
				Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") failed (certificate was null)");
			}
		}
		catch(CertificateException ce)
		{
			Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") caused CertificateException: "+ce.getMessage());
		}
		catch(IOException ioe)
		{
			Log.d("OCISession","ssl getCertificateHash("+certificate_filename+") caused IOException: "+ioe.getMessage());
		}
		
		return certificateHash;
	}
	
	/**
	 * Concatenates Integer.toHexString of each signature byte and passes the result to
	 * OCIClientUtil.sha512MessageDigest. Bytes widen to int with their sign, so byte 0x9a adds
	 * 'ffffff9a' and byte 0x05 adds '5'; both sides of a comparison use this recipe, so equal
	 * signatures give equal hashes. A null certificate gives empty.
	 */
	String getCertificateHash(Certificate certificate) {
		String certificateHash = "";
		if(certificate != null) {
			byte[] signature = ((X509Certificate)certificate).getSignature();
		    for(int i = 0; i < signature.length;i++)
		    {
		    	certificateHash += Integer.toHexString(signature[i]);
		    }
		    certificateHash = OCIClientUtil.sha512MessageDigest(certificateHash);
		}
	    return certificateHash;
	}
	
	/**
	 * True only when the given hash is non-null and equals the hash of the named asset
	 * certificate; connectSocket calls it for each peer certificate against each allowed asset.
	 */
	boolean compareCertificateHash(String certificateHash, String certificate_filename) {
		boolean match = false;
		if(certificateHash != null) {
			String fileHash = getCertificateHash(certificate_filename);
			if(certificateHash.equals(fileHash)) {
				match = true;
			}
		}
		return match;
	}

	/**
	 * Closes the socket without a logout, cancels pings and unregisters the receiver. A null
	 * socket raises NullPointerException, which is caught and logged like the other close
	 * failures.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("OCISession","onDestroy() ");
		try {
			s.close();
		} catch (NullPointerException e) {
			Log.e("OCISession", "onDestroy() - NullPointerException on s.close() - "+e.getMessage());
		} catch (IOException e) {
			Log.e("OCISession", "onDestroy() - IOException on s.close() - "+e.getMessage());
		} catch (Exception e) {
			Log.e("OCISession", "onDestroy() - Exception on s.close() - "+e.getMessage());
		}
		s = null;
		if (pingTimer != null) pingTimer.cancel();
		pingTimer = null;
		if (receiverInUse != null) {
			unregisterReceiver(receiverInUse);
			receiverInUse = null;
		}
	}

	/**
	 * Fills SERVICEPROVIDERID and GROUPID from the stored User Information, escaping only '&',
	 * then sends. Those values are stored while a UserGetResponse is parsed, so this builds useful
	 * requests only after one has arrived.
	 */
	public void sendGroupCommand(String command) {
		String serviceProviderId = db.getAttributeValue("User Information", OCI.A_serviceProviderId);
		serviceProviderId=serviceProviderId.replace("&", "&amp;");
		String groupId = db.getAttributeValue("User Information", OCI.A_groupId);
		groupId=groupId.replace("&", "&amp;");

		command = command.replace("SERVICEPROVIDERID", serviceProviderId);
		command = command.replace("GROUPID", groupId);

		send(command);
	}

	/**
	 * With null, sends the full read: provider-specific pack and policy queries, one get request
	 * per assigned service, and last SystemSoftwareVersionGetRequest, whose answer sends a
	 * UserGetRequest. With a name, only that service's block runs; names match the DB keys used
	 * for isAssigned. Every request goes through send, so nothing leaves unless logged in.
	 */
	public void readBWsettings(String setting) {
		Log.d("OCISession","readBWsettings("+setting+")");
		
		// Only for providers isHostedByRoutIT accepts: the pack checks, user and group policies,
		// group details, department list and system policy go out before the per-service requests.
		if ((setting == null) && (isHostedByRoutIT(this))) {
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Basic_V1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "CallControl_Advance_V1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "hipper_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "onderweg_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "overal_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "medewerkervast_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v1"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobFixed_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "PremiumVamoMobOnly_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobFixed_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VamoMobOnly_v20"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "Vamo_v2"));
			send(OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "VastMobiel"));
			
			send(OCI.UserCallProcessingGetPolicyRequest18);
			
			sendGroupCommand(OCI.GroupGetRequest14sp7);
			
			sendGroupCommand(OCI.GroupCallProcessingGetPolicyRequest18);
			
			// The department list is asked for only when a user name is stored; processEndElement
			// compares each department row with this name to store the department number.
			String name = db.getAttributeValue("User Information", "name");
			name=name.replace("&", "&amp;");
			if ((name != null) && (name.length() > 0)) {
				sendGroupCommand(OCI.GroupDepartmentGetListRequest18);
			}

			send(OCI.SystemCallProcessingGetPolicyRequest19sp1);
		}

		// For the provider tested here, the pack checked is the one the UserGetResponse license
		// check requires.
		if ((setting == null) && (providerName.equals("intechnology"))) {
			String command = OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG, "N-IPVC-856-Unity-Call-Control");
			send(command);
		}
		
		// Selective Call Acceptance is read only when both the service and db.isVamoAssigned()
		// hold, the same condition writeBWsettings uses before writing it.
		if ((setting == null) || (setting.equals("Selective Call Acceptance"))) {
			if (db.isAssigned("Selective Call Acceptance")) {
				if (db.isVamoAssigned()) {
					send(OCI.UserSelectiveCallAcceptanceGetCriteriaListRequest);
				}
			}
		}
		
		if ((setting == null) || (setting.equals("Call Recording"))) {
			if (db.isAssigned("Call Recording")) {
				// A stored version starting with '2' gets request version 20; any other gets an
				// empty value. Either way the VERSION placeholder is consumed here, so send's own
				// VERSION substitution has nothing left to fill.
				if(db.getAttributeValue("Server version", "version").startsWith("2")) {
					send(OCI.UserCallRecordingGetRequest.replace("VERSION", "20"));
				} else {
					send(OCI.UserCallRecordingGetRequest.replace("VERSION", ""));
				}
			}
		}
		
		if ((setting == null) || (setting.equals("Calling Line ID Delivery Blocking"))) {
			if (db.isAssigned("Calling Line ID Delivery Blocking")) {
				send(OCI.UserCallingLineIDDeliveryBlockingGetRequest);
			}
		}

		// Call logs are never read for the provider excluded here, whether in a full read or a
		// call-log read.
		if ((!providerName.equals("kpnzapperlite")) && ((setting == null) || (setting.equals("Basic Call Logs")))) {
			if (db.isAssigned("Basic Call Logs")) {
				send(OCI.UserBasicCallLogsGetListRequest);
			}
		}
		if ((setting == null) || (setting.equals("Do Not Disturb"))) {
			if (db.isAssigned("Do Not Disturb")) {
				send(OCI.UserDoNotDisturbGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Group Night Forwarding"))) {
			if (db.isAssigned("Group Night Forwarding")) {
				send(OCI.UserGroupNightForwardingGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Always"))) {
			if (db.isAssigned("Call Forwarding Always")) {
				send(OCI.UserCallForwardingAlwaysGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Not Reachable"))) {
			if (db.isAssigned("Call Forwarding Not Reachable")) {
				send(OCI.UserCallForwardingNotReachableGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding No Answer"))) {
			if (db.isAssigned("Call Forwarding No Answer")) {
				send(OCI.UserCallForwardingNoAnswerGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Forwarding Busy"))) {
			if (db.isAssigned("Call Forwarding Busy")) {
				send(OCI.UserCallForwardingBusyGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Remote Office"))) {
			if (db.isAssigned("Remote Office")) {
				send(OCI.UserRemoteOfficeGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("BroadWorks Anywhere"))) {
			if (db.isAssigned("BroadWorks Anywhere")) {
				send(OCI.UserBroadWorksAnywhereGetAvailablePortalListRequest);
				send(OCI.UserBroadWorksAnywhereGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Call Center"))) {
			// Call centers are requested whenever the stored version is not '13', without an
			// isAssigned check; the response itself sets isAssigned from whether any call center
			// rows arrived.
			if (!db.getAttributeValue("Server version", "version").equals("13")) {
				send(OCI.UserCallCenterGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("CommPilot Express"))) {
			if (db.isAssigned("CommPilot Express")) {
				send(OCI.UserCommPilotExpressGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Simultaneous Ring Personal"))) {
			if (db.isAssigned("Simultaneous Ring Personal")) {
				send(OCI.UserSimultaneousRingPersonalGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Voice Portal Calling"))) {
			if (db.isAssigned("Voice Portal Calling")) {
				send(OCI.UserVoicePortalCallingGetRequest);
			}
		}
		if ((setting == null) || (setting.equals("Voice Messaging User"))) {
			if (db.isAssigned("Voice Messaging User")) {
				// servers before release 17 use the older request
				String version = db.getAttributeValue("Server version", "version");
				// With no stored version nothing is sent for voice messaging.
				if (version!=null) {
					if(version.startsWith("16") ||
					   version.startsWith("15") ||
					   version.startsWith("14") ||
					   version.startsWith("13")) {
						send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest);
					}
					else {
						send(OCI.UserVoiceMessagingUserGetVoiceManagementRequest17);
					}
				}
			}
		}
		if ((setting == null) || (setting.equals("BroadWorks Mobility"))) {
			if (db.isAssigned("BroadWorks Mobility")) {
				send(OCI.UserBroadWorksMobilityGetRequest);
			}
		}

		// The version query goes last in a full read; its answer sends a UserGetRequest,
		// refreshing user information after the settings requests.
		if (setting == null) {
			send(OCI.SystemSoftwareVersionGetRequest);
		}
	}

	/**
	 * Sends the phone directory request, the personal list request, or with null both. The
	 * directory request may be replaced by the department-scoped variant described below.
	 */
	public void readBWdirectories(String setting) {
		String command;
		if ((setting == null) || (setting.equals("UserPhoneDirectory"))) {
			command = OCI.UserPhoneDirectoryGetListRequest;
			// For this provider, users whose department path equals "Display" keep the standard
			// request. Everyone else gets the department-scoped request, with the provider and
			// group ids filled in with "&" escaped, as sendGroupCommand does.
			if (providerName.equals("mtnsb")) {
				String departmentFullPath = db.getAttributeValue("User Information", "departmentFullPath");
				if(departmentFullPath != null && departmentFullPath.length() > 0 && departmentFullPath.equals("Display")) {
					Log.d("OCISession","readBWdirectories() MTN mode - group manager");
				}
				else {
					command = OCI.UserPhoneDirectoryGetListRequestMTN.replace("DEPARTMENT","Display");
					command = command.replace("SERVICEPROVIDERID", db.getAttributeValue("User Information", OCI.A_serviceProviderId).replace("&", "&amp;"));
					command = command.replace("GROUPID",db.getAttributeValue("User Information", OCI.A_groupId).replace("&", "&amp;"));
					Log.d("OCISession","readBWdirectories() MTN mode: group member, command: "+command);
				}
			}
			send(command);
		}
		// The answer empties and refills the personal list in DB, then clients get
		// MSG_PERSONAL_DIRECTORY_UPDATED.
		if ((setting == null) || (setting.equals("PersonalPhoneList"))) {
			send(OCI.UserPersonalPhoneListGetListRequest);
		}
	}
	
	/**
	 * Wraps a stored value in an element named after the attribute, with a trailing newline:
	 * isActive 'true' gives '<isActive>true</isActive>\n'. writeBWsettings concatenates these into
	 * the SETTINGS part of a modify request.
	 */
	public String getAttributeValue(String key, String attribute) {
		return "<"+attribute+">"+db.getAttributeValue(key, attribute)+"</"+attribute+">\n";
	}
	
	/**
	 * Pushes every locally changed setting: for each service key with dirty set, and in most
	 * blocks isAssigned too, it fills a modify template from DB values, sends it and clears dirty.
	 * Dirty is cleared when the request is sent, not when the server answers; a c:ErrorResponse
	 * makes msgReceived read that setting again, so DB returns to the server's values.
	 */
	public void writeBWsettings() {
		String command = null;
		if (db.isDirty("Call Recording") && db.isAssigned("Call Recording")) {
			command = OCI.UserCallRecordingModifyRequest.replace("RECORDINGOPTION", db.getAttributeValue("Call Recording","recordingOption"));
			send(command);
			command = null;
			db.setAttributeValue("Call Recording", "dirty", "false");
		}
		if (db.isDirty("Selective Call Acceptance") && db.isAssigned("Selective Call Acceptance")&& db.isVamoAssigned()) {
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - A_SCA_isCreated="+db.getAttributeValue("Selective Call Acceptance","isCreated"));
			// The criteria named VAMO is created once, with the placeholder number, before it is
			// modified. isCreated is set right after sending, and each criteria list read resets
			// it from what the server reports.
			if (db.getAttributeValue("Selective Call Acceptance","isCreated").equals("false")) {
				command = OCI.UserSelectiveCallAcceptanceAddCriteriaRequest16.replace("NAME", "VAMO").replace("DUMMY", "0999999999999999");
				send(command);
				db.setAttributeValue("Selective Call Acceptance", "isCreated", "true");
				Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			}
			// Activates or deactivates the VAMO criteria to match the stored isActive.
			command = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME", "VAMO").replace("ISACTIVE", db.getAttributeValue("Selective Call Acceptance", "isActive"));
			send(command);
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			
			// The criteria must carry at least one number; with none stored the placeholder number
			// is sent, and processEndElement skips that number when the criteria is read back.
			Cursor c = db.getAllSCANumbers();
			String request = "<criteriaName>VAMO</criteriaName>";
			request = request.concat("<fromDnCriteria><phoneNumberList>");
			if (c.getCount()>0) {	
				Log.d("OCISession","writeBWsettings() db.getAllSCANumbers(): "+c.getCount());
				while(c.moveToNext()) {
					String phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
					if (phoneNumber != null && phoneNumber.length()>0) {
						request = request.concat("<phoneNumber>"+escapeXml(phoneNumber)+"</phoneNumber>");
					}
				}
			} else { // no numbers: send a dummy phone number
				request = request.concat("<phoneNumber>0999999999999999</phoneNumber>");
			}
			request = request.concat("</phoneNumberList></fromDnCriteria>");
			c.close();
			command = OCI.UserSelectiveCallAcceptanceModifyCriteriaRequest.replace("SETTINGS", request);
			Log.d("OCISession","writeBWsettings(Selective Call Acceptance) - command="+command);
			
			send(command);
			command = null;
			db.setAttributeValue("Selective Call Acceptance", "dirty", "false");
		}
		// Which request goes out depends on the user policy values stored from
		// UserCallProcessingGetPolicyResponse: with useUserCLIDSetting 'true' and policy 'Use
		// Configurable CLID' the chosen calling line id number is sent; otherwise the mobility
		// CLID flag and mobile number are sent.
		if (db.isDirty("User Information") && db.isVamoAssigned()) {
			if (db.getAttributeValue("User Information", "useUserCLIDSetting").equals("true") && db.getAttributeValue("User Information", "clidPolicy").equals("Use Configurable CLID")) {
				// Configurable CLID - not sent immediately
				String clidPhoneNumber = db.getAttributeValue("User Information", "callingLineIdPhoneNumber");
				if (clidPhoneNumber != null && clidPhoneNumber.length()>0) {
					command = OCI.UserModifyRequest17sp4.replace("CLID", clidPhoneNumber);
					Log.d("OCISession","writeBWsettings(User Information) - command="+command);
					send(command);
					command = null;
				} else {
					Log.d("OCISession","writeBWsettings(User Information) - aborted, callingLineIdPhoneNumber empty");
				}
			} else {
				command = OCI.UserBroadWorksMobilityMobileIdentityModifyRequest
					.replace("USEMOBILITYCLID", db.getAttributeValue("BroadWorks Mobility", "useMobilityCallingLineID"))
					.replace("MOBILENUMBER", db.getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber"));
				send(command);
				command = null;
			}
			// Cleared in every branch, including the one that sent nothing because the number was
			// empty.
			db.setAttributeValue("User Information", "dirty", "false");
		}
		if (db.isDirty("Calling Line ID Delivery Blocking") && db.isAssigned("Calling Line ID Delivery Blocking")) {
			command = OCI.UserCallingLineIDDeliveryBlockingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Calling Line ID Delivery Blocking", "isActive"));
			send(command);
			command = null;
			db.setAttributeValue("Calling Line ID Delivery Blocking", "dirty", "false");
		}
		if (db.isDirty("CommPilot Express") && db.isAssigned("CommPilot Express")) {
			command = OCI.UserCommPilotExpressModifyRequest;
			String profile = db.getAttributeValue("CommPilot Express", "profile");
			// An empty profile or 'none', which processStartElement stores when a response has no
			// profile element, is sent as an explicit nil element.
			if (profile.length()>0 && !profile.equals("none") ) {
				command = command.replace("PROFILE", profile);				
			} else {
				command = command.replace("<profile>PROFILE</profile>", "<profile xsi:nil=\"true\"/>");
			}
			send(command);
			command = null;
			db.setAttributeValue("CommPilot Express", "dirty", "false");
		}
		
		// Call Center is written when dirty, without an isAssigned check. Only call centers whose
		// LogoffAllowed is 'true' get an availability element; the others are logged and left out
		// of the request.
		if (db.isDirty("Call Center")) {
			command = OCI.UserCallCenterModifyRequest;
			Cursor c = db.getAllCallCenters();
			Log.d("OCISession","writeBWsettings() call centers: "+c.getCount());
			String callCenterAvailability = "";
			while(c.moveToNext()) {
				
				if (c.getString(c.getColumnIndex("LogoffAllowed")).equals("true")) {
					callCenterAvailability = callCenterAvailability.concat("<callCenterAvailability><serviceUserId>"+c.getString(c.getColumnIndex("ServiceUserId")).replace("&", "&amp;")+"</serviceUserId><available>"+c.getString(c.getColumnIndex("Available"))+"</available></callCenterAvailability>");
				} else {
					Log.d("OCISession","writeBWsettings() - LogoffAllowed="+c.getString(c.getColumnIndex("LogoffAllowed"))+" serviceUserId="+c.getString(c.getColumnIndex("ServiceUserId")));
				}
				
			}
			c.close();
			String agentACDState = db.getAttributeValue("Call Center","agentACDState");
			// Only the five ACD states listed are sent; any other stored value, including the
			// empty value set at the start of each call center read, drops the element from the
			// request.
			if (agentACDState.equals("Sign-In") || agentACDState.equals("Sign-Out") || agentACDState.equals("Available") || agentACDState.equals("Unavailable") || agentACDState.equals("Wrap-Up") ) {
				command = command.replace("AGENTACDSTATE", "<agentACDState>"+agentACDState+"</agentACDState>");
			} else {
				command = command.replace("AGENTACDSTATE", "");
			}
			command = command.replace("CALLCENTERAVAILABILITY", callCenterAvailability);			
			send(command);
			command = null;
			db.setAttributeValue("Call Center", "dirty", "false");
		}
		
		
		if (db.isDirty("Remote Office") && db.isAssigned("Remote Office")) {
			command = OCI.UserRemoteOfficeModifyRequest.replace("ISACTIVE",db.getAttributeValue("Remote Office", "isActive"));
			String phoneNumber = db.getAttributeValue("Remote Office", "remoteOfficePhoneNumber");
			// With an empty number the whole element is removed, so only isActive changes on the
			// server.
			if (phoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", phoneNumber);
			} else {
				command = command.replace("<remoteOfficePhoneNumber>PHONENUMBER</remoteOfficePhoneNumber>", "");
			}
			send(command);
			command = null;
			db.setAttributeValue("Remote Office", "dirty", "false");
		}
		
		
		if (db.isDirty("Do Not Disturb") && db.isAssigned("Do Not Disturb")) {
			command = OCI.UserDoNotDisturbModifyRequest.replace("ISACTIVE",db.getAttributeValue("Do Not Disturb", "isActive")).replace("RINGSPLASH", db.getAttributeValue("Do Not Disturb", "ringSplash"));
			send(command);
			command = null;
			db.setAttributeValue("Do Not Disturb", "dirty", "false");
		}
		
		if (db.isDirty("Call Forwarding Always") && db.isAssigned("Call Forwarding Always")) {
			command = OCI.UserCallForwardingAlwaysModifyRequest
				.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Always", "isActive"))
				.replace("RINGSPLASH", db.getAttributeValue("Call Forwarding Always", "isRingSplashActive")) ;
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Always", "forwardToPhoneNumber");
			// Same pattern in each forwarding block: an empty target removes the element, so the
			// request changes only the flags.
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			db.setAttributeValue("Call Forwarding Always", "dirty", "false");
			Log.d("OCISession","writeBWsettings(Call Forwarding Always) - command="+command);
			send(command);
			command = null;
		}
		
		if (db.isDirty("Call Forwarding Busy") && db.isAssigned("Call Forwarding Busy")) {
			command = OCI.UserCallForwardingBusyModifyRequest.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Busy", "isActive"));
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			send(command);
			command = null;
			db.setAttributeValue("Call Forwarding Busy", "dirty", "false");
		}

		if (db.isDirty("Call Forwarding No Answer") && db.isAssigned("Call Forwarding No Answer")) {
			command = OCI.UserCallForwardingNoAnswerModifyRequest
			.replace("ISACTIVE",db.getAttributeValue("Call Forwarding No Answer", "isActive"))
			.replace("NOOFRINGS", db.getAttributeValue("Call Forwarding No Answer", "numberOfRings")) ;
			
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			send(command);
			command = null;
			db.setAttributeValue("Call Forwarding No Answer", "dirty", "false");		
		}
		
		if (db.isDirty("Call Forwarding Not Reachable") && db.isAssigned("Call Forwarding Not Reachable")) {
			command = OCI.UserCallForwardingNotReachableModifyRequest.replace("ISACTIVE",db.getAttributeValue("Call Forwarding Not Reachable", "isActive"));
			String forwardToPhoneNumber = db.getAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber");
			if (forwardToPhoneNumber.length()>0) {				
				command = command.replace("PHONENUMBER", forwardToPhoneNumber);
			} else {
				command = command.replace("<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>", "");
			}
			send(command);
			command = null;
			db.setAttributeValue("Call Forwarding Not Reachable", "dirty", "false");
		}

		if (db.isDirty("Simultaneous Ring Personal") && db.isAssigned("Simultaneous Ring Personal")) {
			command = OCI.UserSimultaneousRingPersonalModifyRequest.replace("ISACTIVE",db.getAttributeValue("Simultaneous Ring Personal", "isActive"));
			
			String incomingCalls =  db.getAttributeValue("Simultaneous Ring Personal", "incomingCalls");
			if (incomingCalls != null && incomingCalls.length()>0) {				
				command = command.replace("INCOMINGCALLS", incomingCalls);
			} else {
				command = command.replace("<incomingCalls>INCOMINGCALLS</incomingCalls>", "");
			}
			// The template carries a nil number list, which is replaced only when numbers are
			// stored; with none, the nil element is sent as it is.
			if (db.getSimRingNumberCount()>0) {
				Cursor c = db.getAllSimRingNumbers();
				String xmlSimRingList = "<simRingPhoneNumberList>";
				while(c.moveToNext()) {
					xmlSimRingList += "<phoneNumber>"+escapeXml(c.getString(c.getColumnIndex("phoneNumber")))+"</phoneNumber>";
				}
				xmlSimRingList += "</simRingPhoneNumberList>";
				c.close();
				command = command.replace("<simRingPhoneNumberList xsi:nil=\"true\"/>", xmlSimRingList);
			}
			
			db.setAttributeValue("Simultaneous Ring Personal", "dirty", "false");
			Log.d("OCISession","UserSimultaneousRingPersonalModifyRequest: "+command);
			send(command);
			command = null;
		}
		
		// From this key only the click-to-dial alert flag is sent; per-location changes go through
		// the dirty-location loop further down.
		if (db.isDirty("BroadWorks Anywhere") && db.isAssigned("BroadWorks Anywhere")) {
			command = OCI.UserBroadWorksAnywhereModifyRequest.replace("ISACTIVE",db.getAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls"));
			send(command);
			command = null;
			db.setAttributeValue("BroadWorks Anywhere", "dirty", "false");
		}
		
		if (db.isDirty("Voice Portal Calling") && db.isAssigned("Voice Portal Calling")) {
			command = OCI.UserVoicePortalCallingModifyRequest.replace("ISACTIVE",db.getAttributeValue("Voice Portal Calling", "isActive"));
			send(command);
			command = null;
			db.setAttributeValue("Voice Portal Calling", "dirty", "false");
		}
		
		// The body is built from eight stored attributes in this order, each wrapped by
		// getAttributeValue, and put in place of SETTINGS.
		if (db.isDirty("BroadWorks Mobility") && db.isAssigned("BroadWorks Mobility")) {
			command = OCI.UserBroadWorksMobilityModifyRequest;
			
			String bwmSettings = getAttributeValue("BroadWorks Mobility", "isActive");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "phonesToRing");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "mobilePhoneNumber");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "alertClickToDialCalls");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "alertGroupPagingCalls");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "enableDiversionInhibitor");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "requireAnswerConfirmation");
			bwmSettings += getAttributeValue("BroadWorks Mobility", "broadworksCallControl");
			command = command.replace("SETTINGS", bwmSettings);
			
			send(command);
			command = null;
			db.setAttributeValue("BroadWorks Mobility", "dirty", "false");
		}
		
		// Email fields go in only when processing is 'Deliver To Email Address Only', and each
		// address or transfer number only when its enabling flag is 'true'; the three redirect
		// flags are always sent.
		if (db.isDirty("Voice Messaging User") && db.isAssigned("Voice Messaging User")) {
			command = OCI.UserVoiceMessagingUserModifyVoiceManagementRequest;
			String voiceMessagingSettings = getAttributeValue("Voice Messaging User", "isActive");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "processing");
			if (db.getAttributeValue("Voice Messaging User", "processing").equals("Deliver To Email Address Only")) {
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress");
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail");
				if (db.getAttributeValue("Voice Messaging User", "sendVoiceMessageNotifyEmail").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageNotifyEmailAddress");
				}
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage");
				if (db.getAttributeValue("Voice Messaging User", "sendCarbonCopyVoiceMessage").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "voiceMessageCarbonCopyEmailAddress");
				}
				voiceMessagingSettings += getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber");
				if (db.getAttributeValue("Voice Messaging User", "transferOnZeroToPhoneNumber").equals("true")) {
					voiceMessagingSettings += getAttributeValue("Voice Messaging User", "transferPhoneNumber");
				}
			}
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail");
			voiceMessagingSettings += getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail");
			
			command = command.replace("SETTINGS", voiceMessagingSettings);
			send(command);
			command = null;
			db.setAttributeValue("Voice Messaging User", "dirty", "false");
		}
		
		// Each dirty location becomes a delete, add or modify request by its action field. After
		// sending, deleted locations are removed from DB and the others are stored back with dirty
		// 'false' and action cleared.
		if (db.getDirtyAnywhereLocationCount()>0) {
			Cursor c = db.getDirtyAnywhereLocations();
			Log.d("OCISession","getDirtyAnywhereLocations: "+c.getCount());
			while(c.moveToNext()) {
				AnywhereLocation anywhereLocation = db.getAnywhereLocation(c.getString(c.getColumnIndex("phoneNumber")));
				if (anywhereLocation != null) {
					if (anywhereLocation.action.equals("delete")) {
						command = OCI.UserBroadWorksAnywhereDeletePhoneNumberRequest;
					} else if (anywhereLocation.action.equals("create")) {
						command = OCI.UserBroadWorksAnywhereAddPhoneNumberRequest;
					} else {
						command = OCI.UserBroadWorksAnywhereModifyPhoneNumberRequest;
					}
					// Number and description are escaped; the flag values go in as stored. The
					// NEWNUMBER element line is removed, so a modify never changes the number
					// itself.
					command = command.replace("PHONENUMBER", escapeXml(anywhereLocation.phoneNumber))
					.replace("DESCRIPTION", escapeXml(anywhereLocation.description))
					.replace("ISACTIVE", anywhereLocation.isActive)
					.replace("BROADWORKSCALLCONTROL", anywhereLocation.broadworksCallControl)
					.replace("USEDIVERSIONINHIBITOR", anywhereLocation.useDiversionInhibitor)
					.replace("ANSWERCONFIRMATIONREQUIRED", anywhereLocation.answerConfirmationRequired)
					.replace("<newPhoneNumber>NEWNUMBER</newPhoneNumber>\n", "");
					anywhereLocation.dirty = "false";
					send(command);
					if (anywhereLocation.action.equals("delete")) {
						db.deleteAnywhereLocation(anywhereLocation);
					} else {
						anywhereLocation.action = "";
						db.updateAnywhereLocation(anywhereLocation);
					}
					command = null;
				}
			}
			c.close();
		}
		
		if (command != null && command.length()>0) {
			send(command);
		}
	}
	
	/**
	 * Writes one command when connectionState is Login or Ready: SESSION, USER and VERSION are
	 * replaced, in that order, with the session id, username and stored server version, then the
	 * text goes out with println. The replacement works on plain substrings, so these three words
	 * must not appear elsewhere in a command. A failure is only logged; callers cannot tell
	 * whether the command went out.
	 */
	public void send(String command) {
		if (connectionState == ConnectionStates.OCIStateReady || connectionState == ConnectionStates.OCIStateLogin ) {
			try {
				// Autoflush makes println push each command out at once. The writer is not closed,
				// because closing it would close the socket's output stream.
				PrintWriter out = new PrintWriter(new BufferedWriter( new OutputStreamWriter(s.getOutputStream()), 8192), true);                     
				command = command.replace("SESSION", sessionID);
				command = command.replace("USER", username);
				command = command.replace("VERSION", db.getAttributeValue("Server version", "version"));
				out.println(command);
				Log.d("OCISession","send: "+command);
			} catch (IOException e) {
				Log.d("OCISession","send - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND,command)+" - "+e.getMessage());
			}
		} else {
			Log.d("OCISession","send - not connected (connectionState:"+connectionState+") - could not send: "+OCIClientUtil.extractCommandTypeFromCommand(OCIClientUtil.OCI_COMMAND,command));
		}
	}
	
	/**
	 * Verify path: asks for the server version, then for each setting name in DB asks whether the
	 * service, or the service pack when its servicePack attribute is 'true', is assigned, skipping
	 * names marked doNotCheckIsAssigned. It then asks for call centers and last sends
	 * SystemSoftwareVersionGetRequestInitial, whose answer continues the verify chain in
	 * msgReceived.
	 */
	public void checkAssignedServices() {
		Cursor c = db.getAllSettingNames();
		String command = null;
		Log.d("OCISession","checkAssignedServices - c.getCount(): "+c.getCount());
		send(OCI.SystemSoftwareVersionGetRequest);
		while(c.moveToNext()) {
			String settingName = c.getString(0);
			String doNotCheckIsAssigned = db.getAttributeValue(settingName, "doNotCheckIsAssigned");
			if (doNotCheckIsAssigned != null && doNotCheckIsAssigned.equals("true")) {
				Log.d("OCISession","checkAssignedServices, Not checking "+settingName);
				continue;
			} else {
				Log.d("OCISession","checkAssignedServices, checking "+settingName);
			}
			
			if (db.getAttributeValue(settingName, "servicePack").equals("true")) {
				command = OCI.UserServicePackIsAssignedRequest.replace(SERVICE_TAG,settingName);
			} else { 
				command = OCI.UserServiceIsAssignedRequest.replace(SERVICE_TAG,settingName);
			}
			send(command);
		}
		c.close();
		
		// This reads the version stored before this run's first version query is answered, since
		// responses are handled later on the receiver thread.
		if (!db.getAttributeValue("Server version", "version").equals("13")) {
			send(OCI.UserCallCenterGetRequest);
		}
		send(OCI.SystemSoftwareVersionGetRequestInitial);	
	}	
	
	/**
	 * Each password gets '&' escaped before '<', so the '&' of an added '&lt;' is not escaped
	 * again: 'a&<b' becomes 'a&amp;&lt;b'.
	 */
	public void sendPasswordModifyRequest(String oldPassword, String newPassword) {
		// passwords are inserted literally and XML-escaped
		String command = OCI.PasswordModifyRequest
			.replace("NEWPASSWORD", newPassword.replace("&", "&amp;").replace("<", "&lt;"))
			.replace("OLDPASSWORD", oldPassword.replace("&", "&amp;").replace("<", "&lt;"));
		send(command);
	}
	
	/**
	 * Asks for one location's details. processStartElement takes the number back from the answer's
	 * echo after the prefix 'UserBroadWorksAnywhereGetPhoneNumberRequest:', so the answer can be
	 * matched to its location.
	 */
	public void sendUserBroadWorksAnywhereGetPhoneNumberRequest(String phoneNumber) {
		String command = OCI.UserBroadWorksAnywhereGetPhoneNumberRequest.replace("PHONENUMBER", escapeXml(phoneNumber));
		send(command);
	}
	
	
	/**
	 * The request is built inline with SESSION and USER left for send to fill; the name is escaped
	 * first. Its echo is the request type, which the c:SuccessResponse branch matches to fetch the
	 * personal list again.
	 */
	public void sendUserPersonalPhoneListDeleteListRequest(String name) {
		String command = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListDeleteListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListDeleteListRequest\">\n<userId>USER</userId>\n<entryName>NAME</entryName>\n</command>\n</BroadsoftDocument>\n"
			.replace("NAME", escapeXml(name));
		send(command);
	}
	
	/**
	 * NAME is replaced last, so a name containing the word NUMBER is inserted unchanged.
	 */
	public void sendUserPersonalPhoneListAddListRequest(String name, String phoneNumber) {
		String command = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n<sessionId xmlns=\"\">SESSION</sessionId> \n<command xsi:type=\"UserPersonalPhoneListAddListRequest\" xmlns=\"\" echo=\"UserPersonalPhoneListAddListRequest\">\n<userId>USER</userId>\n<entry><entryName>NAME</entryName><phoneNumber>NUMBER</phoneNumber></entry>\n</command>\n</BroadsoftDocument>\n"
			.replace("NUMBER", escapeXml(phoneNumber)).replace("NAME", escapeXml(name));
		send(command);
	}

	/**
	 * Handles one complete server document on the receiver thread. The pull parser drives
	 * processStartElement and processEndElement, which store data as elements go by; afterwards
	 * the branch chosen by bwCommand sends follow-up requests and notifies clients. A parse error
	 * is logged, and the dispatch still runs on what was gathered before it.
	 */
	public void msgReceived(String inputMsg) {
		Log.d("OCISession", "msgReceived: " + inputMsg);
		XmlPullParserFactory xppf = null;
		XmlPullParser xpp = null;
		Resources resources = getResources();
		try {
	        xppf = XmlPullParserFactory.newInstance();
	        xppf.setNamespaceAware(true);
	        xpp = xppf.newPullParser();
			xpp.setInput( new StringReader ( inputMsg ) );
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					// The parser's first event is START_DOCUMENT, so these fields start empty for
					// every document and values from the previous one cannot leak in; bwNonce is
					// not reset.
					bwCommandEcho = ""; bwCommand = ""; bwQueriedServiceName = ""; currentStringValue = ""; bwSummaryEnglish = ""; bwErrorDetail = "";
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					Log.d("OCISession", "End document");
				} else if(eventType == XmlPullParser.START_TAG) {
					processStartElement (xpp);
				} else if(eventType == XmlPullParser.END_TAG) {
					processEndElement (xpp);				
				} else if(eventType == XmlPullParser.TEXT) {
					currentStringValue = xpp.getText();
				}
			}
		} catch(XmlPullParserException e) {
			Log.e("OCISession", "XmlPullParserException - " + e.getMessage());
		}
		catch(IOException e) {
			Log.e("OCISession", "IOException - " + e.getMessage());
		}
		// Login takes two steps: the nonce arrives here, and the LoginRequest carries
		// OCIClientUtil.md5MessageDigest of the nonce, a colon and OCIClientUtil.shaMessageDigest
		// of the password, so the password text is not sent.
		if(bwCommand.equals(OCI.AuthenticationResponse)) {
			if(bwNonce.length()>0) {
				if(loginTimer!=null) {
					loginTimer.cancel();
					loginTimer = null;
				}
				String digest = OCIClientUtil.shaMessageDigest(password);
				digest = OCIClientUtil.md5MessageDigest(bwNonce + ':' + digest);
				send(OCI.LoginRequest14sp4.replace("SIGNEDPASSWORD", digest));
			} else {
				// An AuthenticationResponse without a nonce ends the attempt as NotVerified and
				// resets the DB owner; the login timer stays armed and reports when it fires.
				connectionState = ConnectionStates.OCIStateNotVerified;
				Log.e("OCISession", "msgReceived: AuthenticationResponse with no nonce is not good - something is rotten - msg:" + inputMsg);
				db.resetOwner();
			}
		} else if(bwCommand.startsWith("LoginResponse")) {
		    if(loginTimer!=null) {
			    loginTimer.cancel();
			    loginTimer = null;
		    }
			connectionState = ConnectionStates.OCIStateReady;
			Log.d("OCISession", bwCommand + " received, connectionState:" + connectionState);
			// provisional PW change handling:
			if(changePasswordAtConnect) {
				changePasswordAtConnect = false;
				// The stored password is the old one; the new one comes from the 'new_password'
				// preference, empty if not set.
				sendPasswordModifyRequest(password, sp.getString("new_password", ""));
			} else {				
				// expiry warning logic:
				int daysLeftInt = Integer.parseInt(db.getAttributeValue("User Information", "passwordExpiresDays")=="" ? "2147483647" : db.getAttributeValue("User Information", "passwordExpiresDays"));
						
				// Warnings are given only with useSSL on: 37 for a negative count, 38 on day 0,
				// below 15 days while the two-week notice is not marked shown, or below 8 while
				// the one-week notice is not. With the two-week notice shown and the one-week
				// notice not, 10 days sends nothing and 5 days sends 38.
				if(sp.getBoolean("useSSL", false)) {
					Log.d("OCISession", "LoginResponse, passwordExpiresDays: " + daysLeftInt + ", isPasswordOneWeekNoticeShown: " + sp.getBoolean("isPasswordOneWeekNoticeShown", false) + ", isPasswordTwoWeekNoticeShown: " + sp.getBoolean("isPasswordTwoWeekNoticeShown", false));
					if(daysLeftInt < 0) {
						updateActivities(37);
					} else if(daysLeftInt==0 ||
							(daysLeftInt < 15 && !sp.getBoolean("isPasswordTwoWeekNoticeShown", false)) || 
							(daysLeftInt < 8 && !sp.getBoolean("isPasswordOneWeekNoticeShown", false))) {
								updateActivities(38);
					}
				}
				// Runs after every successful login, in both the verify and the normal path.
				CAPSession.connect();
				if(verifyAtConnect) {
					checkAssignedServices();
					verifyAtConnect = false;
				} else {					
					readBWsettings(null);
					// Keep-alive for normal sessions only: each tick sends
					// SystemSoftwareVersionGetRequest while Ready, and its answer sends a
					// UserGetRequest, so user information is refreshed every KEEPALIVE_INTERVAL.
					final TimerTask pingTimerTask = new TimerTask() {
						@Override
						public void run() {
							if(connectionState==ConnectionStates.OCIStateReady) {
								Log.d("OCISession", "TimerTask.run() - connected==true, connectionState:" + connectionState);
								send(OCI.SystemSoftwareVersionGetRequest);
							} else {
								Log.d("OCISession", "TimerTask.run() - connected!=true, connectionState:" + connectionState);
							}
						}
					};
					pingTimer = new Timer();
					pingTimer.scheduleAtFixedRate(pingTimerTask, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);
					// The directory is fetched when fewer than 100 entries are stored, or always
					// for the provider tested here; the personal list when fewer than 100 and that
					// provider is not the one configured. Larger stored copies are kept until an
					// explicit directory read.
					if(db.getPhoneDirectoryCount() < 100 || providerName.equals("mtnsb")) readBWdirectories("UserPhoneDirectory");
					if(db.getPersonalDirectoryCount() < 100 && !providerName.equals("mtnsb")) readBWdirectories("PersonalPhoneList");
				}
			}
		} else if(bwCommand.equals(OCI.UserPersonalPhoneListGetListResponse)) { 
			// Every entry was added to DB while parsing; db.replacePersonalDirectory() runs once
			// the whole list is in, before clients are told.
			Log.d("OCISession", "UserPersonalPhoneListGetListResponse - db.replacePersonalDirectory()");
			db.replacePersonalDirectory();
			updateActivities(MSG_PERSONAL_DIRECTORY_UPDATED);			
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptance")) {
			// Every response type starting with UserSelectiveCallAcceptance ends here, so clients
			// get MSG_SCA_UPDATED for criteria list and single criteria answers alike.
			Log.d("OCISession", bwCommand + " doing updateActivities(MSG_SCA_UPDATED);");
			updateActivities(MSG_SCA_UPDATED);			
		} else if(bwCommand.equals(OCI.UserPhoneDirectoryGetListResponse)) { 
			// After the directory is stored, call centers are read again; with beta on, a
			// directory of fewer than 100 entries is also written to the log.
			Log.d("OCISession", "UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory()");
			db.replacePhoneDirectory();
			updateActivities(MSG_DIRECTORY_UPDATED);
			if(beta && db.getPhoneDirectoryCount()<100) 
				printCursor("Directory:", db.getPhoneDirectory(), true);
			else Log.d("OCISession", "UserPhoneDirectoryGetListResponse - db.replacePhoneDirectory() - done - doing a readBWsettings(DB.KEY_CALL_CENTER);");
			readBWsettings("Call Center");
		} else if(bwCommand.equals("UserBasicCallLogsGetListResponse")) { 
			// The call log was emptied at the command tag and refilled entry by entry during
			// parsing.
			db.replaceCallLog();
			updateActivities(MSG_CALLLOG_UPDATED);
		} else if(bwCommand.equals("UserServiceIsAssignedResponse")) {
		} else if(bwCommand.equals("SystemSoftwareVersionGetResponse")) {
			// Maps the stored version to the UserGetRequest version: '21.sp1' gives '21', '18sp1'
			// gives '17', '16' or '15sp2' give '15sp2', any other '15' gives '14', '17' and '14'
			// keep their first two characters, and '22' keeps the whole string. Unknown versions
			// get an empty value, or '17' for providers whose name starts with the prefix tested.
			String serverVersion = db.getAttributeValue("Server version", "version");
			if(serverVersion!=null) {
				String request = "";
				if(serverVersion.startsWith("22")) request = OCI.UserGetRequest.replace("VERSION", serverVersion);
				else if(serverVersion.startsWith("21")) request = OCI.UserGetRequest.replace("VERSION", "21");
				else if(serverVersion.startsWith("20")) request = OCI.UserGetRequest.replace("VERSION", "20");
				else if(serverVersion.startsWith("19")) request = OCI.UserGetRequest.replace("VERSION", "19");
				else if(serverVersion.startsWith("18")) request = OCI.UserGetRequest.replace("VERSION", "17");
				else if(serverVersion.startsWith("17")||serverVersion.startsWith("14")) request = OCI.UserGetRequest.replace("VERSION", serverVersion.substring(0, 2));
				else if(serverVersion.startsWith("16")||serverVersion.startsWith("15sp2")) request = OCI.UserGetRequest.replace("VERSION", "15sp2");
				else if(serverVersion.startsWith("15")) request = OCI.UserGetRequest.replace("VERSION", "14");
				else {
					if(providerName.startsWith("kpn")) request = OCI.UserGetRequest.replace("VERSION", "17");
					else request = OCI.UserGetRequest.replace("VERSION", "");
					}
				// An echo of SystemSoftwareVersionGetRequestInitial means the answer to the last
				// request of checkAssignedServices; the UserGetRequest then carries echo
				// UserGetRequestInitial, which the UserGetResponse branch tests to continue
				// verifying.
				if(bwCommandEcho.equals("SystemSoftwareVersionGetRequestInitial")) request = request.replace("ECHO", "UserGetRequestInitial");
				else request = request.replace("ECHO", "UserGetRequest");
				send(request);
			}
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
		} else if(bwCommand.startsWith("UserCallProcessingGetPolicyResponse")) {
		} else if(bwCommand.startsWith(OCI.GroupGetResponse)) {
			// The group CLID numbers were stored while parsing; clients are told through
			// MSG_SCA_UPDATED.
			updateActivities(MSG_SCA_UPDATED);
		} else if(bwCommand.startsWith(OCI.UserGetResponse)) {
			// User information is already stored; now the license checks run. For the providers
			// tested, a group id other than the expected one, a failed db.isAllowedByRoutIT, or a
			// missing required service ends in NotLicensed, disconnect, owner reset and a message
			// with code 6 built from the license text. Only when all pass does the echo decide
			// what follows.
			String serviceName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
			if(providerName.equals("vierstroom") && !db.getAttributeValue("User Information", OCI.A_groupId).equals("1.16003300")) {
					connectionState = ConnectionStates.OCIStateNotLicensed;
					Log.e("OCISession", "msgReceived: Carrier C license check failed, groupID:" + db.getAttributeValue("User Information", OCI.A_groupId));
					// disconnect() here is the static helper, so the socket closes later when
					// onStart handles the intent; because the state is already NotLicensed, that
					// handler keeps it.
					disconnect();
  					CAPSession.disconnect();
  					db.resetOwner();
  					updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, "your administrator"));
			} else
			if(isHostedByRoutIT(this) && !db.isAllowedByRoutIT()) {
				connectionState = ConnectionStates.OCIStateNotLicensed;
				Log.e("OCISession", "msgReceived: Carrier D license check failed");
  				disconnect();
  				CAPSession.disconnect();
  				db.resetOwner();
  				updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, db.getAttributeValue("User Information", OCI.A_serviceProviderId)));
			} else if(providerName.equals("intechnology") && !db.isAssigned("N-IPVC-856-Unity-Call-Control")) {
					connectionState = ConnectionStates.OCIStateNotLicensed;
					Log.e("OCISession", "msgReceived: license check failed (N-IPVC-856-Unity-Call-Control)");
  					disconnect();
  					CAPSession.disconnect();
  					db.resetOwner();
  					updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName, "your administrator"));
			} else if(providerName.equals("onexs") && !db.isAssigned("Call Notify")) {
				connectionState = ConnectionStates.OCIStateNotLicensed;
				Log.e("OCISession", "msgReceived: Carrier E license check failed");				
  				disconnect();
  				CAPSession.disconnect();
  				db.resetOwner();
  				updateActivitiesWithResult(6, String.format(resources.getString(R.string.license_error), serviceName,  db.getAttributeValue("User Information", OCI.A_serviceProviderId)));
			} else if(bwCommandEcho.equals("UserGetRequestInitial")) { // Hook for getting provisional Call Control settings at login:
  				// With the mobility bundle assigned, user and group policies are fetched too. The
  				// group password rules request carries OCI.InitialGroupPasswordRulesGetResponse as
  				// its echo, which the next branch compares against to finish the verify.
  				if(db.isVamoAssigned()) {
  					send(OCI.UserCallProcessingGetPolicyRequest18);
  					sendGroupCommand(OCI.GroupGetRequest14sp7);
  				}
  				sendGroupCommand(OCI.GroupPasswordRulesGetRequest.replace("ECHO", OCI.InitialGroupPasswordRulesGetResponse));
			} else if(!bwCommandEcho.equalsIgnoreCase("UserGetRequest")) {
 				providerName.equals("vodafone");
			}
		} else if(bwCommandEcho.equals(OCI.InitialGroupPasswordRulesGetResponse )) {
			// Final verify step: calls db.setOwner(this), derives the combined 'Call Forwarding'
			// isAssigned from the five forwarding services, disconnects and sends
			// MSG_OCI_VERIFY_DONE; for one provider it also shows About and hides Call Recording.
			db.setOwner(this);
			if(db.isAssigned("Call Forwarding Always")||db.isAssigned("Call Forwarding Busy")||db.isAssigned("Call Forwarding No Answer")||db.isAssigned("Call Forwarding Not Reachable")||db.isAssigned("Group Night Forwarding")) db.setAttributeValue("Call Forwarding", "isAssigned", "true");
			else db.setAttributeValue("Call Forwarding", "isAssigned", "false");
 			if(providerName.equals("tdca")) db.setAttributeValue("About", "showInSettings", "true");
  			Log.d("OCISession", "msgReceived: UserGetRequestInitial - all is well, disconnecting....");
 			disconnect();
  			CAPSession.disconnect();
 			if(providerName.equals("tdca")) db.setAttributeValue("Call Recording", "isAssigned", "false");
			updateActivities(MSG_OCI_VERIFY_DONE);
		} else if(bwCommand.startsWith("UserCallRecordingGetResponse")) {
			// Each get response from here on has already stored its fields during parsing; the
			// branch only sends the matching update code and calls db.setOwner(this).
			db.setOwner(this);
			updateActivities(MSG_CR_UPDATED);
		} else if(bwCommand.equals("UserCallCenterGetResponse")) { 
			db.setOwner(this);
			updateActivities(MSG_CC_UPDATED);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetResponse")) { 
			// For each location row, processEndElement has already sent a per-number request;
			// those answers arrive as UserBroadWorksAnywhereGetPhoneNumberResponse and notify
			// clients again.
			updateActivities(MSG_ANYWHERE_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) { 
			// With beta on, the stored portal numbers are written to the log.
			if(beta) {
				printCursor("portals:", db.getAllPortalNumbers(), true);
			}
			db.setOwner(this);
		} else if(bwCommand.equals("UserRemoteOfficeGetResponse")) { 
			updateActivities(MSG_RO_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals(OCI.UserDoNotDisturbGetResponse)) { 
			updateActivities(MSG_DND_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingAlwaysGetResponse")) { 
			updateActivities(MSG_CFA_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingNotReachableGetResponse")) {
			updateActivities(MSG_CFNR_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingNoAnswerGetResponse")||bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16")) {
			updateActivities(MSG_CFNA_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallForwardingBusyGetResponse")) {
			updateActivities(MSG_CFB_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) { 
			updateActivities(MSG_ANYWHERE_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) { 
			updateActivities(MSG_SR_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCommPilotExpressGetResponse")) {
			updateActivities(MSG_CPE_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse")) { 
			updateActivities(MSG_CIDB_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserBroadWorksMobilityGetResponse")
				||(bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse"))) {
			updateActivities(MSG_MOBILITY_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("UserGroupNightForwardingGetResponse")) {
			updateActivities(MSG_GNF_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse")) {
			updateActivities(MSG_VOICEMESSAGING_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
			updateActivities(MSG_SCA_UPDATED);
			db.setOwner(this);
		} else if(bwCommand.equals("c:SuccessResponse")) {
			// The echo names the request that succeeded. Some successes trigger a read of the same
			// setting or list so DB holds what the server applied; every success is also reported
			// as MSG_SETTINGS_SUCCESS with type and echo.
			Log.d("OCISession", bwCommand + "(" + bwCommandEcho + ")");
			if(bwCommandEcho.startsWith("PasswordModifyRequest")) {
				updateActivities(MSG_PASSWORD_UPDATED);
			}
			if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest")) {
				readBWsettings("Selective Call Acceptance");
			}
			// Adding or deleting an entry fetches the whole personal list again.
			if(bwCommandEcho.startsWith("UserPersonalPhoneListAddListRequest")
				||bwCommandEcho.startsWith("UserPersonalPhoneListDeleteListRequest")) {
				readBWdirectories("PersonalPhoneList");
			}
			if(bwCommandEcho.startsWith("UserSimultaneousRingPersonalModifyRequest")) {
				readBWsettings("Simultaneous Ring Personal");
			}
			if(bwCommandEcho.startsWith("UserRemoteOfficeModifyRequest")) {
				updateActivities(MSG_RO_UPDATED);
			}
			updateActivitiesWithResult(MSG_SETTINGS_SUCCESS, bwCommand + "(" + bwCommandEcho + ")");
		} else if(bwCommand.equals("c:ErrorResponse")) {
			// Errors whose detail or echo matches one of the listed cases are handled quietly
			// further down. Any other error builds a message by echo, reads the affected setting
			// again so DB drops the rejected change, and reports MSG_SETTINGS_ERROR.
			Log.e("OCISession", bwCommand + " - " + bwCommandEcho + " " + bwErrorDetail);			
			if(!bwErrorDetail.contains("SystemSoftwareVersionGetRequest")
				&&!bwErrorDetail.contains("BroadWorks Anywhere")
				&&!bwErrorDetail.contains("'Call Recording' is not a valid enumeration value for UserService")
				&&!bwErrorDetail.contains("'BroadWorks Mobility' is not a valid enumeration value for UserService")
				&&!bwErrorDetail.contains("'Group Night Forwarding' is not a valid enumeration value for UserService")
				&&!bwCommandEcho.contains("UserPhoneDirectoryGetListRequest")
			) {
				String errorMsg = null;
				if(bwCommandEcho.startsWith("PasswordModifyRequest")) { 
					errorMsg = getString(R.string.PasswordModifyRequestFailed);
					// A rejected password change also ends the session through the static
					// disconnect.
					disconnect();
				} else if(bwCommandEcho.startsWith("UserCallRecordingModifyRequest")) {
					errorMsg = getString(R.string.UserCallRecordingModifyRequestFailed);
					readBWsettings("Call Recording");
				} else if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyCriteriaRequest")) {
					errorMsg = getString(R.string.UserSelectiveCallAcceptanceModifyCriteriaRequestFailed);
					readBWsettings("Selective Call Acceptance");
				} else if(bwCommandEcho.startsWith("UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest")) {
					errorMsg = getString(R.string.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequestFailed);
					readBWsettings("Selective Call Acceptance");
				} else if(bwCommandEcho.equals("UserCallingLineIDDeliveryBlockingModifyRequest")) {
					errorMsg = getString(R.string.UserCallingLineIDDeliveryBlockingModifyRequestFailed);
					readBWsettings("Calling Line ID Delivery Blocking");
				} else if(bwCommandEcho.equals("UserDoNotDisturbModifyRequest")) {
					errorMsg = getString(R.string.UserDoNotDisturbModifyRequestFailed);
					readBWsettings("Do Not Disturb");
				} else if(bwCommandEcho.equals("UserCallForwardingAlwaysModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingAlwaysModifyRequestFailed);
					readBWsettings("Call Forwarding Always");
				} else if(bwCommandEcho.equals("UserCallForwardingNotReachableModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingNotReachableModifyRequestFailed);
					readBWsettings("Call Forwarding Not Reachable");
				} else if(bwCommandEcho.equals("UserCallForwardingNoAnswerModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingNoAnswerModifyRequestFailed);
					readBWsettings("Call Forwarding No Answer");
				} else if(bwCommandEcho.equals("UserCallForwardingBusyModifyRequest")) {
					errorMsg = getString(R.string.UserCallForwardingBusyModifyRequestFailed);
					readBWsettings("Call Forwarding Busy");
				} else if(bwCommandEcho.equals("UserRemoteOfficeModifyRequest")) {
					errorMsg = getString(R.string.UserRemoteOfficeModifyRequestFailed);
					readBWsettings("Remote Office");
				} else if(bwCommandEcho.equals("UserBroadWorksAnywhereModifyPhoneNumberRequest")) {
					errorMsg = getString(R.string.UserBroadWorksAnywhereModifyPhoneNumberRequestFailed);
					readBWsettings("BroadWorks Anywhere");
				} else if(bwCommandEcho.equals("UserBroadWorksAnywhereAddPhoneNumberRequest")) {
					errorMsg = getString(R.string.UserBroadWorksAnywhereAddPhoneNumberRequestFailed);
					readBWsettings("BroadWorks Anywhere");
				} else if(bwCommandEcho.equals("UserSimultaneousRingPersonalModifyRequest")) {
					errorMsg = getString(R.string.UserSimultaneousRingPersonalModifyFailed);
					readBWsettings("Simultaneous Ring Personal");
					updateActivities(MSG_SETTINGS_SUCCESS);
				} else if(bwCommandEcho.equals("UserBroadWorksMobilityModifyRequest")) {
					errorMsg = getString(R.string.UserBroadWorksMobilityModifyRequestFailed);
					// For this request the detail text, when present, replaces the summary that is
					// appended to the message.
					if(bwErrorDetail!=null && bwErrorDetail.length()>0) 
						bwSummaryEnglish = bwErrorDetail;
					readBWsettings("BroadWorks Mobility");
				} else if(bwCommandEcho.startsWith("LoginRequest")) {
 					// Only logged here; the message still goes to clients at the end of this
 					// branch.
 					errorMsg = getString(R.string.LoginRequestFailed);
					Log.e("OCISession", errorMsg);
					Log.e("OCISession", bwSummaryEnglish);
				} else if(bwCommandEcho.equals("AuthenticationRequest")) {
					// A rejected authentication ends as NotVerified, resets the owner and stops
					// the login timer. For the two error codes tested, the providers with
					// alternative hosts rewrite the stored host settings and restart the verify;
					// clearing bwSummaryEnglish leaves only the generic message for clients.
					errorMsg = getString(R.string.AuthenticationRequestFailed);
					connectionState = ConnectionStates.OCIStateNotVerified;
					db.resetOwner();
					Log.e("OCISession", "c:ErrorResponse for AuthenticationRequest, setting connectionState = ConnectionStates.OCIStateNotVerified;");
					if(loginTimer!=null) loginTimer.cancel();
					loginTimer = null;
					if(bwSummaryEnglish.startsWith("[Error 5401]") || bwSummaryEnglish.startsWith("[Error 4007]")) { // retry with alternative hostnames:
						// Applies only from the exact host tested, so after the switch the same
						// error does not switch again.
						if((providerName.startsWith("kpn")) &&
							getBWUsername(ociContext).matches("(.*)sipdomain[12]?\\.example") &&
							hostname.equals("as1.internal.example")) {
							Log.d("OCISession", "Carrier A - trying with IPC hostnames ");
							sp.edit().putString("hostname", "as1.public.example").commit();
							sp.edit().putString("xsphostname", "https://xsp1.public.example").commit();
							disconnect();
							verify();
							bwSummaryEnglish = null;
						}
						// Useful only while the first entry of 'hostnames' is in use: useSSL,
						// port, host and the https host are all taken from entry kSecondHostname,
						// and verify() reads them back from preferences.
						if(providerName.equals("vodafone") && hostname.equals(getHostnameProperty(ociContext, kFirstHostname, "hostname"))) {
							Log.d("OCISession", "Carrier B - trying with kSecondHostname ");
							sp.edit().putBoolean("useSSL", getHostnameProperty(ociContext, kSecondHostname, "useSSL").equals("true")).commit();
							sp.edit().putInt("port", Integer.parseInt(getHostnameProperty(ociContext, kSecondHostname, "port"))).commit();
							sp.edit().putString("hostname", getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
							sp.edit().putString("xsphostname", "https://" + getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();				
							disconnect();
							verify();
							bwSummaryEnglish = null;
						}
					}
				} else errorMsg = bwCommandEcho.length()>0?bwCommandEcho + " " + getString(R.string.failed):getString(R.string.error);
				// This error code's summary is replaced with its resource string before the checks
				// below.
				if(bwSummaryEnglish!=null && bwSummaryEnglish.contains("[Error 5700]")) {
					bwSummaryEnglish = getString(R.string.bw_error_5700);
				} 
				// This error code is treated as an authentication failure whatever the request:
				// NotVerified, owner reset and an immediate error message. The summary is cleared,
				// and the general report below sends errorMsg a second time.
				if(bwSummaryEnglish!=null && bwSummaryEnglish.contains("[Error 4008]")) {
					errorMsg = getString(R.string.AuthenticationRequestFailed);
					connectionState = ConnectionStates.OCIStateNotVerified;
					db.resetOwner();
					Log.e("OCISession", "c:ErrorResponse (" + bwSummaryEnglish + ") for " + bwCommand + "/" + bwCommandEcho + ", setting connectionState = ConnectionStates.OCIStateNotVerified;");
					bwSummaryEnglish = null;
 					updateActivitiesWithResult(MSG_SETTINGS_ERROR, errorMsg);
				} 
				if(errorMsg!=null) Log.e("OCISession", errorMsg);
				// Known error codes in the summary are replaced by resource texts, and the result
				// is appended to errorMsg after ' - '.
				if(bwSummaryEnglish!=null&&bwSummaryEnglish.length()>0) {
					Log.e("OCISession", bwSummaryEnglish);
					if (bwSummaryEnglish.contains("[Error 4007]") || 
						bwSummaryEnglish.contains("[Error 5401]")  || 
						bwSummaryEnglish.contains("[Error 4962]")) {
						bwSummaryEnglish = getString(R.string.Authentication_error_message);
					} else if (bwSummaryEnglish.contains("[Error 4650]")) { 							
						bwSummaryEnglish = getString(R.string.bw_error_4650);
					} else if (bwSummaryEnglish.contains("[Error 4807]")) { 	
						bwSummaryEnglish = getString(R.string.bw_error_4807);
					} else if (bwSummaryEnglish.contains("[Error 4980]")) {
						bwSummaryEnglish = getString(R.string.bw_error_4980);
					} else if (bwSummaryEnglish.contains("[Error 4981]")) { 	
						bwSummaryEnglish = getString(R.string.bw_error_4981);
					} else if (bwSummaryEnglish.contains("[Error 5700]")) { 
						bwSummaryEnglish = getString(R.string.bw_error_5700);
					} 
					errorMsg = errorMsg.concat(" - ").concat(bwSummaryEnglish);
				}
				updateActivitiesWithResult(MSG_SETTINGS_ERROR, errorMsg);
			} else if(bwErrorDetail.contains("SystemSoftwareVersionGetRequest")) {
 				// An error mentioning SystemSoftwareVersionGetRequest is handled by storing
 				// version '13'; the verify then ends with full reads and MSG_OCI_VERIFY_DONE.
 				db.setAttributeValue("Server version", "version", "13");
				Log.e("OCISession", "Server version,  version=13");
				db.setOwner(this);
				readBWdirectories(null);
				readBWsettings(null);
				updateActivities(MSG_OCI_VERIFY_DONE);
			} else if(bwErrorDetail.contains("'Call Recording' is not a valid enumeration value for UserService")) {
				// Servers that reject one of these service names in an is-assigned query get that
				// service marked unassigned, with no message to clients.
				Log.e("OCISession", "Call Recording unknown UserService - ignored"); 
				db.setAttributeValue("Call Recording", "isAssigned", "false");
			} else if(bwErrorDetail.contains("'BroadWorks Mobility' is not a valid enumeration value for UserService")) {
				Log.e("OCISession", "BroadWorks Mobility unknown UserService - ignored"); 
				db.setAttributeValue("BroadWorks Mobility", "isAssigned", "false");
			} else if(bwErrorDetail.contains("'Group Night Forwarding' is not a valid enumeration value for UserService")) {
				Log.e("OCISession", "Group Night Forwarding unknown UserService - ignored"); 
				db.setAttributeValue("Group Night Forwarding", "isAssigned", "false");
			} else if(bwCommandEcho.contains("UserPhoneDirectoryGetListRequest")) {
				Log.e("OCISession", "UserPhoneDirectoryGetListRequest failed - " + bwSummaryEnglish);
			}
				else Log.e("OCISession", "BroadWorks Anywhere ignored");
		} else if(beta) Log.d("OCISession", "no action "
				 + " for "
				 + bwCommand
				 + " ("
				 + bwCommandEcho
				 + "):"
				 + inputMsg
				);
		Log.d("OCISession", "msgReceived: " + bwCommand + " (" + bwCommandEcho + ")");
	}


	/**
	 * Logs the row count, then each row as 'N columns, name = value, ...'. The cursor is read from
	 * its current position and closed only when closeIt is true.
	 */
	public static void printCursor(String words, Cursor c, boolean closeIt) {
		Log.d("OCISession", words + c.getCount());
		while(c.moveToNext()) {
			// Loop through each row
			String cursorRow = c.getColumnCount() + " columns";
			for (int cols = 0; cols < c.getColumnCount(); cols++) {
				cursorRow = cursorRow + ", "
						+ c.getColumnName(cols) + " = "
						+ c.getString(cols);
			}

			Log.d("OCISession", cursorRow);
		}
		
		if (closeIt) {
			c.close();
		}
	}

	/**
	 * True for a non-empty trimmed string made only of digits, parentheses, slashes, plus signs,
	 * spaces and dashes: '+12 (0)34-56' passes, while 'ext. 12' and a blank string do not.
	 */
	public static boolean isPhoneNumber(String text) {
		if (text != null) {
			text = text.trim();
			if (text != null && text.length() > 0 && text.matches("^([0-9\\(\\)\\/\\+ \\-]*)$")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs at every start tag. It clears the text buffer; at the command element it records type
	 * and echo and empties the DB data the response is about to refill; at row or entry starts it
	 * creates a fresh holder for the table being parsed.
	 */
	private void processStartElement(XmlPullParser xpp) {
		new ObscuredSharedPreferences(
				ociContext, ociContext.getSharedPreferences(
						ociContext.getPackageName(), Context.MODE_PRIVATE));
		currentStringValue = "";
		if (xpp.getName().equals("command")) {
			bwCommandEcho = "";
			bwCommand = "";
			bwQueriedServiceName = "";
			// With the namespace-aware parser from msgReceived, the attribute is reported by its
			// local name 'type'; 'xsi:type' is tested as well.
			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				if(xpp.getAttributeName(i).equals("xsi:type") ||
						xpp.getAttributeName(i).equals("type") 
						) {
						bwCommand = xpp.getAttributeValue(i);
				}

				if (xpp.getAttributeName(i).equals("echo")) {
					bwCommandEcho = xpp.getAttributeValue(i);
				}
			}
			
			// Cleared first so a user without these elements does not keep the previous values.
			if (bwCommand.startsWith("UserGetResponse")) {
				// CLIDPhoneNumber, name
				db.setAttributeValue("User Information", "callingLineIdPhoneNumber", "");
				db.setAttributeValue("User Information", "name", "");
			}
			if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
				db.emptyCallLog();
			}
			// Call centers are emptied and the ACD state cleared, so call centers missing from
			// this answer disappear and writeBWsettings omits the state unless the answer sets
			// one.
			if (bwCommand.equals("UserCallCenterGetResponse")) {
				db.emptyCallCenters();
				db.setAttributeValue("Call Center", "agentACDState", "");
				bwCallCenterColCount = 0;
			}

			if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
				db.emptyAnywhereLocations();
			}
			// The number comes from the echo after the request-name prefix: an echo
			// 'UserBroadWorksAnywhereGetPhoneNumberRequest:+4412' gives the location '+4412'.
			if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) {
				location = new AnywhereLocation();

				String phonenumberFromCommand = bwCommandEcho.replace("UserBroadWorksAnywhereGetPhoneNumberRequest:", "");
				// Now, set the row to the right number, if we can
				if (phonenumberFromCommand != null && phonenumberFromCommand.length() > 0) {
					location.phoneNumber = phonenumberFromCommand;
				}
			}

			if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) {
				db.emptySimRingNumbers();
			}

			// 'none' stays when the answer has no profile element, and writeBWsettings turns it
			// into a nil profile.
			if (bwCommand.equals("UserCommPilotExpressGetResponse")) {
				db.setAttributeValue("CommPilot Express","profile","none");
			}
			if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
				Log.d("OCISession",
						"processStartElement - UserPhoneDirectoryGetListResponse");
				db.emptyPhoneDirectory();
			}
			if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
				db.emptyPersonalDirectory();
			}
			if (bwCommand
					.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
				db.emptyAnywherePortalList();
			}

			// The criteria's numbers are emptied before the answer refills them.
			if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
				db.emptySCANumbers();
			}
			if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
				db.setAttributeValue("Selective Call Acceptance","isCreated","false");
			}
			if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse)) {
			}
			if (bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)) {
			}
		}
		// Criteria list rows reset their column counter; processEndElement reads isActive from the
		// first col and the name from the second.
		if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
            if(xpp.getName().equals("row")) {
				bwSCACriteriaListColCount = 0;
			}
		}
		// A new call center holder per row; processEndElement fills it by column and stores it at
		// row end.
		if (bwCommand.equals("UserCallCenterGetResponse")) {
			if (xpp.getName().equals("row")) {
				cc = new CallCenter();

			}
		}
		if ((bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse)) || (bwCommand.startsWith((BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)))) {
			if (xpp.getName().equals("row")) {
				broadWorksDeviceTag = new BroadWorksDeviceTag();

			}
		}

		if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
			if (xpp.getName().equals("row")) {
				location = new AnywhereLocation();
			}
		}
		// A new directory holder per row, with the column counter reset to 0.
		if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
			if (xpp.getName().equals("row")) {
				bwUserPhoneDirectoryColCount = 0;
				phoneDirectoryEntry = new PhoneDirectoryEntry();
			}
		}
		// Personal Directory
		if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
			if (xpp.getName().equals("entry")) {
				personalDirectoryEntry = new PersonalDirectoryEntry();
			}
		}
		// A new call log entry starts at each placed, received or missed element; its children
		// fill it before its end tag stores it.
		if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
			if (xpp.getName().equals("placed")
					|| xpp.getName().equals("received")
					|| xpp.getName().equals("missed")) {
				logEntry = new logEntryType();
			}
		}
		// Portal fields are reset per row, so values from the previous row cannot carry over.
		if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
			if (xpp.getName().equals("row")) {
				bwPortalColCount = 0;
				bwPortalName = null;
				bwPortalNumber = null;
				bwPortalExtension = null;
				bwPortalLanguage = null;
			}
		}
		// A new department holder per row, with the zero-based column counter reset.
		if (bwCommand.startsWith("GroupDepartmentGetListResponse")) {
			if (xpp.getName().equals("row")) {
				departmentColCount = 0;
				departmentEntry = new GroupDepartmentListEntry();
			}
		}

	}

    /**
     * Runs at every end tag with the text collected for it: stores the values the current response
     * type cares about in DB or the holder object, and commits the holder at row or entry ends.
     * Some end tags also send follow-up requests, such as per-location, criteria and mobile
     * identity queries.
     */
    private void processEndElement(XmlPullParser xpp) {
        // The nonce is stored at its end tag and used by msgReceived once the whole document has
        // been parsed.
        if (bwCommand.equals("AuthenticationResponse"))
            if (xpp.getName().equals("nonce"))
                bwNonce = currentStringValue;

        // Taken from any response type, for use in the error handling of msgReceived.
        if (xpp.getName().equals("summaryEnglish")) bwSummaryEnglish = currentStringValue;
        if (xpp.getName().equals("detail")) bwErrorDetail = currentStringValue;

        // The server value is stored only when useSSL is on and the provider is not "onexs"; in
        // every other case passwordExpiresDays is set to "2147483647", so no expiry warning is
        // given.
        if (bwCommand.startsWith("LoginResponse") && xpp.getName().equals("passwordExpiresDays")) {
            if(sp.getBoolean("useSSL", false) && !providerName.equals("onexs")) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
            } else {
                db.setAttributeValue("User Information", "passwordExpiresDays", "2147483647");
            }
            Log.d("OCISession", "LoginResponse,  " + xpp.getName() + "=" + currentStringValue);
        }
        // Columns 0 to 4 fill the department entry in order. At row end, a department whose name
        // equals the stored user name gives its calling line id number to 'A_UI_departmentNumber'.
        if (bwCommand.startsWith("GroupDepartmentGetListResponse")) {
            String departmentName = db.getAttributeValue("User Information", "name");
            if (xpp.getName().equals("col")) {
                switch (departmentColCount) {
                    case 0:
                        departmentEntry.IsEnterpriseDepartment = currentStringValue;
                        break;
                    case 1:
                        departmentEntry.DepartmentName = currentStringValue;
                        break;
                    case 2:
                        departmentEntry.FullPathName = currentStringValue;
                        break;
                    case 3:
                        departmentEntry.callingLineIdName = currentStringValue;
                        break;
                    case 4:
                        departmentEntry.callingLineIdPhoneNumber = currentStringValue;
                        break;
                }
                departmentColCount++;
            }
            if (xpp.getName().equals("row")) {
                if (departmentName.equals(departmentEntry.DepartmentName)) {
                    Log.d("OCISession", bwCommand + " found " + departmentName + ", number is : " + departmentEntry.callingLineIdPhoneNumber);
                    db.setAttributeValue("User Information", "A_UI_departmentNumber", departmentEntry.callingLineIdPhoneNumber);
                }
            }
        }

        // Until a tag has a non-empty name, each col goes to the name; after that each col
        // overwrites the value. Tags whose name does not start with '%BW' are logged.
        if (bwCommand.startsWith(BroadWorksDeviceTags.UserAccessDeviceTagsGetResponse) || bwCommand.startsWith(BroadWorksDeviceTags.GroupAccessDeviceCustomTagGetListResponse)) {
            if(xpp.getName().equals("col")) {
                if(broadWorksDeviceTag.name.length()>0) {
                    broadWorksDeviceTag.value = currentStringValue;
                } else {
                    broadWorksDeviceTag.name = currentStringValue;
                }
            }
            if(xpp.getName().equals("row")) {
                if(!broadWorksDeviceTag.name.startsWith("%BW")) {
                    Log.d("OCISession", bwCommand + " " + broadWorksDeviceTag.name + " = " + broadWorksDeviceTag.value);
                }
                broadWorksDeviceTag = null;
            }
        }

        // Only recordingOption is stored; every element of the answer is logged.
        if (bwCommand.startsWith("UserCallRecordingGetResponse")) {
            Log.d("OCISession", "Call Recording(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("recordingOption")) {
                db.setAttributeValue("Call Recording", xpp.getName(), currentStringValue);
            }
        }

        // The three criteria options are stored as given; numbers are added to the criteria list
        // in DB except the placeholder that writeBWsettings sends when the list is empty.
        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaResponse")) {
            Log.d("OCISession", "Selective Call Acceptance,  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("fromDnCriteriaSelection") || xpp.getName().equals("includeAnonymousCallers") || xpp.getName().equals("includeUnavailableCallers")) {
                db.setAttributeValue("Selective Call Acceptance", xpp.getName(), currentStringValue);
            } else if (xpp.getName().equals("phoneNumber")) {
                if(!currentStringValue.equals("0999999999999999")) {
                    db.addSCANumber(currentStringValue);
                    Log.d("OCISession", "added SCA  phoneNumber " + currentStringValue + ", count is now: " + db.getSCANumberCount());
                } else {
                    Log.d("OCISession", "found SCA dummy phoneNumber (" + currentStringValue + "), ignoring......");
                }

            }
        }

        if (bwCommand.startsWith("UserSelectiveCallAcceptanceGetCriteriaListResponse")) {
            Log.d("OCISession", "Selective Call Acceptance,  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("BroadsoftDocument")) {
            }
            // first column holds the isActive flag, second the criteria name
            if (xpp.getName().equals("col")) {
                bwSCACriteriaListColCount++;
                if (bwSCACriteriaListColCount == 1) {
                    bwSCACriteriaListLastIsActive = currentStringValue;
                } else if (bwSCACriteriaListColCount == 2) {
                    if (currentStringValue != null && currentStringValue.length() > 0) {
                        // For VAMO, the row's state is copied and its details requested; any other
                        // criteria found active is switched off by a modify request sent at once.
                        if (currentStringValue.equals("VAMO")) {
                            db.setAttributeValue("Selective Call Acceptance", "isActive", bwSCACriteriaListLastIsActive);
                            send(OCI.UserSelectiveCallAcceptanceGetCriteriaRequest.replace("NAME", "VAMO"));
                            db.setAttributeValue("Selective Call Acceptance", "isCreated", "true");
                        } else if (bwSCACriteriaListLastIsActive.equals("true")) {
                            String command = OCI.UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest.replace("NAME", currentStringValue).replace("ISACTIVE", "false");
                            Log.d("OCISession", "Found criteriaName=" + currentStringValue + " to be active - deactivating it now -> command:" + command);
                            this.send(command);
                        }
                    }
                }
            }
        }

        // Only the listed elements are stored under User Information; sendGroupCommand later reads
        // the provider and group ids from here.
        if (bwCommand.startsWith(OCI.UserGetResponse)) {
            if (xpp.getName().equals(OCI.A_serviceProviderId)
                    || xpp.getName().equals(OCI.A_deviceName)
                    || xpp.getName().equals("phoneNumber")
                    || xpp.getName().equals("callingLineIdPhoneNumber")
                    || xpp.getName().equals("name")
                    || xpp.getName().equals("extension")
                    || xpp.getName().equals("department")
                    || xpp.getName().equals("departmentFullPath")
                    || xpp.getName().equals(OCI.A_groupId) ) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "User Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
            if (xpp.getName().equals(OCI.A_groupId)) {
            }
        }

        // Stores the user CLID policy that writeBWsettings checks before choosing how to write
        // User Information.
        if (bwCommand.startsWith("UserCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "User Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useUserCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("User Information", xpp.getName(), currentStringValue);
            }
        }

        // System and group policies are stored under their own keys with the same element names.
        if (bwCommand.startsWith("SystemCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "System Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useUserCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("System Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "System Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
        }

        if (bwCommand.startsWith("GroupCallProcessingGetPolicyResponse")) {
            Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("useGroupCLIDSetting") || xpp.getName().equals("clidPolicy")) {
                db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            }
        }

        if (bwCommand.startsWith(OCI.GroupGetResponse)) {
            Log.d("OCISession", "Group Information(" + bwCommand + "),  " + xpp.getName() + "=" + currentStringValue);
            if (xpp.getName().equals("callingLineIdDisplayPhoneNumber") || xpp.getName().equals("callingLineIdPhoneNumber")) {
                db.setAttributeValue("Group Information", xpp.getName(), currentStringValue);
                Log.d("OCISession", "db.getAttributeValue(DB.KEY_GROUP_INFORMATION, xpp.getName()):" + db.getAttributeValue("Group Information", xpp.getName()));
            }
        }

        // The echo is used as the DB key, so an is-assigned request must carry the service name as
        // its echo.
        if (bwCommand.equals("UserServiceIsAssignedResponse")) {
            bwQueriedServiceName = bwCommandEcho;
            if (xpp.getName().equals("isAssigned")) {
                db.setAttributeValue(bwQueriedServiceName, "isAssigned", currentStringValue);
                Log.d("OCISession", bwQueriedServiceName + " -  isAssigned=" + currentStringValue);
            }
        }

        // The stored version drives the VERSION placeholder in send and the version mappings in
        // readBWsettings and msgReceived.
        if (bwCommand.equals("SystemSoftwareVersionGetResponse")) {
            if (xpp.getName().equals("version")) {
                db.setAttributeValue("Server version", "version", currentStringValue);
                Log.d("OCISession", "Server version,  version=" + currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallingLineIDDeliveryBlockingGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Calling Line ID Delivery Blocking", "isActive", currentStringValue);
            }
        }

        if (bwCommand.equals("UserVoicePortalCallingGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Voice Portal Calling", "isActive", currentStringValue);
            }
        }

        if (bwCommand.equals("UserRemoteOfficeGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Remote Office", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("remoteOfficePhoneNumber")) {
                db.setAttributeValue("Remote Office", "remoteOfficePhoneNumber", currentStringValue);
                // A number that passes isPhoneNumber is also added to the personal history with
                // the contact name lookupPhoneNumber finds for it, or null; the forwarding and
                // other number fields below do the same.
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserDoNotDisturbGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Do Not Disturb", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("ringSplash")) {
                db.setAttributeValue("Do Not Disturb", "ringSplash", currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallForwardingAlwaysGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Always", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("isRingSplashActive")) {
                db.setAttributeValue("Call Forwarding Always", "isRingSplashActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Always", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserCallForwardingNotReachableGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Not Reachable", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Not Reachable", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        if (bwCommand.equals("UserCallForwardingNoAnswerGetResponse") || bwCommand.equals("UserCallForwardingNoAnswerGetResponse13mp16")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding No Answer", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding No Answer", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
            if (xpp.getName().equals("numberOfRings")) {
                db.setAttributeValue("Call Forwarding No Answer", "numberOfRings", currentStringValue);
            }
        }

        if (bwCommand.equals("UserCallForwardingBusyGetResponse")) {
            if (xpp.getName().equals("isActive")) {
                db.setAttributeValue("Call Forwarding Busy", "isActive", currentStringValue);
            }
            if (xpp.getName().equals("forwardToPhoneNumber")) {
                db.setAttributeValue("Call Forwarding Busy", "forwardToPhoneNumber", currentStringValue);
                if (isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        // The end of an entry commits it: a contact name found for the number overrides the
        // server's name, and a name of 'Unavailable' is replaced by the number. Child fields are
        // taken only when their text is non-empty.
        if (bwCommand.equals("UserBasicCallLogsGetListResponse")) {
            if (xpp.getName().equals("placed") ||
                    xpp.getName().equals("received") ||
                    xpp.getName().equals("missed")) {
                logEntry.type = xpp.getName();
                String theCallerIdName = lookupPhoneNumber(logEntry.phoneNumber);
                if (theCallerIdName != null && theCallerIdName.length() > 0) {
                    logEntry.name = theCallerIdName;
                }
                if (logEntry.name != null && logEntry.name.length() > 0 && logEntry.name.equals("Unavailable")) {
                    logEntry.name = logEntry.phoneNumber;
                }
                db.insertCallLogEntry(logEntry.type, logEntry.phoneNumber, logEntry.name, logEntry.countryCode, logEntry.time);
            }

            if (currentStringValue != null && currentStringValue.length() > 0) {
                if (xpp.getName().equals("countryCode")) logEntry.countryCode = currentStringValue;
                else if (xpp.getName().equals("callLogId")) logEntry.callLogId = currentStringValue;
                else if (xpp.getName().equals("phoneNumber")) logEntry.phoneNumber = currentStringValue;
                else if (xpp.getName().equals("name")) logEntry.name = currentStringValue;
                else if (xpp.getName().equals("time")) logEntry.time = currentStringValue;
            }
        }

        // Within a row the first col is the number and the next one the description; at row end
        // the location is stored and its details requested by number.
        if (bwCommand.equals("UserBroadWorksAnywhereGetResponse")) {
            if (xpp.getName().equals("alertAllLocationsForClickToDialCalls")) {
                db.setAttributeValue("BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls", currentStringValue);
                Log.d("OCISession", "alertAllLocationsForClickToDialCalls = " + currentStringValue);
            }
            if (xpp.getName().equals("col")) {
                if (location.phoneNumber.length() > 0) {
                    location.description = currentStringValue;

                } else {
                    location.phoneNumber = currentStringValue;
                }
            }
            if (xpp.getName().equals("row")) {
                db.addAnywhereLocation(location);
                sendUserBroadWorksAnywhereGetPhoneNumberRequest(location.phoneNumber);
                location = null;
            }
        }

        // Details of one location fill the holder made at the command tag and are written back
        // when the document closes.
        if (bwCommand.equals("UserBroadWorksAnywhereGetPhoneNumberResponse")) {
            if (xpp.getName().equals("description")) {
                location.description = currentStringValue;
            }
            if (xpp.getName().equals("isActive")) {
                location.isActive = currentStringValue;
            }
            if (xpp.getName().equals("broadworksCallControl")) {
                location.broadworksCallControl = currentStringValue;
            }
            if (xpp.getName().equals("useDiversionInhibitor")) {
                location.useDiversionInhibitor = currentStringValue;
            }
            if (xpp.getName().equals("answerConfirmationRequired")) {
                location.answerConfirmationRequired = currentStringValue;
            }
            if (xpp.getName().equals("BroadsoftDocument")) {
                db.updateAnywhereLocation(location);
                location = null;
            }
        }
        if (bwCommand.equals("UserCallCenterGetResponse")) {
            if (xpp.getName().equals("agentACDState")) {
                db.setAttributeValue("Call Center", "agentACDState", currentStringValue);
            }
            // Assigned state comes from the rows received: one or more call centers make it
            // 'true', none 'false'.
            if (xpp.getName().equals("BroadsoftDocument")) {
                if (db.getCallCenterCount() > 0) {
                    db.setAttributeValue("Call Center", "isAssigned", "true");
                } else {
                    db.setAttributeValue("Call Center", "isAssigned", "false");
                }
            }

            // Columns 1 to 5 are service user id (with the name looked up in DB), phone number,
            // extension, availability and logoff permission; an empty column is counted but leaves
            // its field as it was.
            if (xpp.getName().equals("col")) {
                bwCallCenterColCount++;
                if (currentStringValue != null && currentStringValue.length() > 0) {
                    switch (bwCallCenterColCount) {
                        case 1:
                            cc.ServiceUserId = currentStringValue;
                            cc.Name = db.getCCName(currentStringValue);
                            break;
                        case 2:
                            cc.PhoneNumber = currentStringValue;
                            break;
                        case 3:
                            cc.Extension = currentStringValue;
                            break;
                        case 4:
                            cc.Available = currentStringValue;
                            break;
                        case 5:
                            cc.LogoffAllowed = currentStringValue;
                            break;
                    }
                }
            }
            if (xpp.getName().equals("row")) {
                db.addCallCenter(cc);
                bwCallCenterColCount = 0;
            }
        }
        // Columns 1 to 10 fill the entry in order; the number, extension and mobile columns are
        // taken only when isPhoneNumber accepts them. At row end an entry needs a non-empty Name,
        // and it is stored only with at least one number or a first name of 'Call Center'.
        if (bwCommand.equals("UserPhoneDirectoryGetListResponse")) {
            if (xpp.getName().equals("col")) {
                bwUserPhoneDirectoryColCount++;
                switch (bwUserPhoneDirectoryColCount) {
                    case 1:
                        phoneDirectoryEntry.Name = currentStringValue;
                        break;
                    case 2:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Number = currentStringValue;
                        }
                        break;
                    case 3:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Extension = currentStringValue;
                        }
                        break;
                    case 4:
                        if (isPhoneNumber(currentStringValue)) {
                            phoneDirectoryEntry.Mobile = currentStringValue;
                        }
                        break;
                    case 5:
                        phoneDirectoryEntry.EmailAddress = currentStringValue;
                        break;
                    case 6:
                        phoneDirectoryEntry.Department = currentStringValue;
                        break;
                    case 7:
                        phoneDirectoryEntry.FirstName = currentStringValue;
                        break;
                    case 8:
                        phoneDirectoryEntry.LastName = currentStringValue;
                        break;
                    case 9:
                        phoneDirectoryEntry.UserId = currentStringValue;
                        break;
                    case 10:
                        phoneDirectoryEntry.Title = currentStringValue;
                        break;
                    default:
                        break;
                }
            }
            if (xpp.getName().equals("row")) {
                if (phoneDirectoryEntry.Name.length() > 0) {
                    phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
                    // A first or last name of '-' is blanked. With first name 'A', last name '-'
                    // and the default orders, DisplayName becomes 'A ' and SortName 'A'.
                    if (!db.isEmpty(phoneDirectoryEntry.FirstName) && phoneDirectoryEntry.FirstName.trim().equals("-"))
                        phoneDirectoryEntry.FirstName = "";
                    if (!db.isEmpty(phoneDirectoryEntry.LastName) && phoneDirectoryEntry.LastName.trim().equals("-"))
                        phoneDirectoryEntry.LastName = "";
                    String displayNamePreferences = sp.getString("Display order", "Firstname, LastName");
                    if (displayNamePreferences.equals("Firstname, LastName")) {
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.FirstName + " " + phoneDirectoryEntry.LastName;
                    } else {
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.LastName + " " + phoneDirectoryEntry.FirstName;
                    }
                    String sortOrder = sp.getString("Sort order", "Firstname, LastName");
                    if (sortOrder.equals("Firstname, LastName")) {
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.FirstName.trim() + phoneDirectoryEntry.LastName.trim();
                    } else {
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.LastName + phoneDirectoryEntry.FirstName;
                    }
                    // When both name parts are empty, the directory's Name is used for display and
                    // sorting.
                    if (phoneDirectoryEntry.DisplayName.trim().length() == 0)
                        phoneDirectoryEntry.DisplayName = phoneDirectoryEntry.Name;
                    if (phoneDirectoryEntry.SortName.trim().length() == 0)
                        phoneDirectoryEntry.SortName = phoneDirectoryEntry.Name;

                    // Entries with no usable number are logged and dropped unless they are call
                    // center entries.
                    if (phoneDirectoryEntry.Mobile.length() > 0
                            || phoneDirectoryEntry.Extension.length() > 0
                            || phoneDirectoryEntry.Number.length() > 0
                            || (phoneDirectoryEntry.FirstName != null && phoneDirectoryEntry.FirstName.equals("Call Center")) ) {
                        db.addPhoneDirectoryEntry(phoneDirectoryEntry);
                    } else {
                        Log.e("OCISession", "UserPhoneDirectoryGetListResponse - no good numbers - ignoring entry - DisplayName=" + phoneDirectoryEntry.DisplayName);
                    }
                } else {
                    Log.e("OCISession", "UserPhoneDirectoryGetListResponse - ignoring entry - FirstName:" + phoneDirectoryEntry.FirstName + " LastName:" + phoneDirectoryEntry.LastName);
                }
                phoneDirectoryEntry=null;
                bwUserPhoneDirectoryColCount = 0;
            }
        }

        if (bwCommand.equals("UserCommPilotExpressGetResponse")) {
            if (xpp.getName().equals("profile")) {
                db.setAttributeValue("CommPilot Express", "profile", currentStringValue);
            }
        }

        if (bwCommand.equals("UserSimultaneousRingPersonalGetResponse")) {
            if (xpp.getName().equals("isActive") || xpp.getName().equals("incomingCalls")) {
                db.setAttributeValue("Simultaneous Ring Personal", xpp.getName(), currentStringValue);
            }
            if (xpp.getName().equals("simRingPhoneNumber")) {
                db.addSimRingNumber(currentStringValue, "");
            }
        }

        if (bwCommand.equals("UserPersonalPhoneListGetListResponse")) {
            if (xpp.getName().equals("entryName")) {
                personalDirectoryEntry.entryName = currentStringValue;
            }
            if (xpp.getName().equals("phoneNumber")) {
                personalDirectoryEntry.phoneNumber = currentStringValue;
            }
            if (xpp.getName().equals("entry")) {
                db.addPersonalDirectoryEntry(personalDirectoryEntry);
                personalDirectoryEntry = null;
            }
        }

        // Columns 0 to 3 are name, number, extension and language; empty columns are skipped but
        // still counted.
        if (bwCommand.equals("UserBroadWorksAnywhereGetAvailablePortalListResponse")) {
            if (xpp.getName().equals("col")) {
                if (currentStringValue != null && currentStringValue.length() > 0) {
                    switch (bwPortalColCount) {
                        case 0:
                            bwPortalName = currentStringValue;
                            break;
                        case 1:
                            bwPortalNumber = currentStringValue;
                            break;
                        case 2:
                            bwPortalExtension = currentStringValue;
                            break;
                        case 3:
                            bwPortalLanguage = currentStringValue;
                            break;
                    }
                }
                bwPortalColCount++;
            }
            if (xpp.getName().equals("row")) {
                db.addPortalNumber(bwPortalName, bwPortalNumber, bwPortalExtension, bwPortalLanguage);

                // The first portal number seen becomes the call method's portal number when none
                // is stored; later rows do not replace it.
                String portalNumber = db.getAttributeValue("Call Method", "portalNumber");
                if (portalNumber == null || portalNumber.length() == 0) {
                    db.setAttributeValue("Call Method", "portalNumber", bwPortalNumber);
                }

                bwPortalColCount = 0;
            }
        }

        // Stores the forwarding target and both night forwarding settings under the 'Group Night
        // Forwarding' key.
        if (bwCommand.startsWith("UserGroupNightForwardingGetResponse")) {
            if (xpp.getName().equals("forwardToPhoneNumber") || xpp.getName().equals("groupNightForwarding") || xpp.getName().equals("nightForwarding")) {
                Log.d("OCISession", "Group Night Forwarding,  " + xpp.getName() + "=" + currentStringValue);
                db.setAttributeValue("Group Night Forwarding", xpp.getName(), currentStringValue);
                if (xpp.getName().equals("forwardToPhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        // A mobile number that passes isPhoneNumber also triggers a mobile identity request, whose
        // answer supplies useMobilityCallingLineID for writeBWsettings.
        if (bwCommand.startsWith("UserBroadWorksMobilityGetResponse")) {
            if (xpp.getName().equals("isActive") || xpp.getName().equals("phonesToRing") || xpp.getName().equals("mobilePhoneNumber") ||
                    xpp.getName().equals("alertClickToDialCalls") || xpp.getName().equals("alertGroupPagingCalls") || xpp.getName().equals("enableDiversionInhibitor") ||
                    xpp.getName().equals("requireAnswerConfirmation") || xpp.getName().equals("broadworksCallControl") || xpp.getName().equals("useSettingLevel") ||
                    xpp.getName().equals("denyCallOriginations") || xpp.getName().equals("denyCallTerminations")) {
                Log.d("OCISession", "BroadWorks Mobility,  " + xpp.getName() + "=" + currentStringValue);
                db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
                if (xpp.getName().equals("mobilePhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                    this.send(OCI.UserBroadWorksMobilityMobileIdentityGetRequest.replace("MOBILENUMBER", currentStringValue));
                }
            }
        }

        // Only useMobilityCallingLineID is stored from the identity answer.
        if (bwCommand.startsWith("UserBroadWorksMobilityMobileIdentityGetResponse")) {

            {
                Log.d("OCISession", bwCommand + ",  " + xpp.getName() + "=" + currentStringValue);
                if (xpp.getName().equals("useMobilityCallingLineID")) {
                    db.setAttributeValue("BroadWorks Mobility", xpp.getName(), currentStringValue);
                }
            }
        }


        // These twelve fields are exactly those writeBWsettings may send back for voice messaging.
        if (bwCommand.startsWith("UserVoiceMessagingUserGetVoiceManagementResponse")) {
            if (xpp.getName().equals("isActive") ||
                    xpp.getName().equals("processing") ||
                    xpp.getName().equals("voiceMessageDeliveryEmailAddress") ||
                    xpp.getName().equals("sendVoiceMessageNotifyEmail") ||
                    xpp.getName().equals("voiceMessageNotifyEmailAddress") ||
                    xpp.getName().equals("sendCarbonCopyVoiceMessage") ||
                    xpp.getName().equals("voiceMessageCarbonCopyEmailAddress") ||
                    xpp.getName().equals("transferOnZeroToPhoneNumber") ||
                    xpp.getName().equals("transferPhoneNumber") ||
                    xpp.getName().equals("alwaysRedirectToVoiceMail") ||
                    xpp.getName().equals("busyRedirectToVoiceMail") ||
                    xpp.getName().equals("noAnswerRedirectToVoiceMail")
                    ) {
                db.setAttributeValue("Voice Messaging User", xpp.getName(), currentStringValue);
                if (xpp.getName().equals("transferPhoneNumber") && isPhoneNumber(this.currentStringValue)) {
                    db.addPersonalHistoryNumber(this.lookupPhoneNumber(this.currentStringValue), this.currentStringValue);
                }
            }
        }

        // Every element with text is stored under the response name, so the password rules become
        // attributes of one DB key.
        if (bwCommand.startsWith(OCI.GroupPasswordRulesGetResponse)) {
            if (xpp.getName() != null && xpp.getName().length() > 0 && currentStringValue != null && currentStringValue.length() > 0 ) {
                db.replaceAttributeValue(OCI.GroupPasswordRulesGetResponse, xpp.getName(), currentStringValue);
            }
        }
    }


    /**
     * Returns the display name of a contact matching the number, or null without READ_CONTACTS or
     * without a match.
     */
    private String lookupPhoneNumber(String phoneNumber){
        String contactName = null ;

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

  /**
   * Reads the socket on its own thread while connected, collects text until complete documents are
   * buffered and passes each to msgReceived, so all response handling runs on this thread.
   */
  class OciReceiver implements Runnable {
      // The stream of the session that started this reader: once a newer session has replaced it,
      // the end of this one leaves the shared state and the ping timer to the newer session.
      final InputStream own = in;

      @Override
    public void run() {
        Log.d("OCISession", "ociReceiver.run() ");
        String sessionBuffer = "";
        int rBytes = 0;
        try {
            while (connected) {
                // Decoding each read as ISO-8859-1 maps every byte to one char, so a document or
                // multi-byte character split across reads joins back exactly in the buffer.
                byte byteBuffer[] = new byte[10000];
                // read() returns -1 at end of stream (the server closed the connection), which
                // ends the session, and 0 only for an empty buffer, so nothing is appended then.
                rBytes = own.read(byteBuffer);
                if (rBytes < 0) {
                    if (in == own) {
                        connected = false;
                        connectionState = ConnectionStates.OCIStateNotConnected;
                    }
                    break;
                }
                if (rBytes > 0) {
                    String encoding = OCISession.DEFAULT_ENCODING; // default
                    sessionBuffer += new String(byteBuffer, 0, rBytes, encoding);
                    int i;
                    // Nothing is cut until a declaration and an end tag are both buffered. The
                    // encoding from the first declaration is used only if 5 to 9 chars long: for
                    // 'UTF-8' k is 5 and it is used; for 'ISO-8859-1' k is 10 and the default
                    // stays.
                    if (sessionBuffer.contains(XML_BEGIN_TAG) && sessionBuffer.contains(BSDOC_END_TAG)) {
                        i = sessionBuffer.indexOf(XML_BEGIN_TAG) + XML_BEGIN_TAG.length();
                        int j = sessionBuffer.indexOf("\"", i);
                        int k = j - i;
                        if (k > 4 && k < 10) {
                            encoding = sessionBuffer.substring(i, j);
                            Log.d("OCISession", "encoding:" + encoding);
                        }
                        // Each pass cuts up to and including the end tag and drops the one char
                        // after it; for '...</BroadsoftDocument>\n<?xml ...' the rest starts at
                        // '<'. Several documents from one read are handled in order.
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
                    // Leftover text without a declaration is only logged; it stays in the buffer
                    // and is joined to the next read.
                    if (sessionBuffer != null && sessionBuffer.trim().length() > 0 && !sessionBuffer.contains(XML_BEGIN_TAG)) {
                        Log.d("OCISession", "ociReceiver - buffer with no XML_BEGIN_TAG:" + sessionBuffer);
                    }
                }
            }
        } catch (IOException e) {
            Log.d("OCISession", "ociReceiver - IOException - " + e.getMessage());
            if (in == own) {
                connected = false;
                // a disconnect closes the socket: its NotVerified and NotLicensed states are kept
                if ((connectionState != ConnectionStates.OCIStateNotVerified) && (connectionState != ConnectionStates.OCIStateNotLicensed))
                    connectionState = ConnectionStates.OCIStateNotConnected;
            }
        } catch (java.lang.NullPointerException e) {
            // This path clears the shared state whether or not this reader belongs to the newest
            // session.
            Log.d("OCISession", "ociReceiver - NullPointerException - " + e.getMessage());
            connected = false;
            connectionState = ConnectionStates.OCIStateNotConnected;
        }
        // Stops keep-alive pings once the current session's receiver exits, for any reason.
        if (in == own) {
            if(pingTimer !=  null) pingTimer.cancel() ;
            pingTimer = null ;
        }
        Log.d("OCISession", "ociReceiver.run() ended....");
    }

  }

    /**
     * Runs on its own thread: opens a plain or TLS socket to hostname and port, checks the TLS
     * peer, starts OciReceiver, arms loginTimer and sends AuthenticationRequest. Each failure path
     * cancels the login timer, ends in NotVerified and sends clients an error message.
     */
    class connectSocket implements Runnable {
        @Override
        public void run() {
            Log.d("OCISession", "connectSocket.run() - username: " + username + " hostname: " + hostname + ":" + String.valueOf(port) + " useSSL: " + useSSL);

            // A run that finds another still Connecting skips everything and only logs.
            if (connectionState != ConnectionStates.OCIStateConnecting) {

                // A new id for each connection: fixed prefix, digest of the username and the
                // current time in milliseconds.
                sessionID = "callControl-android-"
                        + OCIClientUtil.shaMessageDigest(username)
                        + "-" + System.currentTimeMillis();
                Resources resources = getResources();

                try {
                    connectionState = ConnectionStates.OCIStateConnecting;
                    InetSocketAddress remoteaddr = new InetSocketAddress(hostname, port.intValue());

                    if (useSSL) {
                        SocketFactory sslSocketFactory;
                        // Before API 23 and only for the provider and host pair tested, trust
                        // comes from CA certificates bundled in the assets through
                        // CustomTrustManager; any failure while building it falls back to the
                        // default factory.
                        if (    Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                                ( providerName.startsWith("kpn") && hostname.endsWith("kpn.net") )  ) {
                            // older Android versions: trust the CA certificates bundled in the assets
                            try {
                                String[] trustedCAFilenames = {
                                        "certSIGN_ROOT_CA.pem",
                                        "certSIGN_Enterprise_CA_Class_3_G2.pem",
                                        "KPN_KPN_PKIoverheid_Server_CA_2020.pem",
                                        "StaatderNederlanden-G3-RootCA-G3.cer",
                                        "StaatderNederlanden_RootCA-G2.cer"
                                };
                                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                                trustStore.load(null, null);
                                for (int i = 0; i < trustedCAFilenames.length; ++i) {
                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    AssetManager assets = ociContext.getAssets();
                                    X509Certificate caCert = (X509Certificate) cf.generateCertificate(assets.open(trustedCAFilenames[i]));
                                    Log.d("OCISession", trustedCAFilenames[i] + " loaded - getSubjectDN()=" + caCert.getSubjectDN());
                                    trustStore.setCertificateEntry("ca" + i, caCert);
                                }
                                Log.d("OCISession", "trustStore.size()=" + trustStore.size());
                                TrustManager[] trustManagers = {new CustomTrustManager(trustStore)};
                                SSLContext context = SSLContext.getInstance("TLS");
                                context.init(null, trustManagers, null);
                                sslSocketFactory = context.getSocketFactory();
                            } catch (Exception e) {
                                Log.d("OCISession", "TrustManager screwup: " + e.getMessage());
                                sslSocketFactory = SSLSocketFactory.getDefault();
                            }
                        }
                        else if (providerName.equals("vodafone") && sp.getBoolean("use_hardcoded_ssl_certificate",false)  && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                SSLContext sc2 = SSLContext.getInstance("TLS");
                                sc2.init(null, new TrustManager[]{localTrustmanager}, new SecureRandom());
                                sslSocketFactory = sc2.getSocketFactory();
                            } catch (Exception e) {
                                Log.d("OCISession", "TrustManager screwup: " + e.getMessage());
                                sslSocketFactory = SSLSocketFactory.getDefault();
                            }
                        }
                        else if (providerName.equals("tele2") && sp.getBoolean("use_hardcoded_ssl_certificate",false)) {
                            try {
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                Log.d("OCISession", "TrustManager opening: COMODOHigh-AssuranceSecureServerCA.crt");
                                InputStream caInput = ociContext.getAssets().open(
                                        "COMODOHigh-AssuranceSecureServerCA.crt");
                                Certificate ca;
                                try {
                                    ca = cf.generateCertificate(caInput);
                                    Log.d("OCISession", "ca=" + ((X509Certificate) ca).getSubjectDN());
                                } finally {
                                    caInput.close();
                                }

                                // Create a KeyStore containing our trusted CAs
                                String keyStoreType = KeyStore.getDefaultType();
                                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                                keyStore.load(null, null);
                                keyStore.setCertificateEntry("ca",
                                        ca);

                                // Create a TrustManager that trusts the CAs in our KeyStore
                                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                                tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                                tmf.init(keyStore);

                                // Create an SSLContext that uses our TrustManager
                                SSLContext sslContext = SSLContext.getInstance("TLS");
                                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

                                sslSocketFactory = sslContext.getSocketFactory();
                            } catch( Exception e ) {
                                Log.d("OCISession","TrustManager screwup: "+e.getMessage()  );
                                sslSocketFactory= SSLSocketFactory.getDefault();
                            }
                        }
                        else
                        {
                            sslSocketFactory = SSLSocketFactory.getDefault();
                        }

                        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket();

                        // With beta on, the factory's default suites are enabled at any API level;
                        // the block below does the same from API 21 regardless of beta.
                        if ( beta )
                        {
                            sslSocket.setEnabledCipherSuites( ((SSLSocketFactory) sslSocketFactory).getDefaultCipherSuites() );
                            Log.d("OCISession","beta mode, enabled the default suites - " + Arrays.toString( sslSocket.getEnabledCipherSuites() ));
                        }

                        // enable the factory's default cipher suites from Lollipop on
                        if ( Build.VERSION.SDK_INT >= 21 )
                        {
                            sslSocket.setEnabledCipherSuites( ((SSLSocketFactory) sslSocketFactory).getDefaultCipherSuites() );
                            Log.d("OCISession","lazy dutch mode and sdk level=" + Build.VERSION.SDK_INT + ", enabled the default cipher suites");
                        }
                        s = sslSocket;
                    } else {
                        s = new Socket();
                    }

                    // The connect waits at most CONNECTION_TIMEOUT ms; a timeout raises
                    // SocketTimeoutException, handled below.
                    s.connect(remoteaddr, CONNECTION_TIMEOUT);
                    in = s.getInputStream();
                    out = s.getOutputStream();

                    if (useSSL) {
                        // getSession runs the TLS handshake if it has not happened yet, so trust
                        // failures surface from here.
                        SSLSession sslSession = ((SSLSocket) s).getSession();

                        // For providers whose name starts with the prefix tested, at least one
                        // certificate of the peer chain must hash, by getCertificateHash's recipe,
                        // to the hash of one listed asset; otherwise a CertificateException ends
                        // the connect.
                        if ( providerName.startsWith("kpn") ) {
                            Certificate[] certificates = sslSession.getPeerCertificates();
                            String[] allowedCAFilenames={
                                    "certSIGN_ROOT_CA.pem",
                                    "certSIGN_Enterprise_CA_Class_3_G2.pem",
                                    "KPN_BV_PKIoverheid_Organisatie_Server_CA-G3.pem",
                                    "KPN_BV_PKIoverheid_Organisatie_Server_CA-G3_2019.pem",
                                    "KPN_KPN_PKIoverheid_Server_CA_2020.pem",
                                    "2019oca.voipit.nl.crt",
                            };
                            int certOk=0;
                            if ( certificates!=null && certificates.length>0) {
                                Log.d("OCISession", "getPeerCertificates.count: "+certificates.length+"\n");
                                // one of the peer certificates has to match one of the allowed certificates
                                for ( int i=0; i<certificates.length && certOk==0; ++i) {
                                    String certificateHash = getCertificateHash(certificates[i]);
                                    Log.d("OCISession", "checking peerCertificates[" +i+ "], " +  ((X509Certificate) certificates[i]).getSubjectDN().getName() + "), hash: " + certificateHash);
                                    for (int j = 0; j < allowedCAFilenames.length && certOk == 0; ++j) {
                                        if (compareCertificateHash(certificateHash, allowedCAFilenames[j])) {
                                            Log.d("OCISession", "ssl peerCertificates["+i+"] from " +hostname+" matched "+allowedCAFilenames[j]);
                                            certOk = 1;
                                        }
                                    }
                                }

                                if ( certOk==0 ) {
                                    throw new java.security.cert.CertificateException("ssl certificates[0] from " + hostname + " did not match any of the allowed certs!");
                                }

                            } else {
                                throw new java.security.cert.CertificateException("ssl peerCertificates[0] is empty ");
                            }
                        }

                        // Every TLS connection also has its peer host checked by the strict
                        // verifier; a mismatch ends the connect through
                        // SSLHostnameVerificationFailedException.
                        StrictHostnameVerifier verifier = new StrictHostnameVerifier();
                        if ( !verifier.verify(sslSession.getPeerHost(), sslSession ) ) {
                            Log.d("OCISession","SSL connected to "+sslSession.getPeerHost()+" but StrictHostnameVerifier() says no thanks....");
                            throw new SSLHostnameVerificationFailedException("Could not verify hostname");
                        }
                        Log.d("OCISession", "SSL connected to "+sslSession.getPeerHost()+" using protocol: "+sslSession.getProtocol()+" and cipher: "+sslSession.getCipherSuite()+" - saying hello now");
                    } else
                        Log.d("OCISession", "connected to "+hostname+":"+String.valueOf(port)+" - saying hello now");

                    // connected is set only after all checks pass; Login follows at once, the
                    // state send needs for the authentication request.
                    connected = true;
                    connectionState = ConnectionStates.OCIStateConnected;
                    connectionState = ConnectionStates.OCIStateLogin;
                    // The new receiver captures the current in, which marks it as this session's
                    // reader.
                    OciReceiver rx = new OciReceiver();

                    Thread worker = new Thread(rx);
                    worker.start();
                    // a login timer left by a connect this one replaces would end this session's login
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = new Timer();
                    loginTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Fires once: if login has not reached Ready, it marks the session
                            // NotVerified and either switches to a fallback host for the providers
                            // and hosts tested and verifies again, or sends clients the timeout
                            // message.
                            if (connectionState != ConnectionStates.OCIStateReady) {
                                connected = false;
                                connectionState = ConnectionStates.OCIStateNotVerified;
                                Log.d("OCISession", "login timer expired - no answer on initial AuthenticationRequest to " + hostname);
                                if (providerName.startsWith("kpn") && getBWUsername(ociContext).matches("(.*)imscore[12]?\\.net") && hostname.equals("zandvoort3.zipb.kpn.net") ) {
                                    Log.d("OCISession", "login timer expired - kpn - trying with IPC hostnames");
                                    sp.edit().putString("hostname", "zandvoort3.kpn.net").commit();
                                    sp.edit().putString("xsphostname", "https://vlissingen1.kpn.net").commit();
                                    disconnect();
                                    verify();
                                }
                                else if (providerName.equals("vodafone") && hostname.equals(getHostnameProperty(ociContext, kFirstHostname, "hostname")) ) {
                                    Log.d("OCISession", "login timer expired - vodafone - trying with kSecondHostname ");

                                    sp.edit().putBoolean("useSSL", getHostnameProperty(ociContext, kSecondHostname, "useSSL").equals("true")).commit();
                                    sp.edit().putInt("port",Integer.parseInt( getHostnameProperty(ociContext, kSecondHostname, "port"))).commit();
                                    sp.edit().putString("hostname", getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();
                                    sp.edit().putString("xsphostname", "https://" + getHostnameProperty(ociContext, kSecondHostname, "hostname")).commit();

                                    disconnect();
                                    verify();
                                }
                                else {
                                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, getResources().getString(R.string.AuthenticationRequest_timeout_message));
                                }
                            }
                            else {
                                Log.d("OCISession", "login timer expired , but connectionState==ConnectionStates.OCIStateReady so ignoring....");
                            }
                        }
                    }, CONNECTION_TIMEOUT);
                    // the timer runs before the request goes out, so a quick answer finds it to cancel
                    send(OCI.AuthenticationRequest);
                } catch (UnknownHostException e) {
                    // Each failure cancels the login timer and ends in NotVerified; the message to
                    // clients names the host.
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - UnknownHostException(" + hostname + ") - " + e.getMessage());
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.UnknownHostException_error), hostname, e.getMessage()));
                } catch (SocketTimeoutException e) {
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - SocketTimeoutException(" + hostname + ") - " + e.getMessage());
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.timeout_connecting), hostname, port));
                } catch (IOException e) {
                    if (loginTimer != null)
                        loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - IOException(" + hostname + "),  -  e.getMessage(): " + e.getMessage());
                    // Certificate path failures are reported with the hostname-verification text.
                    // A CertificateException cause with the bundled-certificate option on, for any
                    // provider but the one excluded, turns the option off and verifies once more;
                    // with the option off this branch is not taken again.
                    if ( e.getMessage() != null && e.getMessage().contains("CertPathValidatorException") )
                        updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.SSLHostnameVerificationFailedException_error), hostname, e.getMessage()));
                    else if ( !providerName.equals("vodafone") && e.getCause()!=null && e.getCause().getClass()!=null && e.getCause().getClass().getSimpleName()!=null && e.getCause().getClass().getSimpleName().equals("CertificateException") && sp.getBoolean("use_hardcoded_ssl_certificate",false)) {
                        // retry once without the bundled certificate
                        Log.d("OCISession", "connectSocket.run() - e.getCause().getClass().getSimpleName() - " + e.getCause().getClass().getSimpleName());
                        sp.edit().putBoolean("use_hardcoded_ssl_certificate", false).commit();
                        disconnect();
                        verify();
                    }
                    else
                        updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.IOException_error), hostname, e.getMessage()));
                } catch (SSLHostnameVerificationFailedException e) {
                    if (loginTimer != null)
                        loginTimer.cancel();
                    loginTimer = null;
                    disconnect();
                    db.resetOwner();
                    sp.edit().putBoolean("signedin", false).commit();
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - SSLHostnameVerificationFailedException(" + hostname + ")");
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.SSLHostnameVerificationFailedException_error), hostname, e.getMessage()));
                } catch (CertificateException e) {
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    disconnect();
                    db.resetOwner();
                    sp.edit().putBoolean("signedin", false).commit();
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - CertificateException(" + hostname + ")");
                    updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.SSLCertificateException_error), hostname, e.getMessage()));
                } catch (Exception e) {
                    Log.e("OCISession", "connectSocket.run() - Exception(" + hostname + "),  -  e.getMessage(): " + e.getMessage());
                    if (connectionState == ConnectionStates.OCIStateConnecting) {
                        connected = false;
                        connectionState = ConnectionStates.OCIStateNotVerified;
                        updateActivitiesWithResult(MSG_SETTINGS_ERROR, String.format(resources.getString(R.string.IOException_error), hostname, e.getMessage()));
                    }
                }
            } else
                Log.d("OCISession", "connectSocket.run() - connectionState is OCIStateConnecting - skipping");
        }

        /**
         * Within connectSocket, including the login timer task, disconnect() resolves to this
         * method, which closes the socket at once instead of sending an intent. It sets
         * NotConnected, unregisters the receiver and cancels both timers; callers that need
         * NotVerified set it afterwards.
         */
        public void disconnect() {
            Log.d("OCISession", "connectSocket.disconnet() ");
            try {

                if (null != s && !s.isClosed()) {
                    s.close();
                    s = null;
                }
            } catch (IOException e) { Log.d("OCISession", "connectSocket.disconnet() - IOException when doing s.close()- " + e.getMessage());
            }
            connected = false;
            connectionState = ConnectionStates.OCIStateNotConnected;
            if (null != receiverInUse) {
                unregisterReceiver(receiverInUse);
                receiverInUse = null;
            }

            if (null != loginTimer) loginTimer.cancel();
            loginTimer = null;

            if (null != pingTimer) pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Thrown when the TLS peer host fails the strict hostname check; run catches it and ends the
     * connect as with a certificate failure.
     */
    class SSLHostnameVerificationFailedException extends Exception {
        public SSLHostnameVerificationFailedException(String string) {
            super(string);
        }
    }

    /**
     * Gives callers in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public OCISession getService() {
            Log.d("OCISession", "LocalBinder.getService() ");
            return OCISession.this;
        }
    }
}
