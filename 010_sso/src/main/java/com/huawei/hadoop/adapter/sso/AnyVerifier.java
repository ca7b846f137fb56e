package com.huawei.hadoop.adapter.sso;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Host Name Verifier delegating to the platform default verifier. </br>
 */
public class AnyVerifier implements HostnameVerifier {
    
    private static final Log LOG = LogFactory.getLog(AnyVerifier.class.getName());
    
    /**
     * default construction
     */
    public AnyVerifier() {
        super();
    }
    
    /**
     * Verify hostname with the platform default verifier
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("verify hostname: " + hostname);
        }
        // Hostname checking is left entirely to the JVM-wide default verifier, so any verifier set
        // through HttpsURLConnection.setDefaultHostnameVerifier also applies here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
