package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Timer;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The OCISession talks to a BroadWorks OCI server over a TCP socket, either
 * plain or SSL. It is implemented as a service; other parts of the app start
 * it through intents and bind to it through a Messenger.
 */
public class OCISession extends Service {

    public static final String TAG = "OCISession";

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
     * The timeout is in milliseconds, which gives 10 seconds.
     */
    public static int CONNECTION_TIMEOUT = 10000;

    public static String DEFAULT_ENCODING = "ISO-8859-1";

    private static String XML_BEGIN_TAG = "<?xml version=\"1.0\" encoding=\"";

    private static String BSDOC_END_TAG = "</BroadsoftDocument>";

    public static int kFirstHostname  = 0;
    public static int kSecondHostname = 1;

    InputStream in;
    OutputStream out;
    PrintStream os;
    SharedPreferences sp;

    /**
     * 2208 is used unless a hostname entry supplies a port.
     */
    private Integer port = 2208;
    public boolean useSSL = false;
    Socket s = null;
    private logEntryType logEntry;
    String message;

    Integer state = 0;
    private String sessionID = "";
    private boolean beta = false;
    private String username = null;
    private String password = null;
    private String hostname = null;
    private String bwCommand="";
    private String bwCommandEcho="";
    private String bwQueriedServiceName="";
    private String bwNonce = "";
    private String bwSummaryEnglish = "";
    private String currentStringValue="";
    private String bwErrorDetail = "";

    //BroadWorks tags
    private int bwCallCenterRowCount = 0;
    private int bwUserPhoneDirectoryRowCount = 0;
    private int bwPortalColCount = 0;
    private String bwPortalName = null;
    private String bwPortalNumber = null;
    private String bwPortalExtension = null;
    private String bwPortalLanguage = null;
    private String bwSCACriteriaListLastIsActive = "false";
    private int bwSCACriteriaListRowCount = 0;

    private String providerName = "";

    private CallCenter cc = null;

    private AnywhereLocation location = null;
    private PhoneDirectoryEntry phoneDirectoryEntry = null;

    private PersonalDirectoryEntry personalDirectoryEntry = null;
    private GroupDepartmentListEntry departmentEntry = null;

    private BroadWorksDeviceTag broadWorksDeviceTag = null;
    private int departmentColCount = 0;

    private static TrustManagerFactory tmf;

    static Context ociContext;

    /**
     * These fields are static, so their state is shared by every instance and readable without
     * binding to the service.
     */
    public static boolean connected = false;
    public static ConnectionStates connectionState;
    private static boolean changePasswordAtConnect = false;

    private static boolean verifyAtConnect= false;

    Runnable socketConnection = null;
    Timer pingTimer = null;

    Timer loginTimer= null;

    /**
     * The keepalive interval is in milliseconds, so pings are sent about every 29 seconds.
     */
    private static int KEEPALIVE_INTERVAL = 29000;


    DB db = null;

    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    int mValue = 0;
    // Used to receive messages from the Activity.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Message types exchanged between the service and its clients
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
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

    static public enum ConnectionStates{
        OCIStateNotConnected,
        OCIStateConnecting,
        OCIStateConnected,
        OCIStateLogin,
        OCIStateReady,
        OCIStateNotVerified,
        OCIStateNotLicensed
    }
    private static String SERVICE_TAG = "SERVICE";

    TrustManager localTrustmanager = new X509TrustManager() {
        // Returns null rather than an empty array, so no accepted issuers are advertised to the
        // peer.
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
                // Delegates to the platform's default trust store, so a server certificate must
                // chain to a CA the device already trusts; any CertificateException from the
                // default manager propagates and aborts the SSL handshake.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        ((X509TrustManager) manager).checkServerTrusted(arg0, arg1);
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ex) {
                throw new CertificateException(ex);
            }
            // Reached only when the factory yields no X509TrustManager, so the handshake fails
            // rather than silently accepting the chain.
            throw new CertificateException("No default X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            Log.d(TAG, "ssl checkClientTrusted");
        }
    };

    class logEntryType {
        String time;
        String phoneNumber;
        /**
         * Accepts any client certificate chain without checking it; only the server side is
         * validated here.
         */
        String countryCode;
        String name;
        String callLogId;
        String date;
        String type;
    }

    /**
     * Preferences are read through ObscuredSharedPreferences wrapping the package-named file;
     * values written through a plain SharedPreferences would not be read back the same way.
     */
    public static String getHostnameProperty(Context ctx, int connectionType, String property) {
        String result ="";
        SharedPreferences sp = new ObscuredSharedPreferences(ctx,ctx.getSharedPreferences(ctx.getPackageName(),0));

        // The "hostnames" preference holds entries separated by ';', each as host:port:useSSL,
        // indexed by connectionType (kFirstHostname or kSecondHostname). For example
        // "a.example:2208:true;b.example:2209:false" with connectionType 1 and property "port"
        // gives "2209". A missing index, an entry without exactly three fields or an unknown
        // property yields "".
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
    public static boolean isHostedByRoutIT(Context ctx) {
        SharedPreferences sp = new ObscuredSharedPreferences(ctx,ctx.getSharedPreferences(ctx.getPackageName(),0));
        String hostname = sp.getString("hostname","");
        String provider = sp.getString("provider","");
        // Providers "kpn" and "kpnzapperlite" count as hosted here only when the stored hostname
        // does not end in "kpn.net".
        return
                provider.equals("routit") || provider.equals("vtel") || provider.equals("telfort") ||
                        (provider.equals("kpnzapperlite") && !hostname.endsWith("kpn.net")) ||
                        (provider.equals("kpn") && !hostname.endsWith("kpn.net"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * The state starts as OCIStateNotVerified rather than NotConnected, so clients can tell that
     * no verification has happened yet. The DB is opened for the lifetime of the service.
     */
    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate() ");
        super.onCreate();
        connected = false;
        // Clearing the field here means closeConnection() will not try to unregister a receiver
        // left over from an earlier instance.
        receiverInUse = null;
        db = null;
        db = new DB(this);
        db.open();
        connectionState = ConnectionStates.OCIStateNotVerified;
    }

    public void IsBoundable() {
        Log.d(TAG,"IsBoundable()");
    }

    public static void setContext(Context ctx) {
        Log.d(TAG,"setContext()");
        ociContext = ctx;
    }
    /**
     * All of these static helpers depend on setContext() having been called first. With ociContext
     * null, the Intent constructor or startService throws, and the NullPointerException is only
     * logged, so the request is silently dropped.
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
     * Unlike the helpers above, this method does not catch exceptions, so a null ociContext throws
     * to the caller. Requests with an empty name or number are dropped before anything is sent.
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
     * An empty or null name is ignored; a null ociContext throws to the caller.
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
                // mClients is changed only on the handler's thread. updateActivities also removes
                // entries, so calls to it from other threads can race with these changes.
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void updateActivities(int what) {
        // Iterates from the end so that removing a dead client at index i does not shift the
        // indices still to be visited.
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

    private void updateActivitiesWithResult(int what, String str) {
        // Same back-to-front removal as updateActivities; str travels as the message's obj field.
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

    public void closeConnection() {

        Log.d(TAG,"closeConnection()");

        try {
            // The socket reference is kept after close, so s may point at a closed socket until a
            // new connection replaces it.
            if (s != null) {
                s.close();
            }
        } catch (IOException ec) {
            Log.d(TAG, "closeConnection() " + ec.getMessage());
        }
        connected = false;
        connectionState = ConnectionStates.OCIStateNotConnected;
        // The connectivity receiver is unregistered here and the field cleared, so a second
        // closeConnection() does not call unregisterReceiver twice, which would throw
        // IllegalArgumentException.
        if(receiverInUse != null) {
            unregisterReceiver(receiverInUse);
            receiverInUse = null;
        }
    }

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

                // Only a report of no connectivity with nothing connecting marks the session as
                // down; every other connectivity change, including a switch between networks,
                // tears the socket down and reconnects.
                if( noConnectivity && !networkInfo.isConnectedOrConnecting()) {
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotConnected;
                }
                else {
                    // Network changed: drop the current socket and reconnect
                    CAPSession.disconnect();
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

                    // The keepalive timer is cancelled before the reconnect thread starts so pings
                    // are not sent on the closed socket; a fresh timer is expected to be created
                    // once the new connection is up.
                    if (pingTimer != null) {
                        pingTimer.cancel();
                    }
                    pingTimer = null;
                    // The connection is opened on a new thread because the receiver runs on the
                    // main thread, where blocking socket I/O is not allowed.
                    socketConnection = new connectSocket();
                    new Thread(socketConnection).start();
                }
            }
            else {
                // A broadcast without EXTRA_NETWORK_INFO leaves the socket and state untouched.
                Log.e(TAG,"mConnectivityChanged: info is null, so no action....");
            }
        }
    };

    BroadcastReceiver receiverInUse = null;
}
