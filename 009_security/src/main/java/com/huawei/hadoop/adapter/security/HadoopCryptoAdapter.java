/*
 * Passes string encryption and decryption through to CrypterUtil behind the HadoopCrypto
 * interface, logging any exception at error level before rethrowing it unchanged.
 */
package com.huawei.hadoop.adapter.security;

import com.huawei.hadoop.datasight.security.HadoopCrypto;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Adapts CrypterUtil to the HadoopCrypto interface; the key argument is not used.
 */
public class HadoopCryptoAdapter implements HadoopCrypto {

  private static final Logger LOG = LoggerFactory.getLogger(HadoopCryptoAdapter.class);

  @Override
  public String encrypt(String plainText, String key) throws Exception {
    String cipherText = null;
    try {
      cipherText = CrypterUtil.encrypt(plainText);
    } catch (Exception e) {
      LOG.error("Failed to encrypt: ", e);
      // Rethrows the same exception object after logging, so callers see the original type and
      // stack trace and no cipher text is returned.
      throw e;
    }
    return cipherText;
  }

  @Override
  public String decrypt(String cipherText, String key) throws Exception {
    String plainText = null;
    try {
      plainText = CrypterUtil.decrypt(cipherText);
    } catch (Exception e) {
      LOG.error("Failed to decrypt: ", e);
      // Decryption failures are likewise logged and rethrown as they are.
      throw e;
    }
    return plainText;
  }
}
