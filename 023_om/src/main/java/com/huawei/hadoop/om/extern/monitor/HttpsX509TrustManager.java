/*
 * Wraps the JVM's default X509 trust manager in a class of its own for SSL setups, forwarding
 * every check unchanged. The delegate is found once, in the constructor. A missing algorithm or a
 * key store failure there becomes an IllegalStateException, so the object is never built
 * half-initialised.
 */
package com.huawei.hadoop.om.extern.monitor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Judges server certificates against the JVM's trust store (javax.net.ssl.trustStore or the
 * JDK's cacerts).
 */
public class HttpsX509TrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public HttpsX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The first X509TrustManager among those returned by the factory is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            delegate = found;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("No default trust manager.", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
