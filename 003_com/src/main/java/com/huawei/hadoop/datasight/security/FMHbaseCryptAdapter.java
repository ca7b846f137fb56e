/*
 * Adapts an AES_CBC Crypter from CrypterFactory to the HBase Crypt interface, in both directions.
 * The constructor fetches the crypter once. encrypt and decrypt both delegate to it, and both
 * return null when it could not be created.
 */
package com.huawei.hadoop.datasight.security;

import com.huawei.hadoop.hbase.crypto.Crypt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.briteria.framework.AppRuntimeException;
import org.briteria.framework.util.encrypt.Crypter;
import org.briteria.framework.util.encrypt.CrypterFactory;

/**
 * HBase Crypt adapter backed by an AES_CBC crypter.
 */
public class FMHbaseCryptAdapter implements Crypt {

    private static final Log LOG = LogFactory.getLog(FMHbaseCryptAdapter.class.getName());
    private Crypter crypter;

    public FMHbaseCryptAdapter() {

        try {
            crypter = CrypterFactory.getCrypter("AES_CBC");
        } catch (AppRuntimeException e) {
            // The exception itself is not logged. crypter stays null, and both methods check for
            // that before each use.
            LOG.error("AppRuntimeException occurred while getting crypter.");
        }
    }

    @Override
    public String decrypt(String cipherText) throws Exception {
        if (crypter == null) {
            LOG.warn("Crypter is null.");
            return null;
        }
        // Decryption uses only the crypter's own configuration, since no key is passed here.
        return crypter.decrypt(cipherText);
    }

    @Override
    public String encrypt(String cipherText) throws Exception {
        if (crypter == null) {
            LOG.warn("Crypter is null.");
            return null;
        }
        return crypter.encrypt(cipherText);
    }

}
