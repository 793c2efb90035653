package com.dalrivio.callcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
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

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Service holding the OCI socket connection to the server.
 */
public class OCISession extends Service {
	static Context ociContext;

    public static int kFirstHostname = 0;
    public static int kSecondHostname = 1;

    private static TrustManagerFactory tmf;

    Timer pingTimer = null;
    Timer loginTimer = null;

    private Integer port = 2208;
    public boolean useSSL = false;

    OutputStream out;
    Socket s = null;
    InputStream in;
    String message;

    private String sessionID = "";
    private boolean beta = false;
    private String username = null;
    private String hostname = null;
    private String providerName = "";
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    BroadcastReceiver receiverInUse = null;

    public enum ConnectionStates {
        OCIStateNotConnected, OCIStateConnecting, OCIStateConnected, OCIStateLogin, OCIStateReady, OCIStateNotVerified, OCIStateNotLicensed
    }

    public static ConnectionStates connectionState;

    DB db = null;

    public static int CONNECTION_TIMEOUT = 1000 * 10;
    public static boolean connected = false;


    SharedPreferences sp = null;

    class logEntryType {
        String type;
        String date;
        String time;
        String name;
        String callLogId;
        String countryCode;
        String phoneNumber;
    }

    class connectSocket implements Runnable {
        @Override
        public void run() {
            Log.d("OCISession", "connectSocket.run() - username: " + username + " hostname: " + hostname + ":" + String.valueOf(port) + " useSSL: " + useSSL);

            if (connectionState != ConnectionStates.OCIStateConnecting) {

                sessionID = "callControl-android-"
                        + OCIClientUtil.shaMessageDigest(username)
                        + "-" + System.currentTimeMillis();
                Resources resources = getResources();

                try {
                    connectionState = ConnectionStates.OCIStateConnecting;
                    InetSocketAddress remoteaddr = new InetSocketAddress(hostname, port.intValue());

                    if (useSSL) {
                        SocketFactory sslSocketFactory;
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

                        if ( beta )
                        {
                            sslSocket.setEnabledCipherSuites( sslSocket.getSupportedCipherSuites() );
                            Log.d("OCISession","beta mode, enabled all suites - " + Arrays.toString( sslSocket.getEnabledCipherSuites() ));
                        }

                        // enable every supported cipher suite from Lollipop on
                        if ( Build.VERSION.SDK_INT >= 21 )
                        {
                            sslSocket.setEnabledCipherSuites( sslSocket.getSupportedCipherSuites() );
                            Log.d("OCISession","lazy dutch mode and sdk level=" + Build.VERSION.SDK_INT + ", enabled all ciphers suites");
                        }
                        s = sslSocket;
                    } else {
                        s = new Socket();
                    }

                    s.connect(remoteaddr, CONNECTION_TIMEOUT);
                    in = s.getInputStream();
                    out = s.getOutputStream();

                    if (useSSL) {
                        SSLSession sslSession = ((SSLSocket) s).getSession();

                        boolean kpnProvider = providerName.startsWith("kpn");
                        if ( kpnProvider ) {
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
                                    String md5sum = getCertificateHash(certificates[i]);
                                    Log.d("OCISession", "checking peerCertificates[" +i+ "], " +  ((X509Certificate) certificates[i]).getSubjectDN().getName() + "), hash: " + md5sum);
                                    for (int j = 0; j < allowedCAFilenames.length && certOk == 0; ++j) {
                                        if (compareCertificateHash(md5sum, allowedCAFilenames[j])) {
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

                        StrictHostnameVerifier verifier = new StrictHostnameVerifier();
                        if ( !verifier.verify(sslSession.getPeerHost(), sslSession ) ) {
                            Log.d("OCISession","SSL connected to "+sslSession.getPeerHost()+" but StrictHostnameVerifier() says no thanks....");
                            throw new SSLHostnameVerificationFailedException("Could not verify hostname");
                        }
                        Log.d("OCISession", "SSL connected to "+sslSession.getPeerHost()+" using protocol: "+sslSession.getProtocol()+" and cipher: "+sslSession.getCipherSuite()+" - saying hello now");
                    } else
                        Log.d("OCISession", "connected to "+hostname+":"+String.valueOf(port)+" - saying hello now");

                    connected = true;
                    connectionState = ConnectionStates.OCIStateConnected;
                    connectionState = ConnectionStates.OCIStateLogin;
                    OciReceiver rx = new OciReceiver();

                    Thread worker = new Thread(rx);
                    worker.start();
                    send(OCI.AuthenticationRequest);
                    loginTimer = new Timer();
                    loginTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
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
                                    updateActivitiesWithResult(6, getResources().getString(R.string.AuthenticationRequest_timeout_message));
                                }
                            }
                            else {
                                Log.d("OCISession", "login timer expired , but connectionState==ConnectionStates.OCIStateReady so ignoring....");
                            }
                        }
                    }, CONNECTION_TIMEOUT);
                } catch (UnknownHostException e) {
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - UnknownHostException(" + hostname + ") - " + e.getMessage());
                    updateActivitiesWithResult(6, String.format(resources.getString(R.string.UnknownHostException_error), hostname, e.getMessage()));
                } catch (SocketTimeoutException e) {
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - SocketTimeoutException(" + hostname + ") - " + e.getMessage());
                    updateActivitiesWithResult(6, String.format(resources.getString(R.string.timeout_connecting), hostname, port));
                } catch (IOException e) {
                    if (loginTimer != null)
                        loginTimer.cancel();
                    loginTimer = null;
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - IOException(" + hostname + "),  -  e.getMessage(): " + e.getMessage());
                    if ( e.getMessage().contains("CertPathValidatorException") )
                        updateActivitiesWithResult(6, String.format(resources.getString(R.string.SSLHostnameVerificationFailedException_error), hostname, e.getMessage()));
                    else if ( !providerName.equals("vodafone") && e.getCause()!=null && e.getCause().getClass()!=null && e.getCause().getClass().getSimpleName()!=null && e.getCause().getClass().getSimpleName().equals("CertificateException") && sp.getBoolean("use_hardcoded_ssl_certificate",false)) {
                        // retry once without the bundled certificate
                        Log.d("OCISession", "connectSocket.run() - e.getCause().getClass().getSimpleName() - " + e.getCause().getClass().getSimpleName());
                        sp.edit().putBoolean("use_hardcoded_ssl_certificate", false).commit();
                        disconnect();
                        verify();
                    }
                    else
                        updateActivitiesWithResult(6, String.format(resources.getString(R.string.IOException_error), hostname, e.getMessage()));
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
                    updateActivitiesWithResult(6, String.format(resources.getString(R.string.SSLHostnameVerificationFailedException_error), hostname, e.getMessage()));
                } catch (CertificateException e) {
                    if (loginTimer != null) loginTimer.cancel();
                    loginTimer = null;
                    disconnect();
                    db.resetOwner();
                    sp.edit().putBoolean("signedin", false).commit();
                    connected = false;
                    connectionState = ConnectionStates.OCIStateNotVerified;
                    Log.d("OCISession", "connectSocket.run() - CertificateException(" + hostname + ")");
                    updateActivitiesWithResult(6, String.format(resources.getString(R.string.SSLCertificateException_error), hostname, e.getMessage()));
                } catch (Exception e) {
                    Log.e("OCISession", "connectSocket.run() - Exception(" + hostname + "),  -  e.getMessage(): " + e.getMessage());
                }
            } else
                Log.d("OCISession", "connectSocket.run() - connectionState is OCIStateConnecting - skipping");
        }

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

    class SSLHostnameVerificationFailedException extends Exception {
        public SSLHostnameVerificationFailedException(String string) {
            super(string);
        }
    }

    public class LocalBinder extends Binder {
        public OCISession getService() {
            Log.d("OCISession", "LocalBinder.getService() ");
            return OCISession.this;
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    mClients.add(msg.replyTo);
                    break;
                case 2: // unregister client
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
