/*
 * Adapts the platform's TrustManagerFactory, using its default algorithm, to a KeyStore the caller
 * supplies. The constructor keeps the first X509TrustManager the factory produces, and the three
 * interface methods pass their arguments straight to it. keyStoreTrustManager is never null once
 * construction succeeds, because the constructor either sets it and returns or throws.
 */
package com.dalrivio.callcontrol;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager built from a KeyStore of CA certificates: a chain is accepted only when it
 * validates against the certificates in that KeyStore; otherwise a CertificateException aborts
 * the SSL handshake.
 */
public class CustomTrustManager implements X509TrustManager {

    private X509TrustManager keyStoreTrustManager = null;

    public CustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore here makes the factory fall back to the platform's default trust store.
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                keyStoreTrustManager = (X509TrustManager) manager;
                return;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        keyStoreTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        keyStoreTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return keyStoreTrustManager.getAcceptedIssuers();
    }
}
