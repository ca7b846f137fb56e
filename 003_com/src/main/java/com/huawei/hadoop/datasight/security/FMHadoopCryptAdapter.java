/*
 * Adapts an AES_CBC Crypter obtained from CrypterFactory to the HadoopCrypto interface, for
 * decryption only. The crypter is fetched once in the constructor and reused by every decrypt
 * call.
 */
package com.huawei.hadoop.datasight.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.briteria.framework.AppRuntimeException;
import org.briteria.framework.util.encrypt.Crypter;
import org.briteria.framework.util.encrypt.CrypterFactory;

/**
 * HadoopCrypto adapter backed by an AES_CBC crypter; only decryption is supported.
 */
public class FMHadoopCryptAdapter implements HadoopCrypto {
    private static final Log LOG = LogFactory.getLog(FMHadoopCryptAdapter.class);
    private Crypter crypter;

    public FMHadoopCryptAdapter() {
        try {
            crypter = CrypterFactory.getCrypter("AES_CBC");
        } catch (AppRuntimeException e) {
            // A factory failure is only logged. crypter then stays null, so later decrypt calls
            // return null instead of throwing.
            LOG.error("AppRuntimeException occurred while getting crypter.");
        }
    }

    @Override
    public String encrypt(String plainText, String key) throws Exception {
        // Every call throws, so this adapter can never produce cipher text.
        throw new IllegalArgumentException("This function is not supported");
    }

    @Override
    public String decrypt(String cipherText, String key) throws Exception {
        if (crypter == null) {
            LOG.warn("Crypter is null.");
            return null;
        }
        // Only the cipher text is passed to the crypter; the key argument does not take part.
        return crypter.decrypt(cipherText);
    }
}
